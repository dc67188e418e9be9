package com.dalnonia.nxz.main.photo.ui;

import static com.dalnonia.nxz.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.vm.LoginVM;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.PrivacyManager;

/** Shared by the photo tests: photos on the Robolectric storage, and a real login. */
final class PhotoTestSupport {
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    private PhotoTestSupport() {
    }

    /** Mounts and grants the storage, signs out, empties the recovery folder, restarts the thumbnail exporter. */
    static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrivacyManager.getInstance().clear();
        PrivacyManager.getInstance().getFileStore().initialized = false;
        File[] recovered = new File(AppPaths.RECOVERY_PATH).listFiles();
        for (int i = 0; recovered != null && i < recovered.length; i++) {
            recovered[i].delete();
        }
    }

    /** Writes a file at storage/path dated the given time ago. */
    static File file(String path, long ago, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        file.setLastModified(System.currentTimeMillis() - ago);
        return file;
    }

    static File photo(String path, long ago) throws Exception {
        return file(path, ago, ("photo " + path).getBytes());
    }

    /** Signs a user in with phone and SMS code through the server stand-in, as LoginActivity does. */
    static void login(String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginVM vm = new LoginVM(app);
        vm.sendLoginCode(phone);
        waitUntil(() -> NxzServer.lastCode(phone) != null);
        vm.loginByCode(phone, NxzServer.lastCode(phone));
        waitUntil(() -> vm.getLoginResult().getValue() != null);
        PrivacyManager.getInstance().saveUser(vm.getLoginResult().getValue().getData(), app);
    }

    /** Waits for the recovery finish dialog and returns the folder it names. */
    static String finishDialogText() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_recovery_finish_path) != null);
        Dialog finish = ShadowDialog.getLatestDialog();
        return finish.isShowing() ? text(finish.findViewById(android.R.id.content), R.id.tv_dialog_recovery_finish_path) : null;
    }

    /** The names in the folder, sorted. */
    static String[] names(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    /** Clicks the item of the filter popup. */
    static void choose(PopupWindow popup, int item) {
        popup.getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The laid-out row at position of the list. */
    static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
