/*
 * Shows the videos a scan finds in a three-column grid grouped under per-day label rows, lets the
 * user narrow them by source and by time, and recovers the checked ones. onCreate builds the
 * views, registers LiveData observers on VideoVM and starts the scan behind a modal dialog. Scan
 * updates land in scannedFiles and are drawn through groupAndShowVideos. Picking a filter in
 * either popup calls applyFilter on scannedFiles, the selected-files observer applies the time
 * filter held in timeFilter, and the result observer redraws the grid. The adapter's check
 * listener keeps selectedFiles in step, and the recovery button sends that list to the view model
 * after login and membership checks.
 */
package com.dalnonia.nxz.main.video.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.DragScrollBar;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.nxz.main.video.adapter.VideoDecoration;
import com.dalnonia.nxz.main.video.adapter.VideoListAdapter;
import com.dalnonia.nxz.main.video.vm.VideoVM;
import com.dalnonia.search.model.VideoFile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.FilterPopup;
import unnamed.RecoveryProgress;
import unnamed.AppPaths;
import unnamed.PrivacyManager;
import unnamed.DateUtils;
import unnamed.EventTracker;
import unnamed.LogUtil;
import unnamed.OnCheckListChangeListener;
import unnamed.OnItemPreviewListener;

/**
 * QQ视频页面
 * 视频可通过筛选器 进行来源/时间筛选
 * 具备 恢复
 */
public class QQVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in initViewModelObservers, which onCreate calls before startScan, so the scan and
     * every later applyFilter call go through this one instance.
     */
    public VideoVM videoVM;
    //选中的文件
    public List<VideoFile> selectedFiles = new ArrayList<>();
    /**
     * Latest full list emitted by the scan; every applyFilter call starts from this copy rather
     * than from what the grid currently shows, so changing one filter never works on an already
     * filtered list.
     */
    public List<VideoFile> scannedFiles = new ArrayList<>();

    public TextView sourceFilterText;
    public ImageView sourceArrowIcon;
    public LinearLayout sourceFilterLayout;
    /**
     * Set when the user picks any source item and not cleared in this class; the popup's dismiss
     * listener uses it to keep the label blue afterwards.
     */
    public boolean sourceFilterChanged = false;
    public FilterPopup sourcePopup;
    /**
     * Both popups drop down from this view, not from the label that opened them.
     */
    public View anchorView;

    // 时间筛选器
    public LinearLayout timeFilterLayout;
    public TextView timeFilterText;
    public ImageView timeArrowIcon;
    public boolean timeFilterChanged = false;
    public FilterPopup timePopup;
    /**
     * Dimming overlay shown while either popup is open and hidden again by both dismiss listeners.
     */
    public FrameLayout shadowLayout;

    public Button recoveryButton;
    public TextView scanNumView;
    public TextView chooseCountText;
    public ImageButton backButton;

    public VideoListAdapter videoAdapter;

    /**
     * Holds the view id of the clicked source item; 0 sends the list straight to setSelectedFiles,
     * and any other value goes through queryThumbnailFiles instead.
     */
    public int sourceFilter;
    /**
     * Last value from the scan-state LiveData; while it is 4 the scan-list observer redraws the
     * grid on every emission, and reaching 4 closes the scan dialog.
     */
    public int scanStatus;
    public BaseDialog scanDialog;
    public TextView scanNumDialogText;
    public TextView scanTitleText;
    public TextView scanTipsText;
    //开始时间
    public TextView startTimeText;
    //结束时间
    public TextView endTimeText;
    public Button confirmButton;
    /**
     * Chooses the view model filter in the selected-files observer: 0 to 3 come from the popup
     * item ids, and 101 is set only by the custom range confirm button, which also fills startTime
     * and endTime.
     */
    public int timeFilter;
    /**
     * Epoch milliseconds parsed from the custom range texts; endTime is one day past the parsed
     * end date, see the confirm handler in onClick.
     */
    public long startTime;
    public long endTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_qq_video);
        // Order matters: initViews must create scanNumView and the adapter before the observers
        // write to them, and startScan needs videoVM from initViewModelObservers.
        initViews();
        initViewModelObservers();
        startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // scanDialog is built by startScan during onCreate, so it normally exists by the first
        // onResume; the key listener is attached again on every resume.
        if (scanDialog != null && scanDialog.getDialog() != null)
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-up event of the back key is handled; down events and other keys
                    // return false and are left to the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // While the title reads the stopping-scan text the back key is not
                        // consumed, so no further pause dialog is stacked on top.
                        if (!scanTitleText.getText().toString().equals(getString(R.string.stopping_scanning))) {
                            showScanPauseDialog();
                            return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                }
            });
    }

    public final void initViewModelObservers() {
        videoVM = new ViewModelProvider(this).get(VideoVM.class);
        videoVM.getScanFiles().observe(this, new Observer<List<VideoFile>>() {
            // Per-observer flag: the first emission fills the grid at once, while later ones
            // during the scan only update scannedFiles and the counts.
            private boolean isFirst = true;

            @Override
            public void onChanged(List<VideoFile> newFiles) {
                if (newFiles == null) return;
                scannedFiles.clear();
                // The list is replaced as a whole and its size shown as the count, so each
                // emission is treated as the complete list found so far.
                scannedFiles.addAll(newFiles);
                //更新扫描到的文件数量
                scanNumView.setText(String.format(getString(R.string.scan_title_num), newFiles.size()));
                scanNumDialogText.setText(String.valueOf(newFiles.size()));
                //扫描过程中只在首次更新文件列表，扫描结束后再更新
                if (isFirst || scanStatus == 4) {
                    groupAndShowVideos(newFiles);
                    isFirst = false;
                }
            }
        });
        // Input here is whatever applyFilter passed to the view model; the activity field
        // selectedFiles is a different list holding the checked videos.
        videoVM.getSelectedFiles().observe(this, new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> updatedFiles) {
                //按所选时间筛选
                switch (timeFilter) {
                    // Each branch hands the list to the view model, whose result LiveData drives
                    // the observer below; a timeFilter value outside these cases calls nothing,
                    // leaving the grid as it was.
                    case 0:
                        videoVM.postResult(updatedFiles);
                        break;
                    case 1:
                        videoVM.filterLast7Days(updatedFiles);
                        break;
                    case 2:
                        videoVM.filter7To30DaysAgo(updatedFiles);
                        break;
                    case 3:
                        videoVM.filterOver30DaysAgo(updatedFiles);
                        break;
                    case 101:
                        videoVM.filterFilesByRange(startTime, endTime, updatedFiles);
                        break;
                }
            }
        });
        //时间筛选
        videoVM.getResultFiles().observe(this, new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> newFiles) {
                // A null result is drawn as an empty grid rather than skipped, so the previous
                // contents are cleared.
                if (newFiles == null) newFiles = new ArrayList<>();
                // The header count shows the filtered size here, overwriting the scan total
                // written by the scan-list observer.
                scanNumView.setText(String.format(getString(R.string.scan_title_num), newFiles.size()));
                groupAndShowVideos(newFiles);
            }
        });
        //通过状态 告知是否结束展示
        videoVM.getScanState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer scanStat) {
                LogUtil.debug("ScanVideo", "scan status:" + scanStat);
                scanStatus = scanStat;
                // The last list may have arrived before state 4, so the grid is regrouped here.
                if (scanStatus == 4) {
                    groupAndShowVideos(scannedFiles);
                }
                // Apart from the give-up button in the pause dialog, this is the only place the
                // scan dialog is dismissed.
                if (scanStatus == 4 && scanDialog != null) {
                    scanTitleText.setText(R.string.scan_dialog_title);
                    scanTipsText.setText("");
                    scanDialog.dismiss();
                }
            }
        });
        // 恢复进度
        videoVM.getRecoveryState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress progress) {
                // Each state drives the recovery button: 1 disables it, 2 writes a percentage, 3
                // and 4 restore its text and enable it, 6 only shows a toast; other values change
                // nothing.
                switch (progress.getState()) {
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    case 2:
                        int max = progress.getTotal();
                        int value = progress.getFinishedCount();
                        // Integer percent of finished over total, multiplying first so small
                        // counts are not truncated to zero: 3 of 8 gives 300 / 8 = 37.
                        int result = (value * 100) / max;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), result));
                        break;
                    case 4:
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 6:
                        // The toast shows getOverflowIndex() plus one.
                        int maxRestoreSize = progress.getOverflowIndex() + 1;
                        String content = String.format(getString(R.string.storage_overflow), maxRestoreSize);
                        showToast(content);
                        break;
                    case 3:
                        showToastRes(R.string.recovery_cancel);
                        // The button disabled at state 1 is given back, as at state 4.
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                }
            }
        });

    }

    public final void initViews() {
        backButton = findViewById(R.id.ib_back_video_scan_qq);
        backButton.setOnClickListener(this);
        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_qq_video);
        sourceFilterLayout.setOnClickListener(this);
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_qq_video);
        timeFilterLayout.setOnClickListener(this);
        scanNumView = findViewById(R.id.tv_scan_num_qq_video);

        recoveryButton = findViewById(R.id.btn_recovery_scan_qq_video);
        // Stays disabled until the adapter's check listener reports a non-empty selection.
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);

        chooseCountText = findViewById(R.id.tv_choose_video_qq);
        // Starts at zero chosen; the check listener rewrites it with the size of the checked set.
        chooseCountText.setText(String.format(getString(R.string.have_choose), 0));

        sourceFilterText = findViewById(R.id.tv_filter_source_qq_video);
        sourceArrowIcon = findViewById(R.id.iv_filter_source_qq_video);

        timeFilterText = findViewById(R.id.tv_filter_time_qq_video);
        timeArrowIcon = findViewById(R.id.iv_filter_time_qq_video);
        shadowLayout = findViewById(R.id.fl_qq_video_shadow);
        // The recycler and popups are set up last because their listeners write to the views found
        // above.
        initRecyclerView();
        initFilterPopups();
    }

    public final void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_video_list_qq);
        //初始化adapter
        videoAdapter = new VideoListAdapter(new ArrayList<>());
        //设置空白view
        View emptyView = View.inflate(this, R.layout.layout_rv_empty, null);
        videoAdapter.setEmptyView(emptyView);
        //设置选择变化监听
        videoAdapter.setOnCheckListChangeListener(new OnCheckListChangeListener<VideoFile>() {
            @Override
            public void onCheckListChanged(Set<VideoFile> datas) {
                if (datas == null) return;
                chooseCountText.setText(String.format(getString(R.string.have_choose), datas.size()));
                // selectedFiles mirrors the adapter's checked set; it is the list recoverFiles
                // receives from both the button and onActivityResult.
                selectedFiles.clear();
                selectedFiles.addAll(datas);
                // Toggled here by whether anything is checked; the recovery-state observer also
                // disables and re-enables it while recovery runs.
                if (datas.isEmpty()) {
                    recoveryButton.setEnabled(false);
                } else {
                    recoveryButton.setEnabled(true);
                }
            }
        });
        videoAdapter.setOnItemClickPreviewListener(new OnItemPreviewListener<VideoFile>() {
            @Override
            public void onItemPreview(int position, VideoFile videoFile) {
                VideoPreviewActivity.start(QQVideoActivity.this, videoFile);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        // 设置布局管理器，空列表时占满屏
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An empty data list makes the single empty-view cell span all three columns.
                if (videoAdapter.getData().isEmpty()) {
                    return 3;
                }
                // Item type 2 is the date label row built by groupAndShowVideos and takes a whole
                // row; videos take one column each.
                if (2 == videoAdapter.getItemViewType(position)) {
                    return 3;
                } else {
                    return 1;
                }
            }

        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VideoDecoration(this));

        DragScrollBar dragScrollBar = findViewById(R.id.scroll_video_list_qq);
        dragScrollBar.setRecycleView(recyclerView);
    }

    /**
     * 初始化筛选器弹窗
     */
    public final void initFilterPopups() {
        anchorView = findViewById(R.id.view_pop_drop_down_qq_video);
        // 类型列表
        String[] sourceTypes = getResources().getStringArray(R.array.simple_source_scan_filter);
        // 类型筛选器
        sourcePopup = new FilterPopup(this, sourceTypes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sourceFilterChanged = true;
                sourceFilter = view.getId();
                applyFilter(scannedFiles);
                sourcePopup.dismiss();
            }
        });
        // 筛选器监听
        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Blue when a source has been chosen, grey otherwise; the up arrow set on opening
                // is swapped back to a down arrow either way.
                if (sourceFilterChanged) {
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceArrowIcon.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                    sourceArrowIcon.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowLayout.setVisibility(View.GONE);
            }
        });
        // 时间列表
        String[] timeLabel = getResources().getStringArray(R.array.time_scan_filter);
        // The custom range controls live in a view handed to the time popup, and their clicks are
        // routed to this activity's onClick.
        View timeFilterCustomizeView = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeText = timeFilterCustomizeView.findViewById(R.id.tv_scan_start_time);
        startTimeText.setOnClickListener(this);
        endTimeText = timeFilterCustomizeView.findViewById(R.id.tv_scan_end_time);
        endTimeText.setOnClickListener(this);
        confirmButton = timeFilterCustomizeView.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        // Enabled by the date picker callbacks only once both start and end texts differ from
        // their placeholder strings.
        confirmButton.setEnabled(false);
        // 时间筛选器
        timePopup = new FilterPopup(this, timeLabel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only item ids 0 to 3 are tracked; any other id still updates timeFilter below.
                switch (view.getId()) {
                    case 0:
                        EventTracker.trackEvent(QQVideoActivity.this, "Video_time_all");
                        break;
                    case 1:
                        EventTracker.trackEvent(QQVideoActivity.this, "Video_Time_7_days");
                        break;
                    case 2:
                        EventTracker.trackEvent(QQVideoActivity.this, "Video_Time_7-30_days");
                        break;
                    case 3:
                        EventTracker.trackEvent(QQVideoActivity.this, "Video_Time_30_days_ago");
                        break;
                }
                timeFilterChanged = true;
                timeFilter = view.getId();
                //最终筛选会通过观察者获取后执行
                applyFilter(scannedFiles);
                timePopup.dismiss();
            }
        }, timeFilterCustomizeView);
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (timeFilterChanged) {
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeArrowIcon.setImageResource(R.mipmap.icon_arrow_down_blue);

                } else {
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                    timeArrowIcon.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 扫描
     */
    public final void startScan() {
        // The dialog is shown before the scan starts so the scan-list observer finds
        // scanNumDialogText and the other dialog views already assigned.
        showScanStartDialog();
        videoVM.startScan(2);
    }

    public final void showScanStartDialog() {
        // 设置dialog的view
        View scanDialogView = View.inflate(this, R.layout.dialog_scan_start, null);
        // 创建dialog并应用
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(scanDialogView);
        scanDialog = builder.build();
        // Not cancelable, so leaving the scan goes through the cancel button or the back-key
        // listener set in onResume, both of which open the pause dialog.
        scanDialog.setCancelable(false);
        // 扫描到的文件数量
        scanNumDialogText = scanDialogView.findViewById(R.id.tv_scan_dialog_num);
        // 扫描文本提示
        scanTitleText = scanDialogView.findViewById(R.id.tv_scan_dialog_title);
        // scan tips
        scanTipsText = scanDialogView.findViewById(R.id.tv_scan_dialog_tips);
        scanTipsText.setText(R.string.scan_video_tips);
        // dialog中的返回按钮
        ImageButton ibCancelButton = scanDialogView.findViewById(R.id.ib_scan_dialog_cancel);
        ibCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanPauseDialog();
            }
        });
        scanDialog.showDialog();
    }

    /**
     * 暂停扫描弹窗
     */
    public final void showScanPauseDialog() {
        // 设置dialog的view
        View view = View.inflate(this, R.layout.dialog_scan_pause, null);
        // 创建dialog并应用
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        BaseDialog dialog = builder.build();
        dialog.setCancelable(false);
        // 按钮
        Button btnContinueButton = view.findViewById(R.id.btn_scan_continue);
        // Continue only closes this pause dialog; the scan and its dialog keep running.
        btnContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnStopButton = view.findViewById(R.id.btn_scan_give_up);
        // Give up closes both dialogs and then asks the view model to cancel the scan.
        btnStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                scanDialog.dismiss();
                videoVM.cancelScan();
            }
        });
        dialog.showDialog();
    }

    /**
     * 恢复完成弹窗
     */
    public final void showRecoveryFinishDialog() {
        // 设置dialog的view
        View view = View.inflate(this, R.layout.dialog_recovery_finish, null);
        // 创建dialog并应用
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        BaseDialog dialog = builder.build();
        // 文件恢复地址
        TextView tvPathText = view.findViewById(R.id.tv_dialog_recovery_finish_path);
        // The recovery path string is formatted into the message shown to the user.
        tvPathText.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        // 按钮
        Button btnButton = view.findViewById(R.id.btn_dialog_recovery_finish_confirm);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    /**
     * 按日期分组展示视频
     */
    public void groupAndShowVideos(List<VideoFile> unorderedVideos) {
        //排序
        List<VideoFile> orderedVideos = new ArrayList<>(unorderedVideos);
        // Sorting a copy leaves the caller's list, such as scannedFiles, untouched; the grouping
        // below opens a new label whenever the day differs from the previous video's, so it
        // depends on the sort placing same-day videos next to each other.
        Collections.sort(orderedVideos);
        List<VideoFile> files = new ArrayList<>();
        // Day key to that day's videos, and day key to that day's label row; the adapter receives
        // both maps along with the flat list.
        Map<String, List<VideoFile>> videosByDate = new HashMap<>();
        Map<String, VideoFile> firstVideosByDate = new HashMap<>();
        // A yyyyMMdd number is never 0, so the first video always opens a new group.
        long lastDate = 0;
        int checkedCount = 0;
        List<VideoFile> dateVideos = new ArrayList<>();
        String dateKey = "";
        // For two videos on day A, one checked, and one unchecked video on day B, files becomes
        // labelA, a1, a2, labelB, b1, with labelA in state 2 and labelB in state 1.
        for (VideoFile video : orderedVideos) {
            // The day is the modification time formatted as yyyyMMdd and read back as a number, so
            // videos from the same calendar day share a value.
            long dateValue = Long.parseLong(DateUtils.formatDate("yyyyMMdd", new Date(video.getDateModified())));
            // A new day adds a label row of item type 2 carrying the first video's time, then
            // closes the previous group.
            if (dateValue != lastDate) {
                //时间标签
                VideoFile tempLabel = new VideoFile();
                tempLabel.setItemType(2);
                tempLabel.setDateModified(video.getDateModified());
                files.add(tempLabel);
                //更新顶部标签状态
                if (!dateKey.equals("")) {
                    if (checkedCount == 0) {
                        firstVideosByDate.get(dateKey).setCheckState(1);
                    } else if (checkedCount == dateVideos.size()) {
                        firstVideosByDate.get(dateKey).setCheckState(3);
                    } else {
                        firstVideosByDate.get(dateKey).setCheckState(2);
                    }
                }
                lastDate = dateValue;
                dateKey = lastDate + "";
                dateVideos = new ArrayList<>();
                firstVideosByDate.put(dateKey, tempLabel);
                videosByDate.put(dateKey, dateVideos);
                checkedCount = 0;
            }
            dateVideos.add(video);
            // Only check state 3 counts as checked in the label's tally.
            if (video.getCheckState() == 3)
                checkedCount++;
            files.add(video);
        }
        //更新顶部标签状态
        if (!dateKey.equals("")) {
            if (checkedCount == 0) {
                firstVideosByDate.get(dateKey).setCheckState(1);
            } else if (checkedCount == dateVideos.size()) {
                firstVideosByDate.get(dateKey).setCheckState(3);
            } else {
                firstVideosByDate.get(dateKey).setCheckState(2);
            }
        }
        videoAdapter.setFilesByDate(videosByDate);
        videoAdapter.setFirstFileByDate(firstVideosByDate);
        videoAdapter.setNewData(files);

    }

    public final void applyFilter(List<VideoFile> files) {
        // Returns early if initViewModelObservers has not yet created videoVM.
        if (videoVM == null) {
            return;
        }
        // 存储用于筛选文件
        if (0 == sourceFilter) {
            videoVM.setSelectedFiles(files);
        } else {
            videoVM.queryThumbnailFiles(files);
        }
    }

    /**
     * 日期选择回调
     */
    public interface DateSelectListener {
        /**
         * Receives the chosen day as yyyy-MM-dd with zero-padded month and day, the form the
         * confirm handler parses.
         */
        void onDateSelected(String date);
    }

    public final void showDatePicker(DateSelectListener listener) {
        View view = View.inflate(this, R.layout.dialog_date_picker, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        BaseDialog dialog = builder.build();
        TextView tvSelectDate = view.findViewById(R.id.tv_select_date);
        DatePicker datePicker = view.findViewById(R.id.dp_scan_date);
        //返回
        view.findViewById(R.id.ib_date_picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.ib_date_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = datePicker.getYear();
                // DatePicker months are zero-based, hence the plus one.
                int month = datePicker.getMonth() + 1;
                int date = datePicker.getDayOfMonth();
                String year_ = year + "";
                // Month and day are padded to two digits: month 3 and day 9 give 03 and 09.
                String month_ = month < 10 ? "0" + month : "" + month;
                String date_ = date < 10 ? "0" + date : date + "";
                listener.onDateSelected(year_ + "-" + month_ + "-" + date_);
                dialog.dismiss();
            }
        });
        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DATE);
        // The header text uses unpadded parts, so month 3 day 9 shows as 3-9 after the year; only
        // the string passed to the listener is padded.
        tvSelectDate.setText(y + "-" + (m + 1) + "-" + d);
        // Opens on today's date and keeps the header text in step with the picker.
        datePicker.init(y, m, d, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tvSelectDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });
        dialog.showDialog();
    }

    @Override
    public void onClick(View v) {
        // One handler serves the back button, both filter labels, the custom range controls inside
        // the time popup and the recovery button, switching on view id.
        switch (v.getId()) {
            case R.id.ib_back_video_scan_qq:
                onBackPressed();
                break;
            case R.id.ll_scan_filter_source_qq_video:
                // Clicking the label while its popup is open closes it; opening swaps in the up
                // arrow and shows the shadow, which the dismiss listener undoes.
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    //显示筛选器底图
                    sourcePopup.showAsDropDown(anchorView);
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceArrowIcon.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_scan_filter_time_qq_video:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    //显示筛选器底图
                    timePopup.showAsDropDown(anchorView);
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeArrowIcon.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_scan_confirm://开始时间、结束时间 确认
                try {
                    String startTime = startTimeText.getText().toString().trim();
                    String endTime = endTimeText.getText().toString().trim();
                    // If either text lacks a dash nothing is applied, and the popup just closes
                    // with the previous filter kept.
                    if (startTime.contains("-") && endTime.contains("-")) {
                        this.startTime = DateUtils.parseDate("yyyy-MM-dd", startTime).getTime();
                        // Adding 86400000 ms, one day, moves the end past the whole chosen end
                        // day, so picking the same day for both gives a one-day window that passes
                        // the check below.
                        this.endTime = DateUtils.parseDate("yyyy-MM-dd", endTime).getTime() + 86400000L;
                        // An end before the start shows a toast and keeps the popup open, because
                        // the return skips the dismiss below.
                        if (this.endTime <= this.startTime) {
                            showToastRes(R.string.last_time_smaller);
                            return;
                        }
                        EventTracker.trackEvent(this, "Video_time_custom");
                        timeFilterChanged = true;
                        timeFilter = 101;
                        applyFilter(scannedFiles);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                timePopup.dismiss();
                break;
            case R.id.tv_scan_start_time:
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startTimeText.setText(date);
                        // confirmButton is enabled once the other field no longer shows its
                        // placeholder text.
                        if (!endTimeText.getText().toString().equals(getString(R.string.end_time)))
                            confirmButton.setEnabled(true);
                    }
                });
                break;
            case R.id.tv_scan_end_time:
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeText.setText(date);
                        if (!startTimeText.getText().toString().equals(getString(R.string.start_time)))
                            confirmButton.setEnabled(true);
                    }
                });
                break;
            case R.id.btn_recovery_scan_qq_video:
                //未登录先登录，未解锁先开通会员
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(QQVideoActivity.this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                    return;
                }
                // Without membership 2 the payment screen is opened for a result with request code
                // 274, and onActivityResult starts the recovery afterwards.
                if (!PrivacyManager.getInstance().hasMembership(2)) {
                    Intent intent = new Intent(QQVideoActivity.this, PayMemberActivity.class);
                    intent.putExtra("type", 2);
                    startActivityForResult(intent, 274);
                    return;
                }
                videoVM.recoverFiles(selectedFiles);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recovery starts only when the payment screen returned RESULT_OK and membership 2 is now
        // present; it uses selectedFiles as they are at that moment.
        if (requestCode == 274 && resultCode == Activity.RESULT_OK && PrivacyManager.getInstance().hasMembership(2)) {
            videoVM.recoverFiles(selectedFiles);
        }
    }
}
