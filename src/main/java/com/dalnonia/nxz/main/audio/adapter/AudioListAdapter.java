/*
 * Binds a list of audio files to a RecyclerView with two row kinds. File rows show a type icon,
 * name, modified date, size and a multi-state check box. Date rows show a single label: today,
 * yesterday or a formatted date. A check-box change stores the state on the item, updates the
 * shared selectedFiles set, reports that set to checkListListener and rebinds all rows. Tapping a
 * file row passes its current position and item to previewListener; both listeners are optional
 * and are set through their setters.
 */
package com.dalnonia.nxz.main.audio.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.MultipleCheckBox;
import com.dalnonia.search.model.AudioFile;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AudioTypeChecker;
import unnamed.DateUtils;
import unnamed.FormatUtils;
import unnamed.OnCheckListChangeListener;
import unnamed.OnItemPreviewListener;

public class AudioListAdapter extends BaseMultiItemQuickAdapter<AudioFile, BaseViewHolder> {

    /**
     * Holds the items whose check box last reached state 3. The same set object is passed to the
     * listener each time, so a listener that keeps it sees later changes too.
     */
    public Set<AudioFile> selectedFiles = new HashSet<>();

    public OnCheckListChangeListener<AudioFile> checkListListener;

    public OnItemPreviewListener<AudioFile> previewListener;

    public AudioListAdapter(List<AudioFile> data) {
        super(data);
        // The numbers given to addItemType are the view types that convert switches on, so each
        // pair must match; a view type outside 1 and 2 binds nothing there.
        addItemType(1, R.layout.item_audio_list);
        addItemType(2, R.layout.item_normal_date_list);
    }

    public void setOnCheckListChangeListener(OnCheckListChangeListener<AudioFile> listener) {
        this.checkListListener = listener;
    }

    public void setOnItemClickPreviewListener(OnItemPreviewListener<AudioFile> listener) {
        this.previewListener = listener;
    }

    public void showGroupedFiles(Map<String, List<AudioFile>> fileMap) {

    }

    public void showFileIndex(Map<String, AudioFile> fileMap) {

    }

    @Override
    public void convert(final BaseViewHolder holder, final AudioFile item) {
        switch (holder.getItemViewType()) {
            case 1:
                final ImageView audioType = holder.getView(R.id.iv_audio_type);
                // The checks run in order and the first match wins, so a file that passes more
                // than one check gets the earliest icon; a file that passes none gets the generic
                // icon.
                if (AudioTypeChecker.isWechatAudio(item)) {
                    audioType.setImageResource(R.mipmap.icon_wechat_audio);
                } else if (AudioTypeChecker.isQqAudio(item)) {
                    audioType.setImageResource(R.mipmap.icon_qq_audio);
                } else if (AudioTypeChecker.isRecordAudio(item)) {
                    audioType.setImageResource(R.mipmap.icon_record_audio);
                } else {
                    audioType.setImageResource(R.mipmap.icon_audio);
                }
                TextView audioName = holder.getView(R.id.tv_audio_name);
                audioName.setText(item.getName());
                TextView audioDate = holder.getView(R.id.tv_audio_date);
                // getDateModified is used as epoch milliseconds, both here and for the date rows.
                audioDate.setText(DateUtils.formatDate("yyyy/MM/dd", new Date(item.getDateModified())));
                TextView audioSize = holder.getView(R.id.tv_audio_size);
                audioSize.setText(FormatUtils.formatSize(item.getSize()));
                MultipleCheckBox checkBox = holder.getView(R.id.item_audio_check);
                checkBox.setCheckStatus(item.getCheckState());
                // A new listener is set on each bind and replaces the one left by the row's
                // previous item, so a recycled view reports changes for the item now bound to it.
                checkBox.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int state) {
                        item.setCheckState(state);
                        // State 1 removes the item and state 3 adds it; any other state is only
                        // stored on the item and leaves the set unchanged. Adding an item that is
                        // already present keeps a single entry.
                        if (state == 1) {
                            selectedFiles.remove(item);
                        } else if (state == 3) {
                            selectedFiles.add(item);
                        }

                        if (checkListListener != null) {
                            checkListListener.onCheckListChanged(selectedFiles);
                        }

                        // Rebinding every row redraws each check box from its item's stored state.
                        notifyDataSetChanged();
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (previewListener != null) {
                            // The position is read when the click happens, not at bind time, so it
                            // follows the row if items have moved since.
                            previewListener.onItemPreview(holder.getAdapterPosition(), item);
                        }
                    }
                });
                break;

            case 2:
                TextView tvDate = holder.getView(R.id.tv_item_normal_date);
                //解析时间
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(item.getDateModified());
                // Days are matched by year plus day-of-year in the default time zone; "yesterday"
                // is the day before today, also across a year's end.
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                int year = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(System.currentTimeMillis());
                int today = calendar.get(Calendar.DAY_OF_YEAR);
                int todayYear = calendar.get(Calendar.YEAR);
                // Today's values are read first; only then is the calendar moved back one day, and
                // it is that moved calendar the else-if compares against. For example, with the
                // file on day 41 of this year, today on day 41 gives today, today on day 42 gives
                // yesterday, and anything else gives the formatted date.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                if (year == todayYear && dayOfYear == today) {
                    tvDate.setText(R.string.today);
                } else if (year == calendar.get(Calendar.YEAR) && dayOfYear == calendar.get(Calendar.DAY_OF_YEAR)) {
                    tvDate.setText(R.string.yesterday);
                } else {
                    tvDate.setText(DateUtils.formatDate("yyyy/MM/dd", new Date(item.getDateModified())));
                }
                break;
        }
    }
}
