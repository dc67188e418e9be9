/*
 * Stand-in for the WeChat open SDK (payment and sign-in), with a minimal API of its own. No
 * payment is made: every payment answers "not paid" (errCode -2) unless a test has called
 * setNextResultPaid(true), which makes the next payment alone paid: the stand-in then sends WeChat
 * Pay's notification of the prepayid to the app's server (nxzpay.PayNotifier) and answers paid (0),
 * or -1 when the server does not take it; it blocks, so pay off the main thread. Sign-in always
 * answers with the auth code "wxcode-<openid>", where openid is a random id made once per
 * install and kept in SharedPreferences; the server stand-in accepts that code.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import nxzpay.PayNotifier;

public final class WXApi {
    public static final int ERR_OK = 0;
    public static final int ERR_COMM = -1;
    public static final int ERR_USER_CANCEL = -2;

    private static boolean nextResultPaid;

    private final Context context;

    private WXApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WXApi create(Context context) {
        return new WXApi(context);
    }

    /**
     * What WeChat answered: errCode (0 success), errStr and, for sign-in, the auth code.
     */
    public static final class Resp {
        public final int errCode;
        public final String errStr;
        public final String code;

        Resp(int errCode, String errStr, String code) {
            this.errCode = errCode;
            this.errStr = errStr;
            this.code = code;
        }
    }

    /**
     * Test hook: the next pay call answers paid.
     */
    public static synchronized void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    /**
     * Pays a prepaid order with the fields the server signed.
     */
    public Resp pay(String appId, String partnerId, String prepayId, String packageValue,
                           String nonceStr, String timeStamp, String sign) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(prepayId) || TextUtils.isEmpty(sign)) {
            return new Resp(ERR_COMM, "Invalid payment request", null);
        }
        if (!takePaid()) {
            return new Resp(ERR_USER_CANCEL, "Payment not completed", null);
        }
        if (PayNotifier.notifyPaid(context, "prepayid", prepayId)) {
            return new Resp(ERR_OK, "Paid", null);
        }
        return new Resp(ERR_COMM, "The merchant's server did not take the payment", null);
    }

    /**
     * Signs in: answers with this install's auth code.
     */
    public Resp sendAuth() {
        SharedPreferences prefs = context.getSharedPreferences("wechat_standin", Context.MODE_PRIVATE);
        String openid = prefs.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openid", openid).apply();
        }
        return new Resp(ERR_OK, null, "wxcode-" + openid);
    }

    private static synchronized boolean takePaid() {
        boolean paid = nextResultPaid;
        nextResultPaid = false;
        return paid;
    }
}
