package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.tencent.mm.opensdk.openapi.WXApi;

import java.util.Map;

/**
 * Payment (Alipay with the signed order string, WeChat Pay with the order body) and WeChat
 * sign-in, through the SDKs in stubs/java. Callbacks run on the main thread.
 */
public final class PayManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PayManager() {
    }

    /**
     * Alipay blocks while it pays, so it runs off the main thread; "9000" means paid.
     */
    public static void payByAlipay(final String orderInfo, final Activity activity, final PayCallback callback) {
        TaskExecutor.getInstance().execute(() -> {
            final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            MAIN.post(() -> {
                if ("9000".equals(result.get("resultStatus"))) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(result.get("memo"));
                }
            });
        });
    }

    /**
     * WeChat Pay also blocks while it pays; errCode 0 means paid.
     */
    public static void payByWechat(PayRsaWechat.Body body, Context context, final PayCallback callback) {
        TaskExecutor.getInstance().execute(() -> {
            final WXApi.Resp resp = WXApi.create(context).pay(body.getAppid(), body.getPartnerid(), body.getPrepayid(),
                    body.getPackageSign(), body.getNoncestr(), body.getTimestamp(), body.getSign());
            MAIN.post(() -> {
                if (resp.errCode == WXApi.ERR_OK) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(resp.errStr);
                }
            });
        });
    }

    /**
     * Answers with the auth code the server exchanges for the user's WeChat identity.
     */
    public static void loginWithWeChat(Activity activity, final WeChatLoginCallback callback) {
        final WXApi.Resp resp = WXApi.create(activity).sendAuth();
        MAIN.post(() -> {
            if (resp.errCode == WXApi.ERR_OK) {
                callback.onSuccess(resp.code);
            } else {
                callback.onFailure(resp.errStr);
            }
        });
    }
}
