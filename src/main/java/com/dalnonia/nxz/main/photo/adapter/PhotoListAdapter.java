/*
 * Binds a mixed list of photo tiles (type 1) and per-day date headers (type 2), and keeps one
 * shared selection consistent between them. A photo and its header are linked through a yyyyMMdd
 * key built from dateModified: groupedPhotos maps that key to the day's photos, and firstPhotos
 * maps it to the header's item. Toggling a tile updates checkedPhotos and then recomputes the
 * header's state. Toggling a header pushes its state to every photo of that day. Both paths report
 * the whole selection to the listener and redraw the full list. groupedPhotos and firstPhotos must
 * be set before any checkbox is toggled, because both callbacks read them directly.
 */
package com.dalnonia.nxz.main.photo.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.MultipleCheckBox;
import com.dalnonia.search.model.BaseFile;
import com.dalnonia.search.model.PhotoFile;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DateUtils;
import com.bumptech.glide.Glide;
import unnamed.OnCheckListChangeListener;
import unnamed.OnItemPreviewListener;

public class PhotoListAdapter extends BaseMultiItemQuickAdapter<PhotoFile, BaseViewHolder> {
    /**
     * Selected photos from all days. Membership depends on PhotoFile equality, and the listener is
     * handed this same set object on every change.
     */
    public Set<PhotoFile> checkedPhotos = new HashSet<>();
    public OnCheckListChangeListener<PhotoFile> checkListChangeListener;
    public OnItemPreviewListener<PhotoFile> itemClickPreviewListener;
    /**
     * The day's photos, keyed by the yyyyMMdd string that convert builds; keys in any other format
     * never match.
     */
    public Map<String, List<PhotoFile>> groupedPhotos;
    /**
     * The header item for each day, under the same key; the header row displays this item's check
     * state.
     */
    public Map<String, PhotoFile> firstPhotos;

    public void setOnCheckListChangeListener(OnCheckListChangeListener<PhotoFile> checkListChangeListener) {
        this.checkListChangeListener = checkListChangeListener;
    }

    public void setOnItemClickPreviewListener(OnItemPreviewListener<PhotoFile> itemClickPreviewListener) {
        this.itemClickPreviewListener = itemClickPreviewListener;
    }

    public void setGroupedPhotos(Map<String, List<PhotoFile>> groupedPhotos) {
        this.groupedPhotos = groupedPhotos;
    }

    public void setFirstPhotos(Map<String, PhotoFile> firstPhotos) {
        this.firstPhotos = firstPhotos;
    }

    public PhotoListAdapter(List<PhotoFile> data) {
        super(data);

        // Each item's reported type picks its layout: 1 gives a photo tile and 2 gives a date
        // header.
        addItemType(1, R.layout.item_photo_list);
        addItemType(2, R.layout.item_check_date_list);
    }

    @Override
    public void convert(BaseViewHolder helper, PhotoFile file) {
        // The day key is shared by both branches and captured by the listeners, so a header and
        // its photos must fall on the same local day to be linked.
        String date = DateUtils.formatDate("yyyyMMdd", new Date(file.getDateModified()));

        switch (helper.getItemViewType()) {
            case 1:
                ImageView imageView = helper.getView(R.id.item_photo);
                Glide.with(mContext).load(file.getPath()).error(R.mipmap.icon_photo_error).placeholder(R.mipmap.icon_photo_error)
                        .into(imageView);
                final MultipleCheckBox checkBox = helper.getView(R.id.item_photo_check);
                // The check state is kept on the PhotoFile rather than the view, so a recycled
                // holder shows the right state on each bind.
                checkBox.setCheckStatus(file.getCheckState());
                checkBox.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int checkStatus) {
                        file.setCheckState(checkStatus);
                        // Only statuses 1 and 3 change the selection; any other status is stored
                        // on the file but leaves checkedPhotos as it was.
                        if (checkStatus == 1) {
                            checkedPhotos.remove(file);
                        } else if (checkStatus == 3) {
                            checkedPhotos.add(file);
                        }
                        if (checkListChangeListener != null) {
                            checkListChangeListener.onCheckListChanged(checkedPhotos);
                        }

                        // Sync the date header's check state with the photos of that day
                        int checkCount = 0;
                        List<PhotoFile> thisDayFiles = groupedPhotos.get(date);
                        if (thisDayFiles != null) {
                            for (PhotoFile item : thisDayFiles) {
                                if (item.getCheckState() == 3) {
                                    checkCount++;
                                }
                            }

                            BaseFile headerFile = firstPhotos.get(date);
                            if (headerFile != null) {
                                // Example: with 4 photos that day, 4 checked sets the header to 3,
                                // none sets it to 1, and 2 checked sets it to 2. An empty list
                                // counts 0 of 0 and takes the first branch, so it becomes 3.
                                if (checkCount == thisDayFiles.size()) {
                                    headerFile.setCheckState(3);
                                } else if (checkCount == 0) {
                                    headerFile.setCheckState(1);
                                } else {
                                    headerFile.setCheckState(2);
                                }
                            }
                        }

                        // A whole-list refresh is used because the header row that changed may be
                        // anywhere in the list.
                        PhotoListAdapter.this.notifyDataSetChanged();
                    }
                });

                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickPreviewListener != null) {
                            // The position is read when the click happens, not when the row was
                            // bound, so it follows later moves of the row.
                            itemClickPreviewListener.onItemPreview(helper.getAdapterPosition(), file);
                        }
                    }
                });
                break;
            case 2:
                TextView dateText = helper.getView(R.id.item_date_title);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(file.getDateModified());
                // Both dates come from Calendar.getInstance in the default time zone, so the today
                // and yesterday labels follow local midnight.
                int fileDay = calendar.get(Calendar.DAY_OF_YEAR);
                int fileYear = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(System.currentTimeMillis());
                int todayDay = calendar.get(Calendar.DAY_OF_YEAR);
                int todayYear = calendar.get(Calendar.YEAR);
                // Yesterday is found by stepping the calendar back a day, across a year's end too.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                if (fileYear == todayYear && fileDay == todayDay) {
                    dateText.setText(R.string.today);
                } else if (fileYear == calendar.get(Calendar.YEAR) && fileDay == calendar.get(Calendar.DAY_OF_YEAR)) {
                    dateText.setText(R.string.yesterday);
                } else {
                    // Older dates, and any dated after today, fall back to a slash-separated year,
                    // month and day.
                    dateText.setText(DateUtils.formatDate("yyyy/MM/dd", new Date(file.getDateModified())));
                }

                MultipleCheckBox dateCheckBox = helper.getView(R.id.item_date_check);
                dateCheckBox.setCheckStatus(file.getCheckState());
                dateCheckBox.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int checkStatus) {
                        file.setCheckState(checkStatus);
                        // A header with no group for its key changes only its own state; it
                        // neither notifies the listener nor redraws.
                        List<PhotoFile> thisDayFiles = groupedPhotos.get(date);
                        if (thisDayFiles == null) {
                            return;
                        }
                        for (PhotoFile item : thisDayFiles) {
                            // Every photo of the day copies the header's status, even a status
                            // other than 1 or 3, while only 1 and 3 change checkedPhotos below.
                            item.setCheckState(checkStatus);
                        }

                        if (checkStatus == 1) {
                            checkedPhotos.removeAll(thisDayFiles);
                        } else if (checkStatus == 3) {
                            checkedPhotos.addAll(thisDayFiles);
                        }

                        if (checkListChangeListener != null) {
                            checkListChangeListener.onCheckListChanged(checkedPhotos);
                        }
                        PhotoListAdapter.this.notifyDataSetChanged();
                    }
                });
                break;
        }
    }
}
