/*
 * Drives the photo preview screen from start to end under Robolectric. A 2048-byte photo dated two
 * days back is passed in as a PhotoFile extra, and the test checks the date, time, size, image and
 * watermark the screen shows. It then walks the recovery gate: a click while signed out starts
 * LoginActivity, and a click after a real login starts PayMemberActivity for a result. A paid
 * result then hides the watermark and copies the file into the recovery folder. setUp prepares
 * storage and the signed-out state before starting NxzServer, and tearDown stops it, so each test
 * runs against its own server.
 */
package com.dalnonia.nxz.main.photo.ui;

import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.DAY;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.search.model.PhotoFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nxzserver.NxzServer;
import unnamed.AppPaths;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

    @Before
    public void setUp() throws Exception {
        PhotoTestSupport.prepare();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void showsThePhotoWithAWatermarkAndRecoversItBehindLoginAndMembership() throws Exception {
        // The 2048 zero bytes fix the expected size text: 2048 / 1024 = 2.0, shown as "2.0KB".
        File file = PhotoTestSupport.file("DCIM/Camera/preview.jpg", 2 * DAY, new byte[2048]);
        PhotoFile photo = new PhotoFile();
        // The PhotoFile takes its path, time and length from the real file, so each label can be
        // checked against that file.
        photo.setPath(file.getPath());
        photo.setDateModified(file.lastModified());
        photo.setSize(file.length());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class).putExtra("photo", photo);
        // setup() runs create, start and resume, so every label is filled before the assertions
        // read it.
        PhotoPreviewActivity screen = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();

        Date date = new Date(file.lastModified());
        // The expected strings come from the same timestamp and the default locale, so they match
        // whatever zone and locale the run uses.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date), text(screen, R.id.tv_photo_date));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date), text(screen, R.id.tv_photo_time));
        assertEquals("2.0KB", text(screen, R.id.tv_photo_size));
        assertNotNull(((ImageView) screen.findViewById(R.id.iv_photo_preview)).getDrawable());
        assertEquals(View.VISIBLE, screen.watermarkView.getVisibility());

        // prepare() cleared the saved user, so this first click is made while signed out.
        screen.recoveryButton.performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        PhotoTestSupport.login("13800000004");
        // This second click must find the user that the login above saved.
        screen.recoveryButton.performClick();
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PayMemberActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(274, pay.requestCode);
        // buyMembership builds the result data from the pay intent, and RESULT_OK with that data
        // is what lets the recovery go ahead.
        shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_OK, TestAccounts.buyMembership(pay.intent));

        assertEquals(View.GONE, screen.watermarkView.getVisibility());
        assertEquals(screen.getString(R.string.recovery_path, AppPaths.RECOVERY_PATH), PhotoTestSupport.finishDialogText());
        // prepare() emptied the recovery folder, so a single name proves that exactly this one
        // photo was copied.
        assertArrayEquals(new String[]{"preview.jpg"}, PhotoTestSupport.names(new File(AppPaths.RECOVERY_PATH)));
    }
}
