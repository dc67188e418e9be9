/*
 * Settings screen that opens the agreement and privacy pages, binds or unbinds a WeChat account,
 * and logs out. updateBindState reads the user cached in PrivacyManager and runs at creation and
 * after each user update from SettingVM, so the switch and buttons follow the stored user. Binding
 * goes from the WeChat login callback to bindThirdParty, unbinding from a confirmation dialog to
 * unbindWechat, and results come back through the user, success and message LiveData.
 */
package com.dalnonia.nxz.mine.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.mine.vm.SettingVM;

import unnamed.ChannelReporter;
import unnamed.EventTracker;
import unnamed.NetworkUtil;
import unnamed.PayManager;
import unnamed.PrivacyManager;
import unnamed.WeChatLoginCallback;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Displays the bound state only; bindViews disables it, and the bind button reads its checked
     * state to choose between binding and unbinding.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public Switch wechatBindSwitch;
    public Button logoutButton;
    public Button bindWechatButton;

    public SettingVM viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_setting);
        bindViews();
        updateBindState();
        observeViewModel();
    }

    public final void bindViews() {
        findViewById(R.id.setting_back_btn).setOnClickListener(this);
        findViewById(R.id.setting_user_protocl_btn).setOnClickListener(this);
        findViewById(R.id.setting_secret_btn).setOnClickListener(this);
        wechatBindSwitch = findViewById(R.id.setting_bind_wechat_switch);
        wechatBindSwitch.setOnClickListener(this);
        wechatBindSwitch.setEnabled(false);
        bindWechatButton = findViewById(R.id.setting_bind_wechat_btn);
        bindWechatButton.setOnClickListener(this);
        TextView versionText = findViewById(R.id.setting_version_name);
        versionText.setText("V1.1.7");
        logoutButton = findViewById(R.id.setting_loginout_btn);
        logoutButton.setOnClickListener(this);
    }

    public final void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(SettingVM.class);
        // Whatever arrives, null included, loading is dismissed and the bind state repainted from
        // PrivacyManager; only a non-null user replaces the stored one first.
        viewModel.getUserLiveData().observe(this, new Observer<NxzUser>() {
            @Override
            public void onChanged(NxzUser user) {
                dismissLoading();
                if (user != null) {
                    //更新user对象信息
                    PrivacyManager.getInstance().saveUser(user, SettingActivity.this);
                }
                updateBindState();
            }
        });
        // Only toasts the unbind outcome; it does not repaint the switch itself.
        viewModel.getSuccessLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean flag) {
                dismissLoading();
                if (flag) {
                    showToastRes(R.string.mine_setting_unbind_success);
                } else {
                    showToastRes(R.string.mine_setting_unbind_failed);
                }
            }
        });
        viewModel.getMessageLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                // Null or empty messages are ignored.
                if (!TextUtils.isEmpty(message)) {
                    showToast(message);
                }
            }
        });
    }

    /**
     * 更新绑定状态
     */
    public final void updateBindState() {
        //获取用户对象
        NxzUser user = PrivacyManager.getInstance().getUser();
        // A user counts as bound when findThirdPartyInfo returns non-null. With no stored user the
        // switch is unchecked, binding is disabled and the logout button is removed from the
        // layout.
        if (user != null) {
            bindWechatButton.setEnabled(true);
            logoutButton.setVisibility(View.VISIBLE);
            boolean isBindWeChat = user.findThirdPartyInfo() != null;
            wechatBindSwitch.setChecked(isBindWeChat);
        } else {
            wechatBindSwitch.setChecked(false);
            bindWechatButton.setEnabled(false);
            logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * 解除微信绑定
     */
    public final void showUnbindDialog() {
        View view = View.inflate(this, R.layout.dialog_unbind_wechat, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        final BaseDialog dialog = builder.build();
        // Not cancelable, so it closes only through its cancel or confirm button.
        dialog.setCancelable(false);
        view.findViewById(R.id.unbind_wechat_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.unbind_wechat_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before loading is shown; the success observer dismisses
                // the loading once unbindWechat reports.
                dialog.dismiss();
                showLoading();
                viewModel.unbindWechat();
            }
        });
        dialog.showDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back_btn:
                onBackPressed();
                break;
            //用户协议
            case R.id.setting_user_protocl_btn:
                //0-协议，1-隐私
                PolicyActivity.start(this, 0);
                EventTracker.trackEvent(this, "My_User_Agreement");
                break;
            //隐私协议
            case R.id.setting_secret_btn:
                PolicyActivity.start(this, 1);
                EventTracker.trackEvent(this, "My_Privacy_Agreement");
                break;
            //绑定微信
            case R.id.setting_bind_wechat_btn:
                //如果已经绑定，取消绑定
                if (wechatBindSwitch.isChecked()) {
                    showUnbindDialog();
                } else {
                    PayManager.loginWithWeChat(this, new WeChatLoginCallback() {
                        @Override
                        public void onFailure(String message) {
                            String errorMessage = message;
                            if (TextUtils.isEmpty(errorMessage)) {
                                errorMessage = getString(R.string.login_failed_wx_text);
                            }
                            showToast(errorMessage);
                        }

                        @Override
                        public void onSuccess(String code) {
                            // Without a network the login code is dropped silently and no loading
                            // indicator appears.
                            if (!NetworkUtil.isNetworkAvailable(SettingActivity.this)) {
                                return;
                            }
                            showLoading();
                            viewModel.bindThirdParty(code);
                        }
                    });
                }
                break;
            //登出
            case R.id.setting_loginout_btn:
                // Logout clears the stored user and PrivacyManager's state, hands empty values to
                // the channel reporter's user id and to the saved token, then leaves the screen;
                // no view model call is made.
                PrivacyManager.getInstance().saveUser(null, this);
                PrivacyManager.getInstance().clear();
                ChannelReporter.getInstance().setUserId("");
                PrivacyManager.getInstance().saveToken("", this);
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
