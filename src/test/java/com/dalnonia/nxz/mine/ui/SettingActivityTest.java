/*
 * Follows a signed-in phone user from the Mine tab into SettingActivity, binds and then unbinds
 * WeChat against the test server, and logs out. After logout the Mine tab must show the login link
 * again. A PrivacyManager initialised afresh must hold no user and an empty token, and a
 * membership type set locally before logout must be gone after signing in again.
 */
package com.dalnonia.nxz.mine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.mine.MineFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final String PHONE = "13600136000";

    @Before
    public void setUp() throws Exception {
        // The shared PrivacyManager is initialised with the Robolectric application before the
        // server starts and any sign-in runs.
        PrivacyManager.getInstance().init(RuntimeEnvironment.getApplication());
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void bindAndUnbindWeChatThenLogoutShowsTheLoginLinkAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestAccounts.signIn(PHONE);
        // A membership type set only on the client; the last assertion proves it does not outlive
        // logout.
        PrivacyManager.getInstance().setMemberType(1);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        // The loop keeps the last MineFragment found; if none exists, mine stays null and the next
        // line throws NullPointerException.
        MineFragment mine = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            mine = fragment instanceof MineFragment ? (MineFragment) fragment : mine;
        }
        assertEquals(View.GONE, mine.loginNowView.getVisibility());

        mine.getView().findViewById(R.id.mine_setting_ll).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped as it would be when covered by settings, so
        // restart().resume() later replays the callbacks that refresh the Mine tab.
        mainController.pause().stop();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals("V1.1.7", ((TextView) activity.findViewById(R.id.setting_version_name)).getText().toString());
        // A freshly signed-in account starts with WeChat unbound.
        assertFalse(activity.wechatBindSwitch.isChecked());

        // Bind: the WeChat sign-in stand-in's code goes to the server.
        activity.bindWechatButton.performClick();
        // Binding is answered by the server asynchronously, so the test polls the switch.
        TestSupport.waitUntil(() -> activity.wechatBindSwitch.isChecked());
        assertEquals(activity.getString(R.string.bind_wechat_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(PrivacyManager.getInstance().getUser().findThirdPartyInfo());

        // Unbind through dialog_unbind_wechat.
        activity.bindWechatButton.performClick();
        // The same button now opens the unbind confirmation dialog, because the account is bound.
        ShadowDialog.getLatestDialog().findViewById(R.id.unbind_wechat_ok).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.mine_setting_unbind_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.wechatBindSwitch.isChecked());
        assertNull(PrivacyManager.getInstance().getUser().findThirdPartyInfo());

        activity.logoutButton.performClick();
        assertTrue(activity.isFinishing());
        mainController.restart().resume();
        assertEquals(View.VISIBLE, mine.loginNowView.getVisibility());
        assertEquals(View.GONE, mine.userIdView.getVisibility());
        // A new instance initialised from the application shows that the user and token were
        // cleared from storage, not only from the singleton in memory.
        PrivacyManager restarted = new PrivacyManager();
        restarted.init(app);
        assertNull(restarted.getUser());
        assertEquals("", restarted.getToken());
        // The grant made here before logout is gone for the next sign-in.
        TestAccounts.signIn(PHONE);
        // Signing the same phone in again yields no membership of type 1.
        assertFalse(PrivacyManager.getInstance().hasMembership(1));
    }
}
