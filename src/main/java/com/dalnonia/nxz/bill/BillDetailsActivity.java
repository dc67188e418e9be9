/*
 * Shows one order's details. The order id and a just-paid flag arrive as intent extras set by
 * launch. BillVM fetches the order list for that id, and showBill picks the matching bill and
 * fills the text views. The paid header's visibility depends only on the just-paid extra, not on
 * the bill's status. A loading dialog covers the wait between requestBills and the list it
 * delivers.
 */
package com.dalnonia.nxz.bill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.bill.model.BillModel;
import com.dalnonia.nxz.bill.vm.BillVM;

import java.util.Date;
import java.util.List;

import unnamed.DateUtils;

/**
 * One order: goods, status, amount, time and order number, headed by the paid state when it is
 * opened right after a payment.
 */
public class BillDetailsActivity extends BaseActivity {
    private static final String EXTRA_CUSTOM_OID = "custom_oid";
    private static final String EXTRA_JUST_PAID = "just_paid";

    private String customOid;

    public static void launch(Context context, String customOid, boolean justPaid) {
        Intent intent = new Intent(context, BillDetailsActivity.class);
        intent.putExtra(EXTRA_CUSTOM_OID, customOid);
        intent.putExtra(EXTRA_JUST_PAID, justPaid);
        // Starting an activity from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK. An activity context keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_bill_details);
        // Kept in a field because showBill matches bills against it. It is null if the extra was
        // not set.
        customOid = getIntent().getStringExtra(EXTRA_CUSTOM_OID);
        findViewById(R.id.bill_details_back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.bill_details_paid_tv).setVisibility(
                getIntent().getBooleanExtra(EXTRA_JUST_PAID, false) ? View.VISIBLE : View.GONE);

        BillVM billVM = new ViewModelProvider(this).get(BillVM.class);
        // Each list BillVM posts reaches showBill, which also dismisses the loading dialog shown
        // next.
        billVM.getBills().observe(this, this::showBill);
        showLoading();
        billVM.requestBills(customOid);
    }

    /**
     * Scans the whole list and keeps the last bill whose order id equals customOid;
     * TextUtils.equals counts two nulls as equal. A null list or no match shows a toast and leaves
     * the views as laid out. The action time is taken as seconds and multiplied by 1000 for Date,
     * e.g. 60 becomes 60000 ms.
     */
    private void showBill(List<BillModel.Bill> bills) {
        dismissLoading();
        BillModel.Bill bill = null;
        if (bills != null) {
            for (BillModel.Bill item : bills) {
                if (TextUtils.equals(item.getCustomOid(), customOid)) {
                    bill = item;
                }
            }
        }
        if (bill == null) {
            showToastRes(R.string.bill_details_empty);
            return;
        }
        ((TextView) findViewById(R.id.bill_details_goods_tv)).setText(bill.getGoodsName());
        ((TextView) findViewById(R.id.bill_details_status_tv)).setText(statusText(bill.getStatus()));
        ((TextView) findViewById(R.id.bill_details_amount_tv)).setText("¥ " + bill.getAmount());
        ((TextView) findViewById(R.id.bill_details_time_tv)).setText(
                DateUtils.formatDate("yyyy-MM-dd HH:mm:ss", new Date(bill.getActionTime() * 1000L)));
        ((TextView) findViewById(R.id.bill_details_order_tv)).setText(bill.getCustomOid());
    }

    /**
     * The bill list's status texts; 0 and 6 (expired) read as unpaid, as they do there.
     */
    private int statusText(int status) {
        // Any code not listed, e.g. 4, also falls to the unpaid text through default.
        switch (status) {
            case 1:
                return R.string.bill_item_state_pay;
            case 2:
                return R.string.bill_item_state_some_back;
            case 3:
                return R.string.bill_item_state_all_back;
            case 5:
                return R.string.bill_item_state_back_run;
            case 9:
                return R.string.bill_item_state_back_failed;
            default:
                return R.string.bill_item_state_nopay;
        }
    }
}
