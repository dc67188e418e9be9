/*
 * Backs the feedback screen with two lazily created LiveData streams: a boolean for the outcome of
 * a code request, and the raw BaseResult of a submission. requestVerifyCode reduces every outcome
 * to true or false. submitSuggestion passes the parsed result through unchanged, so the screen can
 * read its status (for example 401). It posts null when the request fails.
 */
package com.dalnonia.nxz.mine.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.common.network.BaseResult;

import unnamed.RequestCallback;
import unnamed.HttpApi;
import unnamed.JsonUtils;
import com.google.gson.reflect.TypeToken;

public class SuggestVM extends AndroidViewModel {
    public MutableLiveData<Boolean> successLiveData;
    public MutableLiveData<BaseResult> resultLiveData;

    public SuggestVM(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> getSuccessLiveData() {
        if (successLiveData == null) {
            successLiveData = new MutableLiveData<>();
        }
        return successLiveData;
    }

    public MutableLiveData<BaseResult> getResultLiveData() {
        if (resultLiveData == null) {
            resultLiveData = new MutableLiveData<>();
        }
        return resultLiveData;
    }

    /**
     * Posts true only when a result was parsed and isSuccess holds. A null body, a failing status
     * or onFailure each post false.
     */
    public void requestVerifyCode(String phone) {
        HttpApi.requestVerifyCode(phone, new RequestCallback<BaseResult>() {
            @Override
            public BaseResult parse(String result) {
                if (result != null) {
                    // Raw BaseResult type: only the status fields are read, never typed data.
                    return JsonUtils.fromJson(result, new TypeToken<BaseResult>() {
                    }.getType());
                }
                return null;
            }

            @Override
            public void onSuccess(BaseResult result) {
                if (result != null && result.isSuccess()) {
                    getSuccessLiveData().postValue(true);
                } else {
                    getSuccessLiveData().postValue(false);
                }
            }

            @Override
            public void onFailure(String status, String msg) {
                getSuccessLiveData().postValue(false);
            }
        });
    }

    /**
     * Sends phone, code, content and subject in that order. A null result comes from onFailure, or
     * from parse when the body is null.
     */
    public void submitSuggestion(String phone, String code, String content, String subject) {
        HttpApi.submitSuggestion(phone, code, content, subject, new RequestCallback<BaseResult>() {
            @Override
            public BaseResult parse(String result) {
                if (result != null) {
                    return JsonUtils.fromJson(result, new TypeToken<BaseResult>() {
                    }.getType());
                }
                return null;
            }

            @Override
            public void onSuccess(BaseResult result) {
                // Posted whether it reports success or not, so the activity tells success, a
                // rejected code and other failures apart.
                getResultLiveData().postValue(result);
            }

            @Override
            public void onFailure(String status, String msg) {
                getResultLiveData().postValue(null);
            }
        });
    }
}
