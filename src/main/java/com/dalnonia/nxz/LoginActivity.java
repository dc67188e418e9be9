/*
 * Signs a user in by phone and SMS code, or by WeChat, and makes sure the account ends up with a
 * phone number. onCreate binds views and calls observeViewModel, which creates LoginVM and watches
 * two results: the send-code reply and the login reply. Button taps check input and the network,
 * then call the view model; its replies drive the countdown, the spinners and navigation. One
 * countdown timer and one canSendCode flag are shared by the main code button and the code button
 * in the bind-phone dialog. When a login returns a user without a phone, the bind-phone dialog
 * opens instead of leaving.
 */
package com.dalnonia.nxz;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.network.BaseResult;
import com.dalnonia.nxz.common.vm.LoginVM;
import com.dalnonia.nxz.mine.ui.PolicyActivity;

import unnamed.AnalyticsUtil;
import unnamed.NetworkUtil;
import unnamed.PayManager;
import unnamed.PhoneValidator;
import unnamed.PrivacyManager;
import unnamed.WeChatLoginCallback;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public EditText phoneInput;
    public EditText codeInput;
    public Button codeButton;
    public Button confirmButton;
    public Button wechatButton;
    public CheckBox policyCheckBox;
    public ImageView loadingImage;
    /**
     * Remade on each setLoading(true) call; setLoading(false) only pauses it.
     */
    public ObjectAnimator loadingAnimator;
    /**
     * The only resend timer, shared by both code buttons. startCountDown replaces it, and the
     * send-code observer starts or cancels it.
     */
    public CountDownTimer countDownTimer;
    public LoginVM loginViewModel;

    /**
     * These dialog fields stay null until showBindPhoneDialog runs, which is why setDialogLoading
     * and the send-code observer check for null.
     */
    public ImageView dialogLoadingImage;
    public Button dialogConfirmButton;
    public Button dialogCodeButton;
    public ObjectAnimator dialogLoadingAnimator;
    public BaseDialog bindPhoneDialog;

    /**
     * False from the moment a code is requested until the countdown ends or the send fails.
     * Together with countDownTimer it blocks repeat taps.
     */
    public boolean canSendCode = true;

    /**
     * Must run before observeViewModel's observers fire, because they use codeButton,
     * confirmButton and loadingImage. The code button starts enabled with its default label.
     */
    public final void bindViews() {
        phoneInput = findViewById(R.id.login_phone_input_et);
        codeInput = findViewById(R.id.login_code_input_et);
        codeButton = findViewById(R.id.login_code_btn);
        codeButton.setOnClickListener(this);

        codeButton.setEnabled(true);
        codeButton.setText(R.string.pay_reserve_code_text);

        confirmButton = findViewById(R.id.login_confirm_btn);
        wechatButton = findViewById(R.id.login_wechat_btn);
        confirmButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        findViewById(R.id.login_back_btn).setOnClickListener(this);
        findViewById(R.id.login_bottom_secret).setOnClickListener(this);
        findViewById(R.id.login_bottom_policy).setOnClickListener(this);
        loadingImage = findViewById(R.id.login_loading_iv);
        policyCheckBox = findViewById(R.id.choice_ok);
        findViewById(R.id.check_ok_tv).setOnClickListener(this);
    }

    /**
     * Each call inflates a new dialog and overwrites the dialog fields, so they always point at
     * the latest dialog. The dialog cannot be cancelled, so only the close button or a successful
     * login closes it.
     */
    public final void showBindPhoneDialog() {
        EditText dialogPhoneInput, dialogCodeInput;
        View root = View.inflate(this, R.layout.dialog_bind_phone, null);
        BaseDialog.Builder bdb = new BaseDialog.Builder(this);
        bdb.setContentView(root);
        BaseDialog dialog = bdb.build();
        bindPhoneDialog = dialog;

        dialogPhoneInput = root.findViewById(R.id.dialog_login_phone_input_et);
        dialogCodeInput = root.findViewById(R.id.dialog_login_code_input_et);
        dialogCodeButton = root.findViewById(R.id.dialog_login_code_btn);

        dialogCodeButton.setEnabled(true);
        dialogCodeButton.setText(R.string.pay_reserve_code_text);

        dialogConfirmButton = root.findViewById(R.id.dialog_login_confirm_btn);
        dialogLoadingImage = root.findViewById(R.id.dialog_login_loading_iv);

        root.findViewById(R.id.dialog_login_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the tap while a countdown is pending. Before any timer exists, the tap
                // always goes through.
                if (countDownTimer!=null && !canSendCode) return;
                String phone = dialogPhoneInput.getText().toString();
                if (TextUtils.isEmpty(phone) || !PhoneValidator.isPhoneNumber(phone)) {
                    showToastRes(R.string.pay_reserve_error);
                    return;
                }
                if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) return;
                dialogCodeButton.setEnabled(false);
                // The timer is only created here, not started. It must exist before the reply
                // arrives, because the send-code observer skips replies while countDownTimer is
                // null.
                startCountDown(dialogCodeButton);
                loginViewModel.sendLoginCode(phone);
            }
        });

        dialogConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = dialogCodeInput.getText().toString();
                String phone= dialogPhoneInput.getText().toString();
                if (TextUtils.isEmpty(phone) || !PhoneValidator.isPhoneNumber(phone)) {
                    showToastRes(R.string.pay_reserve_error);
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showToastRes(R.string.pay_reserve_code_empty);
                    return;
                }
                if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) return;
                // The dialog spinner replaces the confirm button until the login observer calls
                // setDialogLoading(false).
                setDialogLoading(true);
                loginViewModel.bindPhone(phone, code);
            }
        });

        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * Asks for the terms before a code login. Agreeing only ticks the box; the user must tap
     * confirm again to log in. Declining just closes the dialog.
     */
    public final void showPolicyDialog() {
        View root = View.inflate(this, R.layout.dialog_policy, null);
        BaseDialog.Builder bdb = new BaseDialog.Builder(this);
        bdb.setContentView(root);
        final BaseDialog dialog = bdb.build();
        root.findViewById(R.id.welcome_policy_protocl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PolicyActivity.start(LoginActivity.this, 0);
            }
        });

        root.findViewById(R.id.welcome_policy_secret).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PolicyActivity.start(LoginActivity.this, 1);
            }
        });

        root.findViewById(R.id.welcome_policy_donot_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.welcome_policy_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                policyCheckBox.setChecked(true);
            }
        });
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_back_btn:
                onBackPressed();
                break;
            case R.id.check_ok_tv:
                // The text next to the box toggles the box as if the box itself was tapped.
                policyCheckBox.performClick();
                break;
            case R.id.login_confirm_btn:
                // A code login needs the box ticked. Without it the terms dialog opens and nothing
                // is sent.
                if (policyCheckBox.isChecked()) {
                    String code = codeInput.getText().toString();
                    String phone= phoneInput.getText().toString();
                    if (TextUtils.isEmpty(phone) || !PhoneValidator.isPhoneNumber(phone)) {
                        showToastRes(R.string.pay_reserve_error);
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        showToastRes(R.string.pay_reserve_code_empty);
                        return;
                    }
                    if (!NetworkUtil.isNetworkAvailable(this)) return;
                    // The spinner replaces the confirm button until the login observer clears it.
                    setLoading(true);
                    AnalyticsUtil.trackEvent("register", "commit_register", "");
                    loginViewModel.loginByCode(phone, code);
                } else {
                   showPolicyDialog();
                }
                break;
            case R.id.login_code_btn:
                // Same guard as the dialog button: one shared timer means a pending countdown from
                // either button blocks both.
                if (countDownTimer!=null && !canSendCode) return;
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone) || !PhoneValidator.isPhoneNumber(phone)) {
                    showToastRes(R.string.pay_reserve_error);
                    return;
                }
                if (!NetworkUtil.isNetworkAvailable(this)) return;
                codeButton.setEnabled(false);
                // Disabled before the request. The button comes back when the timer finishes or
                // when the send-code observer sees a failure.
                startCountDown(codeButton);
                AnalyticsUtil.trackEvent("register", "send_code", "");
                loginViewModel.sendLoginCode(phone);
                break;
            case R.id.login_wechat_btn:
                PayManager.loginWithWeChat(this, new WeChatLoginCallback() {
                    @Override
                    public void onSuccess(String code) {
                        if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) return;
                        // The base loading view is hidden by dismissLoading in the login observer.
                        showLoading();
                        // Signs in with the WeChat code; the reply reaches the login observer.
                        loginViewModel.loginByWeChat(code);
                    }

                    @Override
                    public void onFailure(String reason) {
                        // An empty failure reason falls back to the default WeChat failure text.
                        showToast(TextUtils.isEmpty(reason)?getString(R.string.login_failed_wx_text):reason);
                    }
                });
                break;
            case R.id.login_bottom_secret:
                PolicyActivity.start(this, 1);
                break;
            case R.id.login_bottom_policy:
                PolicyActivity.start(this, 0);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_login);
        AnalyticsUtil.trackEvent("register", "register_page", "");
        bindViews();
        observeViewModel();
    }

    /**
     * The view model is scoped to this activity, and both observers follow its lifecycle, so
     * replies are only delivered while the activity is alive.
     */
    public final void observeViewModel() {
        loginViewModel = new ViewModelProvider(this).get(LoginVM.class);
        loginViewModel.getVerifyResult().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                // true starts the 60 s wait prepared by startCountDown. false cancels it and
                // restores both buttons at once, whichever one was pressed. A reply kept from
                // before a recreation finds no timer here, and is skipped.
                if (countDownTimer == null) return;
                if (result) {
                    showToastRes(R.string.pay_reserve_code_success);
                    countDownTimer.start();
                } else {
                    countDownTimer.cancel();
                    canSendCode = true;
                    codeButton.setEnabled(true);
                    codeButton.setText(R.string.pay_reserve_code_text);

                    if (dialogCodeButton != null) {
                        dialogCodeButton.setEnabled(true);
                        dialogCodeButton.setText(R.string.pay_reserve_code_text);
                    }
                    showToastRes(R.string.network_error);
                }
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<BaseResult<NxzUser>>() {
            @Override
            public void onChanged(BaseResult<NxzUser> result) {
                // All three indicators are cleared on every reply, because any of the three login
                // paths may have started one.
                setLoading(false);
                setDialogLoading(false);
                dismissLoading();
                NxzUser nxzUser = null;
                String msg = null;
                // A null result, or one without data, counts as a failure and shows the server
                // message or the default text.
                if (result != null) {
                    nxzUser = result.getData();
                    msg = result.getMsg();
                }
                if (nxzUser != null) {
                    AnalyticsUtil.onLoginSuccess();
                    // The user is saved and listeners are told before the phone check, so even a
                    // login that still needs a phone stays signed in.
                    PrivacyManager.getInstance().saveUser(nxzUser, LoginActivity.this);
                    PrivacyManager.getInstance().notifyUserChanged();
                    // A user with no phone stays on this screen with the bind dialog. A later
                    // reply with a phone goes to the other branch and closes the dialog.
                    if (TextUtils.isEmpty(nxzUser.getPhone())) {
                        showBindPhoneDialog();
                    } else {
                        // Without a "from" extra the login leads to MainActivity. With one, the
                        // activity just finishes and the caller comes back into view.
                        if (getIntent() == null || TextUtils.isEmpty(getIntent().getStringExtra("from"))) {
                            navigateTo(MainActivity.class);
                        }
                        if (bindPhoneDialog != null) {
                            bindPhoneDialog.dismiss();
                        }
                        finish();
                    }
                } else {
                    showToast(TextUtils.isEmpty(msg)?getString(R.string.login_failed_text):msg);
                }
            }
        });
    }

    /**
     * Returns at once if the views are not bound yet. When on, the image turns one full circle per
     * second, without end, in place of the confirm button.
     */
    public final void setLoading(boolean on) {
        if (loadingImage==null) return;
        if (on) {
            loadingImage.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            loadingAnimator = ObjectAnimator.ofFloat(loadingImage, "rotation", 360);
            loadingAnimator.setDuration(1000);
            loadingAnimator.setInterpolator(new LinearInterpolator());
            loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            loadingAnimator.start();
        } else {
            // Pausing stops the animator that is running; the next true call builds a fresh one.
            if (loadingAnimator != null) {
                loadingAnimator.pause();
            }
            loadingImage.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until the bind dialog has been built; otherwise it works like setLoading for
     * the dialog's own image and button.
     */
    public final void setDialogLoading(boolean on) {
        if (dialogLoadingImage!=null && dialogConfirmButton!=null) {
            if (on) {
                dialogLoadingImage.setVisibility(View.VISIBLE);
                dialogConfirmButton.setVisibility(View.GONE);
                dialogLoadingAnimator = ObjectAnimator.ofFloat(dialogLoadingImage, "rotation", 360);
                dialogLoadingAnimator.setDuration(1000);
                dialogLoadingAnimator.setInterpolator(new LinearInterpolator());
                dialogLoadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                dialogLoadingAnimator.start();
            } else {
                if (dialogLoadingAnimator != null) {
                    dialogLoadingAnimator.pause();
                }
                dialogLoadingImage.setVisibility(View.GONE);
                dialogConfirmButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears canSendCode and replaces any earlier timer with a 60-second one that ticks every
     * second on the given button. It does not start it; the send-code observer does that once the
     * send succeeds.
     */
    public final void startCountDown(final Button button) {
        canSendCode = false;
        if (countDownTimer!=null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long time) {
                // The label shows whole seconds left, rounded down. Example: 42,300 ms left gives
                // 42 and the text "42S".
                button.setText(time / 1000 + "S");
            }

            @Override
            public void onFinish() {
                // Only the button passed in is restored, along with the shared flag, so the other
                // code button can be tapped again too.
                button.setEnabled(true);
                button.setText(R.string.pay_reserve_code_text);
                canSendCode = true;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer change buttons on a destroyed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
