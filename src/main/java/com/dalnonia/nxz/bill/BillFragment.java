/*
 * Shows the user's bills in a pull-to-refresh list fed by BillVM's LiveData, and starts payment
 * for unpaid bills. onViewCreated runs initViews before observeBills, so the observer can rely on
 * loadingProgress, adapter and refreshLayout already being set. Loads are started from onResume,
 * from a swipe and after a successful payment, each time only if billVM exists and the network is
 * available. Pay taps from the adapter reach payWechat or payAlipay. On success these enable a
 * service for known goods ids, reload the list and open the bill details.
 */
package com.dalnonia.nxz.bill;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvoro.base.component.BaseFragment;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.bill.adapter.BillListAdapter;
import com.dalnonia.nxz.bill.model.BillModel;
import com.dalnonia.nxz.bill.vm.BillVM;
import com.dalnonia.nxz.common.model.PayRsaWechat;

import java.util.ArrayList;

import unnamed.PayCallback;
import unnamed.PrivacyManager;
import unnamed.NetworkUtil;
import unnamed.PayManager;

/**
 * 账单列表
 */
public class BillFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Null until observeBills runs, which is why every loadBills call checks it first.
     */
    public BillVM billVM;
    public BillListAdapter adapter;

    public SwipeRefreshLayout refreshLayout;
    public ContentLoadingProgressBar loadingProgress;
    /**
     * Points at the tip inside the most recently inflated empty view and is replaced on every list
     * update; onResume uses it to show or hide the tip after the login state changes.
     */
    public TextView loginTipView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout params on the root of fmt_bill are not resolved against
        // container.
        return inflater.inflate(R.layout.fmt_bill, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline nothing is loaded, so the list keeps its previous data and the spinner
        // shown by initViews stays until some later load posts.
        if(billVM != null && NetworkUtil.isNetworkAvailable(getActivity())){
            billVM.loadBills();
        }
        if(loginTipView != null){
            loginTipView.setVisibility(PrivacyManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        observeBills();
    }

    public final void observeBills() {
        billVM = new ViewModelProvider(this).get(BillVM.class);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // callback never touches views from an old layout.
        billVM.getBills().observe(getViewLifecycleOwner(), bills -> {
            // A null result is turned into an empty list, so the adapter shows the empty view
            // instead of failing.
            if(bills == null) bills = new ArrayList<>();
            loadingProgress.setVisibility(View.GONE);

            // A new empty view is inflated on each update so its login tip matches the current
            // login state; setupLoginTip re-points loginTipView at it.
            View empty = View.inflate(getContext(), R.layout.layout_rv_empty, null);
            setupLoginTip(empty);
            adapter.setEmptyView(empty);
            adapter.setNewData(bills);
            refreshLayout.setRefreshing(false);

        });
    }

    public final void setupLoginTip(View parent){
        loginTipView = parent.findViewById(R.id.bill_list_login_tv);
        // When logged in, the tip is hidden and no spans are built.
        if(PrivacyManager.getInstance().isLoggedIn()){
            loginTipView.setVisibility(View.GONE);
            return;
        }
        SpannableStringBuilder loginText = new SpannableStringBuilder();
        String login = getContext().getString(R.string.bill_list_login);
        loginText.append(login);
        // This span and the colour span below both cover the string from offset 10 to its end;
        // LinkMovementMethod is what lets the text view deliver span clicks.
        loginText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

            }
        }, 10, login.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        loginText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_deep_blue)), 10, login.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginTipView.setMovementMethod(LinkMovementMethod.getInstance());
        loginTipView.setText(loginText);
        loginTipView.setVisibility(View.VISIBLE);
        // The click listener on the whole view is what opens LoginActivity, marking the source
        // with the extra "from" = "bill".
        loginTipView.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("from", "bill");
            startActivity(intent);
        });
    }

    public final void initViews(View parent) {
        parent.findViewById(R.id.bill_service_btn).setOnClickListener(this);

        loadingProgress = parent.findViewById(R.id.bill_loading_progress);
        loadingProgress.setVisibility(View.VISIBLE);

        refreshLayout = parent.findViewById(R.id.bill_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_deep_blue), getResources().getColor(R.color.colorAccent),  getResources().getColor(R.color.color_text_orange));
        RecyclerView rv = parent.findViewById(R.id.bill_rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an empty list; real data only arrives through setNewData in the observer.
        adapter = new BillListAdapter(new ArrayList<>());
        rv.setAdapter(adapter);
        // A row tap opens the details with false as the last argument, while a pay-button tap goes
        // to the matching payment method.
        adapter.setOnPayClickListener(new BillListAdapter.PayClickListener() {
            @Override
            public void openDetails(BillModel.Bill model) {
                BillDetailsActivity.launch(getContext(), model.getCustomOid(), false);
            }

            @Override
            public void onWechatPay(PayRsaWechat.Body body, String goodsId, String billId) {
                payWechat( body, goodsId, billId );
            }

            @Override
            public void onAlipayPay(String body, String goodsId, String billId) {
                payAlipay( body, goodsId, billId );
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(billVM != null && NetworkUtil.isNetworkAvailable(getActivity())){
                    billVM.loadBills();
                } else {
                    // Without a load, nothing will post to the observer to stop the spinner, so it
                    // is stopped here.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    public final void payAlipay(String payInfo, String goodsId, String billId) {
        PayManager.payByAlipay(payInfo, getActivity(), new PayCallback() {
            @Override
            public void onSuccess() {
                showToastRes(R.string.start_pay_success);
                /*
                * 支付过专属服务默认开启
                * */
                if(goodsId.equals("100146")) {
                    // Each known goods id maps to one service number, for example "100148" gives
                    // enableService(3); any id outside 100146–100150 enables nothing.
                    PrivacyManager.getInstance().enableService(1);
                }else if(goodsId.equals("100147")) {
                    PrivacyManager.getInstance().enableService(2);
                }else if(goodsId.equals("100148")) {
                    PrivacyManager.getInstance().enableService(3);
                }else if(goodsId.equals("100149")) {
                    PrivacyManager.getInstance().enableService(4);
                } else if(goodsId.equals("100150")) {
                    PrivacyManager.getInstance().enableService(5);
                }

                // The reload lets the paid bill's new status replace the old row.
                if(billVM != null && NetworkUtil.isNetworkAvailable(getActivity())){
                    billVM.loadBills();
                }
                // Opens the details with true, unlike the row-tap path, which passes false.
                BillDetailsActivity.launch(getContext(), billId, true);
            }

            @Override
            public void onFailure(String message) {
                showToastRes(R.string.pay_failed);
            }
        });
    }

    /**
     * Follows the same success steps as payAlipay, but hands over the structured WeChat body and a
     * Context instead of an Activity.
     */
    public final void payWechat(PayRsaWechat.Body body, String goodsId, String billId) {
        PayManager.payByWechat( body, getContext(), new PayCallback() {
            @Override
            public void onSuccess() {
                showToastRes(R.string.start_pay_success);
                /*
                * 支付过专属服务默认开启
                * */
                if(goodsId.equals("100146")) {
                    PrivacyManager.getInstance().enableService(1);
                }else if(goodsId.equals("100147")) {
                    PrivacyManager.getInstance().enableService(2);
                }else if(goodsId.equals("100148")) {
                    PrivacyManager.getInstance().enableService(3);
                }else if(goodsId.equals("100149")) {
                    PrivacyManager.getInstance().enableService(4);
                } else if(goodsId.equals("100150")) {
                    PrivacyManager.getInstance().enableService(5);
                }

                if(billVM != null && NetworkUtil.isNetworkAvailable(getActivity())){
                    billVM.loadBills();
                }
                BillDetailsActivity.launch(getContext(), billId, true);
            }

            @Override
            public void onFailure(String message) {
                showToastRes(R.string.pay_failed);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the service button is registered with this listener, so this is the only id
        // checked.
        if(view.getId() == R.id.bill_service_btn){
            startActivity(new Intent(getActivity(), CustomerServiceActivity.class));
        }
    }
}
