/*
 * Checks the FAQ screen's expanding answers and its contact rows. The screen starts with every
 * question shown and answer 2 open. Opening question 7 closes answer 2 and sets its icon back to
 * icon_hide, and a second click closes 7. The phone row starts a dial intent and the online row
 * starts CustomerServiceActivity.
 */
package com.dalnonia.nxz.mine.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.common.widget.CommonProblemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonProblemActivityTest {
    @Test
    public void allQuestionsShowOneAnswerOpensAtATimeThePhoneRowDialsAndOnlineOpensCustomerService() {
        CommonProblemActivity faq = Robolectric.buildActivity(CommonProblemActivity.class).setup().get();
        CommonProblemView problems = faq.findViewById(R.id.common_problem_view);
        // Reads CommonProblemView's fields directly, so they must stay visible to this package.
        assertEquals(View.VISIBLE, problems.hideQuestionLayout.getVisibility());
        assertEquals(View.GONE, problems.showAllButton.getVisibility());
        assertEquals(View.VISIBLE, faq.findViewById(R.id.tv_answer2).getVisibility());

        faq.findViewById(R.id.ll_question7).performClick();
        assertEquals(View.VISIBLE, faq.findViewById(R.id.tv_answer7).getVisibility());
        assertEquals(View.GONE, faq.findViewById(R.id.tv_answer2).getVisibility());
        ImageView icon2 = faq.findViewById(R.id.iv_question2);
        // A drawable object can't be compared with a resource, so the shadow reports which
        // resource the icon was created from.
        assertEquals(R.mipmap.icon_hide, shadowOf(icon2.getDrawable()).getCreatedFromResId());
        faq.findViewById(R.id.ll_question7).performClick();
        assertEquals(View.GONE, faq.findViewById(R.id.tv_answer7).getVisibility());

        faq.findViewById(R.id.common_problem_phone_ll).performClick();
        Intent dial = shadowOf(faq).getNextStartedActivity();
        // Only the action and the tel scheme are checked, not the number dialled.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        faq.findViewById(R.id.common_problem_online_ll).performClick();
        assertEquals(CustomerServiceActivity.class.getName(),
                shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }
}
