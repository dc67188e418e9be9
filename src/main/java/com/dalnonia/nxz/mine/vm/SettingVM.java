/*
 * Binds and unbinds a WeChat account for the current user and reports the outcome through three
 * lazily created LiveData streams: user, success flag and message. unbindWechat clears the
 * third-party info on the user that PrivacyManager returns, then posts that user and true; any
 * failure posts false. bindThirdParty sends an authorization code and, on success, sets the
 * returned info as the user's only third-party entry before posting the user. A posted null user
 * signals that binding failed.
 */
package com.dalnonia.nxz.mine.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.VerifyInfo;
import com.dalnonia.nxz.common.network.BaseResult;

import java.util.ArrayList;
import java.util.List;

import unnamed.RequestCallback;
import unnamed.HttpApi;
import unnamed.JsonUtils;
import unnamed.PrivacyManager;
import com.google.gson.reflect.TypeToken;

public class SettingVM extends AndroidViewModel {
    public MutableLiveData<NxzUser> userLiveData;
    public MutableLiveData<Boolean> successLiveData;
    public MutableLiveData<String> messageLiveData;

    public SettingVM(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<String> getMessageLiveData() {
        if (messageLiveData == null) {
            messageLiveData = new MutableLiveData<>();
        }
        return messageLiveData;
    }

    public MutableLiveData<Boolean> getSuccessLiveData() {
        if (successLiveData == null) {
            successLiveData = new MutableLiveData<>();
        }
        return successLiveData;
    }

    public MutableLiveData<NxzUser> getUserLiveData() {
        if (userLiveData == null) {
            userLiveData = new MutableLiveData<>();
        }
        return userLiveData;
    }

    /**
     * parse returns the whole BaseResult rather than its data, so onSuccess can check isSuccess.
     */
    public void unbindWechat() {
        HttpApi.unbindWechat(new RequestCallback<BaseResult>() {
            @Override
            public BaseResult parse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    return JsonUtils.fromJson(result, new TypeToken<BaseResult>(){}.getType());
                }
                return null;
            }

            @Override
            public void onSuccess(BaseResult baseResult) {
                // A response that arrives but reports failure is treated the same as a transport
                // failure.
                if(baseResult != null && baseResult.isSuccess()) {
                    // Changes the object PrivacyManager returns, then posts that same object. The
                    // user is posted before the success flag.
                    NxzUser user = PrivacyManager.getInstance().getUser();
                    user.setThirdUserInfo(null);
                    getUserLiveData().postValue(user);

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


    public void bindThirdParty(String code) {
        // An empty or null code sends no request. It posts a null user, the same signal as a
        // failure, and no message.
        if (TextUtils.isEmpty(code)) {
            getUserLiveData().postValue(null);
            return;
        }

        VerifyInfo info = new VerifyInfo();
        info.setCode(code);
        HttpApi.bindWechat(info, new RequestCallback<NxzUser.ThirdInfo>() {
            @Override
            public NxzUser.ThirdInfo parse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    BaseResult<NxzUser.ThirdInfo> baseResult = JsonUtils.fromJson(result, new TypeToken<BaseResult<NxzUser.ThirdInfo>>() {
                    }.getType());

                    if (baseResult != null) {
                        // The server message is posted here, before onSuccess runs, so it is sent
                        // even when data is null. If onSuccess then posts the bind success text
                        // before the first post is delivered, LiveData delivers only the later
                        // value.
                        getMessageLiveData().postValue(baseResult.getMsg());
                        return baseResult.getData();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(NxzUser.ThirdInfo thirdInfo) {
                NxzUser user = PrivacyManager.getInstance().getUser();
                if (thirdInfo != null) {
                    // The platform value is set locally. A new one-item list replaces any earlier
                    // third-party entries.
                    thirdInfo.setPlatform("1");
                    List<NxzUser.ThirdInfo> list = new ArrayList<>();
                    list.add(thirdInfo);
                    user.setThirdUserInfo(list);

                    getMessageLiveData().postValue(getApplication().getString(R.string.bind_wechat_success));
                }
                // Posted even when thirdInfo is null. Observers then get the user unchanged, with
                // no new binding and no success message.
                getUserLiveData().postValue(user);
            }

            @Override
            public void onFailure(String status, String msg) {
                // The failure message is posted before the null user.
                getMessageLiveData().postValue(msg);
                getUserLiveData().postValue(null);
            }
        });
    }
}
