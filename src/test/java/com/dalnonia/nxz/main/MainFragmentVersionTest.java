/*
 * Checks the update offer that MainActivity shows at launch. With the server reporting version
 * 1.1.8 and two notes, the dialog shows the name, size and notes, and its update button downloads
 * the package and then starts an installer. setUp sets the server's version, mounts storage and
 * grants both storage permissions so the download can be written. versionDialog waits for the
 * dialog with the version layout before any check runs.
 */
package com.dalnonia.nxz.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import nxzserver.NxzServer;
import unnamed.FileDirs;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentVersionTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The test expects this version to be offered as newer than the running app.
        NxzServer.setVersion(28, "1.1.8", "Faster scans", "Fixes");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void newerVersionOffersTheUpdateWhichDownloadsAndOpensTheInstaller() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = versionDialog();
        assertEquals(main.getString(R.string.find_new_version_name, "1.1.8"), text(dialog, R.id.new_version_name_tv));
        // The size is the package length in KB with one decimal, formatted in Locale.ROOT; for
        // example, 2048 bytes give "2.0 KB".
        assertEquals(main.getString(R.string.find_new_version_size,
                String.format(Locale.ROOT, "%.1f KB", NxzServer.apkBytes.length / 1024.0)), text(dialog, R.id.new_version_size_tv));
        // Each note is followed by a newline.
        assertEquals("Faster scans\nFixes\n", text(dialog, R.id.new_version_content_tv));

        dialog.findViewById(R.id.dialog_new_version_update).performClick();
        // Clicking update swaps the button for the progress row.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_new_version_progress_ll).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_new_version_update).getVisibility());
        // The dialog closes once the download has finished.
        TestSupport.waitUntil(() -> !dialog.isShowing());
        File apk = new File(FileDirs.DOWNLOAD_DIR, "nxz.apk");
        assertArrayEquals(NxzServer.apkBytes, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the file through a content URI from the app's FileProvider authority,
        // with read access granted.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.dalnonia.nxz.FileProvider", install.getData().getAuthority());
        // The flags are masked so that any other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void updateWithoutUrlFails() throws Exception {
        // When the server reports no download URL, clicking update ends in the failure toast.
        NxzServer.versionUrl = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        versionDialog().findViewById(R.id.dialog_new_version_update).performClick();
        assertEquals(main.getString(R.string.find_new_version_update_failed), ShadowToast.getTextOfLatestToast());
    }

    private static Dialog versionDialog() throws Exception {
        // The version name view tells this dialog apart from other dialogs shown at launch.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.new_version_name_tv) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
