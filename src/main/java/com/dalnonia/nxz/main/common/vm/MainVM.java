/*
 * Holds the main screen's observable state: a version-check result, a banner list and a download
 * progress value. Each lives in a LiveData that its getter creates lazily. checkVersion,
 * loadBanners and downloadFile each start their work and report only by posting into one of those
 * LiveData. Observers must subscribe through the getters, because the public fields stay null
 * until a getter runs. postValue is used throughout because network callbacks may arrive off the
 * main thread.
 */
package com.dalnonia.nxz.main.common.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.network.BaseResult;
import com.dalnonia.nxz.main.common.model.BannerModel;
import com.dalnonia.nxz.main.common.model.VersionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.DownloadCallback;
import unnamed.HttpCallback;
import unnamed.JsonUtils;
import unnamed.NetResponse;
import com.google.gson.reflect.TypeToken;

public class MainVM extends AndroidViewModel {

    public MutableLiveData<List<BannerModel>> banners;
    public MutableLiveData<Integer> progress;
    public MutableLiveData<VersionModel> version;

    public MainVM(@NonNull Application application) {
        super(application);
    }

    public void checkVersion() {
        ApiClient.checkVersion(new HttpCallback<VersionModel>() {
            @Override
            public VersionModel parseResponse(String s) {
                // A null body, or a body that does not parse into a result, leaves the model null.
                VersionModel model = null;
                if (s != null) {
                    TypeToken<BaseResult<VersionModel>> typeToken = new TypeToken<BaseResult<VersionModel>>() {
                    };
                    BaseResult<VersionModel> result = JsonUtils.fromJson(s, typeToken.getType());
                    if (result != null)
                        model = result.getData();
                }

                return model;
            }

            @Override
            public void onSuccess(VersionModel versionModel) {
                getVersion().postValue(versionModel);
            }

            @Override
            public void onError(String s, String errorMsg) {
                // A failed request is reported as null, the same value a response without data
                // yields, so observers cannot tell the two apart.
                getVersion().postValue(null);
            }
        });
    }

    /**
     * Creates the LiveData on first call and returns that same instance afterwards, so every
     * poster and observer shares it.
     */
    public MutableLiveData<List<BannerModel>> getBanners() {
        if (banners == null) {
            banners = new MutableLiveData<>();
        }

        return banners;
    }

    public MutableLiveData<Integer> getProgress() {
        if (progress == null) {
            progress = new MutableLiveData<>();
        }

        return progress;
    }

    public MutableLiveData<VersionModel> getVersion() {
        if (version == null) {
            version = new MutableLiveData<>();
        }

        return version;
    }

    /**
     * Builds a fixed two-item list, one banner from a bundled image and one from a remote URL, and
     * posts it in that order without any network request.
     */
    public void loadBanners() {
        BannerModel model1 = new BannerModel();
        model1.setResourceId(R.mipmap.banner1);

        BannerModel model2 = new BannerModel();
        model2.setUrl("https://www.banner-host.example/app-html5/images/banner3.png");

        List<BannerModel> list = new ArrayList<>();
        list.add(model1);
        list.add(model2);
        getBanners().postValue(list);
    }

    public void downloadFile(String url, final String savePath, final String fileName) {
        // Remove any earlier copy before downloading again
        final File file = new File(savePath, fileName);
        if (file.exists()) {
            file.delete();
        }

        ApiClient.download(url, new DownloadCallback() {
            @Override
            public void onProgress(long current, long total) {
                super.onProgress(current, total);
                // The product is computed in long before the int cast, so large sizes do not
                // overflow; e.g. current 512 and total 2048 give 51200 / 2048 = 25.
                getProgress().postValue((int) ((current * 100) / total));
            }

            @Override
            public String getSaveDir() {
                return savePath;
            }

            @Override
            public String getFileName() {
                return fileName;
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(NetResponse<File> response) {
                super.onSuccess(response);
                // Progress takes 0 on start, 100 on success and -1 on error, so observers must
                // read -1 as a failed download rather than a percentage.
                getProgress().postValue(100);
            }

            @Override
            public void onStart() {
                super.onStart();
                getProgress().postValue(0);
            }

            @Override
            public void onError(NetResponse<File> response) {
                super.onError(response);
                getProgress().postValue(-1);
            }
        });
    }
}
