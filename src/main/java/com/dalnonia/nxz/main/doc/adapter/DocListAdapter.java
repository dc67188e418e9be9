/*
 * Binds a flat DocFile list that holds document rows (type 1) and per-day header rows (type 2),
 * and keeps a check state per item: 1 drops an item from the selection, 3 adds it, and a day's
 * entry gets 2 when only some of its documents are at 3. Toggling a document updates selectedDocs
 * and reports it, then recounts that day's documents in docsByDate to set the day's entry in
 * firstDocByDate. Toggling a header copies its state onto every document of that day. Both maps
 * must be set before any checkbox changes, because the handlers call get on them without a null
 * check, and every toggle ends with a full redraw.
 */
package com.dalnonia.nxz.main.doc.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.MultipleCheckBox;
import com.dalnonia.search.model.DocFile;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DateUtils;
import unnamed.FormatUtils;
import unnamed.OnCheckListChangeListener;
import unnamed.OnItemPreviewListener;

public class DocListAdapter extends BaseMultiItemQuickAdapter<DocFile, BaseViewHolder> {
    public OnCheckListChangeListener<DocFile> checkListChangeListener;
    public OnItemPreviewListener<DocFile> itemClickPreviewListener;
    /**
     * Documents of each day, keyed by the yyyyMMdd string built in convert; used to count a day's
     * checked documents and to push a header's state onto them.
     */
    public Map<String, List<DocFile>> docsByDate;
    /**
     * Per-day entry whose check state is recomputed whenever one of that day's documents is
     * toggled.
     */
    public Map<String, DocFile> firstDocByDate;
    /**
     * Selected documents; as a set, adding a document twice keeps one entry, and removing an
     * absent one does nothing.
     */
    public Set<DocFile> selectedDocs = new HashSet<>();


    public DocListAdapter(List<DocFile> data) {
        super(data);
        // Each DocFile's item type picks the layout: 1 for a document row, 2 for a date header.
        addItemType(1, R.layout.item_doc_list);
        addItemType(2, R.layout.item_check_date_list);
    }

    public void setOnCheckListChangeListener(OnCheckListChangeListener<DocFile> listener) {
        this.checkListChangeListener = listener;
    }

    public void setOnItemClickPreviewListener(OnItemPreviewListener<DocFile> listener) {
        this.itemClickPreviewListener = listener;
    }

    public void setDocsByDate(Map<String, List<DocFile>> docsByDate) {
        this.docsByDate = docsByDate;
    }

    public void setFirstDocByDate(Map<String, DocFile> firstDocByDate) {
        this.firstDocByDate = firstDocByDate;
    }

    @Override
    public void convert(final BaseViewHolder helper, final DocFile doc) {
        // Day key for this item; it must match the keys the caller used in docsByDate and
        // firstDocByDate, or the lookups below find nothing.
        String key = DateUtils.formatDate("yyyyMMdd", new Date(doc.getDateModified()));
        switch (helper.getItemViewType()) {
            case 1:
                ImageView ivDocType = helper.getView(R.id.iv_doc_type);
                String name = doc.getName();
                // A name with no dot, or with only a leading dot as in ".notes", gets the generic
                // icon. Otherwise the text after the last dot decides, ignoring case, so
                // "Report.PDF" gets the PDF icon and "backup.tar.gz" falls through to the generic
                // one.
                if (name.lastIndexOf(".") == -1 || name.lastIndexOf(".") == 0) {
                    ivDocType.setImageResource(R.mipmap.icon_doc);
                } else {
                    String suffix = name.substring(name.lastIndexOf(".") + 1);
                    if (suffix.equalsIgnoreCase("doc") || suffix.equalsIgnoreCase("docx")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_doc);
                    } else if (suffix.equalsIgnoreCase("pdf")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_pdf);
                    } else if (suffix.equalsIgnoreCase("ppt") || suffix.equalsIgnoreCase("pptx")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_ppt);
                    } else if (suffix.equalsIgnoreCase("rar")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_rar);
                    } else if (suffix.equalsIgnoreCase("txt")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_txt);
                    } else if (suffix.equalsIgnoreCase("xls") || suffix.equalsIgnoreCase("xlsx")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_xls);
                    } else if (suffix.equalsIgnoreCase("zip")) {
                        ivDocType.setImageResource(R.mipmap.icon_doc_zip);
                    } else {
                        ivDocType.setImageResource(R.mipmap.icon_doc);
                    }
                }

                TextView tvDocName = helper.getView(R.id.tv_doc_name);
                tvDocName.setText(name);
                TextView tvDocDate = helper.getView(R.id.tv_doc_date);
                tvDocDate.setText(DateUtils.formatDate("yyyy/MM/dd", new Date(doc.getDateModified())));
                TextView tvDocSize = helper.getView(R.id.tv_doc_size);
                tvDocSize.setText(FormatUtils.formatSize(doc.getSize()));
                MultipleCheckBox docCheck = helper.getView(R.id.item_doc_check);
                docCheck.setCheckStatus(doc.getCheckState());
                docCheck.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int checkState) {
                        doc.setCheckState(checkState);
                        // State 1 removes and 3 adds; any other value leaves selectedDocs as it
                        // was.
                        if (checkState == 1) {
                            selectedDocs.remove(doc);
                        } else if (checkState == 3) {
                            selectedDocs.add(doc);
                        }

                        if (checkListChangeListener != null) {
                            // The listener receives the adapter's own set, not a copy.
                            checkListChangeListener.onCheckListChanged(selectedDocs);
                        }
                        int checkedFilesSize = 0;
                        List<DocFile> docList = docsByDate.get(key);
                        if (docList != null) {
                            // Here doc is each document of the day, not the one just toggled. With
                            // three documents on a day, two checked gives the day entry state 2,
                            // all three give 3, and none gives 1.
                            for (DocFile doc : docList) {
                                if (doc.getCheckState() == 3) {
                                    checkedFilesSize++;
                                }
                            }
                            DocFile firstDoc = firstDocByDate.get(key);
                            if (firstDoc != null) {
                                if (checkedFilesSize == docList.size()) {
                                    firstDoc.setCheckState(3);
                                } else if (checkedFilesSize == 0) {
                                    firstDoc.setCheckState(1);

                                } else {
                                    firstDoc.setCheckState(2);
                                }
                            }
                        }
                        // The whole list is redrawn because the change can affect rows other than
                        // this one.
                        notifyDataSetChanged();
                    }
                });

                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickPreviewListener != null) {
                            // The position is read at click time, so it reflects moves made since
                            // binding.
                            itemClickPreviewListener.onItemPreview(helper.getAdapterPosition(), doc);
                        }
                    }
                });
                break;
            case 2:
                TextView dateTitle = helper.getView(R.id.item_date_title);
                // Year and day-of-year come from Calendar in the device's default time zone, for
                // both the document and the current time.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(doc.getDateModified());
                int docDay = calendar.get(Calendar.DAY_OF_YEAR);
                int docYear = calendar.get(Calendar.YEAR);

                calendar.setTimeInMillis(System.currentTimeMillis());
                int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
                int nowYear = calendar.get(Calendar.YEAR);
                // "Yesterday" is the day before today, also across a year's end: a doc from 31
                // December viewed on 1 January shows the yesterday label.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                if (docYear == nowYear && docDay == nowDay) {
                    dateTitle.setText(R.string.today);
                } else if (docYear == calendar.get(Calendar.YEAR) && docDay == calendar.get(Calendar.DAY_OF_YEAR)) {
                    dateTitle.setText(R.string.yesterday);
                } else {
                    dateTitle.setText(DateUtils.formatDate("yyyy/MM/dd", new Date(doc.getDateModified())));
                }
                MultipleCheckBox checkBox = helper.getView(R.id.item_date_check);
                checkBox.setCheckStatus(doc.getCheckState());
                checkBox.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int checkState) {
                        doc.setCheckState(checkState);

                        List<DocFile> docList = docsByDate.get(key);
                        // With no documents stored for the day, the header's own state is kept,
                        // but nothing is reported or redrawn.
                        if (docList == null) {
                            return;
                        }
                        for (DocFile child : docList) {
                            child.setCheckState(checkState);
                        }
                        // As for a single row, 1 removes and 3 adds; any other value is copied to
                        // the children but leaves selectedDocs unchanged.
                        if (checkState == 1) {
                            selectedDocs.removeAll(docList);
                        } else if (checkState == 3) {
                            selectedDocs.addAll(docList);
                        }

                        if (checkListChangeListener != null) {
                            checkListChangeListener.onCheckListChanged(selectedDocs);
                        }
                        notifyDataSetChanged();
                    }
                });
                break;
        }
    }
}
