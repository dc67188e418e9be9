/*
 * Help screen listing common problems, with three ways to get further help: dialing a phone line,
 * online customer service and the suggestion form. onCreate sets the layout first and then calls
 * initViews, which registers this activity on the four tappable views, sets the section title and
 * resets the questions in CommonProblemView. onClick then picks an action by the id of the tapped
 * view.
 */
package com.dalnonia.nxz.mine.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvoro.base.component.BaseActivity;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.common.widget.CommonProblemView;

public class CommonProblemActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Must run after setContentView, because each findViewById here would return null before the
     * layout is set.
     */
    public final void initViews() {
        findViewById(R.id.common_problem_back_btn).setOnClickListener(this);
        findViewById(R.id.common_problem_online_ll).setOnClickListener(this);
        findViewById(R.id.common_problem_phone_ll).setOnClickListener(this);
        findViewById(R.id.common_problem_suggest_ll).setOnClickListener(this);

        TextView textView = findViewById(R.id.tv_title_recovery_step);
        // The title comes from a string resource here instead of staying as the text in the
        // layout.
        textView.setText(R.string.common_problem_recovery);
        CommonProblemView commonProblemView = findViewById(R.id.common_problem_view);
        commonProblemView.resetQuestions();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_problem_phone_ll: {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:12345678900");
                intent.setData(data);
                startActivity(intent);
            }
            break;
            case R.id.common_problem_online_ll:
                startActivity(new Intent(this, CustomerServiceActivity.class));
                break;
            case R.id.common_problem_suggest_ll:
                startActivity(new Intent(this, SuggestActivity.class));
                break;
            case R.id.common_problem_back_btn:
                // The back button closes this screen the same way the system back key does.
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_common_problem);
        // Wiring happens once, when the screen is created.
        initViews();
    }
}
