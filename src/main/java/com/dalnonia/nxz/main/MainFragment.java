/*
 * Builds the home screen of a data-recovery app, routing each tile tap to a scanner, a feature
 * screen or a reserve/payment screen, and checking for and installing app updates. onViewCreated
 * binds the views first and only then starts observing MainVM, so the banner and anchor fields are
 * set before any LiveData callback uses them. Tiles that read local media first check storage
 * permission and otherwise fall back to requestStoragePermission. When the server reports a newer
 * version, showNewVersionDialog starts the download through the view model, follows its progress
 * LiveData, and hands the finished file to installApk.
 */
package com.dalnonia.nxz.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dalvoro.base.component.BaseFragment;
import com.dalvoro.base.dialog.BaseDialog;
import com.ms.banner.Banner;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.audio.ui.DeviceAudioActivity;
import com.dalnonia.nxz.main.common.model.BannerModel;
import com.dalnonia.nxz.main.common.model.VersionModel;
import com.dalnonia.nxz.main.common.ui.PayReserveActivity;
import com.dalnonia.nxz.main.common.vm.MainVM;
import com.dalnonia.nxz.main.doc.ui.DeviceDocActivity;
import com.dalnonia.nxz.mine.ui.AboutActivity;

import java.io.File;
import java.util.List;

import unnamed.BannerImageLoader;
import unnamed.EventTracker;
import unnamed.FileDirs;
import unnamed.PhotoScanner;
import unnamed.StoragePermissionChecker;
import unnamed.SystemCheckTask;
import unnamed.VideoScanner;

/**
 * Acts as its own click listener, so every tile registered in initViews lands in the single
 * onClick switch.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in observeViewModel and reused later by the update dialog to start the download and
     * read its progress, so the dialog can only open after the view has been created.
     */
    public MainVM mViewModel;

    /**
     * Filled from the banner LiveData; its indicator settings are applied once in initViews before
     * any pages arrive.
     */
    public Banner banner;
    /**
     * Serves both as the photo tile's click target and as the anchor view handed to the photo and
     * video scanners.
     */
    public LinearLayout photoLayout;
    /**
     * Anchor view passed to both system-check tasks.
     */
    public View bottomAnchor;

    // Offers to open the app settings when a storage permission can't be requested with a rationale;
    // otherwise asks for them again, and MainActivity answers the result
    public final void requestStoragePermission() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Stops at the first permission with no rationale to show, so the request at the end runs
        // only when both permissions report that a rationale can be shown. The platform also
        // returns false when the user has never been asked, so that case opens the settings dialog
        // as well.
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                View view = View.inflate(getActivity(), R.layout.dialog_permisson_setting, null);
                BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
                builder.setContentView(view);
                BaseDialog dialog = builder.build();
                view.findViewById(R.id.dialog_permission_left_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_permission_right_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Opens this app's details page in system settings, identified by a
                        // package: URI built from the running package name.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                // Not cancelable, so the dialog closes only through one of its two buttons.
                dialog.setCancelable(false);
                dialog.showDialog();
                return;
            }
        }
        ActivityCompat.requestPermissions(getActivity(), permissions, 0x1831);
    }

    @Override
    public void onClick(View v) {
        // Storage-backed tiles open locally only once permission is granted, while the other data
        // tiles go to PayReserveActivity with a numeric type. Every branch except the two system
        // checks logs its event after the action, whether or not permission was granted.
        switch (v.getId()) {
            case R.id.main_photo_ll:
                // Without permission no scanner opens; the permission flow starts instead, and the
                // user has to tap the tile again afterwards.
                if (StoragePermissionChecker.isGranted(getActivity())) {
                    new PhotoScanner(getActivity(), photoLayout).show();
                } else {
                    requestStoragePermission();
                }
                EventTracker.trackEvent(getContext(), "Home_Picture_Recovery");
                break;
            case R.id.main_service_btn:
                startActivity(new Intent(getActivity(), CustomerServiceActivity.class));
                EventTracker.trackEvent(getContext(), "Home_Online_Service");
                break;
            case R.id.main_wechat_ll:
                PayReserveActivity.launch(getActivity(), 1);
                EventTracker.trackEvent(getContext(), "Home_WeChat_Recovery");
                break;
            case R.id.main_sms_ll:
                PayReserveActivity.launch(getActivity(), 2);
                EventTracker.trackEvent(getContext(), "Home_SMS_Recovery");
                break;
            case R.id.main_video_ll:
                if (StoragePermissionChecker.isGranted(getActivity())) {
                    new VideoScanner(getActivity(), photoLayout).show();
                } else {
                    requestStoragePermission();
                }
                EventTracker.trackEvent(getContext(), "Home_Video_Recovery");
                break;
            case R.id.main_audio_btn:
                if (StoragePermissionChecker.isGranted(getActivity())) {
                    startActivity(new Intent(getActivity(), DeviceAudioActivity.class));
                } else {
                    requestStoragePermission();
                }
                EventTracker.trackEvent(getContext(), "Home_Voice_Recovery");
                break;
            case R.id.main_doc_btn:
                if (StoragePermissionChecker.isGranted(getActivity())) {
                    startActivity(new Intent(getActivity(), DeviceDocActivity.class));
                } else {
                    requestStoragePermission();
                }
                EventTracker.trackEvent(getContext(), "Home_File_Recovery");
                break;
            case R.id.main_wxid_ll:
                PayReserveActivity.launch(getActivity(), 6);
                EventTracker.trackEvent(getContext(), "Home_WXID_Friends");
                break;
            case R.id.main_calllog_ll:
                PayReserveActivity.launch(getActivity(), 4);
                EventTracker.trackEvent(getContext(), "Home_Call_History_Recovery");
                break;
            case R.id.main_contacts_ll:
                PayReserveActivity.launch(getActivity(), 3);
                EventTracker.trackEvent(getContext(), "Home_Contacts_Recovery");
                break;
            case R.id.main_udisk_ll:
                PayReserveActivity.launch(getActivity(), 5);
                EventTracker.trackEvent(getContext(), "Home_U_Disk_Recovery");
                break;
            case R.id.main_business_cover_ll:
                AboutActivity.launch(getActivity(), 1);
                EventTracker.trackEvent(getContext(), "Home_Business_Coverage");
                break;
            case R.id.main_business_cup_ll:
                AboutActivity.launch(getActivity(), 2);
                EventTracker.trackEvent(getContext(), "Home_Business_qualification");
                break;
            case R.id.main_about_us_ll:
                AboutActivity.launch(getActivity(), 0);
                EventTracker.trackEvent(getContext(), "Home_About_Us");
                break;
            case R.id.main_phone_system:
                // The third argument selects the check: 0 for the system tile, 1 for the lock
                // tile.
                new SystemCheckTask(getActivity(), bottomAnchor, 0).show();
                break;
            case R.id.main_phone_lock:
                new SystemCheckTask(getActivity(), bottomAnchor, 1).show();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_main, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before observing, because the observers dereference banner and the
        // click handlers use photoLayout and bottomAnchor.
        initViews(view);
        observeViewModel();
    }

    public final void observeViewModel() {
        // Scoped to this fragment, so the same MainVM instance survives configuration changes for
        // as long as the fragment lives.
        mViewModel = new ViewModelProvider(this).get(MainVM.class);
        mViewModel.getBanners().observe(getViewLifecycleOwner(), new Observer<List<BannerModel>>() {
            @Override
            public void onChanged(List<BannerModel> bannerModels) {
                // Keeps every page alive off screen. For example, 4 banners give a limit of 4, so
                // swiping never rebuilds a page.
                banner.setOffscreenPageLimit(bannerModels.size());
                banner.setPages(bannerModels, new BannerImageLoader());
                banner.setAutoPlay(true);
                // Auto-play advances to the next page every 3000 ms.
                banner.setDelayTime(3000);
                banner.start();
            }
        });
        mViewModel.getVersion().observe(getViewLifecycleOwner(), new Observer<VersionModel>() {
            @Override
            public void onChanged(VersionModel versionModel) {
                if (versionModel != null) {
                    // The running build is treated as version code 27. A server code of 28 opens
                    // the update dialog, while 27 or lower does nothing.
                    int currentCode = 27;
                    if (versionModel.getVersionCode() > currentCode) {
                        showNewVersionDialog(versionModel);
                    }
                }
            }
        });
        // Both loads are triggered only after the observers are attached, so their results reach
        // the callbacks above.
        mViewModel.loadBanners();
        mViewModel.checkVersion();
    }

    public final void showNewVersionDialog(VersionModel model) {
        View view = View.inflate(getContext(), R.layout.dialog_new_version, null);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setContentView(view);
        BaseDialog dialog = builder.build();
        view.findViewById(R.id.dialog_new_version_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView nameTv = view.findViewById(R.id.new_version_name_tv);
        TextView sizeTv = view.findViewById(R.id.new_version_size_tv);
        TextView contentTv = view.findViewById(R.id.new_version_content_tv);
        Button updateBtn = view.findViewById(R.id.dialog_new_version_update);
        LinearLayout progressLl = view.findViewById(R.id.dialog_new_version_progress_ll);
        // The dialog always opens in its idle state, with the update button shown and the progress
        // row hidden until a download starts.
        updateBtn.setVisibility(View.VISIBLE);
        progressLl.setVisibility(View.GONE);

        AppCompatSeekBar progressBar = view.findViewById(R.id.dialog_new_version_progress_seek);
        // Disabled so the user can't drag it; it only reflects download progress.
        progressBar.setEnabled(false);
        TextView progressTv = view.findViewById(R.id.dialog_new_version_progress_tv);

        // A null or empty version or size becomes an empty string, so the formatted label still
        // renders without it.
        nameTv.setText(getString(R.string.find_new_version_name, TextUtils.isEmpty(model.getVersion()) ? "" : model.getVersion()));
        sizeTv.setText(getString(R.string.find_new_version_size, TextUtils.isEmpty(model.getSize()) ? "" : model.getSize()));
        if (model.getRemark() != null) {
            StringBuilder remarkText = new StringBuilder();
            // Each remark line is followed by a newline. For example, ["Fix", "Speed"] becomes
            // "Fix\nSpeed\n". A null remark list leaves the content text untouched.
            for (String s : model.getRemark()) {
                remarkText.append(s);
                remarkText.append("\n");
            }
            contentTv.setText(remarkText.toString());
        }
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no URL nothing is downloaded and a failure toast appears. Otherwise the
                // button is swapped for the progress row and the APK is saved as nxz.apk in the
                // download directory, the same path installApk reads later.
                if (!TextUtils.isEmpty(model.getUrl())) {
                    progressLl.setVisibility(View.VISIBLE);
                    updateBtn.setVisibility(View.GONE);
                    mViewModel.downloadFile(model.getUrl(), FileDirs.DOWNLOAD_DIR, "nxz.apk");
                } else {
                    showToastRes(R.string.find_new_version_update_failed);
                }
            }
        });
        // -1 means the download failed, 100 means it finished; only the latest dialog observes it
        mViewModel.getProgress().removeObservers(this);
        // Observed with the fragment itself as owner rather than the view lifecycle, matching the
        // removeObservers call just above that clears the earlier dialog's observer.
        mViewModel.getProgress().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // On failure the button comes back, so the user can retry from the same dialog.
                if (integer == -1) {
                    progressLl.setVisibility(View.GONE);
                    updateBtn.setVisibility(View.VISIBLE);
                    showToastRes(R.string.find_new_version_update_failed);
                } else if (integer == 100) {
                    // The dialog is dismissed before installation starts. The file path must match
                    // the one given to downloadFile above.
                    dialog.dismiss();
                    installApk(getContext(), new File(FileDirs.DOWNLOAD_DIR, "nxz.apk"));
                } else {
                    // Any other value is shown as a percentage. For example, 42 sets the label to
                    // "42%" and moves the seek bar to 42.
                    progressTv.setText(integer + "%");
                    progressBar.setProgress(integer);
                }
            }
        });
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    public void installApk(Context context, File dest) {
        // A missing file ends the install silently, with no message to the user.
        if (!dest.exists()) return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 判读版本是否在7.0以上
            // From Android 7.0 a file: URI can't be handed to another app, so the APK is shared as
            // a content URI and the installer is granted read access to it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri =
                    FileProvider.getUriForFile(context, "com.dalnonia.nxz.FileProvider", dest);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            i.setDataAndType(
                    Uri.fromFile(dest), "application/vnd.android.package-archive");
            // setFlags replaces all flags here, which works because no other flag was added in
            // this branch.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    /**
     * Runs once per view creation, before observeViewModel.
     */
    public final void initViews(View view) {
        banner = view.findViewById(R.id.main_banner);
        banner.setIndicatorRes(R.drawable.home_banner_check, R.drawable.home_banner_uncheck);
        // Sets the banner's indicator position through the library's gravity constant.
        banner.setIndicatorGravity(6);
        photoLayout = view.findViewById(R.id.main_photo_ll);
        photoLayout.setOnClickListener(this);
        view.findViewById(R.id.main_service_btn).setOnClickListener(this);
        view.findViewById(R.id.main_wechat_ll).setOnClickListener(this);
        view.findViewById(R.id.main_sms_ll).setOnClickListener(this);
        view.findViewById(R.id.main_video_ll).setOnClickListener(this);
        view.findViewById(R.id.main_audio_btn).setOnClickListener(this);
        view.findViewById(R.id.main_doc_btn).setOnClickListener(this);
        view.findViewById(R.id.main_wxid_ll).setOnClickListener(this);
        view.findViewById(R.id.main_calllog_ll).setOnClickListener(this);
        view.findViewById(R.id.main_contacts_ll).setOnClickListener(this);
        view.findViewById(R.id.main_udisk_ll).setOnClickListener(this);
        view.findViewById(R.id.main_business_cover_ll).setOnClickListener(this);
        view.findViewById(R.id.main_business_cup_ll).setOnClickListener(this);
        view.findViewById(R.id.main_about_us_ll).setOnClickListener(this);
        view.findViewById(R.id.main_phone_system).setOnClickListener(this);
        view.findViewById(R.id.main_phone_lock).setOnClickListener(this);
        // Looked up last; it is used only by the two system-check tiles.
        bottomAnchor = view.findViewById(R.id.main_bottom_anchor);
    }
}
