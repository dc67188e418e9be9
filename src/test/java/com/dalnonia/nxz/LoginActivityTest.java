/*
 * Runs LoginActivity against the local NxzServer: SMS code login, a rejected code and bad phone
 * numbers, and WeChat login followed by binding a phone in a dialog. Each test initialises
 * PrivacyManager and starts the server before the activity is built. The server is stopped
 * afterwards so the next test can start it on the same port. Server replies arrive off the main
 * thread, so outcomes are awaited with TestSupport.waitUntil rather than asserted at once.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalnonia.nxz.common.model.NxzUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import nxzserver.NxzServer;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * An 11-digit number; the second test shows that a 10-digit one is refused.
     */
    private static final String PHONE = "13800138000";
    private Application app;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PrivacyManager.getInstance().init(app);
        TestSupport.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    /**
     * Types the phone into the input that belongs to the given code button, either the main
     * screen's or the bind dialog's. It then clicks the button and waits for the success toast
     * that the server's reply brings.
     */
    private void sendCode(int codeButton, String phone) throws Exception {
        ((EditText) find(codeButton == R.id.login_code_btn ? R.id.login_phone_input_et
                : R.id.dialog_login_phone_input_et)).setText(phone);
        find(codeButton).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.pay_reserve_code_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The view in the activity or, failing that, in the latest dialog. */
    private View find(int id) {
        View view = activity.findViewById(id);
        // Falls back to the latest dialog so the same helper serves the bind dialog, whose views
        // are not in the activity's own hierarchy.
        return view != null ? view : ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void phoneAndSmsCodeLoginStoresTheUserAndOpensMainActivity() throws Exception {
        sendCode(R.id.login_code_btn, PHONE);
        assertNotNull(NxzServer.lastCode(PHONE));
        assertFalse(activity.codeButton.isEnabled());
        // After sending, the button is disabled and counts down from 60 seconds, shown as 60S.
        assertEquals("60S", activity.codeButton.getText().toString());
        // Advancing the main looper's clock by 60 seconds runs the countdown to its end, which
        // re-enables the button and restores its label.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(activity.codeButton.isEnabled());
        assertEquals(activity.getString(R.string.pay_reserve_code_text), activity.codeButton.getText().toString());

        // The policy box is unticked: confirm opens the policy dialog, whose Agree ticks the box.
        activity.codeInput.setText(NxzServer.lastCode(PHONE));
        activity.confirmButton.performClick();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        policy.findViewById(R.id.welcome_policy_agree).performClick();
        assertTrue(activity.policyCheckBox.isChecked());
        // Agreeing to the policy only ticks the box; it does not also submit the login.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.confirmButton.performClick();
        TestSupport.waitUntil(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        NxzUser user = PrivacyManager.getInstance().getUser();
        assertEquals(PHONE, user.getPhone());

        // A restart reads the same user and token back from storage.
        PrivacyManager restarted = new PrivacyManager();
        // A fresh PrivacyManager has no in-memory state, so these values come from what saveUser
        // persisted.
        restarted.init(app);
        assertEquals(PHONE, restarted.getUser().getPhone());
        assertEquals(user.uid, restarted.getUser().uid);
        assertEquals(user.getToken(), restarted.getToken());
        assertTrue(restarted.isLoggedIn());
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndABadPhoneIsRefused() throws Exception {
        // Ticked first so the policy dialog does not interfere with the checks below.
        activity.policyCheckBox.setChecked(true);
        // An empty phone and a 10-digit phone both get the same error toast.
        for (String phone : new String[]{"", "1380013800"}) {
            activity.phoneInput.setText(phone);
            activity.codeButton.performClick();
            assertEquals(activity.getString(R.string.pay_reserve_error), ShadowToast.getTextOfLatestToast());
        }
        sendCode(R.id.login_code_btn, PHONE);
        // Picks a code that cannot equal the one the server sent.
        activity.codeInput.setText("000000".equals(NxzServer.lastCode(PHONE)) ? "111111" : "000000");
        activity.confirmButton.performClick();
        TestSupport.waitUntil(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A failed login stores no user and leaves the screen open.
        assertNull(PrivacyManager.getInstance().getUser());
    }

    @Test
    public void weChatLoginWithoutPhoneAsksForOneAndBindsIt() throws Exception {
        activity.wechatButton.performClick();
        // Waits until the WeChat login reply is stored. That user has third-party info but no
        // phone, and the bind dialog is expected to be showing.
        TestSupport.waitUntil(() -> PrivacyManager.getInstance().getUser() != null);
        NxzUser wechatUser = PrivacyManager.getInstance().getUser();
        assertNull(wechatUser.getPhone());
        assertNotNull(wechatUser.findThirdPartyInfo());
        Dialog bind = ShadowDialog.getLatestDialog();
        assertTrue(bind.isShowing());
        assertNotNull(bind.findViewById(R.id.dialog_login_code_btn));

        sendCode(R.id.dialog_login_code_btn, PHONE);
        ((EditText) bind.findViewById(R.id.dialog_login_code_input_et)).setText(NxzServer.lastCode(PHONE));
        bind.findViewById(R.id.dialog_login_confirm_btn).performClick();
        TestSupport.waitUntil(() -> activity.isFinishing());
        NxzUser user = PrivacyManager.getInstance().getUser();
        assertEquals(PHONE, user.getPhone());
        // Same uid: binding adds the phone to the WeChat account instead of creating another user.
        assertEquals(wechatUser.uid, user.uid);
        assertNotNull(user.findThirdPartyInfo());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
