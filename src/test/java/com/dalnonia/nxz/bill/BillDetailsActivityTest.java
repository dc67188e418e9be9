/*
 * Creates a paid order through the local server and Alipay's PayTask, then opens
 * BillDetailsActivity by that order id. It checks the goods name, paid status, amount, order id,
 * date and paid label the screen shows.
 */
package com.dalnonia.nxz.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import nxzserver.NxzServer;

@RunWith(RobolectricTestRunner.class)
public class BillDetailsActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void launchShowsTheBillPaidThroughTheStandInLoadedByItsOrderId() throws Exception {
        TestAccounts.signIn("13800000002");
        // A second, unpaid order for other goods, so the details screen has to load the right
        // order by its id.
        TestAccounts.order("100150", false);
        JsonObject order = TestAccounts.call("POST", "api/v1/order/alipay", "{\"goods_id\":\"100147\"}")
                .getAsJsonObject("data");
        String oid = order.get("custom_oid").getAsString();
        // Makes the next payV2 call report a paid result, whose status is expected to be 9000.
        PayTask.setNextResultPaid(true);
        // The order's body field is the payment string that payV2 takes.
        Map<String, String> paid = new PayTask(Robolectric.buildActivity(Activity.class).get())
                .payV2(order.get("body").getAsString(), true);
        assertEquals("9000", paid.get("resultStatus"));

        Application app = RuntimeEnvironment.getApplication();
        // launch starts the activity from the application context; the test builds it from the
        // intent recorded there.
        BillDetailsActivity.launch(app, oid, true);
        BillDetailsActivity activity = Robolectric.buildActivity(BillDetailsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TextView goods = activity.findViewById(R.id.bill_details_goods_tv);
        // Details load from the server in the background, so the test waits until the goods name
        // is filled in.
        TestSupport.waitUntil(() -> goods.length() > 0);

        assertEquals("Video recovery membership", goods.getText().toString());
        assertEquals(activity.getString(R.string.bill_item_state_pay), text(activity, R.id.bill_details_status_tv));
        // The amount shows a currency sign and two decimals, so 68 appears as ¥ 68.00.
        assertEquals("¥ 68.00", text(activity, R.id.bill_details_amount_tv));
        assertEquals(oid, text(activity, R.id.bill_details_order_tv));
        // Only the first 10 characters, the yyyy-MM-dd date, are compared, because the time of day
        // cannot be predicted.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()),
                text(activity, R.id.bill_details_time_tv).substring(0, 10));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bill_details_paid_tv).getVisibility());
    }

    private static String text(BillDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
