package com.dalnonia.nxz.common.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.VerifyInfo;
import com.dalnonia.nxz.common.network.BaseResult;

import unnamed.ApiClient;
import unnamed.JsonUtils;
import unnamed.ResponseCallback;
import com.google.gson.reflect.TypeToken;

/**
 * Exposes login and SMS-code results as LiveData. Every callback path posts a value, using
 * null or false for errors, so observers get one reply per request.
 */
public class LoginVM extends AndroidViewModel {
    public MutableLiveData<BaseResult<NxzUser>> loginResult;
    public MutableLiveData<Boolean> verifyResult;

    public LoginVM(@NonNull Application application) {
        super(application);
    }

    /**
     * Created lazily so observers that subscribe before any request and the later callbacks share
     * one instance.
     */
    public MutableLiveData<Boolean> getVerifyResult() {
        if (verifyResult == null) {
            verifyResult = new MutableLiveData<>();
        }

        return verifyResult;
    }

    public MutableLiveData<BaseResult<NxzUser>> getLoginResult() {
        if (loginResult == null) {
            loginResult = new MutableLiveData<>();
        }

        return loginResult;
    }

    /**
     * The WeChat auth code goes into VerifyInfo's code field. The reply lands in loginResult, not
     * verifyResult, so observers of the login result also see this response.
     */
    public void loginByWeChat(String wechatCode) {
        // An empty code posts null at once, with no network call.
        if (!TextUtils.isEmpty(wechatCode)) {
            VerifyInfo verifyInfo = new VerifyInfo();
            verifyInfo.setCode(wechatCode);
            ApiClient.login(null, null, verifyInfo, new ResponseCallback<BaseResult<NxzUser>>() {
                @Override
                public BaseResult<NxzUser> parse(String data) {
                    // An empty body parses to null, and onSuccess then posts that null as is.
                    if (!TextUtils.isEmpty(data)) {
                        return JsonUtils.fromJson(data, new TypeToken<BaseResult<NxzUser>>() {
                        }.getType());
                    }

                    return null;
                }

                @Override
                public void onSuccess(BaseResult<NxzUser> data) {
                    getLoginResult().postValue(data);
                }

                @Override
                public void onError(String code, String errMsg) {
                    getLoginResult().postValue(null);
                }
            });
        } else {
            getLoginResult().postValue(null);
        }
    }

    public void sendLoginCode(String phone) {
        ApiClient.sendLoginCode(phone, new ResponseCallback<BaseResult>() {
            @Override
            public BaseResult parse(String data) {
                // Here only null is skipped; an empty body is still passed to the JSON parser.
                if (data != null) {
                    return JsonUtils.fromJson(data, new TypeToken<BaseResult>() {
                    }.getType());
                }
                return null;
            }

            @Override
            public void onSuccess(BaseResult data) {
                // The code counts as sent only when a result was parsed and its status is 200;
                // anything else posts false.
                if (data == null || !data.isSuccess()) {
                    getVerifyResult().postValue(false);
                } else {
                    getVerifyResult().postValue(true);
                }
            }

            @Override
            public void onError(String code, String errMsg) {
                getVerifyResult().postValue(false);
            }
        });
    }

    /**
     * Login with phone and SMS code and no VerifyInfo; a successful parse is posted even if its
     * status is not 200, so observers must check isSuccess.
     */
    public void loginByCode(String phone, String code) {
        ApiClient.login(phone, code, null, new ResponseCallback<BaseResult<NxzUser>>() {
            @Override
            public BaseResult<NxzUser> parse(String data) {
                if (!TextUtils.isEmpty(data)) {
                    return JsonUtils.fromJson(data, new TypeToken<BaseResult<NxzUser>>() {
                    }.getType());
                }

                return null;
            }

            @Override
            public void onSuccess(BaseResult<NxzUser> data) {
                getLoginResult().postValue(data);
            }

            @Override
            public void onError(String code, String errMsg) {
                getLoginResult().postValue(null);
            }
        });
    }

    /**
     * Binds phone, confirmed by its SMS code, to the signed-in account through ApiClient.bindPhone;
     * result and error handling match loginByCode.
     */
    public void bindPhone(String phone, String code) {
        ApiClient.bindPhone(phone, code, new ResponseCallback<BaseResult<NxzUser>>() {
            @Override
            public BaseResult<NxzUser> parse(String data) {
                if (!TextUtils.isEmpty(data)) {
                    return JsonUtils.fromJson(data, new TypeToken<BaseResult<NxzUser>>() {
                    }.getType());
                }

                return null;
            }

            @Override
            public void onSuccess(BaseResult<NxzUser> data) {
                getLoginResult().postValue(data);
            }

            @Override
            public void onError(String code, String errMsg) {
                getLoginResult().postValue(null);
            }
        });
    }
}
