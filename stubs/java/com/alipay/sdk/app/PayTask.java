/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), with a minimal API of its
 * own. No payment is made: every order answers "not paid" (resultStatus 6001) unless a test has
 * called setNextResultPaid(true), which makes the next order alone paid: the stand-in then sends
 * Alipay's notification of the order's out_trade_no to the app's server (nxzpay.PayNotifier) and
 * answers paid (9000), or "4000" when the server does not take it.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import nxzpay.PayNotifier;

public class PayTask {
    private static boolean nextResultPaid;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Test hook: the next payV2 call answers paid.
     */
    public static synchronized void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    /**
     * Pays the signed order string, blocking like the real call (run it off the main thread).
     * The map holds resultStatus ("9000" paid, "6001" not paid, "4000" bad order) and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo) || activity == null) {
            result.put("resultStatus", "4000");
            result.put("memo", "Order information is missing");
        } else if (!takePaid()) {
            result.put("resultStatus", "6001");
            result.put("memo", "Payment not completed");
        } else if (PayNotifier.notifyPaid(activity, "out_trade_no", tradeNo(orderInfo))) {
            result.put("resultStatus", "9000");
            result.put("memo", "Paid");
        } else {
            result.put("resultStatus", "4000");
            result.put("memo", "The merchant's server did not take the payment");
        }
        return result;
    }

    /** The out_trade_no in the order string's biz_content, or null. */
    private static String tradeNo(String orderInfo) {
        String biz = Uri.parse("?" + orderInfo).getQueryParameter("biz_content");
        try {
            return biz == null ? null : new JSONObject(biz).optString("out_trade_no", null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static synchronized boolean takePaid() {
        boolean paid = nextResultPaid;
        nextResultPaid = false;
        return paid;
    }
}
