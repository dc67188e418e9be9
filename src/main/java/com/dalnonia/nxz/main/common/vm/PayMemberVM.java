/*
 * Drives a membership purchase: it loads the signed-in user and asks the server to create an order
 * for a chosen product through either WeChat or Alipay. startPay maps a product number to a fixed
 * product code with getProductCode and then calls one of the two order requests. Each request
 * posts the parsed order data into its own lazily created LiveData, or null when the request
 * fails. Because the two channels post into separate LiveData, a screen must observe both rsa and
 * wechatRsa to see whichever payment it started.
 */
package com.dalnonia.nxz.main.common.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.PayRsa;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.dalnonia.nxz.common.network.BaseResult;

import unnamed.ApiClient;
import unnamed.HttpCallback;
import unnamed.JsonUtils;
import com.google.gson.reflect.TypeToken;

public class PayMemberVM extends AndroidViewModel {
    public MutableLiveData<NxzUser> user;
    public MutableLiveData<PayRsa> rsa;
    public MutableLiveData<PayRsaWechat> wechatRsa;

    public PayMemberVM(@NonNull Application application) {
        super(application);
    }

    /**
     * Lazily creates the LiveData on first call, as the other getters do, so callbacks posting
     * through it never hit a null field.
     */
    public MutableLiveData<PayRsa> getRsa() {
        if (rsa == null) {
            rsa = new MutableLiveData<>();
        }

        return rsa;
    }

    public MutableLiveData<PayRsaWechat> getWechatRsa() {
        if (wechatRsa == null) {
            wechatRsa = new MutableLiveData<>();
        }

        return wechatRsa;
    }

    public MutableLiveData<NxzUser> getUser() {
        if (user == null) {
            user = new MutableLiveData<>();
        }

        return user;
    }

    /**
     * Fetches the current user and posts it to the user LiveData, posting null when the request
     * fails.
     */
    public void loadUser() {
        ApiClient.getUserInfo(new HttpCallback<NxzUser>() {
            @Override
            public NxzUser parseResponse(String s) {
                NxzUser user = null;
                // TextUtils.isEmpty rejects both a null and an empty body, which is stricter than
                // the null-only checks in the order requests.
                if (!TextUtils.isEmpty(s)) {
                    TypeToken<BaseResult<NxzUser>> typeToken = new TypeToken<BaseResult<NxzUser>>() {
                    };
                    BaseResult<NxzUser> result = JsonUtils.fromJson(s, typeToken.getType());
                    // A parsed result that carries no data leaves user null.
                    if (result != null && result.getData() != null) {
                        user = result.getData();
                    }
                }

                return user;
            }

            @Override
            public void onSuccess(NxzUser iUser) {
                getUser().postValue(iUser);
            }

            @Override
            public void onError(String s, String errorMsg) {
                getUser().postValue(null);
            }
        });
    }

    // type 0 pays through WeChat, any other value through Alipay
    public void startPay(int productType, int type) {
        // Product types outside 1 to 5 give a null code, and that null is still passed on to the
        // chosen order request.
        String productCode = getProductCode(productType);
        if (type == 0) {
            requestWechatPay(productCode);
        } else {
            requestAlipay(productCode);
        }
    }

    /**
     * Creates a WeChat order for the code and posts the parsed data to wechatRsa. A body that is
     * null or does not parse yields null, and so does a transport error.
     */
    public final void requestWechatPay(String productCode) {
        ApiClient.createWechatOrder(productCode, new HttpCallback<PayRsaWechat>() {
            @Override
            public PayRsaWechat parseResponse(String s) {
                PayRsaWechat rsa = null;
                if (s != null) {
                    TypeToken<BaseResult<PayRsaWechat>> typeToken = new TypeToken<BaseResult<PayRsaWechat>>() {
                    };
                    BaseResult<PayRsaWechat> result = JsonUtils.fromJson(s, typeToken.getType());
                    if (result != null)
                        rsa = result.getData();
                }

                return rsa;
            }

            @Override
            public void onSuccess(PayRsaWechat rsa) {
                getWechatRsa().postValue(rsa);
            }

            @Override
            public void onError(String s, String errorMsg) {
                getWechatRsa().postValue(null);
            }
        });
    }

    /**
     * Follows the same flow as requestWechatPay but creates an Alipay order and posts to rsa.
     */
    public final void requestAlipay(String productCode) {
        ApiClient.createAlipayOrder(productCode, new HttpCallback<PayRsa>() {
            @Override
            public PayRsa parseResponse(String s) {
                PayRsa rsa = null;
                if (s != null) {
                    TypeToken<BaseResult<PayRsa>> typeToken = new TypeToken<BaseResult<PayRsa>>() {
                    };
                    BaseResult<PayRsa> result = JsonUtils.fromJson(s, typeToken.getType());
                    if (result != null)
                        rsa = result.getData();
                }

                return rsa;
            }

            @Override
            public void onSuccess(PayRsa rsa) {
                getRsa().postValue(rsa);
            }

            @Override
            public void onError(String s, String errorMsg) {
                getRsa().postValue(null);
            }
        });
    }

    /**
     * Maps product types 1 to 5 onto fixed codes, e.g. 3 gives "100148". Any other value matches
     * no case and returns null.
     */
    public final String getProductCode(int productType) {
        String productCode = null;
        switch (productType) {
            case 1: {
                productCode = "100146";
                break;
            }
            case 2: {
                productCode = "100147";
                break;
            }
            case 3: {
                productCode = "100148";
                break;
            }
            case 4: {
                productCode = "100149";
                break;
            }
            case 5: {
                productCode = "100150";
                break;
            }
        }

        return productCode;
    }
}
