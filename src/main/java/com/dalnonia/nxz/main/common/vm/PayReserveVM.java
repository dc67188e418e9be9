/*
 * Handles a reservation purchase keyed by a phone number. sendReserveCode asks the server to send
 * a code and posts whether that worked. reserveProduct then signs in with that code when no user
 * is stored, and afterwards creates a WeChat or Alipay order. Order creation and login report
 * failures through one shared errorMessage LiveData, while successful orders go to wechatRsa or
 * alipayRsa. Unlike the member payment flow, the order requests check isSuccess on the server
 * result and never post null into the order LiveData.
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

import java.util.List;

import unnamed.ApiClient;
import unnamed.HttpCallback;
import unnamed.JsonUtils;
import unnamed.PrivacyManager;
import unnamed.ResultCallback;
import com.google.gson.reflect.TypeToken;

public class PayReserveVM extends AndroidViewModel {
    /**
     * Set to true only when sending the reserve code succeeded, and false otherwise.
     */
    public MutableLiveData<Boolean> reserved;
    public MutableLiveData<PayRsa> alipayRsa;
    public MutableLiveData<PayRsaWechat> wechatRsa;
    /**
     * Shared by both order requests and by the login step of reserveProduct, so one observer sees
     * failures from any of them.
     */
    public MutableLiveData<String> errorMessage;

    public PayReserveVM(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<PayRsaWechat> getWechatRsa() {
        if (wechatRsa == null) {
            wechatRsa = new MutableLiveData<>();
        }

        return wechatRsa;
    }

    public MutableLiveData<String> getErrorMessage() {
        if (errorMessage == null) {
            errorMessage = new MutableLiveData<>();
        }

        return errorMessage;
    }

    public MutableLiveData<PayRsa> getAlipayRsa() {
        if (alipayRsa == null) {
            alipayRsa = new MutableLiveData<>();
        }

        return alipayRsa;
    }

    public MutableLiveData<Boolean> getReserved() {
        if (reserved == null) {
            reserved = new MutableLiveData<>();
        }

        return reserved;
    }

    public final void requestWechatPay(String productCode) {
        ApiClient.createWechatOrder(productCode, new HttpCallback<PayRsaWechat>() {
            @Override
            public PayRsaWechat parseResponse(String s) {
                // The error is posted from inside parseResponse. Returning null keeps wechatRsa
                // untouched, since onSuccess skips null values.
                String errorMsg = null;
                if (s != null) {
                    TypeToken<BaseResult<PayRsaWechat>> typeToken = new TypeToken<BaseResult<PayRsaWechat>>() {
                    };
                    BaseResult<PayRsaWechat> result = JsonUtils.fromJson(s, typeToken.getType());
                    if (result != null) {
                        if (result.isSuccess()) {
                            return result.getData();
                        }
                        // String.valueOf turns a null server message into the text "null". A null
                        // or unparsable body skips this line and posts a null errorMsg instead.
                        errorMsg = String.valueOf(result.getMsg());
                    }
                }

                getErrorMessage().postValue(errorMsg);
                return null;
            }

            @Override
            public void onSuccess(PayRsaWechat rsa) {
                if (rsa != null) {
                    getWechatRsa().postValue(rsa);
                }
            }

            @Override
            public void onError(String s, String errorMsg) {
                getErrorMessage().postValue(errorMsg);
            }
        });
    }

    public void sendReserveCode(String phone) {
        // Parses a raw BaseResult with no data type, since only its success flag is read.
        ApiClient.sendReserveCode(phone, new HttpCallback<BaseResult>() {
            @Override
            public BaseResult parseResponse(String s) {
                if (s != null) {
                    TypeToken<BaseResult> typeToken = new TypeToken<BaseResult>() {
                    };
                    return JsonUtils.fromJson(s, typeToken.getType());
                }

                return null;
            }

            @Override
            public void onSuccess(BaseResult result) {
                // A null result, a result whose isSuccess is false and a transport error all post
                // false.
                if (result != null && result.isSuccess()) {
                    getReserved().postValue(true);
                } else {
                    getReserved().postValue(false);
                }
            }

            @Override
            public void onError(String s, String errorMsg) {
                getReserved().postValue(false);
            }
        });
    }

    // Logs in first when no user is signed in, then places the order
    public void reserveProduct(String phone, String code, final int product, final int period, final int payChannel) {
        // Both branches pick the product code and the channel the same way. The logged-out branch
        // does so only after loginByCode reports success.
        if (!PrivacyManager.getInstance().isLoggedIn()) {
            loginByCode(phone, code, new ResultCallback() {
                @Override
                public void onSuccess(List o) {
                    // The period argument selects the code table and payChannel selects the
                    // request. E.g. product 3 with period 0 gives "100155", and payChannel 1 then
                    // sends it to requestAlipay.
                    String productCode = getProductCode(product, period);
                    if (payChannel == 0) {
                        requestWechatPay(productCode);
                    } else {
                        requestAlipay(productCode);
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    getErrorMessage().postValue(errorMsg);
                }
            });
        } else {
            String productCode = getProductCode(product, period);
            if (payChannel == 0) {
                requestWechatPay(productCode);
            } else {
                requestAlipay(productCode);
            }
        }
    }

    /**
     * When the body parses but carries no data, callback.onError is called from parseResponse.
     * onSuccess then ignores the null user, so callback hears about the failure once.
     */
    public void loginByCode(String phone, String code, final ResultCallback callback) {
        ApiClient.login(phone, code, null, new HttpCallback<NxzUser>() {
            @Override
            public NxzUser parseResponse(String s) {
                NxzUser user = null;
                // A null, empty or unparsable body returns null without raising callback.onError
                // from this method.
                if (!TextUtils.isEmpty(s)) {
                    TypeToken<BaseResult<NxzUser>> typeToken = new TypeToken<BaseResult<NxzUser>>() {
                    };
                    BaseResult<NxzUser> result = JsonUtils.fromJson(s, typeToken.getType());
                    if (result != null) {
                        if (result.getData() != null) {
                            user = result.getData();
                        } else {
                            callback.onError(result.getMsg());
                        }
                    }
                }

                return user;
            }

            @Override
            public void onSuccess(NxzUser iUser) {
                if (iUser != null) {
                    // The user is saved before callback.onSuccess, so the order placed from that
                    // callback runs after the user is stored.
                    PrivacyManager.getInstance().saveUser(iUser, getApplication());
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(String s, String errorMsg) {
                // Transport errors pass their message straight to the caller, which in
                // reserveProduct posts it to errorMessage.
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Mirrors requestWechatPay for Alipay: success data goes to alipayRsa, and failures are posted
     * to errorMessage from parseResponse.
     */
    public final void requestAlipay(String productCode) {
        ApiClient.createAlipayOrder(productCode, new HttpCallback<PayRsa>() {
            @Override
            public PayRsa parseResponse(String s) {
                String errorMsg = null;
                if (s != null) {
                    TypeToken<BaseResult<PayRsa>> typeToken = new TypeToken<BaseResult<PayRsa>>() {
                    };
                    BaseResult<PayRsa> result = JsonUtils.fromJson(s, typeToken.getType());

                    if (result != null) {
                        if (result.isSuccess()) {
                            return result.getData();
                        }
                        errorMsg = String.valueOf(result.getMsg());
                    }
                }

                getErrorMessage().postValue(errorMsg);
                return null;
            }

            @Override
            public void onSuccess(PayRsa rsa) {
                if (rsa != null) {
                    getAlipayRsa().postValue(rsa);
                }
            }

            @Override
            public void onError(String s, String errorMsg) {
                getErrorMessage().postValue(errorMsg);
            }
        });
    }

    /**
     * payType picks between two tables, 0 for the first and any other value for the second.
     * productType 1 to 6 maps to a fixed code and anything else returns null. E.g. productType 6
     * gives "100153" with payType 0 and "100159" otherwise.
     */
    public final String getProductCode(int productType, int payType) {
        String productCode = null;
        if (payType == 0) {
            switch (productType) {
                case 1: {
                    productCode = "100151";
                    break;
                }
                case 2: {
                    productCode = "100152";
                    break;
                }
                case 3: {
                    productCode = "100155";
                    break;
                }
                case 4: {
                    productCode = "100154";
                    break;
                }
                case 5: {
                    productCode = "100156";
                    break;
                }
                case 6: {
                    productCode = "100153";
                    break;
                }
            }
        } else {
            switch (productType) {
                case 1: {
                    productCode = "100157";
                    break;
                }
                case 2: {
                    productCode = "100158";
                    break;
                }
                case 3: {
                    productCode = "100161";
                    break;
                }
                case 4: {
                    productCode = "100160";
                    break;
                }
                case 5: {
                    productCode = "100162";
                    break;
                }
                case 6: {
                    productCode = "100159";
                    break;
                }
            }
        }

        return productCode;
    }
}
