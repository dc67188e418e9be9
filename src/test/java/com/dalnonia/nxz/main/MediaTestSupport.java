package com.dalnonia.nxz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.PrivacyManager;

/** Files on the Robolectric storage, a real login through the server stand-in, and what dialogs show. */
public final class MediaTestSupport {
    public static final long DAY = 24 * 60 * 60 * 1000L;

    private MediaTestSupport() {
    }

    /** Mounted storage with the permissions granted, signed out, an empty recovery folder, the server up. */
    public static void prepare() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrivacyManager.getInstance().clear();
        File[] old = new File(AppPaths.RECOVERY_PATH).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        TestSupport.startServer();
    }

    /** A file of the given bytes under the storage root, dated daysAgo days back. */
    public static File put(String path, int daysAgo, byte[] content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        assertTrue(file.setLastModified(System.currentTimeMillis() - daysAgo * DAY));
        return file;
    }

    public static File put(String path, int daysAgo) throws IOException {
        return put(path, daysAgo, path.getBytes());
    }

    /** Signs in through the LoginActivity the screen started, with the SMS code the server sent. */
    public static void logIn(Intent loginIntent) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        String phone = "13800138000";
        ((TextView) login.findViewById(R.id.login_phone_input_et)).setText(phone);
        login.findViewById(R.id.login_code_btn).performClick();
        TestSupport.waitUntil(() -> NxzServer.lastCode(phone) != null);
        ((TextView) login.findViewById(R.id.login_code_input_et)).setText(NxzServer.lastCode(phone));
        login.findViewById(R.id.check_ok_tv).performClick();
        login.findViewById(R.id.login_confirm_btn).performClick();
        TestSupport.waitUntil(login::isFinishing);
        assertTrue(PrivacyManager.getInstance().isLoggedIn());
    }

    /** Waits for the recovery folder to hold count files, then returns the finish dialog's path line. */
    public static String recoveredTo(int count) throws Exception {
        TestSupport.waitUntil(() -> {
            String[] names = new File(AppPaths.RECOVERY_PATH).list();
            return names != null && names.length == count;
        });
        TestSupport.waitUntil(() -> dialogView(R.id.tv_dialog_recovery_finish_path) != null);
        return ((TextView) dialogView(R.id.tv_dialog_recovery_finish_path)).getText().toString();
    }

    /** The view of that id in the newest dialog still showing, or null. */
    public static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The count line of a scan screen reads count files. */
    public static void assertCount(Activity activity, int id, int count) {
        assertEquals(count + " files found", text(activity, id));
    }

    /** The content of the newest popup window. */
    public static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens the filter bar's popup and picks the entry of that id; the filter chain runs. */
    public static void pick(View filterBar, int item) {
        filterBar.performClick();
        latestPopup().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the time popup unless it stays open after a refused range, and confirms the custom
     * range from startDaysAgo to endDaysAgo.
     */
    public static void customRange(View timeBar, int startDaysAgo, int endDaysAgo) {
        if (!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()) {
            timeBar.performClick();
        }
        View popup = latestPopup();
        pickDate(popup.findViewById(R.id.tv_scan_start_time), startDaysAgo);
        pickDate(popup.findViewById(R.id.tv_scan_end_time), endDaysAgo);
        popup.findViewById(R.id.btn_scan_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickDate(View field, int daysAgo) {
        field.performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        ((DatePicker) dialogView(R.id.dp_scan_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        dialogView(R.id.ib_date_picker_confirm).performClick();
    }

    /** Clicks the view of that id in the list's row at position (laid out first), the row itself for NO_ID. */
    public static void clickInRow(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == View.NO_ID ? row : row.findViewById(id)).performClick();
    }

    /** Takes a created screen on to visible. */
    public static <T extends Activity> T show(ActivityController<T> created) {
        return created.start().postCreate(null).resume().visible().get();
    }
}
