/*
 * Checks that WelcomeActivity, given a stored signed-in user, fetches that user again from the
 * local NxzServer, saves the result and moves on to MainActivity.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dalnonia.nxz.common.model.NxzUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Before
    public void setUp() throws Exception {
        PrivacyManager.getInstance().init(RuntimeEnvironment.getApplication());
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void startRefreshesTheStoredUserFromTheServerThenOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NxzUser stored = TestAccounts.signIn("13700137000");
        // Set to 1 and saved so that a login_time refreshed from the server shows up as larger.
        stored.login_time = 1;
        PrivacyManager.getInstance().saveUser(stored, app);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The refresh is a network round trip, so the test waits for the activity to finish.
        TestSupport.waitUntil(() -> welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        NxzUser refreshed = PrivacyManager.getInstance().getUser();
        assertEquals(stored.uid, refreshed.uid);
        assertTrue(refreshed.login_time > 1);
        // The refreshed user is what a restart reads back.
        PrivacyManager restarted = new PrivacyManager();
        // A new PrivacyManager reads only storage, which proves the refreshed user was saved and
        // not just held in memory.
        restarted.init(app);
        assertTrue(restarted.getUser().login_time > 1);
    }
}
