/*
 * Shows the signed-in user's profile header and membership badge, and sends taps on its rows to
 * other screens. onCreateView inflates the layout, and onViewCreated passes it to initViews, which
 * stores the header views in fields and registers this fragment as the click listener. onResume
 * fills those fields again from PrivacyManager's current user each time the fragment comes back,
 * so a login or membership change made on another screen shows on return. onClick picks a screen
 * by the tapped view's id and, for some rows, also sends a tracking event. Fields read in onResume
 * must already be bound, which the lifecycle ensures because onViewCreated runs before onResume.
 */
package com.dalnonia.nxz.mine;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.dalvoro.base.component.BaseFragment;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.mine.ui.AboutActivity;
import com.dalnonia.nxz.mine.ui.CommonProblemActivity;
import com.dalnonia.nxz.mine.ui.MemberActivity;
import com.dalnonia.nxz.mine.ui.SettingActivity;
import com.dalnonia.nxz.mine.ui.SuggestActivity;

import unnamed.EventTracker;
import unnamed.PrivacyManager;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bound once in initViews and then rewritten in every onResume, so they must point at views of
     * the current layout.
     */
    public ImageView userHeadView, vipIconView;
    public TextView userNameView, userIdView, vipTextView, loginNowView;

    /**
     * Only views whose contents change later are kept in fields; the remaining rows just get this
     * fragment as their listener.
     */
    public final void initViews(View rootView) {
        userNameView = rootView.findViewById(R.id.mine_user_name);
        userHeadView = rootView.findViewById(R.id.mine_user_head);
        userIdView = rootView.findViewById(R.id.mine_user_id);

        loginNowView = rootView.findViewById(R.id.mine_login_now_tv);
        // The underline flag is added to the paint's flags, so the ones set earlier stay.
        loginNowView.getPaint().setFlags(loginNowView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginNowView.setOnClickListener(this);

        // The whole membership row takes the tap, while its icon and text are kept only so
        // onResume can change them.
        rootView.findViewById(R.id.mine_user_vip_ll).setOnClickListener(this);
        vipIconView = rootView.findViewById(R.id.mine_user_vip_iv);
        vipTextView = rootView.findViewById(R.id.mine_user_vip_tv);

        rootView.findViewById(R.id.mine_problem_ll).setOnClickListener(this);
        rootView.findViewById(R.id.mine_online_ask_ll).setOnClickListener(this);
        rootView.findViewById(R.id.mine_suggest_ll).setOnClickListener(this);
        rootView.findViewById(R.id.mine_about_ll).setOnClickListener(this);
        rootView.findViewById(R.id.mine_setting_ll).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every case opens one screen; the online ask, suggestion, about and settings rows also
        // send a tracking event, while the membership, problem and login taps do not.
        switch (view.getId()) {
            case R.id.mine_user_vip_ll: {
                startActivity(new Intent(getContext(), MemberActivity.class));
            }
            break;
            case R.id.mine_problem_ll:
                startActivity(new Intent(getContext(), CommonProblemActivity.class));
                break;
            case R.id.mine_online_ask_ll: {
                startActivity(new Intent(getContext(), CustomerServiceActivity.class));
                EventTracker.trackEvent(getContext(), "My_online_consultation");
            }
            break;
            case R.id.mine_suggest_ll: {
                startActivity(new Intent(getContext(), SuggestActivity.class));
                EventTracker.trackEvent(getContext(), "My__Suggestions_and_Complaints");
            }
            break;
            case R.id.mine_about_ll: {
                // Type 0 selects the about-us page in AboutActivity, the same page it shows when
                // the extra is missing.
                AboutActivity.launch(getActivity(), 0);
                EventTracker.trackEvent(getContext(), "My_about_us");
            }
            break;

            case R.id.mine_setting_ll:
                startActivity(new Intent(getContext(), SettingActivity.class));
                EventTracker.trackEvent(getContext(), "My_my_settings");
                break;
            case R.id.mine_login_now_tv:
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // Marks this fragment as the origin of the login request under the extra key
                // "from".
                intent.putExtra("from", "mine");
                startActivity(intent);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is the view that onViewCreated later receives and hands to initViews.
        return inflater.inflate(R.layout.fmt_mine, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onResume() {
        // Runs on every return to the fragment, not only the first time, so the header always
        // matches the latest user state.
        super.onResume();
        NxzUser nxzUser = PrivacyManager.getInstance().getUser();
        // A null user means nobody is signed in, which is handled by the else branch.
        if (nxzUser != null) {
            loginNowView.setVisibility(View.GONE);
            userNameView.setVisibility(View.VISIBLE);
            userIdView.setVisibility(View.VISIBLE);
            // At most the first 11 characters: "123456789012345" shows "ID: 12345678901", a
            // shorter ID shows whole.
            String uid = PrivacyManager.getInstance().getUser().uid;
            userIdView.setText("ID: " + uid.substring(0, Math.min(11, uid.length())));

            // Without third-party info the photo stays null, and Glide then shows the default head
            // icon, which is set as both placeholder and error image.
            String headPhoto = null;
            String displayName;
            // Third-party account info takes priority and gives both name and avatar; otherwise
            // the phone number becomes the name and no avatar is loaded.
            if (nxzUser.findThirdPartyInfo() != null) {
                headPhoto = nxzUser.findThirdPartyInfo().getHeadImgUrl();
                displayName = nxzUser.findThirdPartyInfo().getUsername();
            } else {
                displayName = nxzUser.getPhone();
            }

            userNameView.setText(displayName);
            // Tying the load to this fragment lets Glide cancel it when the fragment goes away,
            // and CircleCrop crops the image to a circle.
            Glide.with(MineFragment.this).load(headPhoto)
                    .placeholder(R.mipmap.default_user_head_icon)
                    .error(R.mipmap.default_user_head_icon)
                    .transform(new CircleCrop()).into(userHeadView);

            // level 5 is the super VIP, levels 1 to 4 are common VIPs
            if (PrivacyManager.getInstance().hasMembership(5)) {
                vipIconView.setImageResource(R.mipmap.icon_super_vip);
                vipTextView.setText(R.string.mine_vip_super_text);

            } else if (PrivacyManager.getInstance().hasMembership(1) || PrivacyManager.getInstance().hasMembership(2) || PrivacyManager.getInstance().hasMembership(3) || PrivacyManager.getInstance().hasMembership(4)) {
                vipIconView.setImageResource(R.mipmap.common_vip_icon);
                vipTextView.setText(R.string.mine_vip_common_text);
            } else {
                // Users without any membership get their own icon but the same text as common
                // members.
                vipIconView.setImageResource(R.mipmap.icon_no_vip);
                vipTextView.setText(R.string.mine_vip_common_text);
            }

        } else {
            // Signed out: the avatar is reset by hand, since no Glide load replaces it, and name
            // and ID are hidden while the membership row still responds to taps.
            loginNowView.setVisibility(View.VISIBLE);
            userHeadView.setImageResource(R.mipmap.default_user_head_icon);

            userNameView.setVisibility(View.GONE);
            userIdView.setVisibility(View.GONE);
            vipIconView.setImageResource(R.mipmap.icon_no_vip);
            vipTextView.setText(R.string.mine_vip_common_text);
        }
    }

}
