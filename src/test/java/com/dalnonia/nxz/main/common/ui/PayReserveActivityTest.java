/*
 * Exercises PayReserveActivity, opened from the SMS tile of MainActivity, against a local
 * NxzServer. The first test buys priority detection while logged out. The popup's phone number and
 * SMS code log the user in and place the order; one Alipay payment fails, and the next succeeds
 * and opens the bill details. The second test stops the server before paying, to check which error
 * text reaches the toast.
 */
package com.dalnonia.nxz.main.common.ui;

import static com.dalnonia.nxz.TestAccounts.popupView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.bill.BillDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class PayReserveActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Payments start out unpaid in every test, until a test switches them on.
        PayTask.setNextResultPaid(false);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void smsTileBuysPriorityDetectionWithLoginOnDemand() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_sms_ll).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        PayReserveActivity reserve = Robolectric.buildActivity(PayReserveActivity.class, started).setup().get();

        reserve.findViewById(R.id.rl_priority_detect).performClick();
        reserve.findViewById(R.id.btn_reserve_buy_now).performClick();
        ((EditText) popupView(R.id.reserve_submit_phone_et)).setText("13800000005");
        popupView(R.id.reserve_submit_code_btn).performClick();
        // The code request answers asynchronously; no toast exists before it in this test, so any
        // toast means it has answered.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(reserve.getString(R.string.pay_reserve_code_success), ShadowToast.getTextOfLatestToast());

        ((EditText) popupView(R.id.reserve_submit_code_et)).setText(NxzServer.lastCode("13800000005"));
        popupView(R.id.reserve_submit_alipay).performClick();
        popupView(R.id.reserve_submit_pay_btn).performClick();
        String failed = reserve.getString(R.string.pay_failed);
        // Waits for the exact failure text, since the code toast is already showing and a non-null
        // check would pass at once.
        TestSupport.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Paying logged the user in even though the payment failed, and the order was made under
        // goods id 100158.
        assertTrue(PrivacyManager.getInstance().isLoggedIn());
        assertEquals("100158", TestAccounts.call("GET", "api/v1/order/list", null).getAsJsonObject("data")
                .getAsJsonArray("order").get(0).getAsJsonObject().get("goods_id").getAsString());

        PayTask.setNextResultPaid(true);
        popupView(R.id.reserve_submit_pay_btn).performClick();
        TestSupport.waitUntil(reserve::isFinishing);
        Intent details = shadowOf(reserve).getNextStartedActivity();
        assertEquals(BillDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The bill details screen gets the order id of the option bought, rsaOption1, and a flag
        // saying the payment just happened.
        assertEquals(reserve.rsaOption1.getCustomOid(), details.getStringExtra("custom_oid"));
        assertTrue(details.getBooleanExtra("just_paid", false));
    }

    @Test
    public void alipayOrderThatCannotReachTheServerShowsTheError() throws Exception {
        TestAccounts.signIn("13800000006");
        // The account is signed in first and the server stopped afterwards, so the order request
        // itself cannot connect.
        NxzServer.stop();
        PayReserveActivity reserve = Robolectric.buildActivity(PayReserveActivity.class).setup().get();
        reserve.findViewById(R.id.btn_reserve_buy_now).performClick();
        popupView(R.id.reserve_submit_alipay).performClick();
        popupView(R.id.reserve_submit_pay_btn).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The transport's own message, as on the WeChat path, not the generic text.
        assertNotEquals(reserve.getString(R.string.start_pay_failed), ShadowToast.getTextOfLatestToast());
    }
}
