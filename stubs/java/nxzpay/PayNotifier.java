/*
 * Part of the payment stand-ins (Alipay's PayTask and WeChat's WXApi in stubs/java): what a payment
 * provider's server does once a payment is made, telling the app's server which order was paid. It
 * posts {"<name>": "<value>"} to api/v1/pay/notify under the app's api_base_url setting, where the
 * server stand-in (stubs/server) marks the bill paid.
 */
package nxzpay;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public final class PayNotifier {
    private PayNotifier() {
    }

    /** Sends the notification (it blocks: call it off the main thread); true when the server took it. */
    public static boolean notifyPaid(Context context, String name, String value) {
        int id = context.getResources().getIdentifier("api_base_url", "string", context.getPackageName());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(context.getString(id)),
                    "api/v1/pay/notify").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONObject().put(name, value).toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                return new JSONObject(reply).optInt("status") == 200;
            }
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
