/*
 * Fetches the user's profile and creates payment orders for WeChat or Alipay, each published
 * through its own lazily created LiveData. Every request hands HttpApi a RequestCallback whose
 * parse method unwraps the data field of a BaseResult from the JSON body. onSuccess posts what it
 * receives, and onFailure posts null, so observers must treat null as failure. startPay picks the
 * payment channel from an integer flag and always uses the same product id.
 */
package com.dalnonia.nxz.mine.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.PayRsa;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.dalnonia.nxz.common.network.BaseResult;

import unnamed.RequestCallback;
import unnamed.HttpApi;
import unnamed.JsonUtils;
import com.google.gson.reflect.TypeToken;

public class MemberVM extends AndroidViewModel {
    public MutableLiveData<PayRsa> payLiveData;
    public MutableLiveData<PayRsaWechat> wechatPayLiveData;
    public MutableLiveData<NxzUser> userLiveData;

    public MemberVM(@NonNull Application application) {
        super(application);
    }

    /**
     * Created on first call; the callbacks below go through these getters too, so they post to the
     * instance observers already hold.
     */
    public MutableLiveData<PayRsa> getPayLiveData() {
        if (payLiveData == null) {
            payLiveData = new MutableLiveData<>();
        }
        return payLiveData;
    }

    public MutableLiveData<PayRsaWechat> getWechatPayLiveData() {
        if (wechatPayLiveData == null) {
            wechatPayLiveData = new MutableLiveData<>();
        }
        return wechatPayLiveData;
    }

    public MutableLiveData<NxzUser> getUserLiveData() {
        if (userLiveData == null) {
            userLiveData = new MutableLiveData<>();
        }
        return userLiveData;
    }

    /**
     * parse yields null for an empty body, when JsonUtils returns no result, or when the result
     * carries no data.
     */
    public void fetchUser() {
        HttpApi.getUserInfo(new RequestCallback<NxzUser>() {

            @Override
            public NxzUser parse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                    // the data field as an NxzUser rather than a map.
                    BaseResult<NxzUser> baseResult = JsonUtils.fromJson(result, new TypeToken<BaseResult<NxzUser>>(){}.getType());
                    if(baseResult != null && baseResult.getData() != null) {
                        return baseResult.getData();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(NxzUser user) {
                // postValue works from any thread, so it does not matter which thread the callback
                // runs on.
                getUserLiveData().postValue(user);
            }

            @Override
            public void onFailure(String status, String msg) {
                getUserLiveData().postValue(null);
            }
        });
    }

    /**
     * 0 selects WeChat, and any other value, such as 1 or -1, selects Alipay. Both use the same
     * product id.
     */
    public void startPay(int pay) {
        if (pay == 0) {
            requestWechatPay("100238");
        } else {
            requestAlipay("100238");
        }
    }

    public final void requestWechatPay(String skuid) {
        HttpApi.requestWechatPay(skuid, new RequestCallback<PayRsaWechat>() {
            @Override
            public PayRsaWechat parse(String result) {
                // Unlike fetchUser, this checks only for null, not for an empty body. It also
                // returns getData() unchecked, so a result without data yields null.
                if (result != null) {
                    BaseResult<PayRsaWechat> baseResult = JsonUtils.fromJson(result, new TypeToken<BaseResult<PayRsaWechat>>() {
                    }.getType());
                    if (baseResult != null) {
                        return baseResult.getData();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(PayRsaWechat payRsaWechat) {
                getWechatPayLiveData().postValue(payRsaWechat);
            }

            @Override
            public void onFailure(String status, String msg) {
                // Null tells the observer that no WeChat order was created.
                getWechatPayLiveData().postValue(null);
            }
        });
    }

    public final void requestAlipay(String skuid) {
        HttpApi.requestAlipay(skuid, new RequestCallback<PayRsa>() {

            @Override
            public PayRsa parse(String result) {
                if (result != null) {
                    BaseResult<PayRsa> baseResult = JsonUtils.fromJson(result, new TypeToken<BaseResult<PayRsa>>() {
                    }.getType());
                    if (baseResult != null) {
                        return baseResult.getData();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(PayRsa payRsa) {
                getPayLiveData().postValue(payRsa);
            }

            @Override
            public void onFailure(String status, String msg) {
                // Null tells the observer that no Alipay order was created.
                getPayLiveData().postValue(null);
            }
        });
    }
}
