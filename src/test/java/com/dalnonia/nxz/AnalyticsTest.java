/*
 * Drives MainActivity and LoginActivity under Robolectric and checks what reaches the two
 * analytics recorders. Umeng must get the screen events in order. Baidu must then get one
 * permission record built from the permission answer plus package, version, network and screen
 * facts. Network access and the active connection are set on the shadows before the permission
 * callback runs, because the record is checked against that state.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.baidu.mobads.action.BaiduAction;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void screenEventsReachUmengAndThePermissionAnswerReachesBaiduWithTheDeviceFacts() throws Exception {
        // Counts are taken first so that only the events this test causes are compared, whatever
        // earlier setup already recorded.
        int umengBefore = MobclickAgent.getEvents().size();
        int baiduBefore = BaiduAction.getRecords().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work so the fragment's view exists before the click below looks
        // up the SMS entry in it.
        ShadowLooper.idleMainLooper();
        main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.main_sms_ll).performClick();
        Robolectric.buildActivity(LoginActivity.class).setup();
        List<String> events = MobclickAgent.getEvents();
        assertEquals(Arrays.asList("Home_SMS_Recovery", "register_register_page"),
                events.subList(umengBefore, events.size()));

        // A normal permission, which Android grants at install and Robolectric leaves to the test.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Calls the permission callback directly with the storage request code instead of going
        // through a system permission dialog.
        main.onRequestPermissionsResult(0x1831, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        List<JSONObject> records = BaiduAction.getRecords();
        // Exactly one new record: the answer produces a single entry, not one per permission.
        assertEquals(baiduBefore + 1, records.size());
        JSONObject record = records.get(baiduBefore);
        assertEquals(BaiduAction.PERMISSION, record.getString("action"));
        assertEquals(0x1831, record.getInt("request_code"));
        assertEquals(true, record.getBoolean(permissions[0]));
        assertEquals("com.dalnonia.nxz", record.getString("package"));
        assertEquals("1.1.7", record.getString("version_name"));
        assertEquals(27, record.getInt("version_code"));
        assertEquals(100, record.getInt("network"));
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        // The screen field is width and height in pixels joined by x, for example 480x800.
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, record.getString("screen"));
    }
}
