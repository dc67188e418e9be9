/*
 * Tests the feedback form. One test opens it from the FAQ screen and requests a code for a phone.
 * It submits a code the server did not issue and expects code_error with no feedback stored, then
 * submits the real code and expects the form to finish and the server to hold the content and
 * phone. The other tests check that recreating the form after a code request keeps the phone, and
 * that destroying it with a fragment on the back stack completes.
 */
package com.dalnonia.nxz.mine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nxzserver.NxzServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {
    private static final String PHONE = "13900139000";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void feedbackFromTheFaqIsSentWithItsCodeAndAWrongCodeIsRefused() throws Exception {
        CommonProblemActivity faq = Robolectric.buildActivity(CommonProblemActivity.class).setup().get();
        faq.findViewById(R.id.common_problem_suggest_ll).performClick();
        Intent intent = shadowOf(faq).getNextStartedActivity();
        assertEquals(SuggestActivity.class.getName(), intent.getComponent().getClassName());
        SuggestActivity activity = Robolectric.buildActivity(SuggestActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.suggest_et)).setText("The scan missed my photos");
        ((EditText) activity.findViewById(R.id.suggest_phone_et)).setText(PHONE);
        activity.findViewById(R.id.suggest_request_code_btn).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.pay_reserve_code_success).equals(ShadowToast.getTextOfLatestToast()));
        // Reads the code the test server issued for this phone.
        String code = NxzServer.lastCode(PHONE);
        EditText codeInput = activity.findViewById(R.id.suggest_code_et);

        // Uses whichever of two fixed codes differs from the issued one, so this submission is
        // wrong in every case.
        codeInput.setText("000000".equals(code) ? "111111" : "000000");
        activity.findViewById(R.id.suggest_commit_btn).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // An empty list shows that the refused submission never reached the server.
        assertTrue(NxzServer.feedbacks().isEmpty());

        codeInput.setText(code);
        activity.findViewById(R.id.suggest_commit_btn).performClick();
        // Finishing is the sign that the submission succeeded; the success toast is checked after
        // it.
        TestSupport.waitUntil(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.suggest_commit_success), ShadowToast.getTextOfLatestToast());
        // Index 0 is this submission, since the list was empty before it.
        assertEquals("The scan missed my photos", NxzServer.feedbacks().get(0).get("content"));
        assertEquals(PHONE, NxzServer.feedbacks().get(0).get("phone"));
    }

    @Test
    public void turningTheScreenAfterTheCodeIsSentKeepsTheForm() throws Exception {
        ActivityController<SuggestActivity> controller = Robolectric.buildActivity(SuggestActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.suggest_phone_et)).setText(PHONE);
        controller.get().findViewById(R.id.suggest_request_code_btn).performClick();
        TestSupport.waitUntil(() -> controller.get().getString(R.string.pay_reserve_code_success).equals(ShadowToast.getTextOfLatestToast()));
        // Destroys and rebuilds the activity as a screen rotation does, so the phone text must
        // come back from saved state.
        controller.recreate();
        // Runs any work still posted from the earlier request, which would now reach the destroyed
        // instance.
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().isFinishing());
        assertEquals(PHONE, ((EditText) controller.get().findViewById(R.id.suggest_phone_et)).getText().toString());
    }

    @Test
    public void closingWithAFragmentOnTheBackStackEndsCleanly() {
        ActivityController<SuggestActivity> controller = Robolectric.buildActivity(SuggestActivity.class).setup();
        // A plain Fragment is added to the back stack, and its transaction is executed at once so
        // it is in place before teardown.
        controller.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "page").addToBackStack(null).commit();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // Pauses, stops and destroys in order; the test fails only if teardown throws or the
        // activity does not end destroyed.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
