/*
 * Drives the bills tab of MainActivity under Robolectric against the server that
 * TestSupport.startServer brings up, with WXApi's next payment result set per test. The first test
 * follows one user from signed out, where the login tip opens LoginActivity, to a reloaded list, a
 * swipe refresh, the details screen and two pay attempts. The second test checks how the list is
 * sorted. openBillTab must run before any helper, because row, rowOf and refreshListener all read
 * the fragment it finds, and each helper lays the list out before reading rows.
 */
package com.dalnonia.nxz.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.bill.model.BillModel;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.openapi.WXApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class BillFragmentTest {
    private ActivityController<MainActivity> controller;
    private BillFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, which tearDown stops, and the next payment is answered
        // unpaid unless a test changes it.
        TestSupport.startServer();
        WXApi.setNextResultPaid(false);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void billsTabShowsTheLoginTipThenTheUsersOrdersWhichOpenAndPay() throws Exception {
        openBillTab();
        // While signed out, the load ends by hiding the progress view, and only then is the login
        // tip settled.
        TestSupport.waitUntil(() -> fragment.loadingProgress.getVisibility() == View.GONE);
        TextView tip = fragment.getView().findViewById(R.id.bill_list_login_tv);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(fragment.getString(R.string.bill_list_login), tip.getText().toString());
        tip.performClick();
        // Clicking the tip starts LoginActivity, marked as coming from the bill tab.
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("bill", login.getStringExtra("from"));

        // Back from logging in, with an unpaid photo membership order: the tab reloads.
        TestAccounts.signIn("13800000001");
        String photoOid = TestAccounts.order("100146", true);
        // Pausing and resuming plays the part of coming back from the login screen; the wait below
        // needs the list to reload on resume.
        controller.pause().resume();
        TestSupport.waitUntil(() -> fragment.adapter.getData().size() == 1);
        View row = row(0);
        assertEquals("Photo recovery membership", text(row, R.id.item_bill_type_name_tv));
        assertEquals(fragment.getString(R.string.bill_item_state_nopay), text(row, R.id.item_bill_type_state_tv));
        assertEquals("¥ 68.00", text(row, R.id.item_bill_price_tv));
        assertEquals(photoOid, text(row, R.id.item_bill_code_tv));
        // Only the date part is compared, because the test cannot know the time of day at which
        // the order was made.
        assertTrue(text(row, R.id.item_bill_pay_time_tv).startsWith(
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())));
        // Glide loads the icon in the background and re-encodes it, so only its presence can be read.
        ImageView icon = row.findViewById(R.id.item_bill_type_iv);
        TestSupport.waitUntil(() -> icon.getDrawable() != null);

        // A swipe reloads: an order made meanwhile shows up.
        TestAccounts.order("100238", false);
        // Calls the listener a swipe would reach, which refreshListener reads out of
        // SwipeRefreshLayout.
        refreshListener().onRefresh();
        TestSupport.waitUntil(() -> fragment.adapter.getData().size() == 2);
        // The reload must also clear the spinner a swipe would show.
        assertFalse(fragment.refreshLayout.isRefreshing());

        // With two bills, the sort order decides which row is which (see the second test), so the
        // row is found by order id and not by position.
        row = rowOf(photoOid);
        row.performClick();
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BillDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(photoOid, details.getStringExtra("custom_oid"));
        // A default of true makes a missing extra fail this check.
        assertFalse(details.getBooleanExtra("just_paid", true));

        // Pay: the stand-in answers unpaid; then, told to, paid.
        row.findViewById(R.id.item_bill_pay_btn).performClick();
        // The first pay attempt is answered unpaid, as set in setUp, so it gives the failure toast
        // and grants no membership 1.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(fragment.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PrivacyManager.getInstance().hasMembership(1));

        WXApi.setNextResultPaid(true);
        row.findViewById(R.id.item_bill_pay_btn).performClick();
        // The wait is on this exact text because the earlier failure toast stays the latest toast
        // until the new one appears.
        TestSupport.waitUntil(() -> fragment.getString(R.string.start_pay_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PrivacyManager.getInstance().hasMembership(1));
        details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BillDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(photoOid, details.getStringExtra("custom_oid"));
        // With a default of false, only an extra that was actually set to true passes.
        assertTrue(details.getBooleanExtra("just_paid", false));
        // The payment reached the server: the reloaded list shows the bill paid, with nothing to pay.
        TestSupport.waitUntil(() -> fragment.getString(R.string.bill_item_state_pay)
                .equals(text(rowOf(photoOid), R.id.item_bill_type_state_tv)));
        assertEquals(View.INVISIBLE, rowOf(photoOid).findViewById(R.id.item_bill_pay_btn).getVisibility());
    }

    @Test
    public void unpaidBillsComeBeforeTheLaterPaidOne() throws Exception {
        TestAccounts.signIn("13800000002");
        String first = TestAccounts.order("100146", false);
        String paid = TestAccounts.order("100238", false);
        String last = TestAccounts.order("100146", false);
        // More than a second passes, so at whole-second resolution the notify call's time is
        // strictly later than all three order times.
        Thread.sleep(1100);
        // Paying sets the bill's action time to the server's clock (whole seconds): the newest of the three.
        TestAccounts.call("POST", "api/v1/pay/notify", "{\"out_trade_no\":\"" + paid + "\"}");
        // The tab is opened only now, so its first load already sees the paid bill.
        openBillTab();
        TestSupport.waitUntil(() -> fragment.adapter.getData().size() == 3);
        StringBuilder order = new StringBuilder();
        for (BillModel.Bill bill : fragment.adapter.getData()) {
            order.append(bill.custom_oid).append(' ');
        }
        // Unpaid bills come first, newest first (last before first), and the paid one ends the
        // list even though its time is the newest.
        assertEquals(last + " " + first + " " + paid + " ", order.toString());
    }

    /**
     * setup() takes MainActivity to resumed and visible, and selecting tab 1 and then idling the
     * main looper lets the fragment transaction run. If no BillFragment is attached, fragment
     * keeps its earlier value, which is null in a fresh test instance.
     */
    private void openBillTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = controller.get().findViewById(R.id.main_tab);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof BillFragment) {
                fragment = (BillFragment) f;
            }
        }
    }

    /** The row at position, laid out as the list shows it. */
    private View row(int position) {
        // Measuring and laying out at 1080×1920 makes the layout manager create the rows.
        // findViewByPosition gives null for any position that is not laid out, such as one below
        // the 1920 px height.
        RecyclerView rv = fragment.getView().findViewById(R.id.bill_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    private View rowOf(String customOid) {
        // Each row(i) call lays the list out again, and if no row shows customOid the
        // AssertionError ends the test.
        for (int i = 0; i < fragment.adapter.getData().size(); i++) {
            if (customOid.equals(text(row(i), R.id.item_bill_code_tv))) {
                return row(i);
            }
        }
        throw new AssertionError("no row for " + customOid);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What a swipe down calls. */
    private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
        // Reads SwipeRefreshLayout's private listener field by name, so this helper depends on the
        // library keeping the name mListener.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(fragment.refreshLayout);
    }
}
