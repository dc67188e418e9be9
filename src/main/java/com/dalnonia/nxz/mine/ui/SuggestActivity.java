/*
 * A feedback form screen where the user enters a message, a phone number and a verification code.
 * Tapping the code button checks the phone number and the network, disables the button and builds
 * a fresh 60-second countdown. It then asks SuggestVM for a code, and the success observer either
 * starts that countdown or restores the button. Tapping commit checks the three fields in order,
 * shows loading and submits through SuggestVM. The result observer hides loading and either closes
 * the screen or shows an error toast. The one shared timer is cancelled when the activity is
 * destroyed.
 */
package com.dalnonia.nxz.mine.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.network.BaseResult;
import com.dalnonia.nxz.mine.vm.SuggestVM;

import unnamed.EventTracker;
import unnamed.NetworkUtil;
import unnamed.PhoneValidator;

public class SuggestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null until the first code request. restartCountDown replaces it on each request, and only
     * the success observer starts it.
     */
    public CountDownTimer countDownTimer;
    public SuggestVM viewModel;
    public Button requestCodeButton;
    public EditText content;
    public EditText phone;
    public EditText code;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_suggest);
        initViews();
        observeViewModel();
    }

    /**
     * Also assigns viewModel, which onClick uses. Both observers are tied to this activity's
     * lifecycle.
     */
    public final void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(SuggestVM.class);
        viewModel.getSuccessLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                // Only requestVerifyCode posts here, and restartCountDown runs before it. A reply
                // kept from before a recreation finds no timer here, and there is nothing to
                // start or stop. The countdown starts only once the server accepts the code
                // request.
                if (countDownTimer == null) return;
                if (success) {
                    showToastRes(R.string.pay_reserve_code_success);
                    countDownTimer.start();
                } else {
                    countDownTimer.cancel();
                    requestCodeButton.setEnabled(true);
                    requestCodeButton.setText(R.string.pay_reserve_code_text);
                    showToastRes(R.string.network_error);
                }
            }
        });

        // dismissLoading runs first so the spinner shown by commit clears on every outcome,
        // including a null result.
        viewModel.getResultLiveData().observe(this, new Observer<BaseResult>() {
            @Override
            public void onChanged(BaseResult result) {
                dismissLoading();
                if (result != null) {
                    if (result.isSuccess()) {
                        EventTracker.trackEvent(SuggestActivity.this, "submit_success");
                        showToastRes(R.string.suggest_commit_success);
                        finish();
                    } else {
                        // 401: the verification code was rejected
                        if (result.getStatus() == 401) {
                            showToastRes(R.string.code_error);
                        } else {
                            showToastRes(R.string.suggest_commit_failed);
                        }
                    }
                } else {
                    // SuggestVM posts null when the request fails, or when the response could not
                    // be parsed into a result.
                    showToastRes(R.string.suggest_commit_failed);
                }
            }
        });
    }

    public final void initViews() {
        findViewById(R.id.suggest_back_btn).setOnClickListener(this);
        findViewById(R.id.suggest_commit_btn).setOnClickListener(this);

        content = findViewById(R.id.suggest_et);
        phone = findViewById(R.id.suggest_phone_et);
        code = findViewById(R.id.suggest_code_et);

        requestCodeButton = findViewById(R.id.suggest_request_code_btn);
        // Both the failure branch of the success observer and the timer's onFinish return the
        // button to this same enabled, default-label state.
        requestCodeButton.setEnabled(true);
        requestCodeButton.setText(R.string.pay_reserve_code_text);
        requestCodeButton.setOnClickListener(this);
    }

    /**
     * Cancels any earlier timer so two timers never write to the button at once. It then builds a
     * 60-second timer that ticks every second, but does not start it.
     */
    public final void restartCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 45,900 ms left shows "45S".
                requestCodeButton.setText((millisUntilFinished / 1000) + "S");
            }

            @Override
            public void onFinish() {
                requestCodeButton.setEnabled(true);
                requestCodeButton.setText(R.string.pay_reserve_code_text);
            }
        };
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.suggest_back_btn) {
            onBackPressed();
        } else if (id == R.id.suggest_commit_btn) {
            // Checks run in the order content, phone, code. The first failure shows its toast and
            // returns, so one tap gives at most one message.
            String subject = getString(R.string.suggest_subject);
            String strPhone = phone.getText().toString();
            String strCode = code.getText().toString();
            String strContent = content.getText().toString();
            if (TextUtils.isEmpty(strContent)) {
                showToastRes(R.string.suggest_please_input_content);
                return;
            }
            // The empty check comes first, so PhoneValidator never sees an empty string.
            if (TextUtils.isEmpty(strPhone) || !PhoneValidator.isPhoneNumber(strPhone)) {
                showToastRes(R.string.pay_reserve_error);
                return;
            }
            if (TextUtils.isEmpty(strCode)) {
                showToastRes(R.string.pay_reserve_code_empty);
                return;
            }
            // Loading stays on screen until the result observer receives a value.
            showLoading();
            viewModel.submitSuggestion(strPhone, strCode, strContent, subject);
        } else if (id == R.id.suggest_request_code_btn) {
            String strPhone = phone.getText().toString();
            if (TextUtils.isEmpty(strPhone) || !PhoneValidator.isPhoneNumber(strPhone)) {
                showToastRes(R.string.pay_reserve_error);
                return;
            }

            // With no network the method returns without a toast, and the button stays enabled.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                return;
            }

            // The button is disabled before the request so repeated taps cannot send another one
            // while waiting. The timer is built before the request so the success observer finds
            // it non-null.
            requestCodeButton.setEnabled(false);
            restartCountDown();
            viewModel.requestVerifyCode(strPhone);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks and onFinish from writing to the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
