/*
 * Runs a paid reservation screen for one of six recovery types given by the "type" extra: the user
 * picks one of two combos, priced 88 or 128, and SubmitController gathers the phone, code and pay
 * type. On submit, an order already created for that pay type and combo is reused; otherwise
 * PayReserveVM is asked for a new one. Its LiveData returns an Alipay or WeChat order, which is
 * cached per combo and handed to PayManager. A successful payment opens BillDetailsActivity with
 * the order id and closes this screen. Both the back key and the back button go through a confirm
 * dialog.
 */
package com.dalnonia.nxz.main.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.bill.BillDetailsActivity;
import com.dalnonia.nxz.common.model.PayRsa;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.dalnonia.nxz.main.common.vm.PayReserveVM;
import com.dalnonia.nxz.main.common.widget.PayReserveSelectView;
import com.dalnonia.nxz.main.common.widget.ScenesTextView;

import unnamed.AnalyticsUtil;
import unnamed.EventTracker;
import unnamed.NetworkUtil;
import unnamed.PayCallback;
import unnamed.PayManager;
import unnamed.PhoneValidator;
import unnamed.PrivacyManager;
import unnamed.SubmitController;

public class PayReserveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Recovery type from 1 to 6; it picks the title and scene texts and is sent with each order.
     */
    public int reserveType;
    public PayReserveVM viewModel;
    public SubmitController submitController;
    /**
     * Combo amount shown and reported; it stays 0 until a combo is chosen in the select view.
     */
    public int price;
    /**
     * Index of the chosen combo, 0 or 1; it selects which cached order slot is read or written.
     */
    public int comboIndex;
    /**
     * Alipay order kept for combo 0 so a retry on the same combo does not create a second order;
     * rsaOption1 does the same for combo 1.
     */
    public PayRsa rsaOption0;
    public PayRsa rsaOption1;
    /**
     * WeChat orders cached per combo, in the same way as the Alipay pair.
     */
    public PayRsaWechat wechatOption0;
    public PayRsaWechat wechatOption1;


    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_reserve_back_btn:
                showBackDialog();
                break;
            case R.id.pay_reserve_service_btn:
                startActivity(new Intent(this, CustomerServiceActivity.class));
                break;
            case R.id.btn_reserve_buy_now:
                // The price is pushed on each click so the controller always has the amount of the
                // combo chosen now.
                submitController.setPrice(price);
                submitController.submit();
                AnalyticsUtil.trackEvent("pay", "submit_orders", "");
                break;
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        // The type must be read before initViews, and initViews must create submitController
        // before the observers that call it are registered.
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_pay_reserve);
        readTypeExtra();
        initViews();
        observeViewModel();
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen only closes through the dialog's
        // give-up button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public static void launch(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, PayReserveActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    public final void readTypeExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to 1, which shows the WeChat recovery texts.
            reserveType = intent.getIntExtra("type", 1);
        }
    }

    public final void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(PayReserveVM.class);
        viewModel.getReserved().observe(this, new Observer<Boolean>() {
            @Override public void onChanged(Boolean isReserved) {
                // The reserved flag from the view model is passed on, so the controller can change
                // its form or button.
                submitController.setReserved(isReserved);
            }
        });
        viewModel.getErrorMessage().observe(this, new Observer<String>() {
            @Override public void onChanged(String errorMessage) {
                dismissLoading();
                // A null or empty message falls back to the generic start-failed text.
                if (!TextUtils.isEmpty(errorMessage)) {
                    showToast(errorMessage);
                } else {
                    showToastRes(R.string.start_pay_failed);
                }
            }
        });
        viewModel.getAlipayRsa().observe(this, new Observer<PayRsa>() {
            @Override public void onChanged(PayRsa payRsa) {
                dismissLoading();
                // An order with no body is treated as failed and is not cached.
                if (payRsa == null || TextUtils.isEmpty(payRsa.getBody())) {
                    showToastRes(R.string.start_pay_failed);
                } else {
                    // The order is stored in the slot of the combo chosen when it arrives, so a
                    // later submit on that combo reuses it.
                    if (comboIndex == 0) {
                        rsaOption0 = payRsa;
                    } else {
                        rsaOption1 = payRsa;
                    }
                    payWithAlipay(payRsa);
                }
            }
        });
        viewModel.getWechatRsa().observe(this, new Observer<PayRsaWechat>() {
            @Override public void onChanged(PayRsaWechat payRsa) {
                dismissLoading();
                // Only a null body counts as failure here, unlike the Alipay check on an empty
                // string.
                if (payRsa == null || payRsa.getBody() == null) {
                    showToastRes(R.string.start_pay_failed);
                } else {
                    if (comboIndex == 0) {
                        wechatOption0 = payRsa;
                    } else {
                        wechatOption1 = payRsa;
                    }
                    payWithWechat(payRsa);
                }
            }
        });
    }

    public final void initViews() {
        findViewById(R.id.pay_reserve_back_btn).setOnClickListener(this);
        findViewById(R.id.pay_reserve_service_btn).setOnClickListener(this);
        TextView titleTv = findViewById(R.id.pay_reserve_title_tv);
        ScenesTextView sceneTv = findViewById(R.id.pay_reserve_sceneview);
        String title = "";
        String[] scenes = null;
        // Any other type value leaves the title empty and passes a null scene array.
        switch (reserveType) {
            case 1:
                title = getString(R.string.main_wechat_recovery_text);
                scenes = getResources().getStringArray(R.array.pay_reserve_wechat_scenes);
                break;
            case 2:
                title = getString(R.string.main_msg_recovery_text);
                scenes = getResources().getStringArray(R.array.pay_reserve_sms_scenes);
                break;
            case 3:
                title = getString(R.string.main_contacts_text);
                scenes = getResources().getStringArray(R.array.pay_reserve_contact_scenes);
                break;
            case 4:
                title = getString(R.string.main_calllog_text);
                scenes = getResources().getStringArray(R.array.pay_reserve_calllog_scenes);
                break;
            case 5:
                title = getString(R.string.main_u_sdcard_text);
                scenes = getResources().getStringArray(R.array.pay_reserve_udisk_scenes);
                break;
            case 6:
                title = getString(R.string.main_wechat_id_text);
                scenes = getResources().getStringArray(R.array.pay_reserve_wxid_scenes);
                break;
        }
        titleTv.setText(title);
        sceneTv.setTextArray(scenes);

        PayReserveSelectView selectView = findViewById(R.id.payReserveSelectView);
        TextView serveDescription = findViewById(R.id.tv_serve_description);
        selectView.setOnDetectSelectListener(new PayReserveSelectView.OnDetectSelectListener() {
            @Override public void onDetectSelected(int index) {
                comboIndex = index;
                // For example, index 1 sets 128, which is then put into the description string;
                // any index other than 0 is priced as 128.
                price = (index == 0 ? 88 : 128);
                serveDescription.setText(getString(R.string.pay_reserve_description_1, price));
                AnalyticsUtil.trackEvent("pay", "choose_combo",
                        index == 0 ? "reverse_detect" :
                                "expedited_detect");
            }
        });

        TextView titleRecoveryStep = findViewById(R.id.tv_title_recovery_step);
        titleRecoveryStep.setText(R.string.bill_details_recovery);

        Button buyNowBtn = findViewById(R.id.btn_reserve_buy_now);
        buyNowBtn.setOnClickListener(this);
        submitController = new SubmitController(this, buyNowBtn, new SubmitController.OnSubmitListener() {
            @Override public void onCheckPhone(String phone) {
                // Checks the phone before asking for a code; a bad number shows a toast and sends
                // nothing.
                if (TextUtils.isEmpty(phone)
                        || !PhoneValidator.isPhoneNumber(phone)) {
                    showToastRes(R.string.pay_reserve_error);
                    return;
                }
                if (!NetworkUtil.isNetworkAvailable(PayReserveActivity.this)) {
                    // With no network it returns here without a toast or loading state.
                    return;
                }
                // Loading starts before the request, so the controller can show progress while the
                // code is sent.
                submitController.startLoading();
                viewModel.sendReserveCode(phone);
            }

            @Override
            public void onSubmit(String phone, String code, int payType) {
                // When a user is signed in, phone and code are not checked and go to
                // reserveProduct as given.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    // Without sign-in, a valid phone and a non-empty code are both needed before
                    // any order is made.
                    if (TextUtils.isEmpty(phone)
                            || !PhoneValidator.isPhoneNumber(phone)) {
                        showToastRes(R.string.pay_reserve_error);
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        showToastRes(R.string.pay_reserve_code_empty);
                        return;
                    }
                }
                if (!NetworkUtil.isNetworkAvailable(PayReserveActivity.this)) {
                    return;
                }
                // Reuse an order already created for this pay type and combo
                if (payType == 0 && comboIndex == 0 && wechatOption0 != null) {
                    payWithWechat(wechatOption0);
                    return;
                }
                if (payType == 0 && comboIndex == 1 && wechatOption1 != null) {
                    payWithWechat(wechatOption1);
                    return;
                }
                if (payType == 1 && comboIndex == 0 && rsaOption0 != null) {
                    payWithAlipay(rsaOption0);
                    return;
                }
                if (payType == 1 && comboIndex == 1 && rsaOption1 != null) {
                    payWithAlipay(rsaOption1);
                    return;
                }
                // Loading shown here is dismissed by the error, Alipay or WeChat observer,
                // whichever fires. A payType outside 0 and 1 also reaches this request.
                showLoading();
                viewModel.reserveProduct(phone, code, reserveType, comboIndex, payType);
            }
        });
    }

    public final void showBackDialog() {
        View view = View.inflate(this, R.layout.dialog_reserve_back_tips, null);
        final BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        final BaseDialog dialog = builder.build();
        view.findViewById(R.id.reserve_give_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(PayReserveActivity.this, "giveup_payment");
                dialog.dismiss();
                // This goes through onBackPressed rather than onKeyUp, so the dialog does not open
                // again.
                onBackPressed();
            }
        });
        view.findViewById(R.id.reserve_go_on_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keep going only closes the dialog and leaves all state and cached orders as they
                // were.
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    public final void payWithAlipay(final PayRsa rsa) {
        AnalyticsUtil.trackEvent("pay", "initiate_payment", "pay_alipay");
        PayManager.payByAlipay(rsa.getBody(), this, new PayCallback() {
            @Override
            public void onSuccess() {
                AnalyticsUtil.reportPayAmount(price);
                //统计
                EventTracker.trackEvent(PayReserveActivity.this, "Reserve_pay_Success" + reserveType + "_" + comboIndex + "_1");
                showToastRes(R.string.start_pay_success);
                // The bill screen is opened with the order's own id before this activity finishes.
                BillDetailsActivity.launch(PayReserveActivity.this, rsa.getCustomOid(), true);
                PayReserveActivity.this.finish();
            }

            @Override
            public void onFailure(String code) {
                // The failure code is not used. The cached order stays, so the next submit on this
                // combo retries the same order.
                showToastRes(R.string.pay_failed);
            }
        });
    }

    public final void payWithWechat(final PayRsaWechat payRsa) {
        AnalyticsUtil.trackEvent("pay", "initiate_payment", "pay_wechat");
        PayManager.payByWechat(payRsa.getBody(), this, new PayCallback() {
            @Override
            public void onSuccess() {
                AnalyticsUtil.reportPayAmount(price);
                //统计
                EventTracker.trackEvent(PayReserveActivity.this, "Reserve_pay_Success" + reserveType + "_" + comboIndex + "_0");
                showToastRes(R.string.start_pay_success);
                BillDetailsActivity.launch(PayReserveActivity.this, payRsa.getCustomOid(), true);
                PayReserveActivity.this.finish();
            }

            @Override
            public void onFailure(String code) {
                // As with Alipay, a failure keeps the cached WeChat order for a retry.
                showToastRes(R.string.pay_failed);
            }
        });
    }
}
