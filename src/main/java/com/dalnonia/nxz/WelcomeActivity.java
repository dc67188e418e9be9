/*
 * Decides at launch whether to refresh the stored session before leaving. With no stored user it
 * goes straight to MainActivity. Otherwise it asks WelcomeVM for the current user, stores a
 * non-null answer through PrivacyManager, and then opens MainActivity either way. openMain
 * finishes this activity, so Back does not return to it.
 */
package com.dalnonia.nxz;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.vm.WelcomeVM;
import com.dalvoro.base.component.BaseActivity;

import unnamed.PrivacyManager;

/** The launcher: refreshes a stored user from the server, then opens MainActivity. */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrivacyManager.getInstance().getUser() == null) {
            openMain();
            return;
        }
        WelcomeVM viewModel = new ViewModelProvider(this).get(WelcomeVM.class);
        viewModel.getUserLiveData().observe(this, new Observer<NxzUser>() {
            @Override
            public void onChanged(NxzUser user) {
                if (user != null) {
                    PrivacyManager.getInstance().saveUser(user, WelcomeActivity.this);
                }
                // A null user leaves the stored session as it was, but the app still moves on.
                openMain();
            }
        });
        viewModel.fetchCurrentUser();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
