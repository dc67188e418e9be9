/*
 * Shows audio files found by a device scan in a list grouped by day, lets the user narrow the list
 * by source and by time range, and recovers the checked files after login and membership checks.
 * onCreate wires the views, subscribes to the AudioVM streams and then starts a scan behind a
 * modal progress dialog. Scan results replace allAudios and are regrouped with renaming on the
 * first delivery or when the scan status is 4. A source choice calls a view-model source filter,
 * lists on the source-results stream get the time filter picked by timeFilterIndex, and lists on
 * the time-results stream are regrouped without renaming. The adapter's checked set drives
 * selectedAudios, the count label and the recovery button.
 */
package com.dalnonia.nxz.main.audio.ui;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.DragScrollBar;
import com.dalnonia.nxz.main.audio.adapter.AudioListAdapter;
import com.dalnonia.nxz.main.audio.vm.AudioVM;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.search.model.AudioFile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AppPaths;
import unnamed.DateUtils;
import unnamed.EventTracker;
import unnamed.FilterPopup;
import unnamed.LogUtil;
import unnamed.OnCheckListChangeListener;
import unnamed.OnItemPreviewListener;
import unnamed.PrivacyManager;
import unnamed.RecoveryProgress;

public class DeviceAudioActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the membership purchase screen; onActivityResult matches on it before
     * retrying recovery.
     */
    private static final int REQ_CODE_PAY = 0x112;
    /**
     * Pattern for parsing the custom range texts, matching the zero-padded strings that
     * showDatePicker produces.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    public ImageButton backButton;
    public Button recoveryButton;
    public Button confirmButton;
    public TextView titleView;
    public TextView scanNumView;
    public TextView chooseCountView;
    public TextView sourceLabel;
    public ImageView sourceArrow;
    public TextView timeFilterLabel;
    public ImageView timeFilterArrow;
    public LinearLayout sourceFilterLayout;
    public LinearLayout timeFilterLayout;
    public TextView startTimeView;
    public TextView endTimeView;
    public FilterPopup sourcePopup;
    public FilterPopup timePopup;

    public AudioListAdapter audioListAdapter;
    public FrameLayout shadowView;

    public AudioVM audioViewModel;
    /**
     * Last value received from the scan-status stream; the scan-results observer reads it to
     * decide whether to regroup.
     */
    public int scanStatus;
    public TextView dialogTitleView;
    public TextView dialogNumView;
    public TextView dialogTipsView;
    public BaseDialog scanDialog;
    /**
     * Custom range bounds in epoch milliseconds, set by the confirm button and passed to
     * filterFiles when timeFilterIndex is 101.
     */
    public long startTime;
    public long endTime;
    /**
     * Both indexes start at the int default 0, so until the user picks an option the source and
     * time filters use their pass-all branches.
     */
    public int sourceIndex;
    /**
     * Holds 0 to 3 for the preset time options or 101 after a custom range is confirmed; the
     * source-results observer switches on it.
     */
    public int timeFilterIndex;

    /**
     * Mirrors the adapter's checked set and is what the recovery calls hand to the view model.
     */
    public List<AudioFile> selectedAudios = new ArrayList<>();
    /**
     * Latest full scan result; every filter restarts from this list rather than from the currently
     * shown one.
     */
    public List<AudioFile> allAudios = new ArrayList<>();

    public View anchorView;

    /**
     * Read by the popup dismiss listeners to choose between the highlighted and plain label
     * styles.
     */
    public boolean sourceFilterActive = false;
    public boolean timeFilterActive = false;

    /**
     * Order matters: views and popups must exist before observers are registered, and observers
     * must be registered before the scan starts so its first results reach the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_device_audio);
        init();
        initDataSource();
        startScan();
    }

    public final void init() {
        backButton = findViewById(R.id.ib_back_audio_scan_all);
        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_all_audio);
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_all_audio);
        scanNumView = findViewById(R.id.tv_scan_num_all_audio);
        titleView = findViewById(R.id.tv_title_audio);
        recoveryButton = findViewById(R.id.btn_recovery_scan_all_audio);
        chooseCountView = findViewById(R.id.tv_choose_audio_all);
        sourceLabel = findViewById(R.id.tv_filter_source_all_audio);
        sourceArrow = findViewById(R.id.iv_filter_source_all_audio);
        timeFilterLabel = findViewById(R.id.tv_filter_time_all_audio);
        timeFilterArrow = findViewById(R.id.iv_filter_time_all_audio);
        shadowView = findViewById(R.id.fl_device_audio_shadow);

        backButton.setOnClickListener(this);
        sourceFilterLayout.setOnClickListener(this);
        timeFilterLayout.setOnClickListener(this);
        // Recovery stays disabled until the adapter reports a non-empty checked set, and the count
        // label starts at zero.
        recoveryButton.setEnabled(false);
        chooseCountView.setText(String.format(getString(R.string.have_choose), 0));
        recoveryButton.setOnClickListener(this);

        initRecyclerView();

        initFilterPopups();

    }

    public final void initFilterPopups() {
        anchorView = findViewById(R.id.view_pop_drop_down_all_audio);

        String[] sourceData = getResources().getStringArray(R.array.audio_source_scan_filter);
        // The clicked view's id is used directly as the option index, so ids 0 to 3 both choose
        // the title and become sourceIndex.
        sourcePopup = new FilterPopup(DeviceAudioActivity.this, sourceData, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case 0:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Filter_all");
                        titleView.setText(R.string.audio_recovery);
                        break;
                    case 1:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Filter_WeChat");
                        titleView.setText(R.string.wechat_audio);
                        break;
                    case 2:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Filter_QQ");
                        titleView.setText(R.string.qq_audio);
                        break;
                    case 3:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Filter_recordings");
                        titleView.setText(R.string.Recording);
                        break;
                }
                // The flag is set before dismiss so the dismiss listener sees it and keeps the
                // label highlighted; filtering runs from allAudios, not from the list on screen.
                sourceFilterActive = true;
                sourceIndex = v.getId();
                filterAudios(allAudios);
                sourcePopup.dismiss();
            }
        });
        // Runs on every close, whether from an option, the toggle or outside touch, restoring the
        // downward arrow and hiding the shadow overlay.
        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (sourceFilterActive) {
                    sourceLabel.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    sourceLabel.setTextColor(getResources().getColor(R.color.color_text_title));
                    sourceArrow.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowView.setVisibility(View.GONE);
            }
        });


        String[] timeData = getResources().getStringArray(R.array.time_scan_filter);
        // The custom range layout is inflated once and handed to the time popup; its date fields
        // and confirm button route to this activity's onClick.
        View timeLayout = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeView = timeLayout.findViewById(R.id.tv_scan_start_time);
        endTimeView = timeLayout.findViewById(R.id.tv_scan_end_time);
        confirmButton = timeLayout.findViewById(R.id.btn_scan_confirm);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Confirm stays disabled until both a start and an end date have been picked, as checked
        // in the date callbacks in onClick.
        confirmButton.setEnabled(false);

        timePopup = new FilterPopup(DeviceAudioActivity.this, timeData, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case 0:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Time_All");
                        break;
                    case 1:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Time_7_days");
                        break;
                    case 2:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Time_7-30_days");
                        break;
                    case 3:
                        EventTracker.trackEvent(DeviceAudioActivity.this, "Voice_Time_30_days_ago");
                        break;
                }
                // A preset option replaces any custom range, since timeFilterIndex leaves 101;
                // startTime and endTime stay as they were but are then unused.
                timeFilterActive = true;
                timeFilterIndex = v.getId();
                filterAudios(allAudios);
                timePopup.dismiss();
            }
        }, timeLayout);

        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (timeFilterActive) {
                    timeFilterLabel.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeFilterArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    timeFilterLabel.setTextColor(getResources().getColor(R.color.color_text_title));
                    timeFilterArrow.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowView.setVisibility(View.GONE);
            }
        });
    }

    public final void initRecyclerView() {
        RecyclerView audioRecyclerView = findViewById(R.id.rv_audio_list_all);
        // The adapter starts empty and shows the empty layout until groupAudios supplies data.
        audioListAdapter = new AudioListAdapter(new ArrayList<AudioFile>());
        View emptyView = View.inflate(this, R.layout.layout_rv_empty, null);
        audioListAdapter.setEmptyView(emptyView);
        audioListAdapter.setOnCheckListChangeListener(new OnCheckListChangeListener<AudioFile>() {
            @Override
            public void onCheckListChanged(Set<AudioFile> set) {
                // A null set is ignored, leaving the label, selection and button as they were.
                if (set != null) {
                    chooseCountView.setText(String.format(getString(R.string.have_choose), set.size()));
                    // selectedAudios is replaced by the checked set each time, so it holds exactly what
                    // the recovery button will recover.
                    selectedAudios.clear();
                    selectedAudios.addAll(set);
                    if (set.isEmpty()) {
                        recoveryButton.setEnabled(false);
                    } else {
                        recoveryButton.setEnabled(true);
                    }
                }
            }
        });
        // Tapping an item opens the preview screen for that file rather than toggling its check.
        audioListAdapter.setOnItemClickPreviewListener(new OnItemPreviewListener<AudioFile>() {
            @Override
            public void onItemPreview(int viewType, AudioFile data) {
                AudioPreviewActivity.launch(DeviceAudioActivity.this, data);
            }
        });
        audioRecyclerView.setAdapter(audioListAdapter);
        audioRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DragScrollBar scrollBar = findViewById(R.id.scroll_audio_list_all);
        scrollBar.setRecycleView(audioRecyclerView);
    }

    public final void initDataSource() {
        // The view model is scoped to this activity through ViewModelProvider, so it outlives
        // configuration changes and keeps scan and filter state.
        audioViewModel = new ViewModelProvider(this).get(AudioVM.class);
        audioViewModel.getScanResults().observe(this, new Observer<List<AudioFile>>() {
            // Per-observer flag ensuring the very first delivered list is grouped even if the scan
            // status has not reached 4 yet.
            public boolean firstLoad = true;

            @Override
            public void onChanged(List<AudioFile> audioFiles) {
                // Every non-null delivery refreshes allAudios and both counters, but the list is
                // regrouped only on the first delivery or at status 4, so intermediate scan
                // updates change the counts without rebuilding the list.
                if (audioFiles != null) {
                    allAudios.clear();
                    allAudios.addAll(audioFiles);
                    scanNumView.setText(String.format(getString(R.string.scan_title_num), audioFiles.size()));
                    dialogNumView.setText(String.valueOf(audioFiles.size()));
                    if (firstLoad || scanStatus == 4) {
                        groupAudios(audioFiles, true);
                        if (firstLoad) {
                            firstLoad = false;
                        }
                    }
                }
            }
        });
        audioViewModel.getSourceResults().observe(this, new Observer<List<AudioFile>>() {
            @Override
            public void onChanged(List<AudioFile> audioFiles) {
                // Applies the current time choice to the source-filtered list; an index outside 0
                // to 3 and 101 matches no case and the list goes nowhere.
                switch (timeFilterIndex) {
                    case 0:
                        audioViewModel.passAllTimes(audioFiles);
                        break;
                    case 1:
                        audioViewModel.filterLast7Days(audioFiles);
                        break;
                    case 2:
                        audioViewModel.filter7To30DaysAgo(audioFiles);
                        break;
                    case 3:
                        audioViewModel.filterOver30DaysAgo(audioFiles);
                        break;
                    case 101:
                        audioViewModel.filterFiles(startTime, endTime, audioFiles);
                        break;
                }
            }
        });
        // A null list is turned into an empty one so the count reads zero and groupAudios clears
        // the adapter instead of failing.
        audioViewModel.getTimeResults().observe(this, new Observer<List<AudioFile>>() {
            @Override
            public void onChanged(List<AudioFile> audioFiles) {
                if (audioFiles == null) {
                    audioFiles = new ArrayList<>();
                }
                scanNumView.setText(String.format(getString(R.string.scan_title_num), audioFiles.size()));
                // Passes refresh false so names assigned during the scan-result grouping are kept
                // when filters change.
                groupAudios(audioFiles, false);
            }
        });
        audioViewModel.getScanStatus().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                LogUtil.debug("ScanAudio", "scan status:" + integer);
                scanStatus = integer;
                // At status 4 the dialog text is reset to its default title and empty tips before
                // dismissal; a null dialog is skipped.
                if (scanStatus == 4 && scanDialog != null) {
                    dialogTitleView.setText(R.string.scan_dialog_title);
                    dialogTipsView.setText("");
                    scanDialog.dismiss();
                }
            }
        });
        audioViewModel.getOperationState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress recoveryProgress) {
                // State 1 disables the button while work runs, 2 shows a percentage, 4 restores
                // the button and shows the finish dialog; 3 and 6 only show toasts and other
                // values do nothing.
                switch (recoveryProgress.getState()) {
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    case 2:
                        int total = recoveryProgress.getTotal();
                        int progress = recoveryProgress.getFinishedCount();

                        // Integer arithmetic truncates: 3 finished of 8 total gives 300 / 8 = 37
                        // percent.
                        int percent = progress * 100 / total;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), percent));
                        break;
                    case 3:
                        showToastRes(R.string.recovery_cancel);
                        break;
                    case 4:
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 6:
                        // The overflow index is shown plus one, so an index of 0 appears as 1 in
                        // the message.
                        int index = recoveryProgress.getOverflowIndex() + 1;
                        showToast(String.format(getString(R.string.storage_overflow), index));
                        break;
                }
            }
        });

    }

    /**
     * The back-key handler is attached in onResume because the scan dialog is built in onCreate
     * through startScan, so it exists by the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (scanDialog != null && scanDialog.getDialog() != null) {
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-up of the back key is handled, so one press opens one pause
                    // dialog; while the title shows the stopping text the key is left unhandled.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                            !dialogTitleView.getText().toString().equals(getString(R.string.stopping_scanning))) {
                        showPauseDialog();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back_audio_scan_all:
                onBackPressed();
                break;
            case R.id.ll_scan_filter_source_all_audio:
                // Each filter header toggles its popup; opening shows the upward blue arrow and
                // shadow, and the dismiss listener sets them back.
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(anchorView);
                    sourceLabel.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_scan_filter_time_all_audio:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(anchorView);
                    timeFilterLabel.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeFilterArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_scan_confirm:
                // When either text lacks a dash nothing is parsed and the popup just closes; a
                // parse failure is printed and the popup still closes.
                try {
                    String startTimeString = startTimeView.getText().toString().trim();
                    String endTimeString = endTimeView.getText().toString().trim();
                    if (startTimeString.contains("-") && endTimeString.contains("-")) {
                        Date startTimeDate = DateUtils.parseDate(DATE_FORMAT, startTimeString);
                        startTime = startTimeDate.getTime();
                        Date endTimeDate = DateUtils.parseDate(DATE_FORMAT, endTimeString);
                        // One day is added so the end date is inclusive: picking the same day for
                        // both gives a range of exactly 24 hours, while an end day before the
                        // start day gives end no later than start and is rejected.
                        endTime = endTimeDate.getTime() + 24 * 60 * 60 * 1000L;
                        if (endTime <= startTime) {
                            showToastRes(R.string.last_time_smaller);
                            // Returning here skips the dismiss below, so the popup stays open for
                            // the user to correct the range.
                            return;
                        }
                        EventTracker.trackEvent(this, "Voice_Time_Custom");
                        timeFilterActive = true;
                        timeFilterIndex = 101;
                        filterAudios(allAudios);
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
                        startTimeView.setText(date);
                        // Confirm is enabled only once the other field no longer shows its
                        // placeholder text, so both dates must have been picked.
                        if (!endTimeView.getText().toString().equals(getString(R.string.end_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.tv_scan_end_time:
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeView.setText(date);
                        if (!startTimeView.getText().toString().equals(getString(R.string.start_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            // Three outcomes: not logged in opens login, lacking membership 3 opens the purchase
            // screen for a result, otherwise the checked files are recovered at once.
            case R.id.btn_recovery_scan_all_audio:
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent toLogin = new Intent(this, LoginActivity.class);
                    toLogin.putExtra("from", "member");
                    startActivity(toLogin);
                } else if (!PrivacyManager.getInstance().hasMembership(3)) {
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 3);
                    startActivityForResult(intent, REQ_CODE_PAY);
                } else {
                    audioViewModel.recoverFiles(selectedAudios);
                }
                break;
        }
    }

    /**
     * Membership is checked again after the purchase screen returns OK, and only then are the
     * still-selected files recovered; any other result does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_PAY && resultCode == RESULT_OK && PrivacyManager.getInstance().hasMembership(3)) {
            audioViewModel.recoverFiles(selectedAudios);
        }
    }

    /**
     * The dialog is shown before the scan starts so scanDialog and its text views exist when the
     * scan observers write to them.
     */
    public final void startScan() {
        showScanStartDialog();
        audioViewModel.startScan(4);
    }

    public final void showScanStartDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_scan_start, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        scanDialog = builder.build();
        // Not cancelable, so the dialog closes only through the status-4 observer or the give-up
        // path in the pause dialog.
        scanDialog.setCancelable(false);
        dialogNumView = dialogView.findViewById(R.id.tv_scan_dialog_num);
        dialogTitleView = dialogView.findViewById(R.id.tv_scan_dialog_title);
        dialogTipsView = dialogView.findViewById(R.id.tv_scan_dialog_tips);
        dialogTipsView.setText(R.string.scan_audio_tips);
        dialogView.findViewById(R.id.ib_scan_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPauseDialog();
            }
        });
        scanDialog.showDialog();
    }

    /**
     * Continue closes only the pause dialog and the scan goes on; give up closes both dialogs and
     * cancels the scan.
     */
    public final void showPauseDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_scan_pause, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        final BaseDialog dialog = builder.build();
        dialog.setCancelable(false);
        View continueButton = dialogView.findViewById(R.id.btn_scan_continue);
        View giveUpButton = dialogView.findViewById(R.id.btn_scan_give_up);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        giveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                scanDialog.dismiss();
                audioViewModel.cancelScan();
            }
        });
        dialog.showDialog();
    }

    /**
     * Shows where recovered files were written, using AppPaths.RECOVERY_PATH, with a single button
     * that closes the dialog.
     */
    public final void showRecoveryFinishDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        final BaseDialog dialog = builder.build();
        TextView pathText = dialogView.findViewById(R.id.tv_dialog_recovery_finish_path);
        pathText.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        View confirmButton = dialogView.findViewById(R.id.btn_dialog_recovery_finish_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }


    /**
     * Does nothing before the view model exists, and an index outside 0 to 3 matches no case, so
     * no filtering happens.
     */
    public final void filterAudios(List<AudioFile> source) {
        if (audioViewModel == null) return;
        switch (sourceIndex) {
            case 3:
                audioViewModel.filterRecordings(source);
                break;
            case 2:
                audioViewModel.filterQQFiles(source);
                break;
            case 1:
                audioViewModel.filterWeChatFiles(source);
                break;
            case 0:
                audioViewModel.passAllSources(source);
                break;
        }
    }

    /**
     * Receives a picked date as a zero-padded string in the yyyy-MM-dd form the range confirm
     * button parses.
     */
    public interface DateSelectListener {
        void onDateSelected(String date);
    }

    /**
     * Opens a dialog with a DatePicker set to today; only the confirm button calls the listener,
     * and the back button closes the dialog without a result.
     */
    public final void showDatePicker(final DateSelectListener listener) {
        View dateView = View.inflate(this, R.layout.dialog_date_picker, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dateView);
        final BaseDialog dialog = builder.build();
        final TextView selectedDate = dateView.findViewById(R.id.tv_select_date);
        final DatePicker datePicker = dateView.findViewById(R.id.dp_scan_date);
        View backButton = dateView.findViewById(R.id.ib_date_picker_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View confirmButton = dateView.findViewById(R.id.ib_date_picker_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = datePicker.getYear();
                int month = (datePicker.getMonth() + 1); // DatePicker months are zero-based
                int day = datePicker.getDayOfMonth();
                String yearStr = year + "";
                // Month and day are padded to two digits so the text parses with DATE_FORMAT, e.g.
                // picker month 2 and day 7 give "03" and "07".
                String monthStr = month < 10 ? "0" + month : month + "";
                String dayStr = day < 10 ? "0" + day : day + "";
                listener.onDateSelected(yearStr + "-" + monthStr + "-" + dayStr);
                dialog.dismiss();
            }
        });
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);    // zero-based month
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // This preview label is not zero-padded, unlike the string passed to the listener on
        // confirm.
        selectedDate.setText(year + "-" + (month + 1) + "-" + day);
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });

        dialog.showDialog();
    }

    /**
     * Rebuilds the adapter rows as one header per calendar day followed by that day's files, and
     * sets each header's check state from its children.
     */
    public void groupAudios(List<AudioFile> audioFiles, boolean refresh) {
        // The sort runs on a copy, so the caller's list order is untouched, though the AudioFile
        // objects are shared and renaming below changes them in place.
        List<AudioFile> originAudios = new ArrayList<>(audioFiles);
        Collections.sort(originAudios);
        List<AudioFile> resultList = new ArrayList<>();
        Map<String, AudioFile> groupMaps = new HashMap<>();
        Map<String, List<AudioFile>> groupData = new HashMap<>();
        List<AudioFile> children = new ArrayList<>();
        // preDate 0 can never equal a yyyyMMdd key, so the first item always opens a group; the
        // empty preDateString marks that no group has been closed yet.
        long preDate = 0L;
        String preDateString = "";
        int selectedCount = 0;
        for (AudioFile audio : originAudios) {
            // Each item's day key is its getDateModified() value read as epoch milliseconds and
            // formatted as yyyyMMdd, so all items on the same calendar day give the same eight-digit
            // number.
            // The sort above is what makes equal keys adjacent.
            long currentDate = Long.parseLong(DateUtils.formatDate("yyyyMMdd", new Date(audio.getDateModified())));
            // A new day key starts a header of item type 2 and closes the previous group's header
            // first.
            if (currentDate != preDate) {
                AudioFile header = new AudioFile();
                header.setItemType(2);
                header.setDateModified(audio.getDateModified());
                resultList.add(header);
                // Closing sets the previous header to 1 when no child has state 3, 3 when every
                // child does, else 2; e.g. two children with one at state 3 gives 2.
                if (!preDateString.equals("")) {
                    if (selectedCount == 0) {
                        groupMaps.get(preDateString).setCheckState(1);
                    } else if (selectedCount == children.size()) {
                        groupMaps.get(preDateString).setCheckState(3);
                    } else {
                        groupMaps.get(preDateString).setCheckState(2);
                    }
                }
                // The day key string indexes both maps, with groupMaps holding the header and
                // groupData its children.
                preDateString = "" + currentDate;
                children = new ArrayList<>();
                groupMaps.put(preDateString, header);
                groupData.put(preDateString, children);
                preDate = currentDate;
                selectedCount = 0;
            }
            // With refresh, each file gets a new random name of day key, underscore, a number from
            // 100000 to 999999, and the old extension, so "voice.amr" becomes "<key>_537201.amr".
            if (refresh) {
                double doubleRandom = Math.random() * 9 + 1; //生成一个 1到10之间的双精度数
                int intRandom = (int) (doubleRandom * 100000);
                // Splitting on dots keeps only the last segment as extension; a name with no dot
                // gets ".m4a".
                String[] nameSegments = audio.getName().split("\\.");
                if (nameSegments.length > 1) {
                    audio.setName(currentDate + "_" + intRandom + "." + nameSegments[nameSegments.length - 1]);
                } else {
                    audio.setName(currentDate + "_" + intRandom + ".m4a");
                }
            }
            children.add(audio);
            // Only state 3 counts as checked when the header's state is computed.
            if (audio.getCheckState() == 3) {
                selectedCount++;
            }
            resultList.add(audio);
        }
        // The last group never meets a new key inside the loop, so it is closed here; an empty
        // input leaves preDateString empty and skips this.
        if (!preDateString.equals("")) {
            if (selectedCount == 0) {
                groupMaps.get(preDateString).setCheckState(1);
            } else if (selectedCount == children.size()) {
                groupMaps.get(preDateString).setCheckState(3);
            } else {
                groupMaps.get(preDateString).setCheckState(2);
            }
        }
        // Both maps are passed before the flat list, so the adapter has the group data when
        // setNewData shows the rows.
        audioListAdapter.showGroupedFiles(groupData);
        audioListAdapter.showFileIndex(groupMaps);
        audioListAdapter.setNewData(resultList);
    }
}
