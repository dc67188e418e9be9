/*
 * Shows the photos found by a scan in a three-column grid grouped by day, lets the user narrow
 * them with a source filter and a time filter, and recovers the checked photos. onCreate builds
 * the views and popups, registers observers on PhotoVM, then opens a non-cancelable scan dialog
 * and starts the scan. Scan results are copied into scannedPhotos. Picking a filter sends
 * scannedPhotos through dispatchPhotos to the view model, and the operation-files observer applies
 * the time filter held in timeFilterType. Lists arriving on the filter-files observer are
 * regrouped by groupPhotosByDate and handed to the adapter, whose check callback keeps
 * selectedPhotos current for recovery.
 */
package com.dalnonia.nxz.main.photo.ui;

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
import com.dalnonia.nxz.main.photo.adapter.PhotoDecoration;
import com.dalnonia.nxz.main.photo.adapter.PhotoListAdapter;
import com.dalnonia.nxz.main.photo.vm.PhotoVM;
import com.dalnonia.search.model.PhotoFile;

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

public class QQPhotoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matches the result of PayMemberActivity in onActivityResult, so recovery can resume after a
     * purchase.
     */
    private static final int REQUEST_CODE_PAY_MEMBER = 0x112;

    public ImageButton backButton;

    public LinearLayout sourceFilterLayout;

    public ImageView filterSourceArrow;

    public TextView filterSourceText;

    public View anchorView;

    public LinearLayout timeFilterLayout;

    public ImageView timeArrowImage;

    public TextView filterTimeText;

    public TextView scanNumText;

    public Button recoveryButton;

    public TextView chooseCountText;

    public FrameLayout shadowView;

    /**
     * Mirrors the adapter's checked set and is replaced wholesale on every check change; recovery
     * always reads this list.
     */
    public List<PhotoFile> selectedPhotos = new ArrayList<>();

    public PhotoListAdapter photoAdapter;

    public FilterPopup sourcePopup;

    public FilterPopup timePopup;

    public Button confirmButton;

    public TextView startTimeText;

    public TextView endTimeText;

    /**
     * Option code taken from the id of the view clicked in the source popup. The default 0 routes
     * lists to setOperationFiles before any choice is made.
     */
    public int sourceFilter;

    public PhotoVM viewModel;

    /**
     * Latest full scan result. Every filter change starts again from this list, so choosing a new
     * filter never narrows an already filtered list.
     */
    public List<PhotoFile> scannedPhotos = new ArrayList<>();

    /**
     * Time filter code read by the operation-files observer. 0 to 3 come from the time popup, 101
     * marks the custom range, and the default 0 passes lists to setFilterFiles unchanged.
     */
    public int timeFilterType;

    public BaseDialog scanDialog;

    /**
     * Last value from getScanState. The value 4 triggers regrouping of the full list and dismissal
     * of the scan dialog.
     */
    public int scanStatus;

    public TextView dialogNumText;

    public TextView dialogTitleText;

    public TextView dialogTipsText;

    /**
     * Inclusive start of the custom range in epoch milliseconds, used only while timeFilterType is
     * 101.
     */
    public long startTime;

    /**
     * Exclusive end of the custom range: midnight after the chosen end day.
     */
    public long endTime;

    /**
     * Once set, this flag and timeFilterSelected are never cleared, so each header stays
     * highlighted after its popup closes.
     */
    public boolean sourceFilterSelected = false;

    public boolean timeFilterSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and popups must exist before the observers run, and observers must be registered
        // before the scan starts so no result is missed.
        setLightStatusBar();
        setContentView(R.layout.activity_qq_photo);
        initViews();
        observeViewModel();
        startScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Membership is checked again because a successful result from the pay screen alone does
        // not start recovery.
        if (requestCode == REQUEST_CODE_PAY_MEMBER && resultCode == RESULT_OK) {
            if (PrivacyManager.getInstance().hasMembership(1)) {
                // Recovers the selection that was kept in selectedPhotos while the pay screen was
                // open.
                viewModel.recoverFiles(selectedPhotos);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 监听Dialog内按键事件
        if (null != scanDialog && null != scanDialog.getDialog()) {
            // The scan dialog is non-cancelable, so back presses are caught here and turned into
            // the pause prompt. Only ACTION_UP reacts; otherwise the down and up events of one
            // press would open two pause dialogs. Returning true consumes the key. The listener is
            // set again on every resume.
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        showPauseDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_scan_end_time:
                // Confirm is enabled only when the other field no longer shows its placeholder,
                // meaning both dates have been picked.
                showDatePicker(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeText.setText(date);
                        if (!startTimeText.getText().toString().equals(getString(R.string.start_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.tv_scan_start_time:
                showDatePicker(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startTimeText.setText(date);
                        if (!endTimeText.getText().toString().equals(getString(R.string.end_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.btn_scan_confirm:
                // Placeholder text has no "-", so the range is applied only once both dates are
                // set. The popup closes in every case except an invalid range.
                try {
                    String startString = startTimeText.getText().toString().trim();
                    String endString = endTimeText.getText().toString().trim();
                    if (startString.contains("-") && endString.contains("-")) {
                        startTime = DateUtils.parseDate("yyyy-MM-dd", startString).getTime();
                        // One day is added so the end day is covered in full. The same start and
                        // end day gives endTime - startTime = 86,400,000 ms.
                        endTime = DateUtils.parseDate("yyyy-MM-dd", endString).getTime() + 24 * 60 * 60 * 1000;

                        // This is reached only when the end day is earlier than the start day. The
                        // popup stays open so the user can correct it.
                        if (endTime <= startTime) {
                            showToastRes(R.string.last_time_smaller);
                            return;
                        }

                        EventTracker.trackEvent(QQPhotoActivity.this, "Picture_time_custom");
                        timeFilterSelected = true;
                        // 自定义时间段
                        timeFilterType = 101;
                        dispatchPhotos(scannedPhotos);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                timePopup.dismiss();
                break;
            case R.id.ib_back_photo_scan_qq:
                onBackPressed();
                break;
            case R.id.ll_scan_filter_source_qq:
                // Toggles the popup. Opening highlights the header and shows the shadow, and the
                // dismiss listener set in initFilterPopups restores both.
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(anchorView);
                    filterSourceText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterSourceArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_scan_filter_time_qq:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(anchorView);
                    filterTimeText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeArrowImage.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_recovery_scan_qq:
                // Recovery requires login, then membership; only a member goes straight to
                // recovery of the current selection.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    intent = new Intent(this, LoginActivity.class);
                    // These extras tell the target screen which entry point opened it.
                    intent.putExtra("from", "member");
                    startActivity(intent);
                } else {
                    if (!PrivacyManager.getInstance().hasMembership(1)) {
                        intent = new Intent(this, PayMemberActivity.class);
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, REQUEST_CODE_PAY_MEMBER);
                    } else {
                        viewModel.recoverFiles(selectedPhotos);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void initViews() {
        backButton = findViewById(R.id.ib_back_photo_scan_qq);
        backButton.setOnClickListener(this);
        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_qq);
        sourceFilterLayout.setOnClickListener(this);
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_qq);
        timeFilterLayout.setOnClickListener(this);
        scanNumText = findViewById(R.id.tv_scan_num_qq);
        recoveryButton = findViewById(R.id.btn_recovery_scan_qq);
        // Stays disabled until the adapter reports a non-empty selection.
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);
        chooseCountText = findViewById(R.id.tv_choose_photo_qq);
        chooseCountText.setText(String.format(getString(R.string.have_choose), 0));
        filterSourceText = findViewById(R.id.tv_filter_source_qq);
        filterSourceArrow = findViewById(R.id.iv_filter_source_qq);
        filterTimeText = findViewById(R.id.tv_filter_time_qq);
        timeArrowImage = findViewById(R.id.iv_filter_time_qq);
        shadowView = findViewById(R.id.fl_qq_photo_shadow);
        initPhotoList();
        initFilterPopups();
    }

    public final void initFilterPopups() {
        anchorView = findViewById(R.id.view_pop_drop_down_qq);
        // source filter
        String[] filterTypes = getResources().getStringArray(R.array.simple_source_scan_filter);
        // The clicked view's id serves as the option code and is matched against 0 and 1 in
        // dispatchPhotos. The choice is reapplied at once to the full scan list.
        sourcePopup = new FilterPopup(this, filterTypes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceFilterSelected  = true;
                sourceFilter = v.getId();
                dispatchPhotos(scannedPhotos);
                sourcePopup.dismiss();
            }
        });
        // Runs on every close path (option picked, header tapped again, outside touch). The header
        // stays blue when a choice exists, and the shadow is always hidden.
        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (sourceFilterSelected) {
                    filterSourceText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterSourceArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    filterSourceText.setTextColor(getResources().getColor(R.color.color_text_title));
                    filterSourceArrow.setImageResource(R.mipmap.icon_arrow_down);
                }

                shadowView.setVisibility(View.GONE);
            }
        });
        // time filter
        String[] timeTypes = getResources().getStringArray(R.array.time_scan_filter);
        // Custom range controls live inside the time popup; the activity itself handles their
        // clicks in onClick.
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeText = contentView.findViewById(R.id.tv_scan_start_time);
        startTimeText.setOnClickListener(this);
        endTimeText = contentView.findViewById(R.id.tv_scan_end_time);
        endTimeText.setOnClickListener(this);
        confirmButton = contentView.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        // Enabled only after both start and end dates are picked, in either order.
        confirmButton.setEnabled(false);

        timePopup = new FilterPopup(this, timeTypes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids 0 to 3 match the cases in the operation-files observer: all, last 7
                // days, 7 to 30 days, over 30 days. Only the analytics event name differs here.
                switch (v.getId()) {
                    case 1:
                        EventTracker.trackEvent(QQPhotoActivity.this, "Picture_Time_7_days");
                        break;
                    case 0:
                        EventTracker.trackEvent(QQPhotoActivity.this, "Picture_time_all");
                        break;
                    case 3:
                        EventTracker.trackEvent(QQPhotoActivity.this, "Picture_Time_30_days_ago");
                        break;
                    case 2:
                        EventTracker.trackEvent(QQPhotoActivity.this, "Picture_Time_7-30_days");
                        break;
                }

                timeFilterSelected = true;
                // A preset replaces any custom range, since 101 is overwritten.
                timeFilterType = v.getId();
                dispatchPhotos(scannedPhotos);
                timePopup.dismiss();
            }
        }, contentView);
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (timeFilterSelected) {
                    filterTimeText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeArrowImage.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    filterTimeText.setTextColor(getResources().getColor(R.color.color_text_title));
                    timeArrowImage.setImageResource(R.mipmap.icon_arrow_down);
                }

                shadowView.setVisibility(View.GONE);
            }
        });
    }

    public final void initPhotoList() {
        RecyclerView photoList = findViewById(R.id.rv_photo_list_qq);
        // 初始化列表
        photoAdapter = new PhotoListAdapter(new ArrayList<>());
        View emptyView = View.inflate(this, R.layout.layout_rv_empty, null);
        photoAdapter.setEmptyView(emptyView);
        photoAdapter.setOnCheckListChangeListener(new OnCheckListChangeListener<PhotoFile>() {
            @Override
            public void onCheckListChanged(Set<PhotoFile> selectedFiles) {
                if (null != selectedFiles) {
                    chooseCountText.setText(String.format(getString(R.string.have_choose), selectedFiles.size()));
                    selectedPhotos.clear();
                    selectedPhotos.addAll(selectedFiles);
                    if (selectedFiles.isEmpty()) {
                        recoveryButton.setEnabled(false);
                    } else {
                        recoveryButton.setEnabled(true);
                    }
                }
            }
        });
        photoAdapter.setOnItemClickPreviewListener(new OnItemPreviewListener<PhotoFile>() {
            @Override
            public void onItemPreview(int position, PhotoFile photo) {
                PhotoPreviewActivity.launch(QQPhotoActivity.this, photo);
            }
        });
        photoList.setAdapter(photoAdapter);
        // 设置布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // An empty list takes all three spans so the empty view fills the row. Date headers, which
        // are item type 2 from groupPhotosByDate, also take the full row. A day with 4 photos
        // therefore uses one header row, then rows of 3 and 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (photoAdapter.getData().isEmpty()) {
                    return 3;
                }
                // 日期分组项占满一行
                if (2 == photoAdapter.getItemViewType(position)) {
                    return 3;
                }
                return 1;
            }

        });
        photoList.setLayoutManager(gridLayoutManager);
        photoList.addItemDecoration(new PhotoDecoration(QQPhotoActivity.this));
        // 滚动条
        DragScrollBar scrollBar = findViewById(R.id.scroll_photo_list_qq);
        scrollBar.setRecycleView(photoList);
    }

    public final void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(PhotoVM.class);
        // Interim scan lists only update the counters. The grid is rebuilt on the first list and
        // again once the scan state is 4, rather than on every update.
        viewModel.getScanFiles().observe(this, new Observer<List<PhotoFile>>() {
            public boolean firstLoad = true;

            @Override
            public void onChanged(List<PhotoFile> photoFiles) {
                if (null != photoFiles) {
                    scannedPhotos.clear();
                    scannedPhotos.addAll(photoFiles);
                    scanNumText.setText(String.format(getString(R.string.scan_title_num), photoFiles.size()));
                    dialogNumText.setText(String.valueOf(photoFiles.size()));
                    // 加载结束或者第一次加载才显示
                    if (firstLoad || scanStatus == 4) {
                        groupPhotosByDate(photoFiles);
                        firstLoad = false;
                    }
                }
            }
        });
        // Applies the current time filter to the list that dispatchPhotos routed. An unknown code
        // falls through and leaves the grid unchanged.
        viewModel.getOperationFiles().observe(this, new Observer<List<PhotoFile>>() {
            @Override
            public void onChanged(List<PhotoFile> photoFiles) {
                switch (timeFilterType) {
                    case 0:
                        viewModel.setFilterFiles(photoFiles);
                        break;
                    case 101:
                        viewModel.loadFilesInRange(startTime, endTime, photoFiles);
                        break;
                    case 2:
                        viewModel.filter7To30DaysAgo(photoFiles);
                        break;
                    case 3:
                        viewModel.filterOver30DaysAgo(photoFiles);
                        break;
                    case 1:
                        viewModel.filterLast7Days(photoFiles);
                        break;
                }
            }
        });
        viewModel.getFilterFiles().observe(this, new Observer<List<PhotoFile>>() {
            @Override
            public void onChanged(List<PhotoFile> operationFiles) {
                if (operationFiles == null) {
                    // A null list is treated as empty, so the grid is cleared and the count shows
                    // 0.
                    operationFiles = new ArrayList<>();
                }
                scanNumText.setText(String.format(getString(R.string.scan_title_num), operationFiles.size()));
                groupPhotosByDate(operationFiles);
            }
        });
        viewModel.getScanState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                LogUtil.debug("ScanPhoto", "scan status:" + state);
                // Recorded so the scan-files observer knows whether a list arrives after state 4.
                scanStatus = state;
                // The last list may have arrived before state 4, so it is grouped here.
                if (scanStatus == 4) {
                    groupPhotosByDate(scannedPhotos);
                }
                // The dialog's texts are reset before dismissal.
                if (scanStatus == 4 && null != scanDialog) {
                    dialogTitleText.setText(R.string.scan_dialog_title);
                    dialogTipsText.setText("");
                    scanDialog.dismiss();
                }
            }
        });
        viewModel.getProgressState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress progress) {
                // The button is disabled at state 1 and is re-enabled only at states 3 and 4.
                switch (progress.getState()) {
                    case 1: {
                        recoveryButton.setEnabled(false);
                    }
                    break;
                    case 2: {
                        int total = progress.getTotal();
                        // Integer percentage of finished files: 3 finished of 8 gives 300 / 8 =
                        // 37.
                        int percent = progress.getFinishedCount() * 100 / total;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), percent));
                    }
                    break;
                    case 4: {
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                    }
                    break;
                    case 3: {
                        showToastRes(R.string.recovery_cancel);
                        // The button disabled at state 1 is given back, as at state 4.
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                    }
                    break;
                    case 6: {
                        // The overflow index is zero-based, so index 0 appears as 1 in the
                        // message.
                        int newIndex = progress.getOverflowIndex() + 1;
                        showToast(String.format(getString(R.string.storage_overflow), newIndex));
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opened from the scan dialog's cancel button and from the back key. It is non-cancelable, so
     * only its two buttons close it.
     */
    public final void showPauseDialog() {
        View pauseView = View.inflate(this, R.layout.dialog_scan_pause, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(pauseView);
        final BaseDialog dialog = builder.build();
        dialog.setCancelable(false);

        pauseView.findViewById(R.id.btn_scan_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue closes only this prompt; the scan dialog and the scan keep running.
                dialog.dismiss();
            }
        });
        pauseView.findViewById(R.id.btn_scan_give_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Give up closes both dialogs and cancels the scan in the view model.
                dialog.dismiss();
                scanDialog.dismiss();
                viewModel.cancelScan();
            }
        });
        dialog.showDialog();
    }

    public final void showRecoveryFinishDialog() {
        View successView = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(successView);
        final BaseDialog dialog = builder.build();
        TextView pathText = successView.findViewById(R.id.tv_dialog_recovery_finish_path);
        // Shows the fixed folder that recovered files are written to.
        pathText.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));

        successView.findViewById(R.id.btn_dialog_recovery_finish_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.showDialog();
    }

    /**
     * Assigns scanDialog and the text views that the scan observers and onResume write to, so it
     * must run before any scan data arrives.
     */
    public final void showScanStartDialog() {
        View startScanView = View.inflate(this, R.layout.dialog_scan_start, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(startScanView);
        scanDialog = builder.build();
        scanDialog.setCancelable(false);
        dialogNumText = startScanView.findViewById(R.id.tv_scan_dialog_num);
        dialogTitleText = startScanView.findViewById(R.id.tv_scan_dialog_title);
        dialogTipsText = startScanView.findViewById(R.id.tv_scan_dialog_tips);
        startScanView.findViewById(R.id.ib_scan_dialog_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel does not close the scan dialog; it asks for confirmation through
                        // the pause prompt.
                        showPauseDialog();
                    }
                });
        scanDialog.showDialog();
    }

    public final void startScan() {
        // The dialog is built first so its fields exist before the view model starts emitting.
        showScanStartDialog();
        viewModel.startScan(2);
    }

    /**
     * Builds the adapter's flat list: each day's header item is followed by that day's photos. It
     * also builds two maps keyed by the yyyyMMdd day: the photos of each day and the header of
     * each day. A header's check state is derived from its day's photos: 1 when none has state 3,
     * 3 when all do, 2 otherwise. For example, 2 of 5 checked gives 2.
     */
    public void groupPhotosByDate(List<PhotoFile> photos) {
        // Sorting a copy leaves the caller's list, often scannedPhotos, in its order. Grouping
        // relies on the sort keeping photos of the same day next to each other.
        List<PhotoFile> datePhotos = new ArrayList<>(photos);
        Collections.sort(datePhotos);

        List<PhotoFile> groupedPhotos = new ArrayList<>();
        Map<String, PhotoFile> firstPhotos = new HashMap<>();
        Map<String, List<PhotoFile>> groupedMap = new HashMap<>();
        List<PhotoFile> dateFiles = new ArrayList<>();
        // A real yyyyMMdd key is never 0, so the first photo always opens a group, and an empty
        // dateKey means no group exists yet.
        long currentDate = 0;
        String dateKey = "";
        int checkedCount = 0;
        for (PhotoFile photo : datePhotos) {
            // 第一个作为分组显示
            long newDate = Long.parseLong(DateUtils.formatDate("yyyyMMdd", new Date(photo.getDateModified())));
            if (newDate != currentDate) {
                // 生成分组Item
                PhotoFile group = new PhotoFile();
                group.setItemType(2);
                // The header copies the first photo's timestamp so the adapter can show the day.
                group.setDateModified(photo.getDateModified());
                groupedPhotos.add(group);
                // 设置之前一组的状态
                if (!dateKey.equals("")) {
                    if (checkedCount == 0) {
                        firstPhotos.get(dateKey).setCheckState(1);
                    } else if (checkedCount == dateFiles.size()) {
                        firstPhotos.get(dateKey).setCheckState(3);
                    } else {
                        firstPhotos.get(dateKey).setCheckState(2);
                    }
                }
                // 更换key
                dateKey = newDate + "";
                dateFiles = new ArrayList<>();
                firstPhotos.put(dateKey, group);
                groupedMap.put(dateKey, dateFiles);
                currentDate = newDate;
                checkedCount = 0;
            }
            // 加入分组
            dateFiles.add(photo);
            // 计算选择个数
            if (photo.getCheckState() == 3) {
                checkedCount++;
            }
            groupedPhotos.add(photo);
        }
        // 设置最后一组的状态
        if (!dateKey.equals("")) {
            if (checkedCount == 0) {
                firstPhotos.get(dateKey).setCheckState(1);
            } else if (checkedCount == dateFiles.size()) {
                firstPhotos.get(dateKey).setCheckState(3);
            } else {
                firstPhotos.get(dateKey).setCheckState(2);
            }
        }
        // Both maps are set before the new data so the adapter has them when it rebinds.
        photoAdapter.setGroupedPhotos(groupedMap);
        photoAdapter.setFirstPhotos(firstPhotos);
        photoAdapter.setNewData(groupedPhotos);
    }

    public final void dispatchPhotos(List<PhotoFile> photos) {
        // Guards calls made before observeViewModel has created the view model.
        if (null == viewModel) {
            return;
        }
        // Only source filters 0 and 1 dispatch anything; sourceFilter is the id of the view clicked in the
        // source popup.
        switch (sourceFilter) {
            case 0:
                viewModel.setOperationFiles(photos);
                break;
            case 1:
                viewModel.queryThumbnailFiles(photos);
                break;
        }
    }

    /**
     * Calls the listener with a zero-padded yyyy-MM-dd string, the form the range confirm parses
     * and checks for "-". For example, month index 2 and day 5 become "-03-05". Back closes the
     * dialog without calling the listener.
     */
    public final void showDatePicker(OnDateSelectedListener listener) {
        View datePickerView = View.inflate(this, R.layout.dialog_date_picker, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(datePickerView);
        final BaseDialog dialog = builder.build();
        final TextView selectText = datePickerView.findViewById(R.id.tv_select_date);
        final DatePicker datePicker = datePickerView.findViewById(R.id.dp_scan_date);
        datePickerView.findViewById(R.id.ib_date_picker_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        datePickerView.findViewById(R.id.ib_date_picker_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int year = datePicker.getYear();
                        // DatePicker months are zero-based, hence + 1.
                        int month = datePicker.getMonth() + 1;
                        int day = datePicker.getDayOfMonth();
                        String yearStr = year + "";
                        String monthStr = month < 10 ? "0" + month : month + "";
                        String dayStr = day < 10 ? "0" + day : day + "";
                        listener.onDateSelected(yearStr + "-" + monthStr + "-" + dayStr);
                        dialog.dismiss();
                    }
                });
        // 打开窗口当天的时间
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The preview label starts at today and, unlike the result, is not zero-padded.
        selectText.setText(year + "-" + (month + 1) + "-" + day);

        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });

        dialog.showDialog();
    }

    /**
     * Receives the date chosen in showDatePicker as yyyy-MM-dd.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }
}
