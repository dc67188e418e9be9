/*
 * Shows one audio file's date, time and size, plays it, and lets the user recover it into the
 * app's recovery folder. The file arrives as the "audio" extra set by launch, and onCreate reads
 * it, builds the views, then subscribes to AudioVM's operation state. Each RecoveryProgress posted
 * there changes the recovery button, a toast or the finish dialog. A recovery tap goes to login,
 * then to the payment page, and only then to recovery, and a successful return from payment also
 * starts recovery.
 */
package com.dalnonia.nxz.main.audio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.audio.player.MAudioPlayer;
import com.dalnonia.nxz.main.audio.vm.AudioVM;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.search.model.AudioFile;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPaths;
import unnamed.EventTracker;
import unnamed.FormatUtils;
import unnamed.PrivacyManager;
import unnamed.RecoveryProgress;

public class AudioPreviewActivity extends BaseActivity implements View.OnClickListener, MAudioPlayer.ErrorListener {

    /**
     * Stores the file under "audio", the key readAudioFromIntent reads back with
     * getParcelableExtra, so AudioFile must be Parcelable.
     */
    public static void launch(Context context, AudioFile audioFile) {
        Intent intent = new Intent(context, AudioPreviewActivity.class);
        intent.putExtra("audio", audioFile);
        context.startActivity(intent);
    }

    /**
     * audioPlayer is assigned only when initViews finds a file, which is why onDestroy checks it
     * for null.
     */
    public MAudioPlayer audioPlayer;
    public AudioVM viewModel;
    public AudioFile audioFile;
    public Button recoveryButton;
    public TextView previewHint;

    /**
     * Leaves audioFile null when there is no intent or no "audio" extra, and initViews then
     * finishes the screen.
     */
    public final void readAudioFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            audioFile = intent.getParcelableExtra("audio");
        }
    }

    /**
     * Must run after initViews, because the observer writes to recoveryButton, which initViews
     * looks up. The ViewModel is scoped to this activity, so LiveData hands its latest value to
     * the new observer.
     */
    public final void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(AudioVM.class);
        viewModel.getOperationState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress progress) {
                // State 5, posted when copying starts, matches no case and leaves the screen
                // unchanged.
                int status = progress.getState();
                // 1: started, 2: progress, 3: cancelled, 4: finished, 6: storage limit reached
                switch (status) {
                    case 1:
                        // While disabled the button ignores taps, so no second recovery starts
                        // until state 4 enables it again.
                        recoveryButton.setEnabled(false);
                        break;
                    case 4:
                        showRecoveryFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    case 3:
                        showToastRes(R.string.recovery_cancel);
                        break;
                    case 2: {
                        int total = progress.getTotal();
                        // Multiplying before dividing keeps whole-number division from dropping to
                        // 0; for example, 3 finished of 8 gives 300 / 8 = 37 percent.
                        int percent = progress.getFinishedCount() * 100 / total;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), percent));
                        break;
                    }
                    case 6: {
                        // The overflow index holds the maxCount the manager reported, and one is
                        // added for display, so 49 is shown as 50.
                        int maxCount = progress.getOverflowIndex() + 1;
                        showToast(String.format(getString(R.string.storage_overflow), maxCount));
                        break;
                    }
                }
            }
        });
    }

    public final void initViews() {
        // Returning here skips all view setup, but onCreate still goes on to observeViewModel.
        if (audioFile == null) {
            finish();
            return;
        }
        ImageButton ibBack = findViewById(R.id.ib_back_audio_preview);
        ibBack.setOnClickListener(this);

        TextView tvDate = findViewById(R.id.tv_audio_date);
        tvDate.setText(FormatUtils.formatDate(audioFile.getDateModified()));
        TextView tvTime = findViewById(R.id.tv_audio_time);
        tvTime.setText(FormatUtils.formatTime(audioFile.getDateModified()));
        TextView tvSize = findViewById(R.id.tv_audio_size);
        tvSize.setText(FormatUtils.formatSize(audioFile.getSize()));

        recoveryButton = findViewById(R.id.btn_recovery_audio_preview);
        recoveryButton.setOnClickListener(this);
        previewHint = findViewById(R.id.tv_audio_preview);
        // 3: audio membership type
        if (!PrivacyManager.getInstance().hasMembership(3)) {
            previewHint.setVisibility(View.VISIBLE);
        } else {
            previewHint.setVisibility(View.GONE);
        }

        audioPlayer = findViewById(R.id.audio_player);
        audioPlayer.setOnErrorListener(this);
        // Load or playback errors come back through onError, which closes the screen.
        audioPlayer.load(audioFile.getPath());
    }

    /**
     * A new dialog is built each time recovery finishes, and it shows the recovery folder in the
     * recovery_path format. Its confirm button dismisses it.
     */
    public final void showRecoveryFinishDialog() {
        View v = View.inflate(this, R.layout.dialog_recovery_finish, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setContentView(v);
        BaseDialog dialog = builder.build();
        TextView tvPath = v.findViewById(R.id.tv_dialog_recovery_finish_path);
        tvPath.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));
        View btnConfirm = v.findViewById(R.id.btn_dialog_recovery_finish_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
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
        // 274: returning from the membership purchase page
        if (requestCode == 274 && resultCode == RESULT_OK) {
            // Membership is checked again even after RESULT_OK. On success the hint is hidden and
            // recovery starts at once, as in the member branch of onClick.
            if (PrivacyManager.getInstance().hasMembership(3)) {
                previewHint.setVisibility(View.GONE);
                List<AudioFile> audios = new ArrayList<>();
                audios.add(audioFile);
                viewModel.recoverFiles(audios);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back_audio_preview:
                onBackPressed();
                break;
            case R.id.btn_recovery_audio_preview:
                // Logged on every tap, before any login or membership check.
                EventTracker.trackEvent(this, "Voice_Play_immediately_resume");
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    // Login is started without a request code, so onActivityResult never sees it
                    // and recovery does not begin on return.
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                } else if (!PrivacyManager.getInstance().hasMembership(3)) {
                    Intent intent = new Intent(this, PayMemberActivity.class);
                    intent.putExtra("type", 3);
                    // Request code 274 is what onActivityResult matches to start recovery after
                    // payment.
                    startActivityForResult(intent, 274);
                } else {
                    List<AudioFile> audios = new ArrayList<>();
                    audios.add(audioFile);
                    viewModel.recoverFiles(audios);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLightStatusBar();
        setContentView(R.layout.activity_audio_preview);

        // The order matters: initViews needs audioFile, and the observer needs the button that
        // initViews finds.
        readAudioFromIntent();
        initViews();
        observeViewModel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        audioPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Non-members still see the file details, but playback is never started on resume.
        if (PrivacyManager.getInstance().hasMembership(3)) {
            audioPlayer.play();
        }
    }

    @Override
    public void onError() {
        showToastRes(R.string.audio_not_support);
        finish();
    }
}
