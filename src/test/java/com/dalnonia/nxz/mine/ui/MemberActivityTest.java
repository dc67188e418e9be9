/*
 * Runs the member centre against a local test server, which is started before each test and
 * stopped after it. One test signs in a phone user who owns a bought photo membership and opens
 * MemberActivity from the Mine tab. It checks the masked id, tier, remaining days and deadline on
 * the screen and in the detail dialog. It then buys an upgrade twice: first unpaid, which leaves
 * an order with status 0, then paid, which turns the tier into super member. The other test opens
 * the centre for a WeChat user who has no phone.
 */
package com.dalnonia.nxz.mine.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.common.model.NxzUser;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.alipay.sdk.app.PayTask;
import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // PayTask keeps the flag in a static field, so resetting it stops a paid answer from an
        // earlier test leaking into this one.
        PayTask.setNextResultPaid(false);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void vipRowShowsTheBoughtTierAndExpiriesAndAPaidUpgradeMakesASuperMember() throws Exception {
        TestAccounts.signIn("13800000004");
        // A photo membership bought on the paywall: the centre reads its days from the server.
        TestAccounts.buyMembership(new Intent().putExtra("type", 1));
        // The user is read after the purchase, so getVipExpireTime(1) holds the expiry the server
        // granted for that membership.
        NxzUser user = PrivacyManager.getInstance().getUser();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(2).select();
        // Tab index 2 is the Mine tab, and idling lets its fragment create the vip row clicked
        // next.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.mine_user_vip_ll).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class, started).setup().get();

        // The expiry is multiplied by 1000 because Date takes milliseconds, so the value is
        // treated as seconds.
        String deadline = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(user.getVipExpireTime(1) * 1000));
        // The middle four digits of the phone are masked: 13800000004 shows as 138****0004.
        assertEquals("138****0004", text(member.findViewById(R.id.tv_member_id)));
        assertEquals(member.getString(R.string.normal_member), text(member.findViewById(R.id.tv_member_vip_type)));
        // A photo membership alone shows as normal_member, with its 365 remaining days followed by
        // 天.
        assertEquals("365天", text(member.findViewById(R.id.tv_remain_vip_days)));
        assertEquals(deadline, text(member.findViewById(R.id.tv_vip_deadline)));

        member.findViewById(R.id.ll_remain_vip_days).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("365", text(dialog.findViewById(R.id.tv_photo_vip_remain_days)));
        assertEquals(deadline, text(dialog.findViewById(R.id.tv_photo_vip_deadline)));
        // "-" fills the video row, since this user holds no video membership.
        assertEquals("-", text(dialog.findViewById(R.id.tv_video_vip_remain_days)));
        dialog.findViewById(R.id.ib_member_detail_cancel).performClick();

        member.findViewById(R.id.btn_upgrade_now).performClick();
        TestAccounts.popupView(R.id.pay_way_alipay).performClick();
        // The flag is false here, so the Alipay answer is unpaid; the result arrives
        // asynchronously, hence the wait for the pay_failed toast.
        TestSupport.waitUntil(() -> member.getString(R.string.pay_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The newest order, at index 0, is the failed upgrade. Its status of 0 shows that the
        // order was created on the server even though no payment was made.
        JsonObject upgrade = TestAccounts.call("GET", "api/v1/order/list", null).getAsJsonObject("data")
                .getAsJsonArray("order").get(0).getAsJsonObject();
        assertEquals("100238", upgrade.get("goods_id").getAsString());
        assertEquals(0, upgrade.get("status").getAsInt());

        // Paid: the centre reloads the user from the server, now a super member.
        PayTask.setNextResultPaid(true);
        member.findViewById(R.id.btn_upgrade_now).performClick();
        TestAccounts.popupView(R.id.pay_way_alipay).performClick();
        // The paid flag is used up by this single payment, so any later payment would answer
        // unpaid again.
        TestSupport.waitUntil(() -> member.getString(R.string.super_member)
                .equals(text(member.findViewById(R.id.tv_member_vip_type))));
    }

    @Test
    public void weChatUserWithoutPhoneOpensTheMemberCentre() throws Exception {
        TestAccounts.signInWechat("member");
        // Built without an intent, unlike the first test, so the centre opens with no extras.
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        // A WeChat sign-in has no phone, so the id is empty rather than masked, and the
        // remaining-days text shows member_no_vip_remain.
        assertEquals("", text(member.findViewById(R.id.tv_member_id)));
        assertEquals(member.getString(R.string.member_no_vip_remain), text(member.findViewById(R.id.tv_remain_vip_days)));
    }

    /**
     * Casts to TextView, so it throws ClassCastException if an id names a view that is not a text
     * view.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
