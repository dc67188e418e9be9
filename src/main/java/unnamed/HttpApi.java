/*
 * Each account, order and feedback endpoint is one ApiClient.send call. It passes the method, the
 * path, a JSON body built from name and value pairs, a flag, and ApiClient.reply adapting the
 * RequestCallback. The flag is true for the WeChat, user and order calls and false for the SMS
 * code and feedback calls. The callback's type parameter decides what the reply is parsed into.
 */
package unnamed;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.PayRsa;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.dalnonia.nxz.common.model.VerifyInfo;
import com.dalnonia.nxz.common.network.BaseResult;

/**
 * Server calls of the account screens (WeChat bind and unbind, user, orders, feedback), over
 * ApiClient's transport.
 */
public final class HttpApi {
    private HttpApi() {
    }

    /**
     * Binds the WeChat account behind the auth code in verifyInfo to the signed-in user.
     */
    public static void bindWechat(VerifyInfo verifyInfo, RequestCallback<NxzUser.ThirdInfo> callback) {
        ApiClient.send("POST", "api/v1/user/wechat/bind", ApiClient.json("code", verifyInfo.code), true, ApiClient.reply(callback));
    }

    public static void unbindWechat(RequestCallback<BaseResult> callback) {
        ApiClient.send("POST", "api/v1/user/wechat/unbind", ApiClient.json(), true, ApiClient.reply(callback));
    }

    public static void getUserInfo(RequestCallback<NxzUser> callback) {
        // A GET carries no body, so this passes null where the POST calls pass ApiClient.json().
        ApiClient.send("GET", "api/v1/user/info", null, true, ApiClient.reply(callback));
    }

    public static void requestAlipay(String goodsId, RequestCallback<PayRsa> callback) {
        ApiClient.send("POST", "api/v1/order/alipay", ApiClient.json("goods_id", goodsId), true, ApiClient.reply(callback));
    }

    public static void requestWechatPay(String goodsId, RequestCallback<PayRsaWechat> callback) {
        ApiClient.send("POST", "api/v1/order/wechat", ApiClient.json("goods_id", goodsId), true, ApiClient.reply(callback));
    }

    /**
     * Sends an SMS code for the feedback form to phone.
     */
    public static void requestVerifyCode(String phone, RequestCallback<BaseResult> callback) {
        // The scene value marks this code as one for the feedback form, and submitSuggestion sends
        // that code back in its code field.
        ApiClient.send("POST", "api/v1/sms/code", ApiClient.json("phone", phone, "scene", "feedback"), false, ApiClient.reply(callback));
    }

    public static void submitSuggestion(String phone, String code, String content, String subject, RequestCallback<BaseResult> callback) {
        ApiClient.send("POST", "api/v1/feedback", ApiClient.json("phone", phone, "code", code, "content", content, "subject", subject),
                false, ApiClient.reply(callback));
    }
}
