/*
 * Checks the membership purchase screen against a local NxzServer. A signed-in user without the
 * feature taps recovery in the photo preview and lands in PayMemberActivity. One Alipay payment
 * for the super plan fails and a second succeeds. setUp starts the server and makes the next
 * payment come back unpaid; tearDown stops the server.
 */
package com.dalnonia.nxz.main.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.main.photo.ui.PhotoPreviewActivity;
import com.dalnonia.search.model.PhotoFile;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class PayMemberActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Each test starts from an unpaid result, so a test must switch it on before it expects a
        // payment to go through.
        PayTask.setNextResultPaid(false);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void recoveryWithoutTheFeatureBuysItThroughTheOrderAndThePayment() throws Exception {
        NxzUser signedIn = TestAccounts.signIn("13800000003");
        PhotoFile photo = new PhotoFile();
        photo.setPath("/sdcard/DCIM/lost.jpg");
        Activity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                new Intent().putExtra("photo", photo)).setup().get();
        preview.findViewById(R.id.btn_recovery_photo_preview).performClick();
        // The preview starts the purchase for a result, which is how PayMemberActivity hands its
        // outcome back to the caller.
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(PayMemberActivity.class.getName(), started.intent.getComponent().getClassName());

        PayMemberActivity pay = Robolectric.buildActivity(PayMemberActivity.class, started.intent).setup().get();
        // The super plan by Alipay: the order is made on the server, the stand-in answers unpaid.
        pay.findViewById(R.id.pay_member_select_super_rl).performClick();
        pay.findViewById(R.id.pay_member_method_alipay_ll).performClick();
        assertEquals(pay.getString(R.string.pay_member_super_price), text(pay, R.id.pay_member_pay_price));
        pay.findViewById(R.id.pay_member_pay_btn).performClick();
        // The payment answer arrives asynchronously, so the test polls until a toast appears
        // instead of checking at once.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pay.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        // A failed payment still leaves an order on the server: the first order listed must carry
        // goods id 100150 and payment type 2, as the super plan with Alipay sent them.
        JsonObject bill = TestAccounts.call("GET", "api/v1/order/list", null).getAsJsonObject("data")
                .getAsJsonArray("order").get(0).getAsJsonObject();
        assertEquals("100150", bill.get("goods_id").getAsString());
        assertEquals(2, bill.get("payment_type").getAsInt());
        // A failed payment keeps the screen open, so the user can retry with the same plan and
        // method.
        assertFalse(pay.isFinishing());

        PayTask.setNextResultPaid(true);
        pay.findViewById(R.id.pay_member_pay_btn).performClick();
        TestSupport.waitUntil(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // The result intent hands type 5 back to the caller. After payment the user is fetched
        // again from the server, so it is a different instance that now holds membership 1.
        assertEquals(5, shadowOf(pay).getResultIntent().getIntExtra("type", 0));
        assertNotSame(signedIn, PrivacyManager.getInstance().getUser()); // refreshed from the server
        assertTrue(PrivacyManager.getInstance().hasMembership(1));
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
