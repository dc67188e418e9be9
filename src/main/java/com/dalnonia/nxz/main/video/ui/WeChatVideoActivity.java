/*
 * Shows the videos found by a scan in a three-column grid with a full-width header row for each
 * day, lets the user narrow them by source and by time, pick some, and start recovery. Lists move
 * through the VideoVM's live data: scan results refill allVideos, and a filter choice hands
 * allVideos to refreshVideos. The selected-files observer then picks a view-model time filter by
 * timeFilterId, and the result-files observer regroups the grid. onCreate builds the views before
 * registering observers, because every observer writes to those views, and starts the scan last.
 * Integer scan and recovery states drive the scan dialog and the recovery button.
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
 * Wechat video activity
 */
public class WeChatVideoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the membership purchase screen; onActivityResult matches it to resume the
     * recovery the user asked for before paying.
     */
    protected static final int REQUEST_MEMBER = 0x112;

    public ImageButton backButton;
    public LinearLayout sourceFilterLayout;
    public LinearLayout timeFilterLayout;
    public TextView scanNumText;
    public TextView chooseText;
    public Button recoveryButton;
    public TextView sourceFilterText;
    public ImageView sourceFilterArrow;
    public View dropDownAnchor;
    public TextView timeFilterText;
    public ImageView filterTimeArrow;
    public FilterPopup sourcePopup;
    public FilterPopup timePopup;
    public TextView startTimeText;
    public TextView endTimeText;
    public Button confirmButton;
    public FrameLayout shadowLayout;

    public BaseDialog scanDialog;
    public TextView scanDialogNumText;
    public TextView scanDialogTitleText;
    public TextView scanDialogTipsText;

    public VideoVM viewModel;
    /**
     * Mirror of the adapter's checked set, cleared and refilled on every check change; recovery
     * always passes this list to the view model.
     */
    public List<VideoFile> selectedVideos = new ArrayList<>();
    public VideoListAdapter videoAdapter;
    /**
     * Id of the view clicked in the source popup; 0, the default, passes every file on, and any
     * other value goes through the thumbnail query in refreshVideos.
     */
    public int sourceFilterId;
    /**
     * Time filter id read by the selected-files observer: 0 keeps all, 1 to 3 are the preset
     * ranges, 101 is the custom range set by the confirm button, and any other value makes the
     * observer do nothing.
     */
    public int timeFilterId;
    /**
     * Latest full scan list, refilled in place; each filter choice starts again from it rather
     * than from the filtered list on screen.
     */
    public List<VideoFile> allVideos = new ArrayList<>();
    /**
     * Last scan state from the view model; 4 is the state on which the scan dialog is dismissed
     * and the grid regrouped from allVideos.
     */
    public int scanStatus;
    /**
     * Set on the first choice in the source popup and never cleared, so from then on its dismiss
     * listener keeps the header blue.
     */
    public boolean sourceFilterChanged = false;
    /**
     * Same role as sourceFilterChanged for the time popup, set by a preset choice or a valid
     * custom range.
     */
    public boolean timeFilterChanged = false;
    /**
     * Custom range bounds in epoch milliseconds; endTimeMillis is the start of the day after the
     * chosen end date, so the end date itself is included.
     */
    public long startTimeMillis, endTimeMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views first, then observers that write to them, then the scan whose results those
        // observers receive.
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_wechat_video);

        initViews();
        observeViewModel();
        startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // scanDialog is built by showScanDialog during onCreate, so this normally finds it; the
        // key listener is set again on every resume.
        if (scanDialog != null && scanDialog.getDialog() != null) {
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is handled on key up. While the dialog title reads the
                    // stopping-scanning text, false lets the key go on unhandled; otherwise the
                    // pause dialog opens and the key is consumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (scanDialogTitleText.getText().toString().equals(getString(R.string.stopping_scanning))) {
                            return false;
                        } else {
                            showPauseDialog();
                            return true;
                        }
                    }
                    // Key down, and keys other than back, are not consumed here.
                    return false;
                }
            });
        }
    }

    /**
     * Called at the end of initViews, so the header texts, arrows and shadow layout its listeners
     * touch are already found.
     */
    public final void initFilterPopups() {
        dropDownAnchor = findViewById(R.id.view_pop_drop_down_wc_video);

        String[] sourceFilters = getResources().getStringArray(R.array.simple_source_scan_filter);
        sourcePopup = new FilterPopup(this, sourceFilters, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clicked view's id becomes the source filter id, and the grid is rebuilt from
                // the full scan list before the popup closes.
                sourceFilterChanged = true;
                sourceFilterId = v.getId();
                refreshVideos(allVideos);
                sourcePopup.dismiss();
            }
        });
        // Runs for every dismissal, whether by a choice, the header toggle or a touch outside: the
        // header stays blue with a down arrow once a choice was ever made, and the shadow is
        // always hidden.
        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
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

        String[] timeFilters = getResources().getStringArray(R.array.time_scan_filter);
        // Custom-range panel passed to the time popup; its start, end and confirm views are
        // handled by this activity's onClick, and confirm stays disabled until a date has been
        // picked on the other side.
        View customizeView = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeText = customizeView.findViewById(R.id.tv_scan_start_time);
        startTimeText.setOnClickListener(this);
        endTimeText = customizeView.findViewById(R.id.tv_scan_end_time);
        endTimeText.setOnClickListener(this);
        confirmButton = customizeView.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setEnabled(false);
        timePopup = new FilterPopup(this, timeFilters, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the analytics event depends on this switch; ids 0 to 3 are also the preset
                // values the selected-files observer acts on.
                switch (v.getId()) {
                    case 1:
                        EventTracker.trackEvent(WeChatVideoActivity.this, "Video_Time_7_days");
                        break;
                    case 2:
                        EventTracker.trackEvent(WeChatVideoActivity.this, "Video_Time_7-30_days");
                        break;
                    case 3:
                        EventTracker.trackEvent(WeChatVideoActivity.this, "Video_Time_30_days_ago");
                        break;
                    case 0:
                        EventTracker.trackEvent(WeChatVideoActivity.this, "Video_time_all");
                        break;
                }

                // Any preset choice, including 0, marks the time filter as changed, so the header
                // stays blue even after choosing all.
                timeFilterChanged = true;
                timeFilterId = v.getId();
                refreshVideos(allVideos);
                timePopup.dismiss();
            }
        }, customizeView);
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

    /**
     * Wires the adapter, its callbacks and a three-column grid; chooseText and recoveryButton,
     * used by the check listener, are found earlier in initViews.
     */
    public final void initVideoList() {
        RecyclerView rv = findViewById(R.id.rv_video_list_wc);
        videoAdapter = new VideoListAdapter(new ArrayList<VideoFile>());
        View emptyView = View.inflate(this, R.layout.layout_rv_empty, null);
        videoAdapter.setEmptyView(emptyView);
        videoAdapter.setOnCheckListChangeListener(new OnCheckListChangeListener<VideoFile>() {
            @Override
            public void onCheckListChanged(Set<VideoFile> items) {
                // A null set is ignored; otherwise the counter text, selectedVideos and the
                // recovery button follow the set's size, with the button enabled only for one or
                // more items.
                if (items != null) {
                    chooseText.setText(String.format(getString(R.string.have_choose), items.size()));
                    selectedVideos.clear();
                    selectedVideos.addAll(items);
                    if (items.isEmpty()) {
                        recoveryButton.setEnabled(false);
                    } else {
                        recoveryButton.setEnabled(true);
                    }
                }
            }
        });
        videoAdapter.setOnItemClickPreviewListener(new OnItemPreviewListener<VideoFile>() {
            @Override
            public void onItemPreview(int position, VideoFile item) {
                // Preview opens a separate screen for the tapped file and does not change the
                // selection.
                VideoPreviewActivity.start(WeChatVideoActivity.this, item);
            }
        });
        rv.setAdapter(videoAdapter);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With no data the adapter's only cell is its empty view, which takes the whole
                // row of 3 spans instead of one column.
                if (videoAdapter.getData().isEmpty()) {
                    return 3;
                } else {
                    int itemViewType = videoAdapter.getItemViewType(position);
                    // Date headers span the whole row
                    if (2 == itemViewType) {
                        return 3;
                    }
                    return 1;
                }
            }
        });
        rv.setLayoutManager(layoutManager);
        // Spacing between cells comes from VideoDecoration; the drag scroll bar below is bound to
        // the same list.
        rv.addItemDecoration(new VideoDecoration(this));

        final DragScrollBar bar = findViewById(R.id.scroll_video_list_wc);
        bar.setRecycleView(rv);
    }

    /**
     * Registers five observers; each writes to views or fields set in initViews, so it must run
     * after initViews.
     */
    public final void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(VideoVM.class);
        viewModel.getScanFiles().observe(this, new Observer<List<VideoFile>>() {
            // Per observer instance: the first non-null list is grouped at once so the grid shows
            // early results, and later lists only update the counters until the scan state is 4.
            public boolean isFirstLoad = true;

            @Override
            public void onChanged(List<VideoFile> videoFiles) {
                if (videoFiles != null) {
                    allVideos.clear();
                    allVideos.addAll(videoFiles);
                    // Both counters follow every emission, even while the grid is left unchanged.
                    scanNumText.setText(String.format(getString(R.string.scan_title_num), videoFiles.size()));
                    scanDialogNumText.setText(String.valueOf(videoFiles.size()));

                    // Lists of 10, 25 and 40 files arriving mid-scan leave the grid at 10 while
                    // the counters read 25 and 40; once the state is 4, each new list regroups the
                    // grid directly.
                    if (isFirstLoad || scanStatus == 4) {
                        groupVideosByDate(videoFiles);
                        isFirstLoad = false;
                    }
                }
            }
        });

        viewModel.getSelectedFiles().observe(this, new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> videoFiles) {
                // The time filter runs on whatever list reaches the selected files, so the source
                // filter's output is narrowed here by date.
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
                        viewModel.filterFilesByRange(startTimeMillis, endTimeMillis, videoFiles);
                        break;
                    default:
                        break;
                }
            }
        });

        viewModel.getResultFiles().observe(this, new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> videos) {
                // A null result is treated as empty, so the count reads 0 and the grid shows its
                // empty view.
                if (videos == null) {
                    videos = new ArrayList<>();
                }
                scanNumText.setText(String.format(getString(R.string.scan_title_num), videos.size()));
                groupVideosByDate(videos);
            }
        });

        viewModel.getScanState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                LogUtil.debug("ScanVideo", "scan status:" + status);
                scanStatus = status;
                if (scanStatus == 4) {
                    // The last list may have arrived before status 4, so the grid is regrouped here.
                    groupVideosByDate(allVideos);
                    // The dialog title and tips are reset before it closes.
                    if (scanDialog != null) {
                        scanDialogTitleText.setText(R.string.scan_dialog_title);
                        scanDialogTipsText.setText("");
                        scanDialog.dismiss();
                    }
                }
            }
        });

        viewModel.getRecoveryState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress progress) {
                // State 1 is the start of recovery, 2 progress, 6 a storage overflow, 3 a cancel
                // and 4 the finish; other states are ignored.
                int state = progress.getState();
                switch (state) {
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    case 2:
                        int total = progress.getTotal();
                        int finished = progress.getFinishedCount();
                        // Integer percent of finished files: 3 done of 8 gives 300 / 8 = 37.
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), finished * 100 / total));
                        break;
                    case 6:
                        int index = progress.getOverflowIndex();
                        // The overflow index is shown 1-based, so index 0 is reported as 1.
                        showToast(String.format(getString(R.string.storage_overflow), index + 1));
                        break;
                    case 3:
                        showToastRes(R.string.recovery_cancel);
                        // The button disabled at state 1 is given back, as at state 4.
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 4:
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Recovery starts disabled and the counter at 0 until the adapter reports a checked set; the
     * list and popups are built after the views their listeners use.
     */
    public final void initViews() {
        backButton = findViewById(R.id.ib_back_video_scan_wc);
        backButton.setOnClickListener(this);
        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_wc_video);
        sourceFilterLayout.setOnClickListener(this);
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_wc_video);
        timeFilterLayout.setOnClickListener(this);
        scanNumText = findViewById(R.id.tv_scan_num_wc_video);
        recoveryButton = findViewById(R.id.btn_recovery_scan_wc_video);
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);
        chooseText = findViewById(R.id.tv_choose_video_wc);
        chooseText.setText(String.format(getString(R.string.have_choose), 0));
        sourceFilterText = findViewById(R.id.tv_filter_source_wc_video);
        sourceFilterArrow = findViewById(R.id.iv_filter_source_wc_video);
        timeFilterText = findViewById(R.id.tv_filter_time_wc_video);
        filterTimeArrow = findViewById(R.id.iv_filter_time_wc_video);
        shadowLayout = findViewById(R.id.fl_wechat_video_shadow);

        initVideoList();
        initFilterPopups();
    }

    /**
     * Non-cancelable, so the user must choose: continue only closes this dialog and the scan goes
     * on, while give up closes both dialogs and cancels the scan. It is reached only from the scan
     * dialog's cancel button and back key, by which time scanDialog is built.
     */
    public final void showPauseDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_scan_pause, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        final BaseDialog dialog = builder.build();
        dialog.setCancelable(false);
        dialogView.findViewById(R.id.btn_scan_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_scan_give_up).setOnClickListener(new View.OnClickListener() {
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
     * showScanDialog assigns scanDialogNumText, which the scan-files observer writes to, so the
     * dialog is built before the scan is started.
     */
    public final void startScan() {
        showScanDialog();
        viewModel.startScan(1);
    }

    /**
     * Tells where recovered files went, using AppPaths.RECOVERY_PATH; its one button only closes
     * it.
     */
    public final void showRecoveryFinishDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        final BaseDialog dialog = builder.build();
        TextView pathText = dialogView.findViewById(R.id.tv_dialog_recovery_finish_path);
        pathText.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        dialogView.findViewById(R.id.btn_dialog_recovery_finish_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    /**
     * Replaces scanDialog on each call; as it is non-cancelable, back reaches the key listener set
     * in onResume, and the cancel button opens the pause dialog.
     */
    public final void showScanDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_scan_start, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        scanDialog = builder.build();
        scanDialog.setCancelable(false);
        scanDialogNumText = dialogView.findViewById(R.id.tv_scan_dialog_num);
        scanDialogTitleText = dialogView.findViewById(R.id.tv_scan_dialog_title);
        scanDialogTipsText = dialogView.findViewById(R.id.tv_scan_dialog_tips);
        scanDialogTipsText.setText(R.string.scan_video_tips);
        dialogView.findViewById(R.id.ib_scan_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPauseDialog();
            }
        });
        scanDialog.showDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back_video_scan_wc:
                onBackPressed();
                break;
            case R.id.ll_scan_filter_source_wc_video:
                // Each header toggles its popup; opening sets the header blue with an up arrow and
                // shows the shadow, and the dismiss listener sets them back.
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(dropDownAnchor);
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_scan_filter_time_wc_video:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(dropDownAnchor);
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterTimeArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_scan_confirm:
                // Dates from the picker are zero-padded with dashes; if either text lacks a dash,
                // no range is applied and the popup just closes.
                try {
                    String startTimeStr = startTimeText.getText().toString().trim();
                    String endTimeStr = endTimeText.getText().toString().trim();
                    if (startTimeStr.contains("-") && endTimeStr.contains("-")) {
                        startTimeMillis = DateUtils.parseDate("yyyy-MM-dd", startTimeStr).getTime();
                        endTimeMillis = DateUtils.parseDate("yyyy-MM-dd", endTimeStr).getTime();
                        // Extends the end by one day so the end date counts in full: picking the
                        // same day for both gives a window of 86,400,000 ms, which passes the
                        // check below.
                        endTimeMillis += 24 * 60 * 60 * 1000;
                        if (endTimeMillis > startTimeMillis) {
                            EventTracker.trackEvent(WeChatVideoActivity.this, "Video_time_custom");
                            timeFilterChanged = true;
                            timeFilterId = 101;
                            refreshVideos(allVideos);
                        } else {
                            // Returning here skips the dismiss below, so the popup stays open for
                            // the user to correct the range.
                            showToastRes(R.string.last_time_smaller);
                            return;
                        }
                    }
                } catch (ParseException e) {
                    // On a parse failure no range is set and the popup still closes.
                    e.printStackTrace();
                }
                timePopup.dismiss();
                break;
            case R.id.tv_scan_start_time:
                // Confirm becomes enabled once the other side no longer shows its placeholder
                // text; nothing here disables it again.
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startTimeText.setText(date);
                        String endTimeStr = endTimeText.getText().toString();
                        if (!endTimeStr.equals(getString(R.string.end_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.tv_scan_end_time:
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeText.setText(date);
                        String startTimeStr = startTimeText.getText().toString();
                        if (!startTimeStr.equals(getString(R.string.start_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.btn_recovery_scan_wc_video:
                // Recovery needs a login and then membership type 2; a missing login opens the
                // login screen, a missing membership opens the purchase screen for a result, and
                // only when both hold are the selected videos recovered.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                } else if (!PrivacyManager.getInstance().hasMembership(2)) {
                    Intent intent1 = new Intent(this, PayMemberActivity.class);
                    intent1.putExtra("type", 2);
                    startActivityForResult(intent1, REQUEST_MEMBER);
                } else {
                    viewModel.recoverFiles(selectedVideos);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MEMBER:
                if (resultCode == RESULT_OK && PrivacyManager.getInstance().hasMembership(2)) {
                    viewModel.recoverFiles(selectedVideos);
                }
                break;
        }
    }

    /**
     * Shows a date dialog starting at today; the listener is called only on confirm, and back just
     * closes it.
     */
    public final void showDatePicker(DateSelectListener listener) {
        View datePickerView = View.inflate(this, R.layout.dialog_date_picker, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(datePickerView);
        final BaseDialog dialog = builder.build();

        final TextView dateText = datePickerView.findViewById(R.id.tv_select_date);
        final DatePicker datePicker = datePickerView.findViewById(R.id.dp_scan_date);
        datePickerView.findViewById(R.id.ib_date_picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        datePickerView.findViewById(R.id.ib_date_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = datePicker.getYear();
                // DatePicker months are zero-based, hence the plus one.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();

                String yearStr = "" + year;
                // Month and day are zero-padded to match the yyyy-MM-dd pattern parsed on confirm:
                // month 3 and day 5 give 03 and 05.
                String monthStr = month < 10 ? "0" + month : "" + month;
                String dayStr = day < 10 ? "0" + day : "" + day;
                String dateStr = yearStr + "-" + monthStr + "-" + dayStr;
                listener.onDateSelected(dateStr);
                dialog.dismiss();
            }
        });

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The header is written unpadded, unlike the string passed to the listener.
        dateText.setText(year + "-" + (month + 1) + "-" + day);

        // Changes only update the header; the selected date is read from the picker itself at
        // confirm.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateText.setText("" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });

        dialog.showDialog();
    }

    /**
     * Rebuilds the adapter's flat list from a sorted copy, so the caller's list is never
     * reordered. A header opens whenever a file's day key differs from the previous file's, so
     * VideoFile's ordering must keep each day's files together to get one header per day.
     */
    public void groupVideosByDate(List<VideoFile> videos) {
        List<VideoFile> allFiles = new ArrayList<>(videos);
        Collections.sort(allFiles);

        long lastDay = 0;
        String lastDayKey = "";
        VideoFile headFile;
        List<VideoFile> sameDateFiles = new ArrayList<>();
        // fileMap maps a day key to that day's files, headerMap maps it to the day's header, and
        // adapterFiles is the flat list with each header placed before its files.
        Map<String, List<VideoFile>> fileMap = new HashMap<>();
        Map<String, VideoFile> headerMap = new HashMap<>();
        List<VideoFile> adapterFiles = new ArrayList<>();

        int checkedCount = 0;

        // Insert a header item before each day's videos; its state follows the states of that day's items
        for (VideoFile file : allFiles) {
            // The day key is getDateModified() formatted with pattern yyyyMMdd and parsed to a long,
            // so two files share a header exactly when their keys are equal.
            long day = Long.parseLong(DateUtils.formatDate("yyyyMMdd", new Date(file.getDateModified())));
            if (day != lastDay) {
                // The header is a new VideoFile of item type 2, the type that spans a full grid
                // row, carrying the timestamp of its day's first file.
                headFile = new VideoFile();
                headFile.setItemType(2);
                headFile.setDateModified(file.getDateModified());
                adapterFiles.add(headFile);

                // Closes the previous day before opening a new one. Its state is 1 when none of
                // its files has state 3, 3 when all do, and 2 when some do; 2 marked out of 5
                // gives 2. An empty lastDayKey means no day is open yet, so the first file skips
                // this.
                if (!lastDayKey.equals("")) {
                    if (checkedCount == 0) {
                        headerMap.get(lastDayKey).setCheckState(1);
                    } else if (checkedCount == sameDateFiles.size()) {
                        headerMap.get(lastDayKey).setCheckState(3);
                    } else {
                        headerMap.get(lastDayKey).setCheckState(2);
                    }
                }

                lastDayKey = day + "";
                sameDateFiles = new ArrayList<>();
                headerMap.put(lastDayKey, headFile);
                fileMap.put(lastDayKey, sameDateFiles);
                lastDay = day;
                checkedCount = 0;
            }
            sameDateFiles.add(file);
            // Only check state 3 counts as checked toward the header state.
            if (file.getCheckState() == 3) {
                checkedCount++;
            }
            adapterFiles.add(file);
        }

        // The loop closes a day only when the next one opens, so the last day is closed here; with
        // no files the key stays empty and this is skipped.
        if (!lastDayKey.equals("")) {
            if (checkedCount == 0) {
                headerMap.get(lastDayKey).setCheckState(1);
            } else if (checkedCount == sameDateFiles.size()) {
                headerMap.get(lastDayKey).setCheckState(3);
            } else {
                headerMap.get(lastDayKey).setCheckState(2);
            }
        }

        // Each call builds new maps and a new list, so the adapter's earlier grouping and headers
        // are replaced whole.
        videoAdapter.setFilesByDate(fileMap);
        videoAdapter.setFirstFileByDate(headerMap);
        videoAdapter.setNewData(adapterFiles);
    }

    public final void refreshVideos(List<VideoFile> allFiles) {
        // Returns without effect until observeViewModel has created the view model.
        if (viewModel == null) {
            return;
        }

        // Source filter 0 passes every file to the view model; the other entry passes those of
        // thumbnail caches.
        switch (sourceFilterId) {
            case 0:
                viewModel.setSelectedFiles(allFiles);
                break;
            default:
                viewModel.queryThumbnailFiles(allFiles);
                break;
        }
    }

    /**
     * Callback for showDatePicker, receiving a zero-padded yyyy-MM-dd string when the user
     * confirms.
     */
    public interface DateSelectListener {
        void onDateSelected(String date);
    }
}
