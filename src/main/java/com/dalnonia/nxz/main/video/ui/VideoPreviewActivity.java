/*
 * Shows one video taken from the Intent: its date, time and size, a player, and a recovery button
 * that depends on login and hasMembership(2). onCreate reads the extra, builds the views and then
 * subscribes to VideoVM's recovery LiveData, whose state codes drive the button text, toasts and a
 * finish dialog. A click opens login, opens PayMemberActivity for a result, or asks the view model
 * to recover a one-item list, and onActivityResult finishes the payment path. The player is
 * started in initViews and onResume, paused in onPause and released in onDestroy.
 */
package com.dalnonia.nxz.main.video.ui;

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
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.nxz.main.video.player.VideoPlayer;
import com.dalnonia.nxz.main.video.vm.VideoVM;
import com.dalnonia.search.model.VideoFile;

import java.util.ArrayList;
import java.util.List;

import unnamed.RecoveryProgress;
import unnamed.FormatUtils;
import unnamed.AppPaths;
import unnamed.PrivacyManager;
import unnamed.EventTracker;
import unnamed.LogUtil;

/**
 * 视频预览
 */
public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only from the "video" extra; a null value makes initViews close the screen.
     */
    public VideoFile videoFile;
    /**
     * Null until initViews reaches it, which is why the lifecycle methods check it first.
     */
    public VideoPlayer videoPlayer;
    public TextView previewHintView;
    public Button recoveryButton;
    public VideoVM videoVM;

    /**
     * Pairs with readVideoFromIntent: both use the "video" key, so changing it in one place breaks
     * the other.
     */
    public static void start(Context context, VideoFile video) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("video", video);
        context.startActivity(intent);
    }

    /**
     * 拿到文件
     */
    public final void readVideoFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the extra is missing; initViews handles that by finishing.
            videoFile = intent.getParcelableExtra("video");
        }
    }

    /**
     * 监听状态改变
     */
    public final void observeRecoveryState() {
        // Scoped to this activity, so onClick and onActivityResult reach the same instance, and
        // its LiveData survives configuration changes.
        videoVM = new ViewModelProvider(this).get(VideoVM.class);
        // Tied to this activity's lifecycle, so updates arrive only while it is started; values
        // sent with postValue can merge, so a quick run of progress updates may show only the last
        // one.
        videoVM.getRecoveryState().observe(this, new Observer<RecoveryProgress>() {
            @Override
            public void onChanged(RecoveryProgress recoveryProgress) {
                // State 5, posted by VideoVM when copying begins, has no case here and changes
                // nothing.
                switch (recoveryProgress.getState()) {
                    //开始
                    case 1:
                        recoveryButton.setEnabled(false);
                        break;
                    //进度
                    case 2:
                        int total = recoveryProgress.getTotal();
                        // Multiplying before dividing keeps the percent: 3 of 8 done gives 300 / 8
                        // = 37, whereas 3 / 8 * 100 would be 0 in integer math.
                        int progress = recoveryProgress.getFinishedCount() * 100 / total;
                        recoveryButton.setText(String.format(getString(R.string.recovery_percent), progress));
                        break;
                    //取消
                    case 3:
                        showToastRes(R.string.recovery_cancel);
                        // The button disabled at state 1 is given back, as at state 4.
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    //完成
                    case 4:
                        showFinishDialog();
                        recoveryButton.setText(R.string.recovery_now);
                        recoveryButton.setEnabled(true);
                        break;
                    //存储空间不足
                    case 6:
                        int count = recoveryProgress.getOverflowIndex();
                        // The overflow index is shown one-based, so index 0 appears as 1.
                        showToast(String.format(getString(R.string.storage_overflow), (count + 1)));
                        break;
                }
            }
        });

    }

    /**
     * 展示完成弹窗
     */
    public final void showFinishDialog() {
        // Inflated without a parent; the dialog receives it through setContentView.
        View view = View.inflate(this, R.layout.dialog_recovery_finish, null);

        BaseDialog.Builder dialogBuilder = new BaseDialog.Builder(this);
        dialogBuilder.setContentView(view);
        BaseDialog dialog = dialogBuilder.build();

        TextView pathView = view.findViewById(R.id.tv_dialog_recovery_finish_path);
        // Shows the same AppPaths.RECOVERY_PATH that VideoVM.recoverFiles passes as its target
        // folder.
        pathView.setText(String.format(getString(R.string.recovery_path), AppPaths.RECOVERY_PATH));

        view.findViewById(R.id.btn_dialog_recovery_finish_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The listener can close the dialog because the local is effectively
                        // final.
                        dialog.dismiss();
                    }
                });
        dialog.showDialog();
    }

    /**
     * 初始化页面
     */
    public final void initViews() {
        // finish() only ends the screen later; onCreate still goes on to observeRecoveryState
        // after this return.
        if (videoFile == null) {
            finish();
            return;
        }

        ImageButton backButton = findViewById(R.id.ib_back_video_preview);
        backButton.setOnClickListener(this);

        //视频日期
        TextView videoDate = findViewById(R.id.tv_video_date);
        // Date and time both come from the same modification timestamp, formatted two ways.
        videoDate.setText(FormatUtils.formatDate(videoFile.getDateModified()));

        //视频时间
        TextView videoTime = findViewById(R.id.tv_video_time);
        videoTime.setText(FormatUtils.formatTime(videoFile.getDateModified()));

        //视频大小
        TextView videoSize = findViewById(R.id.tv_video_size);
        videoSize.setText(FormatUtils.formatSize(videoFile.getSize()));

        // Kept in a field because the recovery observer rewrites its text and enabled state.
        recoveryButton = findViewById(R.id.btn_recovery_video_preview);
        recoveryButton.setOnClickListener(this);

        previewHintView = findViewById(R.id.tv_video_preview);


        // The hint shows whenever hasMembership(2) is false. onActivityResult hides it after a
        // successful payment.
        if (!PrivacyManager.getInstance().hasMembership(2)) {
            previewHintView.setVisibility(View.VISIBLE);
        } else {
            previewHintView.setVisibility(View.GONE);
        }

        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.setVideoFile(videoFile);
        // Playback starts here for every user. onResume restarts it only when hasMembership(2) holds.
        videoPlayer.start();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_video_preview);

        // Order matters: initViews needs videoFile from the extra, and the observer needs
        // recoveryButton from initViews.
        readVideoFromIntent();
        initViews();
        observeRecoveryState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //打开支付界面
            case R.id.btn_recovery_video_preview:
                EventTracker.trackEvent(this, "Video_Playing_resumes_immediately");
                // Login comes first. Payment is offered only to a logged-in user, and recovery
                // runs directly only when hasMembership(2) already holds.
                if (!PrivacyManager.getInstance().isLoggedIn()) {
                    //没有登录就先登录
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("from", "member");
                    startActivity(intent);
                } else {
                    List<VideoFile> list = new ArrayList<>();
                    // Recovery takes a list, so the single video is wrapped.
                    list.add(videoFile);
                    if (!PrivacyManager.getInstance().hasMembership(2)) {
                        Intent intent = new Intent(this, PayMemberActivity.class);
                        intent.putExtra("type", 2);
                        // This request code must match the check in onActivityResult.
                        startActivityForResult(intent, 0x112);
                    } else {
                        videoVM.recoverFiles(list);
                    }
                }

                break;
            case R.id.ib_back_video_preview:
                onBackPressed();
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debug("VideoPreview", "onActivityResult");
        // Any other request code, or a cancelled payment, leaves the screen as it is.
        if (requestCode == 0x112 && resultCode == RESULT_OK) {
            //会员
            if (PrivacyManager.getInstance().hasMembership(2)) {
                previewHintView.setVisibility(View.GONE);
                List<VideoFile> videoFiles = new ArrayList<>();
                videoFiles.add(videoFile);
                videoVM.recoverFiles(videoFiles);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.debug("VideoPreview", "onResume");
        // This also runs right after onCreate, so for members start() is called twice on first
        // display, while for others playback paused in onPause is not resumed.
        if (videoPlayer != null && PrivacyManager.getInstance().hasMembership(2)) {
            videoPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            // Playback is stopped before the player is released, and only if initViews got as far
            // as the player.
            videoPlayer.stopPlay();
            videoPlayer.release(true);
        }
    }
}
