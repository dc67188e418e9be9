/*
 * Checks the "mine" tab of MainActivity signed out and then signed in. Signed out, it offers a
 * login marked as coming from "mine". For three saved users with different VIP entries, a pause
 * and resume must show the name, a shortened ID and the matching badge, and the avatar must load
 * from a local PNG. Each row then has to start its own screen. Starts are read one by one from the
 * Robolectric queue of started activities, so every click has to be followed by exactly one read.
 */
package com.dalnonia.nxz.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.mine.ui.AboutActivity;
import com.dalnonia.nxz.mine.ui.CommonProblemActivity;
import com.dalnonia.nxz.mine.ui.MemberActivity;
import com.dalnonia.nxz.mine.ui.SettingActivity;
import com.dalnonia.nxz.mine.ui.SuggestActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.JsonUtils;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    @Test
    public void loggedOutOffersLoginLoggedInShowsTheUserAndBadgeAndEveryRowOpensItsScreen() throws Exception {
        // The controller is kept so the screen can be paused and resumed after each user is saved.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(2).select();
        // Idling the looper lets the tab switch attach the mine fragment's view.
        ShadowLooper.idleMainLooper();
        shadowOf(main).getNextStartedActivity(); // MainActivity's own storage permission request
        // The third fragment is the one behind tab index 2, the mine tab.
        View mine = main.getSupportFragmentManager().getFragments().get(2).getView();
        TextView login = mine.findViewById(R.id.mine_login_now_tv);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.mine_user_name).getVisibility());
        login.performClick();
        // The "from" extra tells LoginActivity that the login was opened from the mine tab.
        assertEquals("mine", started(main, LoginActivity.class).getStringExtra("from"));

        // A real 60-pixel red PNG in the cache folder gives the avatar loader a local image to
        // decode.
        File head = new File(main.getCacheDir(), "head.png");
        Bitmap square = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(head)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The vips and badges arrays pair up by index: func 5 gives the super VIP badge, func 2
        // with expire_time 200 the common badge, and func 2 with expire_time 50, below login_time
        // 100, the no-VIP badge.
        String[] vips = {"{\"func\":5,\"expire_time\":200}", "{\"func\":2,\"expire_time\":200}", "{\"func\":2,\"expire_time\":50}"};
        int[] badges = {R.mipmap.icon_super_vip, R.mipmap.common_vip_icon, R.mipmap.icon_no_vip};
        for (int i = 0; i < vips.length; i++) {
            // The uid has 17 characters, and the ID label shows only the first 11: "u0123456789".
            NxzUser user = JsonUtils.fromJson("{\"uid\":\"u0123456789abcdef\",\"phone\":\"13800138000\",\"token\":\"t\","
                    + "\"login_time\":100,\"vips\":[" + vips[i] + "],\"third_user_info\":[{\"platform\":\"1\","
                    + "\"username\":\"Wei Xin\",\"head_img_url\":\"" + head.getPath() + "\"}]}", NxzUser.class);
            PrivacyManager.getInstance().saveUser(user, main);
            // The screen reads the newly saved user during this pause and resume, which the
            // assertions below depend on.
            controller.pause().resume();
            assertEquals(View.GONE, login.getVisibility());
            assertEquals("Wei Xin", ((TextView) mine.findViewById(R.id.mine_user_name)).getText().toString());
            assertEquals("ID: u0123456789", ((TextView) mine.findViewById(R.id.mine_user_id)).getText().toString());
            ImageView badge = mine.findViewById(R.id.mine_user_vip_iv);
            // getCreatedFromResId shows which mipmap the badge drawable was loaded from.
            assertEquals(badges[i], shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
        // The avatar comes from the user's head picture through Glide.
        ImageView avatar = mine.findViewById(R.id.mine_user_head);
        TestSupport.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // A three-character uid is shorter than the cut, so it is shown in full as "ID: u42".
        PrivacyManager.getInstance().saveUser(JsonUtils.fromJson("{\"uid\":\"u42\",\"phone\":\"13800138000\"}", NxzUser.class), main);
        controller.pause().resume();
        assertEquals("ID: u42", ((TextView) mine.findViewById(R.id.mine_user_id)).getText().toString());

        // rows and screens pair up by index: each row click must start the screen at the same
        // position.
        int[] rows = {R.id.mine_user_vip_ll, R.id.mine_problem_ll, R.id.mine_online_ask_ll, R.id.mine_suggest_ll,
                R.id.mine_about_ll, R.id.mine_setting_ll};
        Class<?>[] screens = {MemberActivity.class, CommonProblemActivity.class, CustomerServiceActivity.class,
                SuggestActivity.class, AboutActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            mine.findViewById(rows[i]).performClick();
            Intent intent = started(main, screens[i]);
            if (screens[i] == AboutActivity.class) {
                // The default of -1 makes a missing extra fail the check instead of passing as 0.
                assertEquals(0, intent.getIntExtra("type", -1));
            }
        }
    }

    /**
     * Takes the next started intent from the queue and fails if it targets a different class, so
     * each call uses up exactly one start.
     */
    private static Intent started(MainActivity main, Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
