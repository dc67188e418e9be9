/*
 * Shows ten question rows that each expand or collapse their own answer text and arrow icon, so
 * that at most one answer is open at a time. The field openedAnswerLayout records the open row.
 * Opening another row first clicks the recorded row, which closes it, and then records the new
 * one. A button shows or hides a container of extra questions, and on hiding it also closes an
 * open answer from questions 6 to 10. All listeners and fields are set up from the constructor, so
 * resetQuestions can be called any time after construction.
 */
package com.dalnonia.nxz.main.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;

public class CommonProblemView extends FrameLayout {
    /**
     * Toggles hideQuestionLayout, and its label switches between the view_hide and view_all
     * strings to match.
     */
    public Button showAllButton;
    /**
     * The container that showAllButton shows and hides; questions 6 to 10 are the ones its
     * collapse branch checks for an open answer.
     */
    public LinearLayout hideQuestionLayout;
    /**
     * Kept as a field rather than a local so resetQuestions can click it; its listener also reads
     * this field when it runs.
     */
    public LinearLayout question2Layout;
    /**
     * The question row whose answer is showing, or null when every answer is closed.
     */
    public LinearLayout openedAnswerLayout;

    public CommonProblemView(@NonNull Context context) {
        this(context,null);
    }

    public CommonProblemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CommonProblemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    /**
     * Each shorter constructor passes null or 0 down to here, so views are inflated and wired
     * whatever way the view is created.
     */
    public CommonProblemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Each row's answer and icon are held in final locals so the anonymous listeners can capture
     * them; the views stay reachable through those listeners after this method returns.
     */
    public final void initViews(final Context context){
        // Passing this as the root attaches the inflated layout as a child and returns this view,
        // so every lookup below searches this widget's own subtree.
        View view = FrameLayout.inflate(context, R.layout.view_common_problem, this);
        final TextView answer1 = view.findViewById(R.id.tv_answer1);
        final ImageView icon1 = view.findViewById(R.id.iv_question1);
        final LinearLayout question1Layout = view.findViewById(R.id.ll_question1);
        question1Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any visibility other than GONE counts as open, so an INVISIBLE answer takes the
                // else branch and is closed.
                if (answer1.getVisibility() == GONE){
                    answer1.setVisibility(VISIBLE);
                    icon1.setImageResource(R.mipmap.icon_show);
                    // Clicking the previously open question runs its else branch, which hides that
                    // answer and sets openedAnswerLayout to null. The assignment below must
                    // therefore come after this call; if the two were swapped, the field would end
                    // up null while this answer is showing. The open layout is never question1Layout
                    // here, because an open question1Layout takes the else branch.
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question1Layout;
                }else {
                    answer1.setVisibility(GONE);
                    icon1.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer2 = view.findViewById(R.id.tv_answer2);
        final ImageView icon2 = view.findViewById(R.id.iv_question2);
        question2Layout = view.findViewById(R.id.ll_question2);
        question2Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer2.getVisibility() == GONE){
                    answer2.setVisibility(VISIBLE);
                    icon2.setImageResource(R.mipmap.icon_show);
                    // Uses the same close-then-record order as question 1, so openedAnswerLayout
                    // ends up pointing at question2Layout.
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question2Layout;
                }else {
                    answer2.setVisibility(GONE);
                    icon2.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer3 = view.findViewById(R.id.tv_answer3);
        final ImageView icon3 = view.findViewById(R.id.iv_question3);
        final LinearLayout question3Layout = view.findViewById(R.id.ll_question3);
        question3Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer3.getVisibility() == GONE){
                    answer3.setVisibility(VISIBLE);
                    icon3.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question3Layout;
                }else {
                    answer3.setVisibility(GONE);
                    icon3.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        // Questions 3 to 10 repeat the same toggle, each with its own answer, icon and row.
        final TextView answer4 = view.findViewById(R.id.tv_answer4);
        final ImageView icon4 = view.findViewById(R.id.iv_question4);
        final LinearLayout question4Layout = view.findViewById(R.id.ll_question4);
        question4Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer4.getVisibility() == GONE){
                    answer4.setVisibility(VISIBLE);
                    icon4.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question4Layout;
                }else {
                    answer4.setVisibility(GONE);
                    icon4.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer5 = view.findViewById(R.id.tv_answer5);
        final ImageView icon5 = view.findViewById(R.id.iv_question5);
        final LinearLayout question5Layout = view.findViewById(R.id.ll_question5);
        question5Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer5.getVisibility() == GONE){
                    answer5.setVisibility(VISIBLE);
                    icon5.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question5Layout;
                }else {
                    answer5.setVisibility(GONE);
                    icon5.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        // Questions 6 to 10 are the rows that the collapse branch of showAllButton closes if one
        // of them is open.
        final TextView answer6 = view.findViewById(R.id.tv_answer6);
        final ImageView icon6 = view.findViewById(R.id.iv_question6);
        final LinearLayout question6Layout = view.findViewById(R.id.ll_question6);
        question6Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer6.getVisibility() == GONE){
                    answer6.setVisibility(VISIBLE);
                    icon6.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question6Layout;
                }else {
                    answer6.setVisibility(GONE);
                    icon6.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer7 = view.findViewById(R.id.tv_answer7);
        final ImageView icon7 = view.findViewById(R.id.iv_question7);
        final LinearLayout question7Layout = view.findViewById(R.id.ll_question7);
        question7Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer7.getVisibility() == GONE){
                    answer7.setVisibility(VISIBLE);
                    icon7.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question7Layout;
                }else {
                    answer7.setVisibility(GONE);
                    icon7.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer8 = view.findViewById(R.id.tv_answer8);
        final ImageView icon8 = view.findViewById(R.id.iv_question8);
        final LinearLayout question8Layout = view.findViewById(R.id.ll_question8);
        question8Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer8.getVisibility() == GONE){
                    answer8.setVisibility(VISIBLE);
                    icon8.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question8Layout;
                }else {
                    answer8.setVisibility(GONE);
                    icon8.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer9 = view.findViewById(R.id.tv_answer9);
        final ImageView icon9 = view.findViewById(R.id.iv_question9);
        final LinearLayout question9Layout = view.findViewById(R.id.ll_question9);
        question9Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer9.getVisibility() == GONE){
                    answer9.setVisibility(VISIBLE);
                    icon9.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question9Layout;
                }else {
                    answer9.setVisibility(GONE);
                    icon9.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        final TextView answer10 = view.findViewById(R.id.tv_answer10);
        final ImageView icon10 = view.findViewById(R.id.iv_question10);
        final LinearLayout question10Layout = view.findViewById(R.id.ll_question10);
        question10Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer10.getVisibility() == GONE){
                    answer10.setVisibility(VISIBLE);
                    icon10.setImageResource(R.mipmap.icon_show);
                    if (openedAnswerLayout != null)
                        openedAnswerLayout.performClick();
                    openedAnswerLayout = question10Layout;
                }else {
                    answer10.setVisibility(GONE);
                    icon10.setImageResource(R.mipmap.icon_hide);
                    openedAnswerLayout = null;
                }
            }
        });
        // These are assigned after the question listeners but before any click can happen; the
        // button listener reads the fields only when it is clicked.
        hideQuestionLayout = view.findViewById(R.id.ll_hide_question);
        showAllButton = view.findViewById(R.id.btn_show_all_question);
        showAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A GONE container is the collapsed state; expanding it changes the label so the
                // next click collapses it again.
                if (hideQuestionLayout.getVisibility() == GONE){
                    hideQuestionLayout.setVisibility(VISIBLE);
                    showAllButton.setText(context.getString(R.string.view_hide));
                }else {
                    // The equality checks compare view identity. Clicking an open row among 6 to
                    // 10 runs its else branch, which hides the answer and sets openedAnswerLayout
                    // to null. An open answer among questions 1 to 5 stays open.
                    hideQuestionLayout.setVisibility(GONE);
                    //收起全部时，若展开子问题需要收起
                    if (openedAnswerLayout != null && (openedAnswerLayout.equals(question6Layout) || openedAnswerLayout.equals(question7Layout) || openedAnswerLayout.equals(question8Layout) || openedAnswerLayout.equals(question9Layout) || openedAnswerLayout.equals(question10Layout)))
                        openedAnswerLayout.performClick();
                    showAllButton.setText(context.getString(R.string.view_all));
                }
            }
        });
    }

    /**
     * Does nothing while the container is visible. Otherwise the click expands the container and
     * sets the label to view_hide, and the button is then hidden so the container stays expanded.
     * Clicking question 2 toggles it: it opens if closed, closing any other open answer, and it
     * closes if already open.
     */
    public void resetQuestions(){
        if (hideQuestionLayout.getVisibility() == GONE){
            showAllButton.performClick();
            showAllButton.setVisibility(GONE);
            question2Layout.performClick();
        }
    }
}
