/*
 * Runs a photo scan through PhotoVM, shows its progress in a modal dialog, and lists the photos
 * found in a three-column grid with one date header per day. Scan results are stored in allPhotos.
 * Each source or time filter choice sends allPhotos back into the view model through filterPhotos;
 * the operation-files observer then applies the view-model filter that matches timeFilter, and the
 * filter-files observer regroups the result into the adapter. Checked items come back through the
 * adapter listener into selectedPhotos, which the recovery button passes to viewModel.recoverFiles
 * once the login and membership checks pass, and recovery progress is shown on the button.
 * observeViewModel must run before startScan because it creates the viewModel that startScan
 * calls.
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
 * Handles clicks for its own views and for the custom-date panel inside the time popup in one
 * onClick, switching on the view id.
 */
public class DevicePhotoActivity extends BaseActivity implements View.OnClickListener {

    public ImageButton backButton;//返回按钮

    public LinearLayout sourceFilterLayout;//来源筛选容器

    public LinearLayout timeFilterLayout;//时间筛选容器

    public TextView startTimeText;//自定义开始时间

    public TextView endTimeText;//自定义结束时间

    public TextView scanCountText;//扫描到的总数

    public Button recoveryButton;//恢复按钮

    public Button confirmButton;//确认自定义时间

    public TextView chosenCountText;//选中数量

    /**
     * Read by filterPhotos: 0 passes lists straight on and 1 routes them through
     * queryThumbnailFiles. It starts at 0 and is later set to the id of the clicked source popup
     * item.
     */
    public int sourceFilter;//来源筛选逻辑

    /**
     * Read by the operation-files observer: 0 to 3 pick the preset ranges and 101 picks the custom
     * range in startTime and endTime. It is set from the time popup item id, or by the custom-date
     * confirm button.
     */
    public int timeFilter;//时间筛选逻辑

    public TextView mainTitleText;//主标题文本

    public TextView sourceFilterText;//来源筛选文本

    public ImageView sourceFilterArrow;//来源筛选箭头

    public TextView filterTimeText;//时间过滤文本

    public ImageView filterTimeArrow;//时间筛选箭头

    public FrameLayout shadowLayout;//整体阴影布局

    public FilterPopup sourcePopup;//筛选源弹窗

    public FilterPopup timePopup;//筛选时间弹窗

    public PhotoListAdapter photoAdapter;//照片列表

    public PhotoVM viewModel;//扫描结果数据模型

    public BaseDialog scanDialog;//开始扫描dialog

    public TextView dialogNumText;//dialog扫描数量

    public TextView dialogTitleText;//dialog扫描文本

    public TextView dialogTipsText;//dialog扫描提示

    /**
     * Mirrors the adapter's checked set. It is cleared and refilled on every check change and is
     * the list handed to recoverFiles, including after the membership purchase returns.
     */
    public List<PhotoFile> selectedPhotos = new ArrayList<>();//选中的photo文件

    /**
     * Full result of the latest scan update. Every filter change starts again from this list, not
     * from the filtered one, so a new choice never narrows a list that was already filtered.
     */
    public List<PhotoFile> allPhotos = new ArrayList<>();

    /**
     * Epoch milliseconds set by the custom-date confirm button. endTime is one day past the start
     * of the chosen end day.
     */
    public long endTime, startTime; //开始结束时间戳

    /**
     * Last value received from getScanState. Both the scan-files observer and the scan-state
     * observer compare it with 4.
     */
    public int scanStatus;

    public View popupAnchor; //筛选弹窗定位点

    /**
     * Each flag is set once a choice is made in its popup and is never cleared here. The dismiss
     * listeners use it to keep the label and arrow blue after the popup closes.
     */
    public boolean sourceFilterChanged = false, timeFilterChanged = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_device_photo);
        // Looks up the views that the observers and popups write to, and builds the photo list and
        // both popups.
        initViews();
        // Creates viewModel, which startScan calls, so this call has to come first.
        observeViewModel();
        // Opens the scan dialog and starts the scan at once, so every creation of this activity
        // starts a new scan.
        startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded on both scanDialog and its inner dialog. When both exist, the back key is sent
        // to the pause dialog instead of closing the scan dialog. The listener is attached again
        // on every resume.
        if (scanDialog != null && scanDialog.getDialog() != null) {
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key release is consumed, so one back press opens one pause dialog.
                    // The key press-down still returns false.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 274 is the request code used when PayMemberActivity is started from the recovery button.
        // Recovery continues only if the result is OK and the membership check now passes, and it
        // reuses the selection kept in selectedPhotos.
        if (requestCode == 274) {
            if (resultCode == RESULT_OK) {
                if (PrivacyManager.getInstance().hasMembership(1)) {
                    viewModel.recoverFiles(selectedPhotos);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back_photo_scan_all:
                onBackPressed();
                break;

            // Toggles the source popup. The blue highlight set when it opens is reset by the
            // dismiss listener registered in initFilterPopups.
            case R.id.ll_scan_filter_source_all:
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(popupAnchor);
                    //设置弹窗开启后字体颜色和箭头颜色改变
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    // The shadow layout covers the screen while a popup is open and is hidden
                    // again by that popup's dismiss listener.
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.ll_scan_filter_time_all:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(popupAnchor);
                    //设置弹窗开启后字体颜色和箭头颜色改变
                    filterTimeText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterTimeArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_scan_start_time:
                // The date texts double as state. Confirm is enabled only once the other field no
                // longer shows its placeholder string, that is, once both dates have been picked.
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startTimeText.setText(date);
                        //判断开始和截止时间是否都选中
                        if (!endTimeText.getText().toString().equals(getString(R.string.end_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.tv_scan_end_time:
                //打开时间选项器
                showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeText.setText(date);
                        if (!startTimeText.getText().toString().equals(getString(R.string.start_time))) {
                            confirmButton.setEnabled(true);
                        }
                    }
                });
                break;

            // Dates are applied only when both texts contain a hyphen, as the yyyy-MM-dd strings
            // from showDatePicker do. Otherwise nothing is filtered and the popup simply closes.
            case R.id.btn_scan_confirm:
                try {
                    String startDate = startTimeText.getText().toString().trim();
                    String endDate = endTimeText.getText().toString().trim();
                    if (startDate.contains("-") && endDate.contains("-")) {
                        Date startTimeDate = DateUtils.parseDate("yyyy-MM-dd", startDate);
                        // startTime is the start of the picked day, as DateUtils parses it.
                        startTime = startTimeDate.getTime();

                        Date endTimeDate = DateUtils.parseDate("yyyy-MM-dd", endDate);
                        /* 初始时间是 00:00:00 的时间戳，为了获取到点击截止当天的全部文件，
                        将截止时间加上一天再查询范围内的文件*/
                        endTime = endTimeDate.getTime() + 86400000L;

                        // If both fields hold the same day, endTime is startTime + 86400000, so
                        // exactly one day is covered. Only an end day earlier than the start day
                        // reaches the toast, and the return then leaves the popup open.
                        if (endTime <= startTime) {
                            showToastRes(R.string.last_time_smaller);
                            return;
                        }
                        // 打点
                        EventTracker.trackEvent(this, "Picture_time_custom");
                        /*
                        *  由于扫描结果的文件会保存在 viewModel 中，点击筛选时间直接从 viewModel 中重新加载一次 PhotoFile 列表，
                        *  即可根据选择的时间重新加载列表
                        * */
                        timeFilterChanged = true;
                        // 101 makes the operation-files observer call loadFilesInRange with
                        // startTime and endTime.
                        timeFilter = 101;
                        filterPhotos(allPhotos);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                timePopup.dismiss();
                break;

            // Recovery needs a login first and then a valid membership. Without a membership,
            // PayMemberActivity is started for a result, and onActivityResult continues the
            // recovery with the same selection.
            case R.id.btn_recovery_scan_all:
                // 检查是否登录
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                    return;
                }
                // 检查会员券是否失效
                if (!PrivacyManager.getInstance().hasMembership(1)) {
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 274);
                } else {
                    viewModel.recoverFiles(selectedPhotos);
                }
                break;
            default:
                break;
        }
    }

    /** 初始化筛选源和筛选时间 */
    public final void initFilterPopups() {
        // Both popups drop down from this one anchor view.
        popupAnchor = findViewById(R.id.view_pop_drop_down_all);

        // 初始化筛选源 Popup
        String[] sourceFilterData = getResources().getStringArray(R.array.extra_source_scan_filter);
        sourcePopup =
                new FilterPopup(
                        this,
                        sourceFilterData,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The clicked view's id is used as the option. Ids 0 and 1 also
                                // change the screen title, and whatever the id is, it becomes
                                // sourceFilter.
                                switch (v.getId()) {
                                    case 0:
                                        mainTitleText.setText(R.string.device_photo);
                                        break;
                                    case 1:
                                        mainTitleText.setText(R.string.thumbnail);
                                        break;
                                }
                                // Marks the source filter as used so the dismiss listener keeps
                                // the label blue.
                                sourceFilterChanged = true;
                                sourceFilter = v.getId();
                                filterPhotos(allPhotos);
                                sourcePopup.dismiss();
                            }
                        });
        // popupwindow关闭后，箭头方向变化
        sourcePopup.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // A blue down arrow marks a filter that has been applied. The default
                        // colour and arrow mean no choice has ever been made in this popup.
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

        // 初始化时间过滤 Popup
        String[] timeFilterData = this.getResources().getStringArray(R.array.time_scan_filter);
        // The custom-date panel is built here and passed to the time popup. Its date fields and
        // confirm button are routed through this activity's onClick.
        View filterCustomizeTime =
                LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeText = filterCustomizeTime.findViewById(R.id.tv_scan_start_time);
        startTimeText.setOnClickListener(this);
        endTimeText = filterCustomizeTime.findViewById(R.id.tv_scan_end_time);
        endTimeText.setOnClickListener(this);
        confirmButton = filterCustomizeTime.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        // Stays disabled until both dates are picked; the tv_scan_start_time and tv_scan_end_time
        // cases enable it.
        confirmButton.setEnabled(false);

        timePopup =
                new FilterPopup(
                        this,
                        timeFilterData,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ids 0 to 3 only send a tracking event here. The id then becomes
                                // timeFilter, which the operation-files observer maps to the
                                // matching preset filter.
                                switch (v.getId()) {
                                    case 0:
                                        EventTracker.trackEvent(DevicePhotoActivity.this, "Picture_time_all");
                                        break;

                                    case 1:
                                        EventTracker.trackEvent(DevicePhotoActivity.this, "Picture_Time_7_days");
                                        break;
                                    case 2:
                                        EventTracker.trackEvent(DevicePhotoActivity.this, "Picture_Time_7-30_days");
                                        break;
                                    case 3:
                                        EventTracker.trackEvent(
                                                DevicePhotoActivity.this, "Picture_Time_30_days_ago");
                                        break;
                                }
                                // Marks the time filter as used so the dismiss listener keeps the
                                // label blue, then refilters from the full scan result.
                                timeFilterChanged = true;
                                timeFilter = v.getId();
                                filterPhotos(allPhotos);
                                timePopup.dismiss();
                            }
                        },
                        filterCustomizeTime);

        // popupwindow 关闭，箭头方向变化
        timePopup.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (timeFilterChanged) {
                            filterTimeText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                            filterTimeArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
                        } else {
                            filterTimeText.setTextColor(getResources().getColor(R.color.color_text_title));
                            filterTimeArrow.setImageResource(R.mipmap.icon_arrow_down);
                        }
                        shadowLayout.setVisibility(View.GONE);
                    }
                });
    }


    /** 初始化照片列表 */
    public final void initPhotoList() {
        RecyclerView photoList = findViewById(R.id.rv_photo_list_all);
        // Starts empty. groupPhotosByDate later fills it with the flat list of headers and photos.
        photoAdapter = new PhotoListAdapter(new ArrayList<PhotoFile>());
        View emptyView = View.inflate(this, R.layout.layout_rv_empty, null);
        photoAdapter.setEmptyView(emptyView);

        // The adapter reports the whole checked set on each change. The count label,
        // selectedPhotos and the recovery button are all rebuilt from it, and a null set leaves
        // them unchanged.
        photoAdapter.setOnCheckListChangeListener(
                new OnCheckListChangeListener<PhotoFile>() {
                    @Override
                    public void onCheckListChanged(Set<PhotoFile> checkedList) {
                        if (checkedList != null) {
                            // have_choose is formatted with the set size; initViews shows it with
                            // 0 before anything is checked.
                            chosenCountText.setText(
                                    String.format(getString(R.string.have_choose), checkedList.size()));
                            selectedPhotos.clear();
                            selectedPhotos.addAll(checkedList);

                            if (checkedList.isEmpty()) {
                                recoveryButton.setEnabled(false);
                            } else {
                                recoveryButton.setEnabled(true);
                            }
                        }
                    }
                });

        photoAdapter.setOnItemClickPreviewListener(
                new OnItemPreviewListener<PhotoFile>() {
                    @Override
                    public void onItemPreview(int pos, PhotoFile photoFile) {
                        // Tapping a photo opens its preview instead of toggling its check state.
                        PhotoPreviewActivity.launch(DevicePhotoActivity.this, photoFile);
                    }
                });

        photoList.setAdapter(photoAdapter);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        /** 空列表和时间条目占3列，照片条目占1列 */
        layoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (photoAdapter.getData().isEmpty()) {
                            // 列表为空
                            return 3;
                        }
                        // View type 2 is the date header created by groupPhotosByDate, so each day
                        // starts on a new full-width row.
                        if (2
                                == photoAdapter.getItemViewType(position)) { // 条目为时间类型，占3个位
                            return 3;
                        }
                        // 条目为照片类型，占1个位
                        return 1;
                    }
                });
        photoList.setLayoutManager(layoutManager);
        photoList.addItemDecoration(new PhotoDecoration(this));

        // 滚动条
        DragScrollBar scrollBar = findViewById(R.id.scroll_photo_list_all);
        scrollBar.setRecycleView(photoList);
    }

    /** 暂停扫描弹窗 */
    public final void showPauseDialog() {
        View view = View.inflate(this, R.layout.dialog_scan_pause, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        BaseDialog dialog = builder.build();
        // Not cancelable, so the user must choose either to continue or to give up.
        dialog.setCancelable(false);

        //继续按钮
        view.findViewById(R.id.btn_scan_continue)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Continuing closes only this dialog; the scan and its dialog go
                                // on.
                                dialog.dismiss();
                            }
                        });
        //放弃按钮
        view.findViewById(R.id.btn_scan_give_up)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Giving up closes both dialogs and asks the view model to cancel
                                // the scan.
                                dialog.dismiss();
                                scanDialog.dismiss();
                                viewModel.cancelScan();
                            }
                        });
        dialog.showDialog();
    }

    /**
     * Shows the folder that recovered files go to, AppPaths.RECOVERY_PATH, in a dialog that its
     * confirm button closes. Called when recovery progress reaches state 4.
     */
    public final void showRecoveryFinishDialog() {
        View view = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        BaseDialog dialog = builder.build();

        TextView recoveryPath = view.findViewById(R.id.tv_dialog_recovery_finish_path);
        recoveryPath.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        view.findViewById(R.id.btn_dialog_recovery_finish_confirm)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
        dialog.showDialog();
    }

    /**
     * Looks up the screen's views and wires their clicks. initPhotoList and initFilterPopups run
     * last because the adapter listener and popup handlers use the views found above.
     */
    public final void initViews() {
        //返回按钮
        backButton = findViewById(R.id.ib_back_photo_scan_all);
        backButton.setOnClickListener(this);

        //源筛选文本
        sourceFilterLayout = findViewById(R.id.ll_scan_filter_source_all);
        sourceFilterLayout.setOnClickListener(this);

        //时间选项文本
        timeFilterLayout = findViewById(R.id.ll_scan_filter_time_all);
        timeFilterLayout.setOnClickListener(this);
        //个数文本
        scanCountText = findViewById(R.id.tv_scan_num_all);

        recoveryButton = findViewById(R.id.btn_recovery_scan_all);
        // Disabled until something is checked; the adapter's check listener turns it on and off
        // from then on.
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);

        chosenCountText = findViewById(R.id.tv_choose_photo_all);
        // Starts the selected-count label at 0 before any check event arrives.
        chosenCountText.setText(String.format(getString(R.string.have_choose), 0));
        mainTitleText = findViewById(R.id.tv_scan_title_all);
        sourceFilterText = findViewById(R.id.tv_filter_source_all);
        sourceFilterArrow = findViewById(R.id.iv_filter_source_all);
        filterTimeText = findViewById(R.id.tv_filter_time_all);
        filterTimeArrow = findViewById(R.id.iv_filter_time_all);
        shadowLayout = findViewById(R.id.fl_device_photo_shadow);

        initPhotoList();
        initFilterPopups();
    }

    public final void startScan() {
        // Opens the progress dialog before the scan starts, so dialogNumText exists when the first
        // result arrives. The value 3 is passed to viewModel.startScan as is.
        showScanStartDialog();
        viewModel.startScan(3);
    }

    /** 开始扫描进度监听 */
    public final void observeViewModel() {
        // ViewModelProvider(this) returns the same PhotoVM for this activity, so the scan data is
        // kept across configuration changes.
        viewModel = new ViewModelProvider(this).get(PhotoVM.class);
        //扫描结果观察者
        viewModel
                .getScanFiles()
                .observe(
                        this,
                        // 第一次加载或扫描完成时对扫描到的数据分组
                        new Observer<List<PhotoFile>>() {
                            //判断当前是否是第一次加载扫描到的文件
                            public boolean firstLoad = true;

                            @Override
                            public void onChanged(List<PhotoFile> devPhotos) {
                                // Each update replaces allPhotos and both counters. The grid is
                                // regrouped only on the first update and at state 4, so it is not
                                // rebuilt on every partial result during the scan.
                                if (devPhotos != null) {
                                    //保存数据到全局数据变量
                                    allPhotos.clear();
                                    allPhotos.addAll(devPhotos);

                                    scanCountText.setText(String.format(getString(R.string.scan_title_num), devPhotos.size()));
                                    dialogNumText.setText(String.valueOf(devPhotos.size()));
                                    //是否为第一次加载 或 扫描状态为4:扫描完成
                                    if (firstLoad || scanStatus == 4) {
                                        groupPhotosByDate(devPhotos);
                                        firstLoad = false;
                                        // 如果是扫描完成
                                        if (scanStatus == 4) {
                                            // On completion the list is pushed through
                                            // queryThumbnailFiles, so the current time filter is
                                            // applied to the final result.
                                            viewModel.queryThumbnailFiles(devPhotos);
                                            mainTitleText.setText(R.string.thumbnail);
                                        }
                                    }
                                }
                            }
                        });

        //操作数据观察者
        viewModel
                .getOperationFiles()
                .observe(
                        this,
                        new Observer<List<PhotoFile>>() {
                            @Override
                            public void onChanged(List<PhotoFile> devPhotos) {
                                // Second stage of every filter. Case 0 publishes the list
                                // unchanged through setFilterFiles, and the other cases hand it to
                                // the view-model filter for the chosen range. Any other value
                                // leaves the grid as it is.
                                switch (timeFilter) {
                                    // 全部
                                    case 0:
                                        viewModel.setFilterFiles(devPhotos);
                                        break;

                                    // 最近7天
                                    case 1:
                                        viewModel.filterLast7Days(devPhotos);
                                        break;

                                    // 7-30天
                                    case 2:
                                        viewModel.filter7To30DaysAgo(devPhotos);
                                        break;

                                    // 30以上
                                    case 3:
                                        viewModel.filterOver30DaysAgo(devPhotos);
                                        break;

                                    // 自定义时间段
                                    case 101:
                                        viewModel.loadFilesInRange(startTime, endTime, devPhotos);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });

        viewModel
                .getFilterFiles()
                .observe(
                        this,
                        new Observer<List<PhotoFile>>() {
                            @Override
                            public void onChanged(List<PhotoFile> photoFiles) {
                                // A null list is shown as an empty grid with a count of 0.
                                if (photoFiles == null) {
                                    photoFiles = new ArrayList<>();
                                }
                                // 过滤后数量
                                scanCountText.setText(
                                        String.format(getString(R.string.scan_title_num), photoFiles.size()));
                                // The count shows the filtered size here, while the scan-files
                                // observer shows the full size.
                                groupPhotosByDate(photoFiles);
                            }
                        });

        viewModel
                .getScanState()
                .observe(
                        this,
                        new Observer<Integer>() {
                            @Override
                            public void onChanged(Integer state) {
                                LogUtil.debug("ScanPhoto", "scan status:" + state);
                                // Stored so the scan-files observer can tell whether a list
                                // arrived after completion.
                                scanStatus = state;

                                // The last list may have arrived before state 4, so it is handled
                                // here as the scan-files observer handles a list at state 4.
                                if (scanStatus == 4) {
                                    groupPhotosByDate(allPhotos);
                                    viewModel.queryThumbnailFiles(allPhotos);
                                    mainTitleText.setText(R.string.thumbnail);
                                }
                                // State 4 is the completed scan: the dialog text is reset and the
                                // dialog closed.
                                if (scanStatus == 4 && scanDialog != null) {
                                    dialogTitleText.setText(R.string.scan_dialog_title);
                                    dialogTipsText.setText("");
                                    scanDialog.dismiss();
                                }
                            }
                        });

        viewModel
                .getProgressState()
                .observe(
                        this,
                        new Observer<RecoveryProgress>() {
                            @Override
                            public void onChanged(RecoveryProgress progress) {
                                switch (progress.getState()) {
                                    case 1:
                                        // States handled: 1 disables recovery, 2 shows progress, 4
                                        // shows the finish dialog and restores the button, 3 shows
                                        // a cancel toast and restores the button, 6 shows a storage
                                        // toast. Other states are ignored.
                                        recoveryButton.setEnabled(false);
                                        break;

                                    case 2:
                                        int total = progress.getTotal();
                                        int progressDoneNum = progress.getFinishedCount();
                                        // Integer percent of finished files, rounded down. For
                                        // example, 3 of 8 gives 300 / 8 = 37.
                                        int percent = (progressDoneNum * 100 / total);
                                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), percent));
                                        break;

                                    case 4:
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

                                    case 6:
                                        // overflowIndex is zero-based, so 1 is added for the
                                        // message; index 0 is shown as 1.
                                        int overflowIndex = progress.getOverflowIndex();
                                        showToast(
                                                String.format(getString(R.string.storage_overflow), (overflowIndex + 1)));
                                        break;
                                }
                            }
                        });
    }

    /** 显示扫描弹窗 */
    public final void showScanStartDialog() {
        //找到弹窗布局widget
        View view = View.inflate(DevicePhotoActivity.this, R.layout.dialog_scan_start, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(DevicePhotoActivity.this);
        //  设置布局，弹窗展示
        builder.setContentView(view);
        scanDialog = builder.build();
        // Not cancelable. Both the cancel button and the back key, through the listener set in
        // onResume, open the pause dialog instead.
        scanDialog.setCancelable(false);

        // 扫描到的数量
        dialogNumText = view.findViewById(R.id.tv_scan_dialog_num);
        //弹窗标题
        dialogTitleText = view.findViewById(R.id.tv_scan_dialog_title);
        //提示
        dialogTipsText = view.findViewById(R.id.tv_scan_dialog_tips);

        // Cancelling does not stop the scan directly; it opens the pause dialog, where giving up
        // calls cancelScan.
        view.findViewById(R.id.ib_scan_dialog_cancel)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPauseDialog();
                            }
                        });
        scanDialog.showDialog();
    }

    /** 日期选择回调 */
    public interface DateSelectListener {
        /**
         * Receives the date as yyyy-MM-dd, with the month and day zero-padded.
         */
        void onDateSelected(String date);
    }

    /**
     * Opens a date picker preset to today. The chosen date is reported through listener only on
     * confirm; the back button just closes the dialog.
     */
    public final void showDatePicker(DateSelectListener listener) {
        View datePickerDialog = View.inflate(this, R.layout.dialog_date_picker, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(datePickerDialog);
        BaseDialog dialog = builder.build();

        //已经选择的日期
        TextView selectDateView = datePickerDialog.findViewById(R.id.tv_select_date);
        DatePicker datePicker = datePickerDialog.findViewById(R.id.dp_scan_date);
        datePickerDialog
                .findViewById(R.id.ib_date_picker_back)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
        datePickerDialog
                .findViewById(R.id.ib_date_picker_confirm)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int year = datePicker.getYear();
                                // DatePicker months are zero-based, so 1 is added. Month 3 and day
                                // 7 become "03" and "07", giving the yyyy-MM-dd form that the
                                // btn_scan_confirm case parses.
                                int month = datePicker.getMonth() + 1;
                                int day = datePicker.getDayOfMonth();

                                String yearStr = year + "";
                                String monthStr = month < 10 ? "0" + month : month + "";
                                String dayStr = day < 10 ? "0" + day : day + "";

                                listener.onDateSelected(yearStr + "-" + monthStr + "-" + dayStr);
                                dialog.dismiss();
                            }
                        });

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DATE);
        // This preview text is not zero-padded, unlike the value passed to the listener. It
        // follows the picker through onDateChanged.
        selectDateView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
        datePicker.init(
                year,
                monthOfYear,
                dayOfMonth,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(
                            DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        selectDateView.setText(
                                (year)
                                        + "-"
                                        + (monthOfYear + 1)
                                        + "-"
                                        + dayOfMonth);
                    }
                });
        dialog.showDialog();
    }

    /**
     * First stage of filtering: picks the source before the operation-files observer applies the
     * time range. Does nothing until observeViewModel has created viewModel.
     */
    public final void filterPhotos(List<PhotoFile> photoFiles) {
        if (viewModel == null) {
            return;
        }
        // sourceFilter 0 passes the list straight to the operation files; 1 routes it through
        // queryThumbnailFiles. Other values do nothing.
        switch (sourceFilter) {
            case 0:
                viewModel.setOperationFiles(photoFiles);
                break;
            case 1:
                viewModel.queryThumbnailFiles(photoFiles);
                break;

            default:
                break;
        }
    }

    /** 日期分组 */
    public void groupPhotosByDate(List<PhotoFile> srcPhotos) {
        // Sorts a copy, so the caller's list keeps its order. A new header starts whenever the day
        // changes, so the sort order decides whether a day's photos stay together.
        List<PhotoFile> photos = new ArrayList<>(srcPhotos);
        Collections.sort(photos);
        List<PhotoFile> groupedPhotos = new ArrayList<>(); // 每天的item [日期头,photo,photo,...]
        Map<String, PhotoFile> headItems = new HashMap<>(); // 日期对应的头部条目
        Map<String, List<PhotoFile>> dayGroupedPhotos = new HashMap<>(); // 每天的文件集合
        // lastDateString is empty only before the first header. The loop uses this to know there
        // is no earlier group to finish.
        String lastDateString = "";
        long lastDateLong = 0;
        List<PhotoFile> lastItems = new ArrayList<>(); // 集合文件
        int selectedNumber = 0; // 被选中数量
        for (PhotoFile photo : photos) {
            // The day key is getDateModified() formatted as yyyyMMdd, read as a number. A photo and the
            // header made for it share the same getDateModified(), so they fall on the same day.
            String dayStr = DateUtils.formatDate("yyyyMMdd", new Date(photo.getDateModified()));
            // 时间戳或天数不一致，重新创建头部与每组集合
            long dayLong = Long.parseLong(dayStr);
            // For three photos whose day keys are A, A and B, the output is header A, photo,
            // photo, header B, photo.
            if (dayLong != lastDateLong) {
                PhotoFile newItem = new PhotoFile();
                newItem.setItemType(2);
                // The header takes the date of the first photo of its day, which it uses to show
                // that day.
                newItem.setDateModified(photo.getDateModified());
                groupedPhotos.add(newItem);  // 保存时间条目
                // Finishes the previous day. Its header gets 1 when none of its photos is in state
                // 3, 3 when all are, and 2 otherwise; for example, 2 checked out of 5 gives 2.
                if (!lastDateString.equals("")) {
                    if (selectedNumber == 0) { // 没有选择
                        headItems.get(lastDateString).setCheckState(1);
                    } else {

                        // 全选
                        if (selectedNumber == lastItems.size()) {
                            headItems.get(lastDateString).setCheckState(3);
                        } else {
                            // 部分选择
                            headItems.get(lastDateString).setCheckState(2);
                        }
                    }
                }
                // Both headItems and dayGroupedPhotos are keyed by the day number as a string, so
                // the same key finds a day's header and its photo list.
                lastDateString = "" + dayLong;
                lastItems = new ArrayList<>();
                selectedNumber = 0;
                headItems.put(lastDateString, newItem);  // {<dayLong, item>}
                dayGroupedPhotos.put(lastDateString, lastItems);  // {<dayLong, list>}
                lastDateLong = dayLong;
            }

            lastItems.add(photo);
            // For a photo, only check state 3 counts as selected.
            if (photo.getCheckState() == 3) {
                selectedNumber++;
            }
            groupedPhotos.add(photo);
        }

        // The last day has no following header to close it, so it is finished here by the same
        // rules. An empty input skips this, and the adapter gets empty maps and an empty list.
        if (!lastDateString.equals("")) {
            if (selectedNumber == 0) { // 没有选择
                headItems.get(lastDateString).setCheckState(1);
            } else {
                // 全选
                if (selectedNumber == lastItems.size()) {
                    headItems.get(lastDateString).setCheckState(3);
                } else {
                    // 部分选择
                    headItems.get(lastDateString).setCheckState(2);
                }
            }
        }

        // Passes the adapter the per-day photo lists and the header map, keyed by day, then the
        // flat list of headers and photos to display.
        photoAdapter.setGroupedPhotos(dayGroupedPhotos);
        photoAdapter.setFirstPhotos(headItems);
        photoAdapter.setNewData(groupedPhotos);
    }
}
