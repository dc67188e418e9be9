/*
 * Shows the document-scan screen. It opens a progress dialog and asks DocVM to scan, then keeps
 * the full result in allFiles. It also runs a three-stage filter chain: a source call, then a time
 * call, then a type call. Each stage's LiveData output triggers the next stage, and the type
 * stage's output is what gets shown. Results are grouped into day sections with header rows. The
 * user's checked files are mirrored into selectedFiles and handed to compressDocs, but only after
 * a login check and a membership check. onCreate must bind the views, then create the view model
 * and its observers, then start the scan, because each step uses what the one before it set up.
 */
package com.dalnonia.nxz.main.doc.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.nxz.main.doc.adapter.DocListAdapter;
import com.dalnonia.nxz.main.doc.vm.DocVM;
import com.dalnonia.search.model.DocFile;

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
import unnamed.PrivacyManager;
import unnamed.RecoveryProgress;

public class DeviceDocActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The three dropdowns share dropDownAnchor as their anchor and shadowView as their backdrop.
     * Each one has a dismiss listener that hides the shadow and recolours its own header.
     */
    public FilterPopup sourcePopup,timePopup,typePopup;
    public View dropDownAnchor;
    public TextView startTimeText,endTimeText,filterTypeText,sourceFilterText,timeFilterText, docCountText,titleText,scanNumText,scanTipsText,chooseCountText,scanTitleText;
    public ImageView filterTypeArrow,sourceFilterArrow,timeFilterArrow;
    public FrameLayout shadowView;
    public Button confirmButton,recoveryButton;

    public DocListAdapter adapter;
    /**
     * Copy of the adapter's checked set, refreshed on every check change. This is the list passed
     * to compressDocs.
     */
    public List<DocFile> selectedFiles = new ArrayList<>();
    /**
     * Latest full scan result. Every filter run starts from this list, so changing one filter
     * re-applies all three from the unfiltered data.
     */
    public List<DocFile> allFiles = new ArrayList<>();

    public DocVM viewModel;
    /**
     * Built by showScanDialog. It stays null until startScan has run, and the onResume and state-4
     * handlers test for that.
     */
    public BaseDialog scanDialog;

    /**
     * Last value from getScanState. Only the value 4 is acted on: it closes the scan dialog and
     * lets new scan results redraw the list.
     */
    public int scanStatus;
    /**
     * Item index chosen in the type popup. It is read by the observer on time results.
     */
    public int typeFilter;
    /**
     * Item index chosen in the source popup. It selects which applyFilter call starts the chain.
     */
    public int sourceFilter;
    /**
     * Item index from the time popup, or 101 after a custom range is confirmed. It is read by the
     * observer on source results.
     */
    public int timeFilter;

    /**
     * Bounds of the custom range in epoch milliseconds. endTime is exclusive and lies one day
     * after the chosen end date.
     */
    public long startTime, endTime;
    /**
     * Set once the user picks an item in the matching popup and never cleared. While set, that
     * popup's header stays blue after it closes.
     */
    public boolean sourceChanged = false, timeChanged = false, typeChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_device_doc);
        initViews();
        observeViewModel();
        startScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment screen returns here. Membership level 4 is checked again, because RESULT_OK
        // alone does not prove the purchase. Compression then runs on the selection made before
        // leaving.
        if(requestCode ==274&&resultCode ==RESULT_OK &&PrivacyManager.getInstance().hasMembership(4)){
            viewModel.compressDocs(selectedFiles);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_back_doc_scan_all:
                onBackPressed();
                break;
            case R.id.ll_scan_filter_type_all_doc:{
                // Each header toggles its popup. Opening one highlights the header with a blue
                // up-arrow and shows the shadow; the dismiss listeners set in initFilterPopups
                // undo both.
                if (typePopup.isShowing()) {
                    typePopup.dismiss();
                } else {
                    typePopup.showAsDropDown(dropDownAnchor);
                    filterTypeText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    filterTypeArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.ll_scan_filter_source_all_doc:{
                if (sourcePopup.isShowing()) {
                    sourcePopup.dismiss();
                } else {
                    sourcePopup.showAsDropDown(dropDownAnchor);
                    sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.ll_scan_filter_time_all_doc:{
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAsDropDown(dropDownAnchor);
                    timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                    timeFilterArrow.setImageResource(R.mipmap.icon_arrow_up_blue);
                    shadowView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.tv_scan_start_time: {
                showDatePicker(date -> {
                    startTimeText.setText(date);
                    // The confirm button is enabled only once the other field no longer shows its
                    // placeholder, so both ends of the range have been picked.
                    if (!endTimeText.getText().toString().equals(getString(R.string.end_time))) {
                        confirmButton.setEnabled(true);
                    }
                });
                break;
            }
            case R.id.tv_scan_end_time: {
                showDatePicker(date -> {
                    endTimeText.setText(date);
                    if (!startTimeText.getText().toString().equals(getString(R.string.start_time))) {
                        confirmButton.setEnabled(true);
                    }
                });
                break;
            }
            case R.id.btn_scan_confirm:{
                try {
                    String startTimeS=startTimeText.getText().toString().trim();
                    String endTimeS=endTimeText.getText().toString().trim();
                    // Parsing runs only when both texts contain a dash, as dates from
                    // showDatePicker do. Otherwise the popup just closes with no filter change.
                    if(startTimeS.contains("-")&&endTimeS.contains("-")) {
                        startTime = DateUtils.parseDate("yyyy-MM-dd", startTimeS).getTime();
                        endTime = DateUtils.parseDate("yyyy-MM-dd", endTimeS).getTime();
                        // Adds one day so the end date counts in full. If start and end are the
                        // same day, endTime is start plus 86,400,000 ms and passes the check
                        // below.
                        endTime += 24 * 60 * 60 * 1000;
                        // Rejects an end date earlier than the start date. When the end is exactly
                        // one day before the start, the added day makes endTime equal startTime,
                        // so that case is rejected too.
                        if (endTime <= startTime) {
                            showToastRes(R.string.last_time_smaller);
                            return;
                        }
                        EventTracker.trackEvent(this, "File_time_custom");
                        timeChanged = true;
                        // 101 does not match any popup item index. The source-results observer
                        // maps it to filterDocsByTime with these bounds.
                        timeFilter = 101;
                        applyFilter(allFiles);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Closes the popup whether the range was applied, rejected by the dash test, or
                // failed to parse.
                timePopup.dismiss();
                break;
            }
            case R.id.btn_recovery_scan_all_doc:{
                // Recovery needs a logged-in user first, then membership level 4. Only when both
                // hold does compression start on selectedFiles.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(DeviceDocActivity.this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                    return;
                }
                if (!PrivacyManager.getInstance().hasMembership(4)) {
                    //这里的requestCode要和onActivityResult里的统一
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 4);
                    startActivityForResult(intent,274);
                } else {
                    viewModel.compressDocs(selectedFiles);
                }
                break;
            }
        }
    }

    public final void initFilterPopups() {
        dropDownAnchor = findViewById(R.id.view_pop_drop_down_all_doc);

        String[] sourceS = getResources().getStringArray(R.array.doc_source_scan_filter);
        // For the source popup, view.getId() is the index of the chosen item. Indices 0 to 4 log
        // an event and set the screen title. Every choice then updates sourceFilter and reruns the
        // chain.
        sourcePopup = new FilterPopup(this, sourceS, view -> {
            switch (view.getId()){
                case 0:{
                    EventTracker.trackEvent(this, "File_Filter_All");
                    titleText.setText(R.string.doc_recovery);
                    break;
                }
                case 1:{
                    EventTracker.trackEvent(this, "File_Filter_WeChat");
                    titleText.setText(R.string.wechat_doc);
                    break;
                }
                case 2:{
                    EventTracker.trackEvent(this, "File_Filter_QQ");
                    titleText.setText(R.string.qq_doc);
                    break;
                }
                case 3:{
                    EventTracker.trackEvent(this, "File_screening_phone");
                    titleText.setText(R.string.mobile_doc);
                    break;
                }
                case 4:{
                    EventTracker.trackEvent(this, "File_Filter_Weibo");
                    titleText.setText(R.string.sina_doc);
                    break;
                }
            }
            sourceChanged = true;
            sourceFilter = view.getId();
            applyFilter(allFiles);
            sourcePopup.dismiss();
        });
        // Closing the popup keeps the header blue if any source was ever chosen; otherwise it goes
        // back to the title colour. Either way, the shadow is hidden.
        sourcePopup.setOnDismissListener(() -> {
            if (sourceChanged) {
                sourceFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
            } else {
                sourceFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                sourceFilterArrow.setImageResource(R.mipmap.icon_arrow_down);
            }
            shadowView.setVisibility(View.GONE);
        });

        String[] timeS = getResources().getStringArray(R.array.time_scan_filter);
        // The custom-range panel is handed to the time popup as an extra view. Its two date fields
        // and confirm button send clicks to this activity's onClick.
        View customTime = LayoutInflater.from(this).inflate(R.layout.layout_scan_filter_customize_time, null);
        startTimeText = customTime.findViewById(R.id.tv_scan_start_time);
        startTimeText.setOnClickListener(this);
        endTimeText = customTime.findViewById(R.id.tv_scan_end_time);
        endTimeText.setOnClickListener(this);
        confirmButton = customTime.findViewById(R.id.btn_scan_confirm);
        confirmButton.setOnClickListener(this);
        // Starts disabled until both dates have been picked; see the date cases in onClick.
        confirmButton.setEnabled(false);
        timePopup = new FilterPopup(this, timeS, view -> {
            switch (view.getId()){
                case 0:{
                    EventTracker.trackEvent(this, "File_time_all");
                    break;
                }
                case 1:{
                    EventTracker.trackEvent(this, "File_Time_7_days");
                    break;
                }
                case 2:{
                    EventTracker.trackEvent(this, "File_Time_7-30_days");
                    break;
                }
                case 3:{
                    EventTracker.trackEvent(this, "File_Time_30_days_ago");
                    break;
                }
            }
            // Choosing a preset index replaces any custom range, because the observer only uses
            // startTime and endTime when timeFilter is 101.
            timeChanged = true;
            timeFilter = view.getId();
            applyFilter(allFiles);
            timePopup.dismiss();
        }, customTime);
        timePopup.setOnDismissListener(() -> {
            if (timeChanged) {
                timeFilterText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                timeFilterArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
            } else {
                timeFilterText.setTextColor(getResources().getColor(R.color.color_text_title));
                timeFilterArrow.setImageResource(R.mipmap.icon_arrow_down);
            }
            shadowView.setVisibility(View.GONE);
        });

        String[] typeS = getResources().getStringArray(R.array.doc_type_scan_filter);
        // Stores the chosen type index and reruns the whole chain from allFiles, so the current
        // source and time choices are kept.
        typePopup = new FilterPopup(this, typeS, view -> {
            typeChanged = true;
            typeFilter = view.getId();
            applyFilter(allFiles);
            typePopup.dismiss();
        });
        typePopup.setOnDismissListener(() -> {
            if (typeChanged) {
                filterTypeText.setTextColor(getResources().getColor(R.color.color_deep_blue));
                filterTypeArrow.setImageResource(R.mipmap.icon_arrow_down_blue);
            } else {
                filterTypeText.setTextColor(getResources().getColor(R.color.color_text_title));
                filterTypeArrow.setImageResource(R.mipmap.icon_arrow_down);
            }
            shadowView.setVisibility(View.GONE);
        });

    }

    public final void initList(){
        RecyclerView rvDocs = findViewById(R.id.rv_doc_list_all);
        adapter = new DocListAdapter(new ArrayList<>());
        adapter.setEmptyView(View.inflate(this, R.layout.layout_rv_empty, null));
        adapter.setOnCheckListChangeListener(new OnCheckListChangeListener<DocFile>() {
            @Override
            public void onCheckListChanged(Set<DocFile> checkedList) {
                // A null set is ignored. Otherwise the count label, selectedFiles and the recovery
                // button all follow the new set; the button is enabled only when at least one file
                // is checked.
                if (checkedList != null) {
                    chooseCountText.setText(String.format(getString(R.string.have_choose),checkedList.size()));
                    selectedFiles.clear();
                    selectedFiles.addAll(checkedList);
                    if(checkedList.isEmpty()){
                        recoveryButton.setEnabled(false);
                    }else{
                        recoveryButton.setEnabled(true);
                    }
                }
            }
        });
        rvDocs.setAdapter(adapter);
        rvDocs.setLayoutManager(new LinearLayoutManager(this));
        DragScrollBar scrollBar = findViewById(R.id.scroll_doc_list_all);
        scrollBar.setRecycleView(rvDocs);
    }

    public final void observeViewModel(){
        // The view model is scoped to this activity by ViewModelProvider. The observers below are
        // registered before startScan, so the first scan update is not missed.
        viewModel = new ViewModelProvider(this).get(DocVM.class);
        //显示数据
        viewModel.getScanResults().observe(this, new Observer<List<DocFile>>() {
            // Each scan update refreshes allFiles and both counters. The list is redrawn only on
            // the first non-null update, and again whenever scanStatus is 4.
            boolean firstLoad=true;
            @Override
            public void onChanged(List<DocFile> docFiles) {
                if(docFiles!=null){
                    allFiles.clear();
                    allFiles.addAll(docFiles);
                    docCountText.setText(String.format(getString(R.string.scan_title_num), docFiles.size()));
                    scanNumText.setText(String.valueOf(docFiles.size()));
                    // Example: an update with 12 files that arrives after the first one, while
                    // scanStatus is not 4, changes the counts to 12 but leaves the list as it was.
                    if(firstLoad||scanStatus==4){
                        groupAndShowDocs(docFiles,false);
                        firstLoad=false;
                    }
                }
            }
        });
        //按时间筛选
        viewModel.getSourceResults().observe(this, new Observer<List<DocFile>>() {
            @Override
            public void onChanged(List<DocFile> docFiles) {
                // The time stage. The chosen call posts to the time results, and that wakes the
                // type-stage observer below.
                switch (timeFilter){
                    case 1:{
                        viewModel.filterLast7Days(docFiles);
                        break;
                    }
                    case 2:{
                        viewModel.filter7To30DaysAgo(docFiles);
                        break;
                    }
                    case 3:{
                        viewModel.filterOver30DaysAgo(docFiles);
                        break;
                    }
                    case 101:{
                        viewModel.filterDocsByTime(startTime,endTime,docFiles);
                        break;
                    }
                    // Index 0 passes every date through. As the last case, it needs no break.
                    case 0:{
                        viewModel.passAllTimes(docFiles);
                    }
                }
            }
        });
        //按类型筛选
        viewModel.getTimeResults().observe(this, new Observer<List<DocFile>>() {
            @Override
            public void onChanged(List<DocFile> docFiles) {
                // The type stage: ids 1 to 5 search by extension, 0 passes the list on unchanged,
                // 6 hands it to filterOtherTypes.
                switch (typeFilter) {
                    case 0: {
                        viewModel.passAllTypes(docFiles);
                        break;
                    }
                    case 1: {
                        viewModel.filterDocsByType(docFiles, "doc");
                        break;
                    }
                    case 2: {
                        viewModel.filterDocsByType(docFiles, "pdf");
                        break;
                    }
                    case 3: {
                        viewModel.filterDocsByType(docFiles, "txt");
                        break;
                    }
                    case 4: {
                        viewModel.filterDocsByType(docFiles, "xls");
                        break;
                    }
                    case 5: {
                        viewModel.filterDocsByType(docFiles, "ppt");
                        break;
                    }
                    case 6:{
                        viewModel.filterOtherTypes(docFiles);
                    }
                }
            }
        });
        //显示筛选结果
        viewModel.getTypeResults().observe(this, new Observer<List<DocFile>>() {
            @Override
            public void onChanged(List<DocFile> docFiles) {
                // A null result is shown as an empty list, which triggers the adapter's empty view
                // and a zero count.
                if(docFiles==null){
                    docFiles=new ArrayList<>();
                }
                docCountText.setText(String.format(getString(R.string.scan_title_num), docFiles.size()));
                // The header count and the list show the filtered set, while scanNumText in the
                // scan dialog keeps the full scan total.
                groupAndShowDocs(docFiles,false);
            }
        });
        viewModel.getScanState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                LogUtil.debug("ScanDoc", "scan status:" + integer);
                scanStatus=integer;
                // State 4 closes the scan dialog, once it exists. The dialog title is reset first,
                // so the back-key check in onResume no longer sees the stopping text.
                if(scanStatus==4 && scanDialog!=null){
                    //dismiss dialog
                    scanTitleText.setText(R.string.scan_dialog_title);
                    scanTipsText.setText("");
                    scanDialog.dismiss();
                }
            }
        });
        viewModel.getTaskStatus().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress progress) {
                // Only states 1, 2, 3, 4 and 6 are handled. State 1 locks the button, 2 shows
                // progress, 3 shows a cancel message, 4 shows the finish dialog and unlocks the
                // button, and 6 reports an overflow.
                switch (progress.getState()){
                    case 1:{
                        recoveryButton.setEnabled(false);
                        break;
                    }
                    case 6:{
                        // The overflow index is turned into a 1-based number for the message, so
                        // index 0 is shown as 1.
                        int page= progress.getOverflowIndex()+1;
                        showToast(String.format(getString(R.string.storage_overflow),page));
                        break;
                    }
                    case 2:{
                        int max= progress.getTotal();
                        int current= progress.getFinishedCount();
                        // Integer percentage that rounds down. For example, 10 of 40 finished
                        // gives 25, and 7 of 9 gives 77.
                        int percentage=(current*100)/max;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent),percentage));
                        break;
                    }
                    case 3:{
                        //显示取消提示
                        showToastRes(R.string.recovery_cancel);
                        break;
                    }
                    case 4:{
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    }

                }
            }
        });

    }

    public final void initViews(){
        findViewById(R.id.ib_back_doc_scan_all).setOnClickListener(this);
        findViewById(R.id.ll_scan_filter_source_all_doc).setOnClickListener(this);
        findViewById(R.id.ll_scan_filter_time_all_doc).setOnClickListener(this);
        findViewById(R.id.ll_scan_filter_type_all_doc).setOnClickListener(this);

        docCountText=findViewById(R.id.tv_scan_num_all_doc);
        titleText=findViewById(R.id.tv_title_doc);

        recoveryButton=findViewById(R.id.btn_recovery_scan_all_doc);
        // Disabled until the check listener in initList reports a non-empty selection.
        recoveryButton.setEnabled(false);
        recoveryButton.setOnClickListener(this);
        chooseCountText=findViewById(R.id.tv_choose_doc_all);
        chooseCountText.setText(String.format(getString(R.string.have_choose),0));

        sourceFilterText=findViewById(R.id.tv_filter_source_all_doc);
        sourceFilterArrow=findViewById(R.id.iv_filter_source_all_doc);
        timeFilterText=findViewById(R.id.tv_filter_time_all_doc);
        timeFilterArrow=findViewById(R.id.iv_filter_time_all_doc);
        filterTypeText=findViewById(R.id.tv_filter_type_all_doc);
        filterTypeArrow=findViewById(R.id.iv_filter_type_all_doc);
        shadowView=findViewById(R.id.fl_device_doc_shadow);
        // The list and the popups are built after the header views are bound, because the popup
        // dismiss listeners and the check listener write to those views.
        initList();
        initFilterPopups();
    }

    public final void showPauseDialog() {
        View pauseView = View.inflate(this, R.layout.dialog_scan_pause, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(pauseView);
        BaseDialog pauseDialog = builder.build();
        // The pause dialog cannot be cancelled, so the user must choose continue or give up.
        // Giving up closes both dialogs and cancels the scan.
        pauseDialog.setCancelable(false);
        pauseView.findViewById(R.id.btn_scan_continue).setOnClickListener((v) -> {
            pauseDialog.dismiss();
        });
        pauseView.findViewById(R.id.btn_scan_give_up).setOnClickListener((v) -> {
            pauseDialog.dismiss();
            scanDialog.dismiss();
            viewModel.cancelScan();
        });
        pauseDialog.showDialog();
    }

    public final void showRecoveryFinishDialog(){
        View finishView=View.inflate(this, R.layout.dialog_recovery_finish,null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(finishView);
        BaseDialog finishDialog=builder.build();
        TextView pathText = finishView.findViewById(R.id.tv_dialog_recovery_finish_path);
        // Shows the folder named by AppPaths.RECOVERY_PATH, formatted into the recovery_path
        // string.
        pathText.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        finishView.findViewById(R.id.btn_dialog_recovery_finish_confirm).setOnClickListener(v -> {
            finishDialog.dismiss();
        });
        finishDialog.showDialog();
    }

    public final void showScanDialog(){
        View view= View.inflate(this,R.layout.dialog_scan_start,null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        scanDialog=builder.build();
        // The scan dialog cannot be cancelled. Its cancel button opens the pause dialog instead of
        // closing it.
        scanDialog.setCancelable(false);
        scanNumText=view.findViewById(R.id.tv_scan_dialog_num);
        scanTitleText=view.findViewById(R.id.tv_scan_dialog_title);
        scanTipsText=view.findViewById(R.id.tv_scan_dialog_tips);
        scanTipsText.setText(R.string.scan_doc_tips);
        view.findViewById(R.id.ib_scan_dialog_cancel).setOnClickListener(view1 -> {
            showPauseDialog();
        });
        scanDialog.showDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is attached on every resume, once the scan dialog exists.
        if(scanDialog!=null&&scanDialog.getDialog()!=null){
            scanDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back is handled on key release only. It opens the pause dialog unless
                        // the title shows the stopping text. Returning true consumes the key, so
                        // the dialog stays open; any other key falls through.
                        if (event.getAction() == KeyEvent.ACTION_UP && !scanTitleText.getText().toString().equals(getString(R.string.stopping_scanning))) {
                            showPauseDialog();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    public final void startScan() {
        // The dialog is created before the scan starts, so the views and the null checks that
        // depend on scanDialog are ready when the first updates arrive.
        showScanDialog();
        viewModel.startScan(4);
    }

    /**
     * Entry point of the filter chain. The source filter picks the first call here. The observers
     * on the source and time results then pick their calls from timeFilter and typeFilter, and the
     * type results are what get shown. Callers must set the filter fields before calling this.
     */
    public final void applyFilter(List<DocFile> docFiles) {
        // Guards calls that come before observeViewModel has created the view model.
        if (viewModel == null) return;
        switch (sourceFilter) {
            case 0: {
                viewModel.passAllSources(docFiles);
                break;
            }
            case 1: {
                viewModel.filterWeChatDocs(docFiles);
                break;
            }
            case 2: {
                viewModel.filterQQDocs(docFiles);
                break;
            }
            case 3: {
                viewModel.filterPhoneDocs(docFiles);
                break;
            }
            case 4: {
                viewModel.filterWeiboDocs(docFiles);
                break;
            }
        }
    }

    public void groupAndShowDocs(List<DocFile> fileList, boolean ifRandomName) {
        // Works on a sorted copy, so the caller's list order is unchanged.
        List<DocFile> sortedList = new ArrayList<>(fileList);
        Collections.sort(sortedList);
        List<DocFile> resultList = new ArrayList<>();
        Map<String, DocFile> dateGroupFirstElement = new HashMap<>();
        Map<String,List<DocFile>> docsByDate=new HashMap<>();
        // The day key is a number in yyyyMMdd form. A new header row is added whenever it differs
        // from the previous file's key. This assumes DocFile's ordering puts files from the same
        // day next to each other; if a day appeared twice, its second header would replace the
        // first in both maps.
        long currentDate = 0;
        String lastDate = "";
        List<DocFile> currentGroup = new ArrayList<>();
        int selectedCount = 0;
        for (DocFile file : sortedList) {
            long smallDate = Long.parseLong(DateUtils.formatDate("yyyyMMdd", new Date(file.getDateModified())));
            if (smallDate != currentDate) {
                //添加新时间标题
                DocFile dateTitle = new DocFile();
                // Item type 2 marks a header row. It carries the group's date so the adapter can
                // label it.
                dateTitle.setItemType(2);
                dateTitle.setDateModified(file.getDateModified());
                resultList.add(dateTitle);
                //如果不是第一组，更新上一组的选中状态
                if (!lastDate.equals("")) {
                    //更新上一组全选状态
                    if (selectedCount == 0) {
                        // Closes the previous group. Its header gets 1 if no file has state 3, 3
                        // if all files do, and 2 otherwise. For example, 2 of 3 files checked
                        // gives 2.
                        dateGroupFirstElement.get(lastDate).setCheckState(1);
                    } else if (selectedCount == currentGroup.size()) {
                        dateGroupFirstElement.get(lastDate).setCheckState(3);
                    } else {
                        dateGroupFirstElement.get(lastDate).setCheckState(2);
                    }
                }
                // The string form of the day key is used in both maps, so the adapter can find a
                // header's files and a day's header.
                lastDate = smallDate + "";
                currentGroup = new ArrayList<>();
                dateGroupFirstElement.put(lastDate, dateTitle);
                docsByDate.put(lastDate,currentGroup);
                currentDate = smallDate;
                selectedCount = 0;
            }
            if (ifRandomName) {
                // Produces a whole number from 100000 to 999999, because Math.random() * 9 + 1
                // lies in the range 1 to 10, excluding 10.
                int random = (int) ((Math.random() * 9 + 1) * 100000);
                // Keeps the text after the last dot as the extension, so "a.b.pdf" keeps "pdf". A
                // name with no dot is given ".txt".
                String[] split = file.getName().split("\\.");
                if(split.length>1) {
                    String suffix = split[split.length - 1];
                    file.setName(smallDate + "_" + random + "." + suffix);
                }else{
                    file.setName(smallDate+"_"+random+".txt");
                }
            }
            currentGroup.add(file);
            // Only state 3 counts as selected when working out the header's state.
            if (file.getCheckState() == 3) {
                selectedCount++;
            }
            resultList.add(file);
        }
        // The last group has no following header to close it, so its state is set here. An empty
        // list skips this, because lastDate stays empty.
        if (!lastDate.equals("")) {
            //更新最后一组全选状态
            if (selectedCount == 0) {
                dateGroupFirstElement.get(lastDate).setCheckState(1);
            } else if (selectedCount == currentGroup.size()) {
                dateGroupFirstElement.get(lastDate).setCheckState(3);
            } else {
                dateGroupFirstElement.get(lastDate).setCheckState(2);
            }
        }
        // The group maps are passed in before setNewData, so they are in place when the new rows
        // are bound.
        adapter.setDocsByDate(docsByDate);
        adapter.setFirstDocByDate(dateGroupFirstElement);
        adapter.setNewData(resultList);
    }

    public final void showDatePicker(DateSelectListener listener){
        View view=View.inflate(this,R.layout.dialog_date_picker,null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        BaseDialog datePickerDialog=builder.build();
        TextView pickedDate=view.findViewById(R.id.tv_select_date);
        DatePicker datePicker=view.findViewById(R.id.dp_scan_date);
        view.findViewById(R.id.ib_date_picker_back).setOnClickListener(v -> {
            datePickerDialog.dismiss();
        });
        view.findViewById(R.id.ib_date_picker_confirm).setOnClickListener(view1 -> {
            int year = datePicker.getYear();
            // DatePicker months start at 0, so 1 is added.
            int month = datePicker.getMonth() + 1;
            int day = datePicker.getDayOfMonth();
            String pickedY = "" + year;
            // Month and day are padded to two digits to give the yyyy-MM-dd form that the confirm
            // handler parses. For example, month index 2 and day 5 become "03" and "05".
            String pickedM = month < 10 ? "0" + month : "" + month;
            String pickedD = day < 10 ? "0" + day : "" + day;
            String pickedString = pickedY + "-" + pickedM + "-" + pickedD;
            listener.onDateSelected(pickedString);
            datePickerDialog.dismiss();
        });
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // The label above the picker uses unpadded numbers and is only for display. Only the
        // confirm button passes a date to the listener.
        pickedDate.setText(year + "-" + (month + 1) + "-" + day);
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickedDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });
        datePickerDialog.showDialog();
    }

    /**
     * Receives the chosen date as a yyyy-MM-dd string, and only when the user presses confirm.
     */
    public interface DateSelectListener{
        void onDateSelected(String date);
    }

}
