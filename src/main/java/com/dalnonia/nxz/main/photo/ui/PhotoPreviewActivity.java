/*
 * Shows one photo passed in the launching intent, with its date, time and size. A watermark is
 * shown to users without membership type 1. The screen also lets the user recover that photo. A
 * tap on the recovery button first checks login, then membership, and only then asks PhotoVM to
 * recover a one-item list. The view model's progress LiveData drives the button: it is disabled on
 * start, shows a percentage while running, and is reset on finish or cancel, with a dialog or
 * toast along the way. onCreate must call loadPhotoFromIntent before initViews, which closes the
 * screen if no photo arrived.
 */
package com.dalnonia.nxz.main.photo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.nxz.main.photo.vm.PhotoVM;
import com.dalnonia.search.model.PhotoFile;

import java.util.ArrayList;
import java.util.List;

import unnamed.RecoveryProgress;
import unnamed.FormatUtils;
import unnamed.AppPaths;
import unnamed.PrivacyManager;
import unnamed.EventTracker;
import com.bumptech.glide.Glide;

public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {
    public Button recoveryButton;
    public ImageView watermarkView;
    public PhotoFile photo;
    public PhotoVM viewModel;

    public static void launch(Context context, PhotoFile file) {
        Intent intent = new Intent();
        intent.setClass(context, PhotoPreviewActivity.class);
        // The "photo" key must match the one loadPhotoFromIntent reads back as a Parcelable.
        intent.putExtra("photo", file);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_photo_preview);
        // The order matters: initViews reads photo, and the observer writes to recoveryButton,
        // which initViews assigns.
        loadPhotoFromIntent();
        initViews();
        observeViewModel();
    }

    public final void loadPhotoFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            photo = intent.getParcelableExtra("photo");
        }
    }

    public final void initViews() {
        if (photo == null) {
            // finish does not end onCreate, so the return keeps the view setup from running with a
            // null photo.
            finish();
            return;
        }

        ImageButton backButton = findViewById(R.id.ib_back_photo_preview);
        backButton.setOnClickListener(this);

        TextView dateText = findViewById(R.id.tv_photo_date);
        dateText.setText(FormatUtils.formatDate(photo.getDateModified()));
        TextView timeText = findViewById(R.id.tv_photo_time);
        timeText.setText(FormatUtils.formatTime(photo.getDateModified()));
        TextView sizeText = findViewById(R.id.tv_photo_size);
        sizeText.setText(FormatUtils.formatSize(photo.getSize()));

        ImageView photoImage = findViewById(R.id.iv_photo_preview);
        Glide.with(this).load(photo.getPath()).placeholder(R.mipmap.icon_photo_error).error(R.mipmap.icon_photo_error).into(
                photoImage);

        recoveryButton = findViewById(R.id.btn_recovery_photo_preview);
        recoveryButton.setOnClickListener(this);

        watermarkView = findViewById(R.id.iv_photo_watermark);
        // The watermark stays visible until membership type 1 is held; onActivityResult hides it
        // after a purchase.
        if (!PrivacyManager.getInstance().hasMembership(1)) {
            watermarkView.setVisibility(View.VISIBLE);
        } else {
            watermarkView.setVisibility(View.GONE);
        }
    }

    public final void observeViewModel() {
        // The view model is scoped to this activity, so the same PhotoVM and its progress survive
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(PhotoVM.class);
        viewModel.getProgressState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress recoveryProgress) {
                switch (recoveryProgress.getState()) {
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    case 2:
                        int total = recoveryProgress.getTotal();
                        int progress = recoveryProgress.getFinishedCount();

                        // The percentage is truncated by integer division: 2 of 3 finished gives
                        // 200 / 3 = 66. total must be non-zero when this state arrives.
                        int percent = progress * 100 / total;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), percent));
                        break;
                    case 4:
                        // The dialog shows where recovery points to, and then the button disabled
                        // in state 1 is given back.
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 3:
                        showToastRes(R.string.recovery_cancel);
                        // The button disabled at state 1 is given back, as at state 4.
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 6:
                        // The overflow index is zero-based, so index 0 is shown to the user as 1.
                        int number = recoveryProgress.getOverflowIndex() + 1;
                        showToast(String.format(getString(R.string.storage_overflow), number));
                        break;
                }
            }
        });
    }

    public final void showRecoveryFinishDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(dialogView);
        final BaseDialog dialog = builder.build();

        TextView pathText = dialogView.findViewById(R.id.tv_dialog_recovery_finish_path);
        // Fills AppPaths.RECOVERY_PATH into the recovery_path message.
        pathText.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));

        View confirmButton = dialogView.findViewById(R.id.btn_dialog_recovery_finish_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.showDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 274 is the request code onClick uses for PayMemberActivity. Recovery continues only if
        // membership type 1 is now held; otherwise nothing changes and the watermark stays.
        if (requestCode == 274 && resultCode == RESULT_OK) {
            if (PrivacyManager.getInstance().hasMembership(1)) {
                watermarkView.setVisibility(View.GONE);

                // Rebuilds the same one-item list as onClick, so a successful purchase resumes
                // recovery without another tap.
                List<PhotoFile> photos = new ArrayList<>();
                photos.add(photo);

                viewModel.recoverFiles(photos);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recovery_photo_preview:
                // The event is logged on every tap, before the login and membership checks.
                EventTracker.trackEvent(this, "Picture_Zoom_and_restore");
                // A user who is not logged in is sent to login with from=member and this tap ends
                // there, so they must tap again after signing in.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                    return;
                }

                List<PhotoFile> photos = new ArrayList<>();
                photos.add(photo);

                // A logged-in user without membership type 1 opens the purchase screen for a
                // result, which onActivityResult handles.
                if (!PrivacyManager.getInstance().hasMembership(1)) {
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 274);
                    return;
                }

                // Only users who are logged in and hold membership type 1 reach this call.
                viewModel.recoverFiles(photos);
                break;
            case R.id.ib_back_photo_preview:
                onBackPressed();
                break;
        }
    }
}
