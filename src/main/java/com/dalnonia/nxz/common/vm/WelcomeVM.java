/*
 * Fetches user info through ApiClient.getUserInfo and publishes it on a lazily created LiveData.
 * The parser unwraps the BaseResult envelope and keeps only its data, so observers receive the
 * NxzUser itself. They get null when the body is empty, yields no data, or the request errors.
 */
package com.dalnonia.nxz.common.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.network.BaseResult;

import unnamed.ApiClient;
import unnamed.JsonUtils;
import unnamed.ResponseCallback;
import com.google.gson.reflect.TypeToken;

public class WelcomeVM extends AndroidViewModel {
    public MutableLiveData<NxzUser> userLiveData;

    public WelcomeVM(@NonNull Application application) {
        super(application);
    }

    public void fetchCurrentUser() {
        ApiClient.getUserInfo(new ResponseCallback<NxzUser>() {
            @Override
            public NxzUser parse(String data) {
                if (!TextUtils.isEmpty(data)) {
                    BaseResult<NxzUser> result = JsonUtils.fromJson(data, new TypeToken<BaseResult<NxzUser>>() {
                    }.getType());

                    // The envelope's status is not consulted; any reply that carries data yields a
                    // user.
                    if (result != null && result.getData() != null) {
                        return result.getData();
                    }
                }

                return null;
            }

            @Override
            public void onSuccess(NxzUser data) {
                // postValue lets this callback run off the main thread; observers still receive
                // the value on the main thread.
                getUserLiveData().postValue(data);
            }

            @Override
            public void onError(String code, String errMsg) {
                getUserLiveData().postValue(null);
            }
        });
    }

    /**
     * Created on first access, so fetchCurrentUser can post a value before any observer has asked
     * for this LiveData.
     */
    public MutableLiveData<NxzUser> getUserLiveData() {
        if (userLiveData == null) {
            userLiveData = new MutableLiveData<>();
        }

        return userLiveData;
    }
}
