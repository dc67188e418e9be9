/*
 * Runs a photo scan through PhotoVM, shows the photos it finds in a three-column grid grouped by
 * day, and lets the user select photos and recover them. Scan results arrive through getScanFiles
 * into scannedPhotos. A filter change calls applyScanResult, which picks the source filter; its
 * result comes back through getOperationFiles, where the time filter runs. The final list arrives
 * through getFilterFiles and goes to groupPhotosByDate, which builds day headers and check states
 * for the adapter. Recovery needs a login and a membership, otherwise the user is sent to login or
 * to payment, and a paid return resumes recovery in onActivityResult.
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
 * 微信图片扫描页
 */
public class WeChatPhotoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in initObservers; applyScanResult returns early while it is still null.
     */
    public PhotoVM photoVM;
    /**
     * sourceFilter 0 means all sources and 1 means filter by source; timeFilter is 0 to 3 or 101 for a
     * custom range. Both start at 0.
     */
    public int sourceFilter, timeFilter, scanStatus;
    /**
     * Set to true when the user picks an item in the matching popup, and never set back to false
     * in this class; the dismiss listeners use them to keep the label highlighted.
     */
    public boolean sourceFilterChanged = false, timeFilterChanged = false;
    /**
     * Epoch milliseconds of the custom range set by the confirm button; they are read only when
     * timeFilter is 101.
     */
    public long startTime, endTime;

    //ui
    public View dropDownAnchor;
    /**
     * Built by showScanStartDialog before the scan starts; onResume, the scan-state observer and
     * the give-up button all use it.
     */
    public BaseDialog scanDialog;
    public FrameLayout shadowLayout;
    public ImageButton backButton;
    /**
     * dialogNum, dialogTitle and dialogTips live in the scan dialog and stay null until
     * showScanStartDialog runs; the scan observers write to them without a null check.
     */
    public TextView scanNumView, chosenCountView, sourceFilterText, timeFilterText, startTimeView, endTimeView, dialogNum, dialogTitle, dialogTips;
    public LinearLayout sourceFilterLayout, timeFilterLayout;
    public ImageView sourceArrow, timeArrow;
    public Button recoveryButton, confirmButton;
    public FilterPopup sourcePopup, timePopup;
    public PhotoListAdapter photoAdapter;

    //data
    public List<PhotoFile> selectedPhotos = new ArrayList<>();
    /**
     * Full unfiltered scan result, replaced on every scan update; each filter run starts from this
     * list, so filters never narrow an already filtered list.
     */
    public List<PhotoFile> scannedPhotos = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_wechat_photo);
        // Views are bound before observers are registered because every observer writes to these
        // views.
        initViews();
        initObservers();
        // Runs last so the scan dialog and its views exist before any scan result can be shown.
        startScanning();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 274 is the request code used when opening PayMemberActivity; after a successful payment,
        // membership is checked again and recovery of the current selection starts without another
        // tap.
        if (requestCode == 274) {
            if (resultCode != RESULT_OK) return;
            boolean canRecovery = PrivacyManager.getInstance().hasMembership(1);
            if (canRecovery) photoVM.recoverFiles(selectedPhotos);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to do before the scan dialog exists.
        if (scanDialog == null || scanDialog.getDialog() == null) return;
        // The dialog is not cancelable, so this listener gives the back key a meaning: releasing
        // it opens the pause dialog, and returning true consumes that event.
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

    /**
     * 点击事件
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_scan_filter_time_wc: //时间筛选
                // Each label toggles its popup; opening one highlights the label, flips the arrow
                // up and shows the shadow, and the popup's dismiss listener undoes this.
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(dropDownAnchor);
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_scan_filter_source_wc: //来源筛选
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(dropDownAnchor);
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_recovery_scan_wc: //一键恢复
                // Recovery order: without login the user goes to the login screen and the tap
                // ends; with a membership recovery starts at once; otherwise the payment screen
                // opens and its result comes back to onActivityResult.
                boolean signIn = PrivacyManager.getInstance().isLoggedIn();
                if (!signIn) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                    return;
                }
                boolean canRecovery = PrivacyManager.getInstance().hasMembership(1);
                if (canRecovery) {
                    photoVM.recoverFiles(selectedPhotos);
                } else {
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 274);
                }
                break;
            case R.id.ib_back_photo_scan_wc: //返回
                onBackPressed();
                break;
            case R.id.tv_scan_start_time: //开始时间筛选日期选择框
                showDatePicker(new OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String time) {
                        // Confirm stays disabled until both fields hold something other than their
                        // placeholder strings, so it unlocks on the second date picked, whichever
                        // field came first.
                        startTimeView.setText(time);
                        if (!endTimeView.getText().toString().equals(getString(R.string.end_time))) confirmButton.setEnabled(true);
                    }
                });
                break;
            case R.id.tv_scan_end_time: //结束时间筛选日期选择框
                showDatePicker(new OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String time) {
                        endTimeView.setText(time);
                        if (!startTimeView.getText().toString().equals(getString(R.string.start_time))) confirmButton.setEnabled(true);
                    }
                });
                break;
            case R.id.btn_scan_confirm:
                try {
                    // Dates from showDatePicker have the form yyyy-MM-dd, so the dash check skips
                    // parsing until both fields hold a picked date; otherwise the popup just
                    // closes.
                    String startTime = startTimeView.getText().toString().trim(), endTime = endTimeView.getText().toString().trim();
                    if (startTime.contains("-") && endTime.contains("-")) {
                        this.startTime = DateUtils.parseDate("yyyy-MM-dd", startTime).getTime();
                        // Adding 86,400,000 ms moves the end to the midnight after the end date,
                        // so the end day itself is included; picking the same day for both gives a
                        // one-day range, while an end date one day before the start gives endTime
                        // equal to startTime, which the check below rejects.
                        this.endTime = DateUtils.parseDate("yyyy-MM-dd", endTime).getTime() + 60L * 60L * 24L * 1000L;
                        if (this.endTime <= this.startTime) {
                            showToastRes(R.string.last_time_smaller);
                            // This return skips timePopup.dismiss, so the popup stays open for the
                            // user to correct the dates.
                            return;
                        }
                        EventTracker.trackEvent(this, "Picture_time_custom");
                        timeFilterChanged = true;
                        timeFilter = 101;
                        // timeFilter is set before this call because the operation-files observer
                        // reads it when the source-filtered list arrives.
                        applyScanResult(scannedPhotos);
                    }
                } catch (ParseException e) {
                    // On a parse failure the filter is left unchanged and the popup is closed.
                    e.printStackTrace();
                }
                timePopup.dismiss();
                break;
        }
    }

    /**
     * 视图初始化
     */
    public final void initViews() {
        backButton = findViewById(R.id.ib_back_photo_scan_wc);
        backButton.setOnClickListener(this);
        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_wc);
        sourceFilterLayout.setOnClickListener(this);
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_wc);
        timeFilterLayout.setOnClickListener(this);
        scanNumView = findViewById(R.id.tv_scan_num_wc);
        recoveryButton = findViewById(R.id.btn_recovery_scan_wc);
        // Stays disabled until the selection listener reports at least one checked photo.
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);
        chosenCountView = findViewById(R.id.tv_choose_photo_wc);
        // The counter starts at zero and is updated by the adapter's check-list listener.
        chosenCountView.setText(String.format(getString(R.string.have_choose), 0));
        sourceFilterText = findViewById(R.id.tv_filter_source_wc);
        sourceArrow = findViewById(R.id.iv_filter_source_wc);
        timeFilterText = findViewById(R.id.tv_filter_time_wc);
        timeArrow = findViewById(R.id.iv_filter_time_wc);
        shadowLayout = findViewById(R.id.fl_wechat_photo_shadow);
        initPhotoList();
        initFilterPopups();
    }

    /**
     * 筛选弹窗初始化
     */
    public final void initFilterPopups() {
        // Both filter popups drop down from this same anchor view.
        dropDownAnchor = findViewById(R.id.view_pop_drop_down_wc);
        initSourcePopup();
        initTimePopup();
    }

    private void initSourcePopup() {
        //来源筛选弹窗
        String[] simpleFilters = getResources().getStringArray(R.array.simple_source_scan_filter);
        // FilterPopup builds one item per string in the array; the clicked item's view id is read
        // back as the filter value.
        sourcePopup = new FilterPopup(this, simpleFilters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceFilterChanged = true;
                // The clicked item's view id is used as sourceFilter. applyScanResult handles only 0
                // and 1, so any other id changes nothing.
                sourceFilter = v.getId();
                applyScanResult(scannedPhotos);
                sourcePopup.dismiss();
            }
        });
        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On close the label stays blue if a filter was ever chosen, else it returns to
                // the title color; in both cases the arrow points down again and the shadow is
                // hidden.
                if (sourceFilterChanged) {
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                    sourceArrow.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowLayout.setVisibility(View.GONE);
            }
        });
    }

    private void initTimePopup() {
        //时间筛选弹窗
        String[] timeFilters = getResources().getStringArray(R.array.time_scan_filter);
        // The custom-range layout is inflated here and handed to the time popup; its date fields
        // and confirm button route clicks to this activity's onClick.
        View customView = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeView = customView.findViewById(R.id.tv_scan_start_time);
        startTimeView.setOnClickListener(this);
        endTimeView = customView.findViewById(R.id.tv_scan_end_time);
        endTimeView.setOnClickListener(this);
        confirmButton = customView.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        // Disabled until both dates have been picked.
        confirmButton.setEnabled(false);
        timePopup = new FilterPopup(this, timeFilters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only items 0 to 3 send a tracking event; the custom range sends its own event
                // from the confirm button.
                switch (v.getId()) {
                    case 0:
                        EventTracker.trackEvent(WeChatPhotoActivity.this, "Picture_time_all");
                        break;
                    case 1:
                        EventTracker.trackEvent(WeChatPhotoActivity.this, "Picture_Time_7_days");
                        break;
                    case 2:
                        EventTracker.trackEvent(WeChatPhotoActivity.this, "Picture_Time_7-30_days");
                        break;
                    case 3:
                        EventTracker.trackEvent(WeChatPhotoActivity.this, "Picture_Time_30_days_ago");
                        break;
                }
                timeFilterChanged = true;
                // The clicked item's id becomes the time filter that the operation-files observer
                // switches on.
                timeFilter = v.getId();
                applyScanResult(scannedPhotos);
                timePopup.dismiss();
            }
        }, customView);
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (timeFilterChanged) {
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                } else {
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                    timeArrow.setImageResource(R.mipmap.icon_arrow_down);
                }
                shadowLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 照片列表初始化
     */
    public final void initPhotoList() {
        RecyclerView photoList = findViewById(R.id.rv_photo_list_wc);
        // The adapter starts empty and shows the empty view until groupPhotosByDate supplies data.
        photoAdapter = new PhotoListAdapter(new ArrayList<>());
        photoAdapter.setEmptyView(View.inflate(this, R.layout.layout_rv_empty, null));
        photoAdapter.setOnCheckListChangeListener(new OnCheckListChangeListener<PhotoFile>() {
            @Override
            public void onCheckListChanged(Set<PhotoFile> set) {
                // A null set leaves the count, the selection and the button unchanged.
                if (set == null) return;
                chosenCountView.setText(String.format(getString(R.string.have_choose), set.size()));
                selectedPhotos.clear();
                selectedPhotos.addAll(set);
                if (set.isEmpty()) {
                    recoveryButton.setEnabled(false);
                } else {
                    recoveryButton.setEnabled(true);
                }
            }
        });
        photoAdapter.setOnItemClickPreviewListener(new OnItemPreviewListener<PhotoFile>() {
            @Override
            public void onItemPreview(int position, PhotoFile photo) {
                PhotoPreviewActivity.launch(WeChatPhotoActivity.this, photo);
            }
        });
        photoList.setAdapter(photoAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The empty view spans the whole row so it is not squeezed into one column.
                if (photoAdapter.getData().isEmpty()) {
                    return 3;
                }
                //日期标题占满一行
                if (2 == photoAdapter.getItemViewType(position)) {
                    return 3;
                }
                return 1;
            }
        });
        photoList.setLayoutManager(layoutManager);
        photoList.addItemDecoration(new PhotoDecoration(this));
        DragScrollBar scrollBar = findViewById(R.id.scroll_photo_list_wc);
        // The drag scroll bar is bound to the list so it can track and move its position.
        scrollBar.setRecycleView(photoList);
    }

    /**
     * 初始化页面数据观察
     */
    public final void initObservers() {
        // Scoped to this activity, so the view model and its live data outlive configuration
        // changes of the screen.
        photoVM = new ViewModelProvider(this).get(PhotoVM.class);
        //监听扫描到的微信图片
        photoVM.getScanFiles().observe(this, new Observer<List<PhotoFile>>() {
            // The first non-null list is grouped at once so the grid fills early; after that,
            // lists during the scan update only the counters until the scan state is 4.
            public boolean firstLoad = true;

            @Override
            public void onChanged(List<PhotoFile> photos) {
                if (photos == null) return;
                scannedPhotos.clear();
                scannedPhotos.addAll(photos);
                scanNumView.setText(String.format(getString(R.string.scan_title_num), photos.size()));
                dialogNum.setText(String.valueOf(photos.size()));
                // This path groups the raw scan list directly, not through applyScanResult, so the
                // current filters are not applied here.
                if (firstLoad || scanStatus == 4) {
                    groupPhotosByDate(photos);
                    firstLoad = false;
                }
            }
        });
        //监听来源筛选之后的列表，再按时间筛选
        photoVM.getOperationFiles().observe(this, new Observer<List<PhotoFile>>() {
            @Override
            public void onChanged(List<PhotoFile> photos) {
                // Second stage of the filter chain: applyScanResult picks the source filter, its
                // result arrives here, and the matching time filter runs on it. The final list
                // comes back through getFilterFiles. Values 0 to 3 are the time popup item ids,
                // and 101 is the custom range.
                switch (timeFilter) {
                    case 0:
                        photoVM.setFilterFiles(photos);
                        break;
                    case 1:
                        photoVM.filterLast7Days(photos);
                        break;
                    case 2:
                        photoVM.filter7To30DaysAgo(photos);
                        break;
                    case 3:
                        photoVM.filterOver30DaysAgo(photos);
                        break;
                    case 101:
                        photoVM.loadFilesInRange(startTime, endTime, photos);
                        break;
                }
            }
        });
        //监听筛选之后的列表
        photoVM.getFilterFiles().observe(this, new Observer<List<PhotoFile>>() {
            @Override
            public void onChanged(List<PhotoFile> photos) {
                // Null is treated as an empty list, so the count reads 0 and the grid shows its
                // empty view.
                if (photos == null) photos = new ArrayList<>();
                scanNumView.setText(String.format(getString(R.string.scan_title_num), photos.size()));
                groupPhotosByDate(photos);
            }
        });
        //监听扫描状态
        photoVM.getScanState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                LogUtil.debug("ScanPhoto", "scan status:" + status);
                scanStatus = status;
                // Status 4 ends the scan: the last list, which may have arrived first, is grouped,
                // and the dialog is closed, and its title and tips are reset.
                if (scanStatus == 4) {
                    // Groups scannedPhotos rather than the incoming list, so the latest scan
                    // result is shown when the scan ends even if no further list arrives.
                    groupPhotosByDate(scannedPhotos);
                    if (scanDialog != null) {
                        dialogTitle.setText(R.string.scan_dialog_title);
                        dialogTips.setText("");
                        scanDialog.dismiss();
                    }
                }
            }
        });
        //监听恢复进度
        photoVM.getProgressState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress progress) {
                // Recovery progress states handled here: 1 starts and disables the button, 2 shows
                // a percentage, 3 is a cancel, 4 is finished and 6 is a storage overflow; other
                // states are ignored.
                switch (progress.getState()) {
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    case 4:
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 6:
                        String format = getString(R.string.storage_overflow);
                        // The overflow index is shown one-based, so an index of 0 reads as 1.
                        showToast(String.format(format, progress.getOverflowIndex() + 1));
                        break;
                    case 2:
                        // Integer arithmetic truncates, for example 7 finished of 20 gives 700 /
                        // 20 = 35 percent.
                        int max = progress.getTotal(), percent = progress.getFinishedCount() * 100 / max;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), percent));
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

    /**
     * 按天分组处理
     *
     * @param photos 未分天的图片集合
     */
    public void groupPhotosByDate(List<PhotoFile> photos) {
        // Sorting works on a copy so the caller's list, often scannedPhotos, keeps its order;
        // grouping relies on this sort placing photos of the same day next to each other.
        List<PhotoFile> source = new ArrayList<>(photos);
        Collections.sort(source);
        List<PhotoFile> data = new ArrayList<>();
        Map<String, PhotoFile> firstPhotos = new HashMap<>();
        Map<String, List<PhotoFile>> groupedPhotos = new HashMap<>();
        List<PhotoFile> sameDay = new ArrayList<>();
        long day = 0;
        String dayId = "";
        int selectCounter = 0;
        for (PhotoFile photo : source) {
            // The day key is the yyyyMMdd date of the modified time read as a number, so a new
            // header starts whenever this key differs from the previous photo's.
            long current = Long.parseLong(DateUtils.formatDate("yyyyMMdd", new Date(photo.getDateModified())));
            if (current != day) {
                //新的一天
                PhotoFile header = new PhotoFile();
                header.setItemType(2);
                header.setDateModified(photo.getDateModified());
                data.add(header);
                // Closing the previous day: its header's check state becomes 1 when no photo is
                // checked, 3 when all are and 2 when some are, for example 1 of 4 checked gives 2
                // and 4 of 4 gives 3.
                if (!dayId.equals("")) {
                    if (selectCounter == 0) {
                        firstPhotos.get(dayId).setCheckState(1);
                    } else if (selectCounter == sameDay.size()) {
                        firstPhotos.get(dayId).setCheckState(3);
                    } else {
                        firstPhotos.get(dayId).setCheckState(2);
                    }
                }
                // The day key as a string indexes both maps; an empty dayId means no day has been
                // opened yet.
                dayId = current + "";
                sameDay = new ArrayList<>();
                firstPhotos.put(dayId, header);
                groupedPhotos.put(dayId, sameDay);
                day = current;
                selectCounter = 0;
            }
            //同一天
            sameDay.add(photo);
            // Only photos already in check state 3 count as selected, so earlier selections carry
            // into the new grouping.
            if (photo.getCheckState() == 3) {
                selectCounter++;
            }
            data.add(photo);
        }
        // The last day has no following day to close it, so its header state is set after the
        // loop; an empty input leaves dayId empty, adds no headers and gives the adapter an empty
        // list.
        if (!dayId.equals("")) {
            if (selectCounter == 0) {
                firstPhotos.get(dayId).setCheckState(1);
            } else if (selectCounter == sameDay.size()) {
                firstPhotos.get(dayId).setCheckState(3);
            } else {
                firstPhotos.get(dayId).setCheckState(2);
            }
        }
        // The maps are set before setNewData so they are in place when the adapter rebinds its
        // rows.
        photoAdapter.setGroupedPhotos(groupedPhotos);
        photoAdapter.setFirstPhotos(firstPhotos);
        photoAdapter.setNewData(data);
    }

    /**
     * 开始扫描
     */
    public final void startScanning() {
        // The dialog comes first so its count and text views exist before results arrive.
        showScanStartDialog();
        photoVM.startScan(1);
    }

    /**
     * 扫描启动弹窗
     */
    public final void showScanStartDialog() {
        View view = View.inflate(this, R.layout.dialog_scan_start, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        scanDialog = builder.build();
        // A non-cancelable dialog is not closed by back or an outside tap; onResume adds the
        // back-key handler.
        scanDialog.setCancelable(false);
        dialogNum = view.findViewById(R.id.tv_scan_dialog_num);
        dialogTitle = view.findViewById(R.id.tv_scan_dialog_title);
        dialogTips = view.findViewById(R.id.tv_scan_dialog_tips);
        view.findViewById(R.id.ib_scan_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button only asks for confirmation; the scan keeps running until the
                // user gives up.
                showPauseDialog();
            }
        });
        scanDialog.showDialog();
    }

    /**
     * 返回确认弹窗
     */
    public final void showPauseDialog() {
        View view = View.inflate(this, R.layout.dialog_scan_pause, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        final BaseDialog dialog = builder.build();
        dialog.setCancelable(false);
        view.findViewById(R.id.btn_scan_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue closes only the pause dialog, so the scan and its dialog go on.
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_scan_give_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving up closes both dialogs and stops the scan in the view model.
                dialog.dismiss();
                scanDialog.dismiss();
                photoVM.cancelScan();
            }
        });
        dialog.showDialog();
    }

    /**
     * 恢复完成弹窗
     */
    public final void showRecoveryFinishDialog() {
        View view = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        final BaseDialog dialog = builder.build();
        TextView pathView = view.findViewById(R.id.tv_dialog_recovery_finish_path);
        // Shows the folder recovered files are written to, taken from AppPaths.RECOVERY_PATH.
        pathView.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        view.findViewById(R.id.btn_dialog_recovery_finish_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    /**
     * 筛选条件发生变化后，按照筛选条件的结果再处理
     *
     * @param photos 全量微信图片
     */
    public final void applyScanResult(List<PhotoFile> photos) {
        // Filters can be chosen before initObservers creates the view model, and such a change is
        // ignored.
        if (photoVM == null) return;
        switch (sourceFilter) {
            case 0:
                // The list passes through unchanged, and the operation-files observer still
                // applies the time filter to it.
                photoVM.setOperationFiles(photos);
                break;
            case 1:
                photoVM.queryThumbnailFiles(photos);
                break;
        }
    }

    /**
     * 弹窗日期选择
     *
     * @param listener 确认选择回调
     */
    public final void showDatePicker(final OnDateSelectListener listener) {
        View view = View.inflate(this, R.layout.dialog_date_picker, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        final BaseDialog dialog = builder.build();
        final TextView dateText = view.findViewById(R.id.tv_select_date);
        final DatePicker picker = view.findViewById(R.id.dp_scan_date);
        view.findViewById(R.id.ib_date_picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.ib_date_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months start at 0, so 1 is added; month and day are zero-padded, so
                // month index 2 and day 7 give -03-07, the yyyy-MM-dd form parsed by the confirm
                // button.
                int year = picker.getYear(),
                        month = picker.getMonth() + 1,
                        day = picker.getDayOfMonth();
                String date = year + "" + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
                listener.onDateSelected(date);
                dialog.dismiss();
            }
        });
        //设置初始日期
        Calendar calendar = Calendar.getInstance();
        int yr = calendar.get(Calendar.YEAR), mt = calendar.get(Calendar.MONTH), dy = calendar.get(Calendar.DATE);
        // This heading is for display only and is not padded, unlike the string passed to the
        // listener.
        dateText.setText(yr + "-" + (mt + 1) + "-" + dy);
        // The picker opens on today's date and keeps the heading in step as the user scrolls.
        picker.init(yr, mt, dy, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });
        dialog.showDialog();
    }

    //日期选择确认回调接口
    public interface OnDateSelectListener {
        /**
         * Receives the chosen date as yyyy-MM-dd.
         */
        void onDateSelected(String time);
    }
}
