/*
 * Shows the user's membership screen (avatar, masked phone, tier, per-feature icons, remaining
 * days and deadline) and lets a normal member start a payment. onCreate reads the cached user from
 * PrivacyManager, binds views and paints from that cache, then registers LiveData observers and
 * asks MemberVM to fetch a fresh user. Each fresh non-null user is saved back to PrivacyManager
 * and both painting methods run again. updateRemainingDays fills the four expiry fields and
 * currentTime, and showDeadlineDialog reads them. payRsa and payRsaWechat hold the last order per
 * channel so the pay dialog can reuse it until that channel reports success.
 */
package com.dalnonia.nxz.mine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import com.dalnonia.nxz.mine.vm.MemberVM;

import java.util.Date;

import unnamed.AnalyticsUtil;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import unnamed.DateUtils;
import unnamed.EventTracker;
import com.bumptech.glide.Glide;
import unnamed.PayCallback;
import unnamed.PayDialog;
import unnamed.PayManager;
import unnamed.PrivacyManager;
import unnamed.SystemCheckTask;

/**
 * 会员
 */
public class MemberActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Enabled only while the user is a normal member; both open the same pay dialog, and
     * upgradeThenButton is also the view handed to PayDialog and SystemCheckTask.
     */
    public Button upgradeNowButton;
    public Button upgradeThenButton;
    public TextView remainVipDaysText;
    public TextView vipDeadlineText;

    /**
     * Expiry instants in epoch seconds, since they are multiplied by 1000 before becoming a Date.
     * They start at 0, which counts as expired against any non-negative currentTime.
     */
    public long photoVipExpiry;
    public long audioVipExpiry;
    public long videoVipExpiry;
    public long docVipExpiry;
    /**
     * Taken from the user's login time, not the device clock, so every day count on this screen is
     * measured from that moment.
     */
    public long currentTime;
    public NxzUser user;

    public MemberVM viewModel;
    /**
     * Last order returned by the view model for each channel, reused by the pay dialog instead of
     * a new request and set back to null only when that channel reports success.
     */
    public PayRsa payRsa;
    public PayRsaWechat payRsaWechat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_member);
        // May be null; the painting methods handle that case, and the user observer replaces this
        // field once the fetch returns a user.
        user = PrivacyManager.getInstance().getUser();
        bindViews();
        // Paints from the cached user first, so the screen is filled before the fetch started in
        // observeViewModel returns.
        updateMemberStatusView();
        updateRemainingDays();
        observeViewModel();
    }

    public ImageView avatarImage;
    public TextView memberIdText;
    public ImageView vipTypeIcon;
    public TextView vipTypeText;
    public TextView normalVipText;
    public TextView superVipText;
    public ImageView photoVipIcon;
    public ImageView audioVipIcon;
    public ImageView videoVipIcon;
    public ImageView docVipIcon;

    /**
     * 控件绑定
     */
    public final void bindViews() {
        // Every clickable view here routes to onClick, which dispatches on the view id; the
        // remaining-days row and the deadline row both open the same per-feature dialog.
        findViewById(R.id.member_back_btn).setOnClickListener(this);
        findViewById(R.id.member_service_btn).setOnClickListener(this);

        avatarImage = findViewById(R.id.iv_member_avatar);
        memberIdText = findViewById(R.id.tv_member_id);
        vipTypeIcon = findViewById(R.id.iv_member_vip_type);
        vipTypeText = findViewById(R.id.tv_member_vip_type);
        remainVipDaysText = findViewById(R.id.tv_remain_vip_days);
        findViewById(R.id.ll_remain_vip_days).setOnClickListener(this);
        vipDeadlineText = findViewById(R.id.tv_vip_deadline);
        findViewById(R.id.ll_vip_deadline).setOnClickListener(this);
        normalVipText = findViewById(R.id.tv_normal_vip);
        superVipText = findViewById(R.id.tv_super_vip);

        photoVipIcon = findViewById(R.id.iv_photo_vip);
        audioVipIcon = findViewById(R.id.iv_audio_vip);
        videoVipIcon = findViewById(R.id.iv_video_vip);
        docVipIcon = findViewById(R.id.iv_doc_vip);

        upgradeNowButton = findViewById(R.id.btn_upgrade_now);
        upgradeNowButton.setOnClickListener(this);
        upgradeThenButton = findViewById(R.id.btn_upgrade_then);
        upgradeThenButton.setOnClickListener(this);

        findViewById(R.id.member_phone_system).setOnClickListener(this);
        findViewById(R.id.member_phone_lock).setOnClickListener(this);
        findViewById(R.id.tv_member_protocol).setOnClickListener(this);
        findViewById(R.id.tv_member_privacy).setOnClickListener(this);
    }

    /**
     * 禁用升级按钮
     */
    public final void disableUpgradeButtons() {
        upgradeNowButton.setEnabled(false);
        upgradeThenButton.setEnabled(false);
    }

    /**
     * 启用升级按钮
     */
    public final void enableUpgradeButtons() {
        upgradeNowButton.setEnabled(true);
        upgradeThenButton.setEnabled(true);
    }

    /**
     * 更新会员状态相关视图
     */
    public final void updateMemberStatusView() {
        /**
         * 用户头像和手机号
         */
        NxzUser.ThirdInfo thirdInfo = user == null ? null : user.findThirdPartyInfo();
        // With third-party info the remote head image is loaded round-cropped, with the default
        // icon as placeholder and on error; without it the default icon is loaded uncropped.
        if (thirdInfo != null) {
            Glide.with(this)
                    .load(thirdInfo.getHeadImgUrl())
                    .placeholder(R.mipmap.default_user_head_icon)
                    .error(R.mipmap.default_user_head_icon)
                    .transform(new CircleCrop())
                    .into(avatarImage);
        } else {
            Glide.with(this)
                    .load(R.mipmap.default_user_head_icon)
                    .into(avatarImage);
        }
        // An 11-digit number shows as its first three digits, four asterisks and its last four.
        // A WeChat user without a phone shows none.
        String phoneNumber = user == null ? null : user.getPhone();
        // For 12345678901, substring(0,3) and substring(7,11) give 123 and 8901, shown as
        // 123****8901; digits past the eleventh are dropped, and a null or shorter number leaves
        // the text as it was.
        if (phoneNumber != null && phoneNumber.length() >= 11) {
            String replaceNumber = String.format("%s****%s",
                    phoneNumber.substring(0, 3),
                    phoneNumber.substring(7, 11));
            memberIdText.setText(replaceNumber);
        }
        /**
         * 会员状态
         */
        if (isSuperMember()) {
            vipTypeIcon.setImageResource(R.mipmap.icon_super_vip);
            vipTypeText.setText(R.string.super_member);
            vipTypeText.setTextColor(getResources().getColor(R.color.color_text_title));
            disableUpgradeButtons();
            normalVipText.setSelected(false);
            superVipText.setSelected(true);

            // A super member gets every feature icon in its enabled form, whatever the individual
            // codes say.
            photoVipIcon.setImageResource(R.mipmap.icon_photo_member_enable);
            audioVipIcon.setImageResource(R.mipmap.main_audio_icon);
            videoVipIcon.setImageResource(R.mipmap.main_video_icon);
            docVipIcon.setImageResource(R.mipmap.main_doc_icon);
        } else if (isNormalMember()) {
            vipTypeIcon.setImageResource(R.mipmap.common_vip_icon);
            vipTypeText.setText(R.string.normal_member);
            vipTypeText.setTextColor(getResources().getColor(R.color.color_text_title));
            enableUpgradeButtons();
            normalVipText.setSelected(true);
            superVipText.setSelected(false);

            // Each icon follows its own code: 1 photo, 3 audio, 2 video, 4 doc, the same pairing
            // updateRemainingDays uses.
            if (PrivacyManager.getInstance().hasMembership(1)) {
                photoVipIcon.setImageResource(R.mipmap.icon_photo_member_enable);
            } else {
                photoVipIcon.setImageResource(R.mipmap.icon_photo_member_disable);
            }
            if (PrivacyManager.getInstance().hasMembership(3)) {
                audioVipIcon.setImageResource(R.mipmap.main_audio_icon);
            } else {
                audioVipIcon.setImageResource(R.mipmap.icon_audio_member_disable);
            }
            if (PrivacyManager.getInstance().hasMembership(2)) {
                videoVipIcon.setImageResource(R.mipmap.main_video_icon);
            } else {
                videoVipIcon.setImageResource(R.mipmap.icon_video_member_disable);
            }
            if (PrivacyManager.getInstance().hasMembership(4)) {
                docVipIcon.setImageResource(R.mipmap.main_doc_icon);
            } else {
                docVipIcon.setImageResource(R.mipmap.icon_doc_member_disable);
            }
        } else {
            vipTypeIcon.setImageResource(R.mipmap.icon_no_vip);
            vipTypeText.setText(R.string.normal_member);
            // No membership: line-colored tier text, upgrade buttons disabled and neither tier
            // label selected.
            vipTypeText.setTextColor(getResources().getColor(R.color.color_line));
            disableUpgradeButtons();
            normalVipText.setSelected(false);
            superVipText.setSelected(false);

            photoVipIcon.setImageResource(R.mipmap.icon_photo_member_disable);
            audioVipIcon.setImageResource(R.mipmap.icon_audio_member_disable);
            videoVipIcon.setImageResource(R.mipmap.icon_video_member_disable);
            docVipIcon.setImageResource(R.mipmap.icon_doc_member_disable);
        }
    }

    /**
     * 剩余天数
     */
    public final void updateRemainingDays() {
        // Without a user the days and deadline views keep their current text and the expiry fields
        // keep their previous values.
        if (user == null) {
            return;
        }
        currentTime = user.getLoginTime();
        if (isSuperMember()) {
            // Each feature starts at the code-5 expiry, and a feature also held on its own keeps
            // whichever ends later. For example, super until 1,000,000 and photo until 1,200,000
            // gives photoVipExpiry 1,200,000.
            photoVipExpiry = user.getVipExpireTime(5);
            audioVipExpiry = user.getVipExpireTime(5);
            videoVipExpiry = user.getVipExpireTime(5);
            docVipExpiry = user.getVipExpireTime(5);
            //包含看图的，选择到期时间较久的
            if (PrivacyManager.getInstance().hasMembership(1)) {
                photoVipExpiry = Math.max(photoVipExpiry, user.getVipExpireTime(1));
            }
            //包含听音频的，选择到期时间较久的
            if (PrivacyManager.getInstance().hasMembership(3)) {
                audioVipExpiry = Math.max(audioVipExpiry, user.getVipExpireTime(3));
            }
            //包含看视频的，选择到期时间较久的
            if (PrivacyManager.getInstance().hasMembership(2)) {
                videoVipExpiry = Math.max(videoVipExpiry, user.getVipExpireTime(2));
            }
            //包含阅读文档的，选择到期时间较久的
            if (PrivacyManager.getInstance().hasMembership(4)) {
                docVipExpiry = Math.max(docVipExpiry, user.getVipExpireTime(4));
            }
        } else if (isNormalMember()) {
            // Only held features are updated; the others keep their earlier value, which is 0 on
            // the first run.
            if (PrivacyManager.getInstance().hasMembership(1)) {
                photoVipExpiry = user.getVipExpireTime(1);
            }
            if (PrivacyManager.getInstance().hasMembership(3)) {
                audioVipExpiry = user.getVipExpireTime(3);
            }
            if (PrivacyManager.getInstance().hasMembership(2)) {
                videoVipExpiry = user.getVipExpireTime(2);
            }
            if (PrivacyManager.getInstance().hasMembership(4)) {
                docVipExpiry = user.getVipExpireTime(4);
            }
        }
        // The headline uses the latest of the four expiries, so the longest-lived feature decides
        // the days and date shown.
        long maxExpiry = Math.max(photoVipExpiry, audioVipExpiry);
        maxExpiry = Math.max(maxExpiry, videoVipExpiry);
        maxExpiry = Math.max(maxExpiry, docVipExpiry);

        // Seconds are divided by 86,400 and rounded up, so any part of a day counts: 90,000
        // seconds left gives 1.04, shown as 2 days. The value is only displayed when maxExpiry is
        // later than currentTime.
        int maxPrivacyRemainDays = (int) Math.ceil((maxExpiry - currentTime) / (24.0 * 3600));
        //VIP已到期
        if (maxExpiry <= currentTime) {
            remainVipDaysText.setText(R.string.member_no_vip_remain);
            vipDeadlineText.setText(R.string.member_no_vip_deadline);
        } else {
            remainVipDaysText.setText(String.format("%s天", maxPrivacyRemainDays));
            // Expiry is in seconds and Date takes milliseconds, hence the factor of 1000.
            vipDeadlineText.setText(DateUtils.formatDate("yyyy-MM-dd", new Date(maxExpiry * 1000)));
        }
    }

    /**
     * 注册传递
     */
    public final void observeViewModel() {
        // The activity is the lifecycle owner, so callbacks arrive only while it is at least
        // started and stop once it is destroyed.
        viewModel = new ViewModelProvider(this).get(MemberVM.class);
        viewModel.getPayLiveData().observe(this, new Observer<PayRsa>() {
            @Override
            public void onChanged(PayRsa payRsa) {
                dismissLoading();
                // An order with an empty body counts as failed, so payRsa is cached only when
                // there is a body to send to Alipay.
                if (payRsa != null && !TextUtils.isEmpty(payRsa.getBody())) {
                    MemberActivity.this.payRsa = payRsa;
                    startAlipayPayment(payRsa);
                } else {
                    showToastRes(R.string.start_pay_failed);
                }
            }
        });
        viewModel.getWechatPayLiveData().observe(this, new Observer<PayRsaWechat>() {
            @Override
            public void onChanged(PayRsaWechat payRsaWechat) {
                dismissLoading();
                // A WeChat order needs only a non-null body, unlike the non-empty string check on
                // the Alipay order.
                if (payRsaWechat != null && payRsaWechat.getBody() != null) {
                    MemberActivity.this.payRsaWechat = payRsaWechat;
                    startWechatPayment(payRsaWechat);
                } else {
                    showToastRes(R.string.start_pay_failed);
                }
            }
        });
        viewModel.getUserLiveData().observe(this, new Observer<NxzUser>() {
            @Override
            public void onChanged(NxzUser user) {
                // A null user leaves the field and views untouched. The user is saved before
                // repainting because both painting methods read membership through PrivacyManager
                // rather than from this field.
                if (user != null) {
                    PrivacyManager.getInstance().saveUser(user, MemberActivity.this);
                    MemberActivity.this.user = user;
                    updateMemberStatusView();
                    updateRemainingDays();
                }
            }
        });
        // First refresh; each payment success calls fetchUser again to pick up the new membership.
        viewModel.fetchUser();
    }

    /**
     * 判断是否为超级vip
     */
    public final boolean isSuperMember() {
        // Code 5 alone marks a super member.
        return PrivacyManager.getInstance().hasMembership(5);
    }

    /**
     * 是否为普通VIP
     */
    public final boolean isNormalMember() {
        // A user holding code 5 plus any of 1 to 4 counts only as super, never as normal.
        if (isSuperMember()) {
            return false;
        }
        return PrivacyManager.getInstance().hasMembership(1) ||
                PrivacyManager.getInstance().hasMembership(2) ||
                PrivacyManager.getInstance().hasMembership(3) ||
                PrivacyManager.getInstance().hasMembership(4);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_back_btn:
                onBackPressed();
                break;
            case R.id.member_phone_system:
                new SystemCheckTask(this, upgradeThenButton, 0).show();
                break;
            case R.id.member_phone_lock:
                new SystemCheckTask(this, upgradeThenButton, 1).show();
                break;
            case R.id.tv_member_protocol:
                // PolicyActivity shows the user agreement for 0 and the privacy policy for any
                // other value.
                PolicyActivity.start(this, 0);
                break;
            case R.id.tv_member_privacy:
                PolicyActivity.start(this, 1);
                break;
            case R.id.btn_upgrade_now:
            case R.id.btn_upgrade_then:
                EventTracker.trackEvent(this, "Center_Upgrade");
                new PayDialog(MemberActivity.this, upgradeThenButton, new PayDialog.OnPayWayListener() {
                    @Override
                    public void onPayWay(int payWay) {
                        EventTracker.trackEvent(MemberActivity.this, "Center_Pay_Now");
                        // As the cached-order checks show, way 0 goes with the WeChat order and
                        // way 1 with the Alipay order. A cached order for the chosen way is
                        // launched again directly; otherwise the view model is asked for a new
                        // one, and it comes back through the LiveData observers.
                        if (payWay == 0 && payRsaWechat != null) {
                            startWechatPayment(payRsaWechat);
                        } else if (payWay == 1 && payRsa != null) {
                            startAlipayPayment(payRsa);
                        } else {
                            viewModel.startPay(payWay);
                        }
                    }
                }).display();
                break;
            case R.id.ll_remain_vip_days:
            case R.id.ll_vip_deadline:
                showDeadlineDialog();
                break;
            case R.id.member_service_btn:
                startActivity(new Intent(this, CustomerServiceActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the per-feature dialog from the expiry fields last stored by updateRemainingDays
     * without recomputing them, so it shows whatever the latest refresh set.
     */
    public final void showDeadlineDialog() {
        View view = View.inflate(this, R.layout.dialog_member_deadline, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(view);
        final BaseDialog dialog = builder.build();
        view.findViewById(R.id.ib_member_detail_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        /**
         * 看图
         */
        TextView photoRemainDaysText = view.findViewById(R.id.tv_photo_vip_remain_days);
        TextView photoVipDeadlineText = view.findViewById(R.id.tv_photo_vip_deadline);
        // An expired or never-set feature shows a dash in both columns; otherwise days are rounded
        // up, so 3,600 seconds left shows 1. The same rule applies to each of the rows below.
        if (photoVipExpiry <= currentTime) {
            photoRemainDaysText.setText("-");
            photoVipDeadlineText.setText("-");
        } else {
            int photoRemainDay = (int) Math.ceil((photoVipExpiry - currentTime) / (24.0 * 3600));
            photoRemainDaysText.setText(String.valueOf(photoRemainDay));
            photoVipDeadlineText.setText(DateUtils.formatDate("yyyy-MM-dd", new Date(photoVipExpiry * 1000)));
        }
        /**
         * 听音频
         */
        TextView audioRemainDaysText = view.findViewById(R.id.tv_audio_vip_remain_days);
        TextView audioVipDeadlineText = view.findViewById(R.id.tv_audio_vip_deadline);
        if (audioVipExpiry <= currentTime) {
            audioRemainDaysText.setText("-");
            audioVipDeadlineText.setText("-");
        } else {
            int audioRemainDay = (int) Math.ceil((audioVipExpiry - currentTime) / (24.0 * 3600));
            audioRemainDaysText.setText(String.valueOf(audioRemainDay));
            audioVipDeadlineText.setText(DateUtils.formatDate("yyyy-MM-dd", new Date(audioVipExpiry * 1000)));
        }
        /**
         * 看视频
         */
        TextView videoRemainDaysText = view.findViewById(R.id.tv_video_vip_remain_days);
        TextView videoVipDeadlineText = view.findViewById(R.id.tv_video_vip_deadline);
        if (videoVipExpiry <= currentTime) {
            videoRemainDaysText.setText("-");
            videoVipDeadlineText.setText("-");
        } else {
            int videoRemainDay = (int) Math.ceil((videoVipExpiry - currentTime) / (24.0 * 3600));
            videoRemainDaysText.setText(String.valueOf(videoRemainDay));
            videoVipDeadlineText.setText(DateUtils.formatDate("yyyy-MM-dd", new Date(videoVipExpiry * 1000)));
        }
        /**
         * 阅读文档
         */
        TextView docRemainDaysText = view.findViewById(R.id.tv_doc_vip_remain_days);
        TextView docVipDeadlineText = view.findViewById(R.id.tv_doc_vip_deadline);
        if (docVipExpiry <= currentTime) {
            docRemainDaysText.setText("-");
            docVipDeadlineText.setText("-");
        } else {
            int docRemainDay = (int) Math.ceil((docVipExpiry - currentTime) / (24.0 * 3600));
            docRemainDaysText.setText(String.valueOf(docRemainDay));
            docVipDeadlineText.setText(DateUtils.formatDate("yyyy-MM-dd", new Date(docVipExpiry * 1000)));
        }
        // The cancel button is wired before showing, so the dialog can always be closed from
        // inside.
        dialog.showDialog();
    }

    /**
     * 支付宝充值
     */
    public final void startAlipayPayment(PayRsa payRsa) {
        // Sends the order body to PayManager's Alipay flow. On success the cached order is dropped
        // so the next purchase requests a new one, and the user is fetched again so the observer
        // repaints membership. On failure the order stays cached, and a retry from the dialog
        // reuses it.
        AnalyticsUtil.trackEvent("pay", "initiate_payment", "pay_alipay");
        PayManager.payByAlipay(payRsa.getBody(), this, new PayCallback() {
            @Override
            public void onSuccess() {
                AnalyticsUtil.reportPayAmount(108);
                MemberActivity.this.payRsa = null;
                showToastRes(R.string.start_pay_success);
                viewModel.fetchUser();
            }

            @Override
            public void onFailure(String message) {
                showToastRes(R.string.pay_failed);
            }
        });
    }

    /**
     * 微信充值
     */
    public final void startWechatPayment(PayRsaWechat payRsaWechat) {
        // Same flow as the Alipay path for the WeChat order: success clears payRsaWechat and
        // fetches the user again, failure keeps the order for reuse.
        AnalyticsUtil.trackEvent("pay", "initiate_payment", "pay_wechat");
        PayManager.payByWechat(payRsaWechat.getBody(), this, new PayCallback() {
            @Override
            public void onSuccess() {
                AnalyticsUtil.reportPayAmount(108);
                MemberActivity.this.payRsaWechat = null;
                showToastRes(R.string.start_pay_success);
                viewModel.fetchUser();
            }

            @Override
            public void onFailure(String message) {
                showToastRes(R.string.pay_failed);
            }
        });
    }
}
