/*
 * Binds a video list in which type 1 rows show one video and type 2 rows are date headers, and
 * keeps their tri-state check boxes in sync. Both row types key their day by the modification date
 * formatted as yyyyMMdd. With that key they look up the day's videos in filesByDate and its header
 * entry in firstFileByDate, both supplied by the caller. Checking a video updates selectedFiles
 * and recomputes the header's state, while checking a header sets every video of that day. Each
 * change reports selectedFiles to the listener and rebinds the whole list.
 */
package com.dalnonia.nxz.main.video.adapter;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.MultipleCheckBox;
import com.dalnonia.search.model.VideoFile;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DateUtils;
import unnamed.FormatUtils;
import com.bumptech.glide.Glide;
import unnamed.OnCheckListChangeListener;
import unnamed.OnItemPreviewListener;

public class VideoListAdapter extends BaseMultiItemQuickAdapter<VideoFile, BaseViewHolder> {
    /**
     * Videos of each day, keyed the same way as dateKey in convert; both check listeners read it
     * without a null check, so it must be set before any box changes.
     */
    public Map<String, List<VideoFile>> filesByDate;
    //所属日期的第一条全局视频
    public Map<String, VideoFile> firstFileByDate;
    /**
     * Checked videos; a HashSet, so adding one already present or removing one that is absent has
     * no effect.
     */
    public Set<VideoFile> selectedFiles = new HashSet<>();
    public OnCheckListChangeListener<VideoFile> checkListChangeListener;
    public OnItemPreviewListener<VideoFile> itemPreviewListener;

    public VideoListAdapter(List<VideoFile> data) {
        super(data);
        // Type 1 binds a video row and type 2 a date header; each item supplies its own type.
        addItemType(1, R.layout.item_video_list);
        addItemType(2, R.layout.item_check_date_list);


    }

    public void setOnCheckListChangeListener(OnCheckListChangeListener<VideoFile> checkListener) {
        this.checkListChangeListener = checkListener;
    }

    public void setOnItemClickPreviewListener(OnItemPreviewListener<VideoFile> itemPreviewListener) {
        this.itemPreviewListener = itemPreviewListener;
    }

    public void setFilesByDate(Map<String, List<VideoFile>> filesListByDate) {
        this.filesByDate = filesListByDate;
    }

    public void setFirstFileByDate(Map<String, VideoFile> firstFileByDate) {
        this.firstFileByDate = firstFileByDate;
    }

    @Override
    public void convert(BaseViewHolder holder, VideoFile item) {
        // Computed for both row types so it matches the keys of filesByDate and firstFileByDate.
        String dateKey = DateUtils.formatDate("yyyyMMdd", new Date(item.getDateModified()));


        switch (holder.getItemViewType()) {
            case 1:
                ImageView videoIcon = holder.getView(R.id.item_video);

                // Frames whose width-to-height ratio lies between 1:12 and 12:1, or whose size
                // cannot be read, are centred unscaled; more extreme ones are fitted into the
                // view.
                if (isValidImageRatio(item.getPath())) {
                    videoIcon.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    videoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                Glide.with(mContext)
                        .load(item.getPath())
                        .error(R.mipmap.icon_video_error)
                        .placeholder(R.mipmap.icon_video_error)
                        .into(videoIcon);


                TextView tvVideoSize = holder.getView(R.id.tv_item_video_size);
                tvVideoSize.setText(FormatUtils.formatSize(item.getSize()));

                MultipleCheckBox checkBox = holder.getView(R.id.item_video_check);
                // The stored state is restored on every bind, because a recycled view still shows
                // the previous row's box.
                checkBox.setCheckStatus(item.getCheckState());
                checkBox.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int checkStatus) {
                        item.setCheckState(checkStatus);
                        // State 1 removes the video and 3 adds it; any other state leaves
                        // selectedFiles as it is.
                        if (checkStatus == 1) {
                            selectedFiles.remove(item);
                        } else if (checkStatus == 3) {
                            selectedFiles.add(item);
                        }
                        if (checkListChangeListener != null) {
                            checkListChangeListener.onCheckListChanged(selectedFiles);
                        }

                        // Header state comes from the day's count of checked videos. Example: with
                        // 3 videos, 2 checked gives 2, all 3 gives 3 and none gives 1.
                        int checkedCount = 0;
                        List<VideoFile> dayFiles = filesByDate.get(dateKey);
                        if (dayFiles != null) {
                            for (VideoFile localFile : dayFiles) {
                                if (localFile.getCheckState() == 3) {
                                    checkedCount++;
                                }
                            }
                            VideoFile dateFile = firstFileByDate.get(dateKey);
                            if (dateFile != null) {
                                if (checkedCount == dayFiles.size()) {
                                    dateFile.setCheckState(3);
                                } else if (checkedCount == 0) {
                                    dateFile.setCheckState(1);
                                } else {
                                    dateFile.setCheckState(2);
                                }
                            }
                        }
                        // Rebinds every row so the header's new state shows.
                        notifyDataSetChanged();
                    }
                });


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemPreviewListener != null) {
                            // The position is read at click time, so it reflects any moves since
                            // the row was bound.
                            itemPreviewListener.onItemPreview(holder.getAdapterPosition(), item);
                        }
                    }
                });
                break;
            case 2:
                TextView tvDate = holder.getView(R.id.item_date_title);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(item.getDateModified());
                // Today and yesterday are matched on both year and day of year.
                int day = c.get(Calendar.DAY_OF_YEAR);
                int year = c.get(Calendar.YEAR);

                Calendar systemCalendar = Calendar.getInstance();
                systemCalendar.setTimeInMillis(System.currentTimeMillis());
                int systemDay = systemCalendar.get(Calendar.DAY_OF_YEAR);
                int systemYear = systemCalendar.get(Calendar.YEAR);
                // Yesterday is found by stepping the calendar back a day, across a year's end too.
                systemCalendar.add(Calendar.DAY_OF_YEAR, -1);

                if (year == systemYear && day == systemDay) {
                    tvDate.setText(R.string.today);
                } else if (year == systemCalendar.get(Calendar.YEAR) && day == systemCalendar.get(Calendar.DAY_OF_YEAR)) {
                    tvDate.setText(R.string.yesterday);
                } else {
                    tvDate.setText(DateUtils.formatDate("yyyy/MM/dd", new Date(item.getDateModified())));
                }

                MultipleCheckBox dateCheckBox = holder.getView(R.id.item_date_check);
                dateCheckBox.setCheckStatus(item.getCheckState());

                dateCheckBox.setOnCheckChangeListener(new MultipleCheckBox.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(int checkStatus) {
                        item.setCheckState(checkStatus);
                        List<VideoFile> files = filesByDate.get(dateKey);
                        // A day with no entry keeps the header's new state but changes nothing
                        // else and skips the refresh.
                        if (files == null) {
                            return;
                        }
                        for (VideoFile localFile : files) {
                            // Every video of the day takes the header's state, whatever it is.
                            localFile.setCheckState(checkStatus);
                        }
                        if (checkStatus == 1) {
                            selectedFiles.removeAll(files);
                        } else if (checkStatus == 3) {
                            selectedFiles.addAll(files);
                        }
                        if (checkListChangeListener != null) {
                            checkListChangeListener.onCheckListChanged(selectedFiles);
                        }

                        notifyDataSetChanged();
                    }
                });

                break;
        }

    }

    public final boolean isValidImageRatio(String path) {

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;//为true的时候不会真正加载图片，而是得到图片的宽高信息。
        BitmapFactory.decodeFile(path, op);
        int realWidth = op.outWidth;
        int realHeight = op.outHeight;

        // Example: 1920 × 1080 gives 1.78 and true; 80 × 1080 gives 0.074 and false.
        float ratio = realWidth / (float) realHeight;

        // When the size cannot be read, outWidth is -1 and the result is true.
        return realWidth == (-1) || !(ratio < 0.08333f || ratio > 12f);
    }
}
