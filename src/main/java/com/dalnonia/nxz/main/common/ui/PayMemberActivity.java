/*
 * Shows a membership purchase screen for one of four recovery kinds, chosen by the "type" extra,
 * and lets the user pick either that kind's plan or plan 5 and pay by WeChat or Alipay. Pressing
 * pay either reuses a cached order for the same plan and method or asks PayMemberVM to create one.
 * The view model's LiveData results hand the order to PayManager and are cached in four fields. A
 * successful payment reloads the user through the view model, and that result saves the user,
 * records the member type and finishes with RESULT_OK carrying the bought plan. Back, by key or
 * button, first shows a stay-or-leave dialog.
 */
package com.dalnonia.nxz.main.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.PayRsa;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.dalnonia.nxz.main.common.vm.PayMemberVM;
import com.dalnonia.nxz.main.common.widget.PayMemberSelectView;
import com.dalnonia.nxz.main.common.widget.ScenesTextView;

import unnamed.PayCallback;
import unnamed.AnalyticsUtil;
import unnamed.PrivacyManager;
import unnamed.EventTracker;
import unnamed.NetworkUtil;
import unnamed.PayManager;

public class PayMemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Recovery kind from the launching intent, 1 to 4 in the handled cases; it stays 0 if the
     * intent was null.
     */
    public int type;
    /**
     * Plan being bought: equals type for the kind's own plan or 5 for the super plan; it selects
     * the order cache and is returned as the result extra.
     */
    public int selectedType;

    public TextView tipsTitleView;
    public TextView payPriceView;

    /**
     * 0 means WeChat and 1 means Alipay; set by the method rows in onClick.
     */
    public int payMethod = 0;

    public PayMemberVM viewModel;

    public String titleText = "";
    /**
     * Scene lines for the kind's own plan, restored into the scene view when that plan is
     * reselected; stays null if type is not 1 to 4.
     */
    public String[] sceneNames;

    /**
     * Cached orders per plan and method, reused on later pay presses so a repeated press does not
     * request a new order; nothing here sets them back to null.
     */
    public PayRsa alipayPay;
    public PayRsa superAlipayPay;
    public PayRsaWechat wechatPay;
    public PayRsaWechat superWechatPay;

    public ImageView wechatIconView;
    public ImageView alipayIconView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_pay_member);
        // Extras must be read before initViews because the title and scene list switch on type.
        readIntentExtras();
        initViews();
        observeViewModel();
    }

    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("type", 1);
            selectedType = type;
        }
    }

    public final void observeViewModel() {
        // ViewModelProvider scopes the view model to this activity so it outlives configuration
        // changes; the observers below follow this activity's lifecycle.
        viewModel = new ViewModelProvider(this).get(PayMemberVM.class);
        viewModel.getRsa().observe(this, new Observer<PayRsa>() {
            @Override
            public void onChanged(PayRsa rsa) {
                dismissLoading();
                if (rsa != null && !TextUtils.isEmpty(rsa.getBody())) {
                    // The order is cached under the plan selected when the result arrives; a null
                    // or empty body counts as failure and nothing is cached.
                    if (selectedType == type) {
                        alipayPay = rsa;
                    } else if (selectedType == 5) {
                        superAlipayPay = rsa;
                    }
                    startAlipayPayment(rsa);
                } else {
                    showToastRes(R.string.start_pay_failed);
                }
            }
        });

        viewModel.getWechatRsa().observe(this, new Observer<PayRsaWechat>() {
            @Override
            public void onChanged(PayRsaWechat payRsaWechat) {
                dismissLoading();
                // Only a null body counts as failure here; unlike the Alipay check, an empty body
                // passes.
                if (payRsaWechat != null && payRsaWechat.getBody() != null) {
                    if (selectedType == type) {
                        wechatPay = payRsaWechat;
                    } else if (selectedType == 5) {
                        superWechatPay = payRsaWechat;
                    }
                    startWechatPayment(payRsaWechat);
                } else {
                    showToastRes(R.string.start_pay_failed);
                }
            }
        });

        viewModel.getUser().observe(this, new Observer<NxzUser>() {
            @Override
            public void onChanged(NxzUser nxzUser) {
                dismissLoading();
                // Runs after loadUser following a successful payment; a null user skips saving,
                // but the member type is still recorded and the screen still closes with
                // RESULT_OK.
                if (nxzUser != null) {
                    PrivacyManager.getInstance().saveUser(nxzUser, PayMemberActivity.this);
                }
                PrivacyManager.getInstance().setMemberType(selectedType);
                Intent intent = new Intent();
                // The caller receives the bought plan, for example 5 after buying the super plan
                // even though the screen was launched with type 2.
                intent.putExtra("type", selectedType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    public final void initViews() {
        payPriceView = findViewById(R.id.pay_member_pay_price);
        tipsTitleView = findViewById(R.id.pay_member_select_tips_title);

        findViewById(R.id.pay_member_back_btn).setOnClickListener(this);
        findViewById(R.id.pay_member_service_btn).setOnClickListener(this);
        findViewById(R.id.pay_member_pay_btn).setOnClickListener(this);

        // A type outside 1 to 4 matches no case, leaving titleText empty and sceneNames null.
        switch (type) {
            case 1:
                titleText = getString(R.string.main_photo_recovery_text);
                sceneNames = getResources().getStringArray(R.array.pay_member_common_scenes);
                break;
            case 2:
                titleText = getString(R.string.main_video_recovery_text);
                sceneNames = getResources().getStringArray(R.array.pay_member_video_scenes);
                break;
            case 3:
                titleText = getString(R.string.main_audio_recovery_text);
                sceneNames = getResources().getStringArray(R.array.pay_member_audio_scenes);
                break;
            case 4:
                titleText = getString(R.string.main_doc_recovery_text);
                sceneNames = getResources().getStringArray(R.array.pay_member_docmt_scenes);
                break;
        }

        final ScenesTextView sceneView = findViewById(R.id.pay_member_sceneview);
        PayMemberSelectView selectView = findViewById(R.id.pay_member_select_view);
        selectView.setCommonTitle(titleText);
        selectView.setOnMemberSelectListener(new PayMemberSelectView.OnMemberSelectListener() {
            @Override
            public void onMemberSelected(int index) {
                // Index 1 is the plan for this recovery kind and index 2 is the super plan 5;
                // other indices change nothing. For example, launched with type 3, picking index 2
                // sets selectedType to 5 and picking index 1 sets it back to 3.
                if (index == 1) {
                    selectedType = type;
                    payPriceView.setText(R.string.pay_member_common_price);
                    tipsTitleView.setText(titleText);
                    sceneView.setTextArray(sceneNames);
                    AnalyticsUtil.trackEvent("pay", "choose_combo", titleText);
                } else if (index == 2) {
                    selectedType = 5;
                    payPriceView.setText(R.string.pay_member_super_price);
                    tipsTitleView.setText(R.string.pay_member_super_title);
                    sceneView.setTextArray(getResources().getStringArray(R.array.pay_member_super_scenes));
                    AnalyticsUtil.trackEvent("pay", "choose_combo", "超级恢复");
                }
            }
        });

        findViewById(R.id.pay_member_method_wechat_ll).setOnClickListener(this);
        findViewById(R.id.pay_member_method_alipay_ll).setOnClickListener(this);

        wechatIconView = findViewById(R.id.pay_member_method_wechat_iv);
        alipayIconView = findViewById(R.id.pay_member_method_alipay_iv);
        // Simulating a tap on the WeChat row makes WeChat the default method (payMethod 0) and
        // sets the icons; it must follow the icon lookups above because onClick uses them.
        findViewById(R.id.pay_member_method_wechat_ll).performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_member_back_btn:
                showExitDialog();
                break;
            case R.id.pay_member_pay_btn:
                // Without a network the press is ignored and no message is shown.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    return;
                }
                switch (type) {
                    case 1:
                        EventTracker.trackEvent(this, "Picture_Payment_interface_Confirm_payment");
                        break;
                    case 2:
                        EventTracker.trackEvent(this, "Video_Payment_Interface_Confirm_Payment");
                        break;
                    case 3:
                        EventTracker.trackEvent(this, "Voice_payment_interface_confirm_payment");
                        break;
                    case 4:
                        EventTracker.trackEvent(this, "File_Payment_Interface_Confirm_Payment");
                        break;
                }
                // A cached order is used only if it matches both the selected plan and the
                // selected pay method; otherwise a new one is requested.
                // Reuse an order already created for the same plan and pay method
                if (selectedType == type && payMethod == 1 && alipayPay != null && !TextUtils.isEmpty(alipayPay.getBody())) {
                    startAlipayPayment(alipayPay);
                    return;
                }

                // Example: type 2 with the super plan and Alipay chosen fails the first check on
                // selectedType, then reuses superAlipayPay here if its body is non-empty.
                if (selectedType == 5 && payMethod == 1 && superAlipayPay != null && !TextUtils.isEmpty(superAlipayPay.getBody())) {
                    startAlipayPayment(superAlipayPay);
                    return;
                }

                if (selectedType == type && payMethod == 0 && wechatPay != null && wechatPay.getBody() != null) {
                    startWechatPayment(wechatPay);
                    return;
                }

                if (selectedType == 5 && payMethod == 0 && superWechatPay != null && superWechatPay.getBody() != null) {
                    startWechatPayment(superWechatPay);
                    return;
                }

                // Loading stays visible until one of the order observers dismisses it.
                showLoading();

                // The new order comes back through getRsa or getWechatRsa, whose observers start
                // the payment.
                viewModel.startPay(selectedType, payMethod);
                break;
            case R.id.pay_member_service_btn:
                startActivity(new Intent(this, CustomerServiceActivity.class));
                break;
            case R.id.pay_member_method_wechat_ll:
                // Only the checkmark of the chosen method is shown.
                payMethod = 0;
                wechatIconView.setVisibility(View.VISIBLE);
                alipayIconView.setVisibility(View.GONE);
                break;
            case R.id.pay_member_method_alipay_ll:
                payMethod = 1;
                wechatIconView.setVisibility(View.GONE);
                alipayIconView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Logs a back event for the current kind, then asks the user through a dialog whether to stay
     * or leave.
     */
    public final void showExitDialog() {
        switch (type) {
            case 1:
                EventTracker.trackEvent(this, "Picture_Payment_Interface_Back");
                break;
            case 2:
                EventTracker.trackEvent(this, "Video_Payment_Interface_Back");
                break;
            case 3:
                EventTracker.trackEvent(this, "Voice_Payment_Interface_Back");
                break;
            case 4:
                EventTracker.trackEvent(this, "File_Payment_Interface_Back");
                break;
        }
        View contentView = View.inflate(this, R.layout.dialog_reserve_back_tips, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(contentView);
        BaseDialog dialog = builder.build();

        contentView.findViewById(R.id.reserve_give_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving, because a dialog still showing when the
                // activity finishes would leak its window.
                dialog.dismiss();
                switch (type) {
                    case 1:
                        EventTracker.trackEvent(PayMemberActivity.this, "Picture___payment_interface___stay_and_give_up");
                        break;
                    case 2:
                        EventTracker.trackEvent(PayMemberActivity.this, "Video_payment_interface___stay_and_give_up");
                        break;
                    case 3:
                        EventTracker.trackEvent(PayMemberActivity.this, "Voice___payment_interface___stay_and_give_up");
                        break;
                    case 4:
                        EventTracker.trackEvent(PayMemberActivity.this, "File_payment_interface___stay_and_give_up");
                        break;
                }
                // onBackPressed is called directly because onKeyUp consumes the back key itself.
                onBackPressed();
            }
        });

        contentView.findViewById(R.id.reserve_go_on_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed so the dialog appears instead of the screen closing; other keys
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Passes the order body to PayManager; only success continues the flow, while failure just
     * shows a toast.
     */
    public final void startAlipayPayment(PayRsa payRsa) {
        AnalyticsUtil.trackEvent("pay", "initiate_payment", "pay_alipay");

        PayManager.payByAlipay(payRsa.getBody(), this, new PayCallback() {
            @Override
            public void onFailure(String resultInfo) {
                showToastRes(R.string.pay_failed);
            }

            @Override
            public void onSuccess() {
                // Reports 128 when selectedType is 5 and 68 otherwise; the value follows
                // selectedType at callback time.
                AnalyticsUtil.reportPayAmount(selectedType == 5 ? 128 : 68);
                showToastRes(R.string.start_pay_success);
                showLoading();
                // Fetching the user triggers the getUser observer, which saves the user and closes
                // the screen; loading stays shown until then.
                viewModel.loadUser();
            }
        });
    }

    /**
     * Mirrors startAlipayPayment with the WeChat order body; success likewise reports the amount
     * and reloads the user.
     */
    public final void startWechatPayment(PayRsaWechat payRsa) {
        AnalyticsUtil.trackEvent("pay", "initiate_payment", "pay_wechat");
        //微信支付
        PayManager.payByWechat(payRsa.getBody(), this, new PayCallback() {
            //微信支付回调
            @Override
            public void onFailure(String resultInfo) {
                showToastRes(R.string.pay_failed);
            }

            @Override
            public void onSuccess() {
                AnalyticsUtil.reportPayAmount(selectedType==5?128:68);
                showToastRes(R.string.start_pay_success);
                showLoading();
                viewModel.loadUser();
            }
        });
    }

}
