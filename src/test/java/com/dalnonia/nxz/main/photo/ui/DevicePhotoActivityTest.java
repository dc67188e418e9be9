/*
 * Tests the photo screens under Robolectric, with a local NxzServer started for each test. The
 * first test checks the home tile's chooser popup and the screen each of its three options starts.
 * The longest test drives DevicePhotoActivity through the scan dialog, filters, day grouping and
 * selection, then past the login and membership gates to recovered files. Another test gives up
 * the scan. The last builds a gallery cache file holding two JPEGs among junk bytes and checks
 * that both are carved out; pickDate and jpeg feed the date picker and the cache.
 */
package com.dalnonia.nxz.main.photo.ui;

import static com.dalnonia.nxz.TestSupport.waitUntil;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.DAY;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.HOUR;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.choose;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.photo;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.row;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.MainActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import nxzserver.NxzServer;
import unnamed.AppPaths;

@RunWith(RobolectricTestRunner.class)
public class DevicePhotoActivityTest {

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
    public void photoTileOpensTheChooserOfTheDeviceWeChatAndQqScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] options = {R.id.tv_scan_source_device, R.id.tv_scan_source_wechat, R.id.tv_scan_source_qq};
        Class<?>[] screens = {DevicePhotoActivity.class, WeChatPhotoActivity.class, QQPhotoActivity.class};
        // The popup closes after each choice, so every round taps the tile again to reopen it.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.main_photo_ll).performClick();
            // The chooser is a PopupWindow, so it is found through the application's shadow rather
            // than as a dialog.
            PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(chooser.isShowing());
            chooser.getContentView().findViewById(options[i]).performClick();
            assertFalse(chooser.isShowing());
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void scansGroupsFiltersSelectsAndRecoversBehindLoginAndMembership() throws Exception {
        // photo takes an age in milliseconds: a and b are an hour old and share today's group, c
        // is 10 days old and d 40 days old.
        photo("DCIM/Camera/a.jpg", HOUR);
        photo("Pictures/Screenshots/b.png", HOUR);
        photo("Download/c.jpg", 10 * DAY);
        photo("DCIM/Camera/d.jpg", 40 * DAY);
        // created only: the scan runs, but its results reach the screen once it is started
        ActivityController<DevicePhotoActivity> controller = Robolectric.buildActivity(DevicePhotoActivity.class).create();
        DevicePhotoActivity screen = controller.get();

        // scan dialog: pause, continue, and the live count up to the end
        assertTrue(screen.scanDialog.getDialog().isShowing());
        screen.scanDialog.getDialog().findViewById(R.id.ib_scan_dialog_cancel).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        pause.findViewById(R.id.btn_scan_continue).performClick();
        assertFalse(pause.isShowing());
        assertTrue(screen.scanDialog.getDialog().isShowing());
        controller.start().postCreate(null).resume().visible();
        // scanStatus is polled from the test thread; idling the main looper then runs the posted
        // updates that close the dialog and fill the views.
        waitUntil(() -> screen.scanStatus == 4);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.scanDialog.getDialog().isShowing());
        assertEquals("4", screen.dialogNumText.getText().toString());
        // a finished scan shows what the thumbnail caches gave back (none here); source 0 shows the device photos
        assertEquals(screen.getString(R.string.thumbnail), text(screen, R.id.tv_scan_title_all));
        assertEquals("0 files found", text(screen, R.id.tv_scan_num_all));
        screen.findViewById(R.id.ll_scan_filter_source_all).performClick();
        assertTrue(screen.sourcePopup.isShowing());
        // Choosing source 0 switches the list to the four device photos.
        choose(screen.sourcePopup, 0);
        assertEquals("4 files found", text(screen, R.id.tv_scan_num_all));

        // grouped by day, newest first: header, a/b, header, c, header, d
        List<PhotoFile> rows = screen.photoAdapter.getData();
        assertEquals(7, rows.size());
        assertEquals(2, rows.get(0).getItemType());
        assertEquals(2, rows.get(3).getItemType());
        assertEquals(2, rows.get(5).getItemType());

        // time filter: last 7 days, 7 to 30 days, over 30 days
        String[] counts = {"2 files found", "1 files found", "1 files found"};
        for (int i = 1; i <= 3; i++) {
            screen.findViewById(R.id.ll_scan_filter_time_all).performClick();
            choose(screen.timePopup, i);
            assertEquals(counts[i - 1], text(screen, R.id.tv_scan_num_all));
        }
        // custom range: an end before the start is refused and the popup stays; then 12 to 8 days ago
        long now = System.currentTimeMillis();
        screen.findViewById(R.id.ll_scan_filter_time_all).performClick();
        // pickDate keeps only the calendar day, so a start 8 days ago and an end 12 days ago is an
        // end before the start.
        pickDate(screen.startTimeText, now - 8 * DAY);
        pickDate(screen.endTimeText, now - 12 * DAY);
        screen.confirmButton.performClick();
        assertEquals(screen.getString(R.string.last_time_smaller), ShadowToast.getTextOfLatestToast());
        // The refused range leaves the popup showing for another try.
        assertTrue(screen.timePopup.isShowing());
        pickDate(screen.startTimeText, now - 12 * DAY);
        pickDate(screen.endTimeText, now - 8 * DAY);
        screen.confirmButton.performClick();
        // Idling lets the popup's dismissal and the recount run; 12 to 8 days ago then holds c
        // alone.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.timePopup.isShowing());
        assertEquals("1 files found", text(screen, R.id.tv_scan_num_all));
        screen.findViewById(R.id.ll_scan_filter_time_all).performClick();
        choose(screen.timePopup, 0);
        assertEquals("4 files found", text(screen, R.id.tv_scan_num_all));

        // selection: one photo, then its whole day, then the day of c
        RecyclerView list = screen.findViewById(R.id.rv_photo_list_all);
        // Row 1 is one of today's photos, so one is picked and the recovery button turns on.
        row(list, 1).findViewById(R.id.item_photo_check).performClick();
        assertEquals("1 selected", text(screen, R.id.tv_choose_photo_all));
        assertTrue(screen.recoveryButton.isEnabled());
        // Today's header adds only the other of today's two photos, since one is already picked;
        // c's header at row 3 adds c, making 3.
        row(list, 0).findViewById(R.id.item_date_check).performClick();
        row(list, 3).findViewById(R.id.item_date_check).performClick();
        assertEquals("3 selected", text(screen, R.id.tv_choose_photo_all));

        // recover: logged out → login; no membership → PayMemberActivity; paid → files in the recovery folder
        screen.recoveryButton.performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent is marked with from set to member.
        assertEquals("member", login.getStringExtra("from"));
        PhotoTestSupport.login("13800000001");
        screen.recoveryButton.performClick();
        // The membership screen is started for a result with type 1; the intent from
        // TestAccounts.buyMembership goes back as the OK result's data.
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PayMemberActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(1, pay.intent.getIntExtra("type", 0));
        shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_OK, TestAccounts.buyMembership(pay.intent));
        assertEquals(screen.getString(R.string.recovery_path, AppPaths.RECOVERY_PATH), PhotoTestSupport.finishDialogText());
        // Only the three selected files are copied out and d stays behind; the button is enabled
        // again once recovery is done.
        assertArrayEquals(new String[]{"a.jpg", "b.png", "c.jpg"}, PhotoTestSupport.names(new File(AppPaths.RECOVERY_PATH)));
        assertTrue(screen.recoveryButton.isEnabled());
    }

    @Test
    public void giveUpClosesTheScanDialogsAndKeepsWhatWasFound() throws Exception {
        photo("DCIM/Camera/a.jpg", HOUR);
        ActivityController<DevicePhotoActivity> controller = Robolectric.buildActivity(DevicePhotoActivity.class).create();
        DevicePhotoActivity screen = controller.get();
        // Give up closes both the pause dialog and the scan dialog, yet the scan's results still
        // reach the screen once it starts.
        screen.scanDialog.getDialog().findViewById(R.id.ib_scan_dialog_cancel).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        pause.findViewById(R.id.btn_scan_give_up).performClick();
        assertFalse(pause.isShowing());
        assertFalse(screen.scanDialog.getDialog().isShowing());
        controller.start().postCreate(null).resume().visible();
        waitUntil(() -> screen.scanStatus == 4);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.scanDialog.getDialog().isShowing());
        screen.findViewById(R.id.ll_scan_filter_source_all).performClick();
        choose(screen.sourcePopup, 0);
        // The count is compared with allPhotos instead of a fixed number, so the check holds for
        // whatever the scan had found.
        assertEquals(screen.allPhotos.size() + " files found", text(screen, R.id.tv_scan_num_all));
    }

    @Test
    public void cacheSourceListsTheJpegsCarvedFromACacheFileOfTheGallery() throws Exception {
        byte[] red = jpeg(0xff0000);
        byte[] blue = jpeg(0x0000ff);
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        // Three junk bytes come before the red image, and 0, 0xff, 9 sit between the images. JPEG
        // data starts with FF D8, so the lone 0xff followed by 9 must not be taken for a start.
        cache.write(new byte[]{1, 2, 3});
        cache.write(red);
        cache.write(new byte[]{0, (byte) 0xff, 9});
        cache.write(blue);
        // The cache file is three days old, and the carved images are expected to take its
        // modification time.
        File cacheFile = PhotoTestSupport.file("DCIM/.thumbnails/.thumbdata3-1967290299", 3 * DAY, cache.toByteArray());
        photo("DCIM/Camera/a.jpg", HOUR);
        DevicePhotoActivity screen = Robolectric.buildActivity(DevicePhotoActivity.class).setup().get();
        waitUntil(() -> screen.scanStatus == 4);
        ShadowLooper.idleMainLooper();
        // setup runs the whole lifecycle, and a finished scan opens on the thumbnail source, so
        // the count is the two carved images, not a.jpg.
        assertEquals("2 files found", text(screen, R.id.tv_scan_num_all));
        List<PhotoFile> rows = screen.photoAdapter.getData();
        // Both carved images share the cache file's time, so there is one header plus two rows.
        assertEquals(3, rows.size());
        for (int i = 1; i <= 2; i++) {
            assertEquals(cacheFile.lastModified(), rows.get(i).getDateModified());
            byte[] carved = Files.readAllBytes(new File(rows.get(i).getPath()).toPath());
            assertTrue(java.util.Arrays.equals(red, carved) || java.util.Arrays.equals(blue, carved));
        }
        // Each carved image is written to a file of its own.
        assertFalse(rows.get(1).getPath().equals(rows.get(2).getPath()));
    }

    /**
     * Opens the date dialog for field, sets the DatePicker to the day of millis and confirms.
     * Calendar months are zero-based, as DatePicker expects, so no shift is needed.
     */
    private static void pickDate(View field, long millis) {
        field.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        ((DatePicker) picker.findViewById(R.id.dp_scan_date)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.ib_date_picker_confirm).performClick();
    }

    /**
     * Encodes an 8 by 8 image of one colour as JPEG; i % 8 and i / 8 walk the 64 pixels row by
     * row. Different colours give different bytes, which lets the carving test tell the two images
     * apart.
     */
    private static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
