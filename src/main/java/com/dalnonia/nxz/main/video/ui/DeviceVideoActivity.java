/*
 * Scans the device for video files through VideoVM, shows the results in a three-column grid
 * grouped under day headers, and recovers the files the user checks. The full scan list is kept in
 * scannedFiles. A source or time filter choice sends it through applyFiles to the view model. The
 * selected-files observer then applies the time filter. The result observer regroups the grid with
 * groupFilesByDate. observeViewModel must run before startScan and any applyFiles, because it is
 * what assigns viewModel. The recovery button goes through a login check and a membership check
 * before asking the view model to recover the checked files.
 */
package com.dalnonia.nxz.main.video.ui;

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
 * The activity is its own click listener for the back button, both filter bars, the date fields,
 * the custom-range confirm button and the recovery button; onClick tells them apart by view id.
 */
public class DeviceVideoActivity extends BaseActivity implements View.OnClickListener {

    public ImageButton backButton;

    public LinearLayout sourceFilterLayout;
    public LinearLayout timeFilterLayout;

    public View anchorView;
    public FilterPopup sourcePopup;
    public FilterPopup timePopup;

    public TextView startTimeText;
    public TextView endTimeText;
    public Button confirmButton;

    public TextView scanNumText;
    public Button recoveryButton;
    public TextView chooseCountText;

    public TextView sourceFilterText;
    public TextView timeFilterText;
    public ImageView sourceFilterArrow;
    public ImageView filterTimeArrow;

    public FrameLayout shadowLayout;

    /**
     * Built anew by each showScanDialog call; the scan observers write the live count into
     * scanDialogNum and close the dialog through this field.
     */
    public BaseDialog scanDialog;
    public TextView scanDialogNum;
    public TextView scanDialogTitle;
    public TextView scanDialogTips;

    public VideoListAdapter videoAdapter;
    public VideoVM viewModel;

    /**
     * Mirrors the adapter's checked set, replaced whole on each check change; it is what recovery
     * is run on. It is not the view model's getSelectedFiles list, which holds the source-filtered
     * files.
     */
    public List<VideoFile> selectedFiles = new ArrayList<>();
    /**
     * Latest complete scan list, replaced on each scan emission and never filtered, so every
     * filter change starts again from the whole scan.
     */
    public List<VideoFile> scannedFiles = new ArrayList<>();

    /**
     * Id of the chosen source popup entry; the default 0 passes every file on in applyFiles.
     */
    public int sourceFilterId;
    public boolean sourceFilterChanged = false;
    /**
     * Id of the chosen time filter: 0 to 3 are the popup entries, and 101 is the custom date range
     * set by the confirm button. It defaults to 0, the pass-through case in the selected-files
     * observer.
     */
    public int timeFilterId;
    public boolean timeFilterChanged = false;

    /**
     * Last value from getScanState; the scan-list observer reads it to see whether the scan has
     * reached status 4.
     */
    public int scanStatus;

    /**
     * Start of the custom range in epoch milliseconds, at the start of the chosen start day.
     */
    public long startTime;
    /**
     * Exclusive end of the custom range: the start of the day after the chosen end day, so the end
     * day itself is included.
     */
    public long endTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_device_video);
        // Views are looked up first because the observers and popups set up next write into them.
        initViews();
        // Assigns viewModel, which startScan on the next line uses, so these two calls cannot be
        // swapped.
        observeViewModel();
        // Registered observers are only called once the activity is started, after onCreate
        // returns. By then showScanDialog has set scanDialogNum, which the scan-list observer
        // writes to.
        startScan();
    }

    public final void initViews() {
        backButton = findViewById(R.id.ib_back_video_scan_all);
        backButton.setOnClickListener(this);

        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_all_video);
        sourceFilterLayout.setOnClickListener(this);
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_all_video);
        timeFilterLayout.setOnClickListener(this);

        scanNumText = findViewById(R.id.tv_scan_num_all_video);
        recoveryButton = findViewById(R.id.btn_recovery_scan_all_video);
        // Stays disabled until the adapter reports at least one checked file.
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);

        chooseCountText = findViewById(R.id.tv_choose_video_all);
        // Count starts at zero; the check listener below updates it.
        chooseCountText.setText(String.format(getString(R.string.have_choose), 0));

        sourceFilterText = findViewById(R.id.tv_filter_source_all_video);
        sourceFilterArrow = findViewById(R.id.iv_filter_source_all_video);
        timeFilterText = findViewById(R.id.tv_filter_time_all_video);
        filterTimeArrow = findViewById(R.id.iv_filter_time_all_video);

        shadowLayout = findViewById(R.id.fl_device_video_shadow);

        initRecyclerView();
        initFilterPopups();

    }

    /**
     * Item type 2 marks the day-header rows that groupFilesByDate inserts. Headers take all three
     * columns and videos take one each.
     */
    public final void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_video_list_all);
        videoAdapter = new VideoListAdapter(new ArrayList<>());
        videoAdapter.setEmptyView(View.inflate(this, R.layout.layout_rv_empty, null));
        videoAdapter.setOnCheckListChangeListener(new OnCheckListChangeListener<VideoFile>() {
            @Override
            public void onCheckListChanged(Set<VideoFile> checkedFiles) {
                // A null set is ignored, so the count, selectedFiles and the button all keep their
                // previous state.
                if (checkedFiles != null) {
                    chooseCountText.setText(String.format(getString(R.string.have_choose), checkedFiles.size()));
                    selectedFiles.clear();
                    selectedFiles.addAll(checkedFiles);
                    // The recovery button is enabled exactly when at least one file is checked.
                    if (checkedFiles.isEmpty()) {
                        recoveryButton.setEnabled(false);
                    } else {
                        recoveryButton.setEnabled(true);
                    }
                }
            }
        });
        videoAdapter.setOnItemClickPreviewListener(new OnItemPreviewListener<VideoFile>() {
            @Override
            public void onItemPreview(int position, VideoFile file) {
                // Tapping an item opens a preview of that single file, separate from checking it.
                VideoPreviewActivity.start(DeviceVideoActivity.this, file);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 列表为空或为日期标题时占满整行
                if (videoAdapter.getData().isEmpty()) {
                    return 3;
                } else {
                    // Item type 2 is the header type set in groupFilesByDate.
                    return 2 == videoAdapter.getItemViewType(position) ? 3 : 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new VideoDecoration(this));

        DragScrollBar scrollBar = findViewById(R.id.scroll_video_list_all);
        // The drag bar is tied to this list so it can scroll it.
        scrollBar.setRecycleView(recyclerView);
    }

    /**
     * Both popups drop down under anchorView. The bar's colour and arrow go blue with an up arrow
     * when a popup opens (see onClick). Each dismiss listener then picks blue or plain depending
     * on whether that filter was ever chosen, and hides the shadow overlay.
     */
    public final void initFilterPopups() {
        anchorView = findViewById(R.id.view_pop_drop_down_all_video);

        String[] sourceScanFilters = getResources().getStringArray(R.array.simple_source_scan_filter);
        sourcePopup = new FilterPopup(this, sourceScanFilters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag set before dismiss, so the dismiss listener below keeps the bar
                // highlighted.
                sourceFilterChanged = true;
                sourceFilterId = v.getId();
                // Re-filters the whole scan, not the list currently on screen, so the current time
                // filter is applied again after the new source filter.
                applyFiles(scannedFiles);
                sourcePopup.dismiss();
            }
        });

        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Shown code only ever sets this flag to true, so once a source was picked the bar
                // stays blue after each close.
                if (sourceFilterChanged) {
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                    sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowLayout.setVisibility(View.GONE);
            }
        });

        String[] timeScanFilters = getResources().getStringArray(R.array.time_scan_filter);
        // The custom-range view goes inside the time popup. Its start, end and confirm views use
        // this activity as click listener, handled in onClick.
        View timeCustomLayout = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeText = timeCustomLayout.findViewById(R.id.tv_scan_start_time);
        startTimeText.setOnClickListener(this);

        endTimeText = timeCustomLayout.findViewById(R.id.tv_scan_end_time);
        endTimeText.setOnClickListener(this);

        confirmButton = timeCustomLayout.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        // Confirm stays disabled until both the start and end date fields hold a picked date; the
        // date-picker callbacks in onClick enable it.
        confirmButton.setEnabled(false);
        timePopup = new FilterPopup(this, timeScanFilters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case 0:
                        EventTracker.trackEvent(DeviceVideoActivity.this, "Video_time_all");
                        break;
                    case 1:
                        EventTracker.trackEvent(DeviceVideoActivity.this, "Video_Time_7_days");
                        break;
                    case 2:
                        EventTracker.trackEvent(DeviceVideoActivity.this, "Video_Time_7-30_days");
                        break;
                    case 3:
                        EventTracker.trackEvent(DeviceVideoActivity.this, "Video_Time_30_days_ago");
                        break;
                }
                // timeFilterId is set before applyFiles so the selected-files observer reads the
                // new choice when the filtered list comes back.
                timeFilterChanged = true;
                timeFilterId = v.getId();
                applyFiles(scannedFiles);
                timePopup.dismiss();
            }
        }, timeCustomLayout);

        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (timeFilterChanged) {
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterTimeArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                    filterTimeArrow.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowLayout.setVisibility(View.GONE);
            }
        });
    }

    public final void startScan() {
        showScanDialog();
        // The argument is passed through to the view model unchanged.
        viewModel.startScan(3);
    }

    public final void observeViewModel() {
        // Scoped to this activity, so the observers below and later calls all share one VideoVM
        // instance.
        viewModel = (new ViewModelProvider(this)).get(VideoVM.class);
        viewModel.getScanFiles().observe(this, new Observer<List<VideoFile>>() {
            // While scanning, each update refreshes only the counters. The grid is regrouped on
            // the first emission and again once status 4 is reached (here, or in the status
            // observer when the last list came first), not on every intermediate list.
            public boolean firstLoad = true;
            @Override
            public void onChanged(List<VideoFile> videoFiles) {
                if (videoFiles != null) {
                    scannedFiles.clear();
                    scannedFiles.addAll(videoFiles);
                    // Both the header counter and the scan dialog count show the size of the whole
                    // scan list, even when a filter is active.
                    scanNumText.setText(String.format(getString(R.string.scan_title_num), videoFiles.size()));
                    scanDialogNum.setText(String.valueOf(videoFiles.size()));
                    if (firstLoad || scanStatus == 4) {
                        groupFilesByDate(videoFiles);
                        firstLoad = false;
                    }
                }
            }
        });
        viewModel.getSelectedFiles().observe(this, new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> videoFiles) {
                // Applies the time filter to the source-filtered list. Each branch ends by
                // publishing to getResultFiles, which the next observer turns into the grid. An id
                // outside these five cases publishes nothing, so the grid keeps its old contents.
                switch (timeFilterId) {
                    case 0:
                        viewModel.postResult(videoFiles);
                        break;
                    case 1:
                        viewModel.filterLast7Days(videoFiles);
                        break;
                    case 2:
                        viewModel.filter7To30DaysAgo(videoFiles);
                        break;
                    case 3:
                        viewModel.filterOver30DaysAgo(videoFiles);
                        break;
                    case 101:
                        viewModel.filterFilesByRange(startTime, endTime, videoFiles);
                        break;
                }

            }
        });

        viewModel.getResultFiles().observe(this, new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> files) {
                // A null result is treated as empty, so the count shows 0 and the grid falls back
                // to the adapter's empty view.
                if (files == null) {
                    files = new ArrayList<>();
                }
                scanNumText.setText(String.format(getString(R.string.scan_title_num), files.size()));
                groupFilesByDate(files);
            }
        });

        viewModel.getScanState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                LogUtil.debug("ScanVideo", "scan status:" + status);
                scanStatus = status;
                // The last list may have arrived before status 4, so the grid is regrouped here.
                if (scanStatus == 4) {
                    groupFilesByDate(scannedFiles);
                }
                // On completion the dialog's title and tips are reset before it is closed.
                if (scanStatus == 4 && scanDialog != null) {
                    scanDialogTitle.setText(R.string.scan_dialog_title);
                    scanDialogTips.setText("");
                    scanDialog.dismiss();
                }
            }
        });

        viewModel.getRecoveryState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress recoveryProgress) {
                switch (recoveryProgress.getState()) {
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    case 2:
                        int total = recoveryProgress.getTotal();
                        // Multiplying before dividing keeps the integer percent exact enough: 3 of
                        // 8 finished gives 300 / 8 = 37, and the division drops the fraction.
                        int curProgress = recoveryProgress.getFinishedCount() * 100 / total;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent),curProgress));
                        break;
                    case 6:
                        // The shown number is the overflow index plus one, e.g. index 4 shows 5.
                        int restNeed = recoveryProgress.getOverflowIndex() + 1;
                        showToast(String.format(getString(R.string.storage_overflow),restNeed));
                        break;
                    case 4:
                        // Finish restores the button text that state 2 replaced with a percentage,
                        // and re-enables it.
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back_video_scan_all:
                onBackPressed();
                break;
            case R.id.ll_scan_filter_source_all_video:
                // Each filter bar toggles its own popup. On opening, the bar is highlighted and
                // the shadow overlay is shown; the dismiss listener later hides the overlay again.
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(anchorView);
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_scan_filter_time_all_video:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(anchorView);
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterTimeArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_scan_start_time:
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String dateString) {
                        startTimeText.setText(dateString);
                        // Confirm is enabled once the other field no longer shows its placeholder,
                        // so both dates must have been picked, in either order.
                        if (!endTimeText.getText().toString().equals(getString(R.string.end_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.tv_scan_end_time:
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String dateString) {
                        endTimeText.setText(dateString);
                        if (!startTimeText.getText().toString().equals(getString(R.string.start_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.btn_scan_confirm:
                try {
                    String start = startTimeText.getText().toString().trim();
                    String end = endTimeText.getText().toString().trim();
                    // Only text with a dash, as showDatePicker produces, is parsed. Otherwise
                    // nothing is applied and the popup just closes below.
                    if (start.contains("-") && end.contains("-")) {
                        startTime = DateUtils.parseDate("yyyy-MM-dd", start).getTime();
                        // Adds one day in milliseconds (86,400,000) so the range covers the whole
                        // end day. Picking the same day for start and end gives a one-day window,
                        // which passes the check below.
                        endTime = DateUtils.parseDate("yyyy-MM-dd", end).getTime() +  24 * 60 * 60 * 1000;
                        if (endTime <= startTime) {
                            showToastRes(R.string.last_time_smaller);
                            // An end day before the start day leaves the popup open so the dates
                            // can be corrected.
                            return;
                        }
                        EventTracker.trackEvent(DeviceVideoActivity.this, "Video_time_custom");
                        timeFilterChanged = true;
                        timeFilterId = 101;
                        // Sets id 101 first so the selected-files observer filters by startTime
                        // and endTime.
                        applyFiles(scannedFiles);
                    }
                } catch (ParseException e) {
                    // A parse failure leaves the previous filter in place; the popup still closes
                    // below.
                    e.printStackTrace();
                }
                timePopup.dismiss();
                break;
            case R.id.btn_recovery_scan_all_video:
                // Each step stops at the first unmet requirement: not logged in opens the login
                // screen; logged in but lacking membership 2 opens payment, with request code 274;
                // otherwise the checked files are recovered.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                } else if (!PrivacyManager.getInstance().hasMembership(2)) {
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 2);
                    // The answer to request 274 is handled in onActivityResult.
                    startActivityForResult(intent, 274);
                } else {
                    viewModel.recoverFiles(selectedFiles);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 274 && resultCode == RESULT_OK) {
            // 购买成功
            if (PrivacyManager.getInstance().hasMembership(2)) {
                viewModel.recoverFiles(selectedFiles);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // scanDialog is built during onCreate, so by the first onResume it exists. The handler is
        // installed again on each resume.
        if (scanDialog != null && scanDialog.getDialog() != null) {
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Reacts on key release only, so one back press opens a single pause dialog.
                    // While the title reads the stopping text, returning false leaves the key to
                    // default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (!scanDialogTitle.getText().toString().equals(getString(R.string.stopping_scanning))) {
                            showPauseDialog();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Creates a new scan dialog and stores it and its count, title and tips views in fields, where
     * the scan observers and onResume reach them.
     */
    public final void showScanDialog() {
        View dialog_view = View.inflate(this, R.layout.dialog_scan_start, null);
        // 创建对话框
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialog_view);
        scanDialog = builder.build();
        // Not cancelable, so the dialog closes only through the scan-complete observer or the
        // give-up path in showPauseDialog.
        scanDialog.setCancelable(false);

        scanDialogNum = dialog_view.findViewById(R.id.tv_scan_dialog_num);
        scanDialogTitle = dialog_view.findViewById(R.id.tv_scan_dialog_title);
        scanDialogTips = dialog_view.findViewById(R.id.tv_scan_dialog_tips);
        scanDialogTips.setText(R.string.scan_video_tips);

        View cancelButton = dialog_view.findViewById(R.id.ib_scan_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPauseDialog();
            }
        });
        scanDialog.showDialog();
    }

    /**
     * A separate confirmation shown over the scan dialog. Continue only closes this confirmation
     * and the scan goes on. Give up closes both dialogs and cancels the scan in the view model.
     */
    public final void showPauseDialog() {
        View dialog_view = View.inflate(this, R.layout.dialog_scan_pause, null);
        // 创建对话框
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialog_view);
        final BaseDialog dialog = builder.build();
        dialog.setCancelable(false);

        dialog_view.findViewById(R.id.btn_scan_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog_view.findViewById(R.id.btn_scan_give_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                scanDialog.dismiss();
                viewModel.cancelScan();
            }
        });
        dialog.showDialog();
    }

    /**
     * Tells the user where recovered files were written, using AppPaths.RECOVERY_PATH, after
     * recovery reaches state 4.
     */
    public final void showRecoveryFinishDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_recovery_finish, null);
        // 创建对话框
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        final BaseDialog dialog = builder.build();
        TextView dialogTitle = dialogView.findViewById(R.id.tv_dialog_recovery_finish_path);
        dialogTitle.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        View btnConfirm = dialogView.findViewById(R.id.btn_dialog_recovery_finish_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    // 对文件按时间进行分组和顺序排列
    public void groupFilesByDate(List<VideoFile> fileList) {
        // Sorts a copy, so the caller's list (often scannedFiles) keeps its order. A new header is
        // started whenever the day changes, so files of one day must end up next to each other
        // after sorting.
        List<VideoFile> orderedFiles = new ArrayList<>(fileList);
        Collections.sort(orderedFiles);
        List<VideoFile> filesWithDateHeader = new ArrayList<>();
        // dates maps each eight-digit day label to its header item, and dateFiles maps it to that
        // day's files; both are handed to the adapter at the end.
        Map<String, VideoFile> dates = new HashMap<>();
        Map<String, List<VideoFile>> dateFiles = new HashMap<>();

        String preDateLabel = "";
        // Starts at 0, which no yyyyMMdd value equals, so the first file always opens a header.
        long preDateLong = 0L;
        List<VideoFile> curDateList = new ArrayList<>();
        int checkedNum = 0;
        for (VideoFile file : orderedFiles) {
            // The day label is the file's modified time formatted as yyyyMMdd, and it is compared
            // as a number.
            String dateLabel = DateUtils.formatDate("yyyyMMdd", new Date(file.getDateModified()));
            long dateLong = Long.parseLong(dateLabel);
            if (dateLong != preDateLong) {
                VideoFile date = new VideoFile();
                date.setItemType(2);
                date.setDateModified(file.getDateModified());
                filesWithDateHeader.add(date);
                // Before opening a new group, the previous header's state is set from its checked
                // count: 1 when none are checked, 3 when all are, 2 when some are. For example, 2
                // of 4 files checked gives 2. An empty label means there is no previous group yet.
                if (!preDateLabel.equals("")) {
                    if (checkedNum == 0) {
                        dates.get(preDateLabel).setCheckState(1);
                    } else if (checkedNum == curDateList.size()) {
                        dates.get(preDateLabel).setCheckState(3);
                    } else {
                        dates.get(preDateLabel).setCheckState(2);
                    }
                }
                preDateLabel = "" + dateLong;
                preDateLong = dateLong;
                curDateList = new ArrayList<>();
                dates.put(preDateLabel, date);
                // The list is put in the map before it is filled, so files added below land in the
                // map's list too.
                dateFiles.put(preDateLabel, curDateList);
                checkedNum = 0;
            }
            curDateList.add(file);
            // Only files in check state 3 count as checked.
            if (file.getCheckState() == 3) {
                checkedNum++;
            }
            filesWithDateHeader.add(file);
        }
        // The last group has no following day change to close it, so its header state is set here.
        // With an empty input nothing is set and the adapter receives an empty list.
        if (!preDateLabel.equals("")) {
            if (checkedNum == 0) {
                dates.get(preDateLabel).setCheckState(1);
            } else if (checkedNum == curDateList.size()) {
                dates.get(preDateLabel).setCheckState(3);
            } else {
                dates.get(preDateLabel).setCheckState(2);
            }
        }
        videoAdapter.setFilesByDate(dateFiles);
        videoAdapter.setFirstFileByDate(dates);
        videoAdapter.setNewData(filesWithDateHeader);
    }

    /**
     * Receives the picked date as a zero-padded yyyy-MM-dd string, the form the confirm branch in
     * onClick parses.
     */
    public interface DateSelectListener {
        void onDateSelected(String dateString);
    }

    /**
     * Opens a date picker dialog set to today. The back button closes it without calling the
     * listener; confirm passes the picked date to the listener and then closes it.
     */
    public final void showDatePicker(final DateSelectListener listener) {
        View dialog_view = View.inflate(this, R.layout.dialog_date_picker, null);
        // 创建对话框
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialog_view);
        final BaseDialog dialog = builder.build();

        TextView selectDate = dialog_view.findViewById(R.id.tv_select_date);
        final DatePicker datePicker = dialog_view.findViewById(R.id.dp_scan_date);
        View btnBack = dialog_view.findViewById(R.id.ib_date_picker_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View btnConfirm = dialog_view.findViewById(R.id.ib_date_picker_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = datePicker.getYear();
                // DatePicker months start at 0, hence the +1. Month and day are padded to two
                // digits, so month index 2 and day 5 become "03" and "05", matching the yyyy-MM-dd
                // parse pattern.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                String yearStr = "" + year;
                String monthStr = month < 10 ? "0" + month : ""+ month;
                String dayStr = day < 10 ? "0" + day : "" + day;
                listener.onDateSelected(yearStr + "-" + monthStr + "-" + dayStr);
                dialog.dismiss();
            }
        });
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The preview text above the picker is not zero-padded, unlike the value passed to the
        // listener.
        selectDate.setText(year + "-" + (month + 1) + "-" + day);

        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });
        dialog.showDialog();
    }

    // 按照选中的来源过滤类型对文件做过滤
    public final void applyFiles(List<VideoFile> filesFound) {
        // The popups can call this before observeViewModel has assigned viewModel; in that case
        // the choice is only stored and nothing is filtered yet.
        if (viewModel == null) return;

        // Source 0 passes every file on; the other entry keeps those of thumbnail caches.
        if (sourceFilterId == 0) {
            viewModel.setSelectedFiles(filesFound);
        } else {
            viewModel.queryThumbnailFiles(filesFound);
        }
    }
}
