/*
 * Each endpoint method builds a path and an optional map body, then calls send. send runs the HTTP
 * exchange on TaskExecutor and hands the raw text to a Reply. The reply adapters turn that text
 * into the matching callback's parse-then-onSuccess call or its error call. init must run before
 * any request, because send and download build URLs from baseUrl, and deviceId and versionCode use
 * appContext. Callbacks run on the executor's thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.common.model.PayRsa;
import com.dalnonia.nxz.common.model.PayRsaWechat;
import com.dalnonia.nxz.common.model.VerifyInfo;
import com.dalnonia.nxz.common.network.BaseResult;
import com.dalnonia.nxz.main.common.model.VersionModel;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's server API (auth, SMS codes, user, orders, version check, update download) and the
 * HTTP transport that HttpApi and BillApi share. Requests run on a background executor with JSON
 * bodies; user calls carry "Authorization: Bearer <token>". The base address is the string
 * resource api_base_url, read in init.
 */
public final class ApiClient {
    private static final String TAG = "ApiClient";
    private static final Gson GSON = new Gson();

    /**
     * Both are set by init and read by every request; until then baseUrl is null.
     */
    private static Context appContext;
    private static String baseUrl;

    private ApiClient() {
    }

    /**
     * Reply of one request: a body from the server, or a failure when none arrived.
     */
    interface Reply {
        void body(String body);

        /**
         * The code is the HTTP status as text, or "-1" for an I/O error, so callers can tell the
         * two apart.
         */
        void failure(String code, String message);
    }

    /**
     * Called once at start with the application.
     */
    public static void init(Context context) {
        // Keeping the application context rather than the one passed in stops this static field
        // from holding on to an activity.
        appContext = context.getApplicationContext();
        baseUrl = appContext.getString(R.string.api_base_url);
    }

    /**
     * Sends an SMS login code to phone.
     */
    public static void sendLoginCode(String phone, ResponseCallback<BaseResult> callback) {
        // Uses the same endpoint as sendReserveCode; only scene tells the server which flow the
        // code is for.
        send("POST", "api/v1/sms/code", json("phone", phone, "scene", "login"), false, reply(callback));
    }

    /**
     * Sends an SMS code for a reserved-service order to phone.
     */
    public static void sendReserveCode(String phone, HttpCallback<BaseResult> callback) {
        send("POST", "api/v1/sms/code", json("phone", phone, "scene", "reserve"), false, reply(callback));
    }

    public static void checkVersion(HttpCallback<VersionModel> callback) {
        // When versionCode cannot be read, the query sends version_code=0.
        send("GET", "api/v1/app/version?version_code=" + versionCode() + "&platform=android", null, false, reply(callback));
    }

    public static void createAlipayOrder(String goodsId, HttpCallback<PayRsa> callback) {
        // With auth set, the order is created under the stored token's account.
        send("POST", "api/v1/order/alipay", json("goods_id", goodsId), true, reply(callback));
    }

    public static void createWechatOrder(String goodsId, HttpCallback<PayRsaWechat> callback) {
        send("POST", "api/v1/order/wechat", json("goods_id", goodsId), true, reply(callback));
    }

    /**
     * Both overloads reach the same endpoint; only the callback type, and so the parse step,
     * differs.
     */
    public static void getUserInfo(ResponseCallback<NxzUser> callback) {
        send("GET", "api/v1/user/info", null, true, reply(callback));
    }

    public static void getUserInfo(HttpCallback<NxzUser> callback) {
        send("GET", "api/v1/user/info", null, true, reply(callback));
    }

    /**
     * Signs in with phone and SMS code, or with the WeChat auth code in verifyInfo when it is
     * given.
     */
    public static void login(String phone, String code, VerifyInfo verifyInfo, HttpCallback<NxzUser> callback) {
        auth(phone, code, verifyInfo, reply(callback));
    }

    public static void login(String phone, String code, VerifyInfo verifyInfo, ResponseCallback<BaseResult<NxzUser>> callback) {
        auth(phone, code, verifyInfo, reply(callback));
    }

    /**
     * Binds phone (confirmed by its SMS code) to the signed-in account.
     */
    public static void bindPhone(String phone, String code, ResponseCallback<BaseResult<NxzUser>> callback) {
        send("POST", "api/v1/user/phone", json("phone", phone, "code", code), true, reply(callback));
    }

    /**
     * Downloads url (absolute, or relative to the base address) into the callback's folder.
     */
    public static void download(final String url, final DownloadCallback callback) {
        // Everything runs on the executor in this order: onStart, then onSuccess or onError, and
        // onFinish last through the finally block.
        TaskExecutor.getInstance().execute(() -> {
            callback.onStart();
            File file = new File(callback.getSaveDir(), callback.getFileName());
            HttpURLConnection conn = null;
            try {
                // An absolute url replaces the base address. A relative one is resolved against
                // baseUrl by the usual URL rules.
                conn = (HttpURLConnection) new URL(new URL(baseUrl), url).openConnection();
                int code = conn.getResponseCode();
                // Any status outside 200–299, e.g. 404, is reported with that code, and no file is
                // written. The finally block still disconnects and calls onFinish.
                if (code / 100 != 2) {
                    callback.onError(new NetResponse<>(null, code, conn.getResponseMessage()));
                    return;
                }
                // getContentLength gives -1 when the server sends no length, which switches
                // progress reports off below.
                long total = conn.getContentLength();
                // Creates any missing folders of the save path before the file is opened.
                file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    int percent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        // Reported only when the size is known and the whole percent moves on.
                        if (total > 0 && current * 100 / total != percent) {
                            // Example: with total 1000, reaching 250 bytes sets percent to 25 and
                            // reports progress. Reads up to 259 bytes keep 25 and report nothing
                            // more.
                            percent = (int) (current * 100 / total);
                            callback.onProgress(current, total);
                        }
                    }
                }
                callback.onSuccess(new NetResponse<>(file, code, null));
            } catch (IOException e) {
                // Removes the partial file, so an interrupted download does not leave a truncated
                // file at the save path.
                file.delete();
                callback.onError(new NetResponse<>(null, -1, e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                callback.onFinish();
            }
        });
    }

    /**
     * A non-null verifyInfo takes the WeChat route, and phone and code are then ignored. Both
     * routes send this install's device id.
     */
    private static void auth(String phone, String code, VerifyInfo verifyInfo, Reply reply) {
        if (verifyInfo != null) {
            send("POST", "api/v1/auth/wechat", json("code", verifyInfo.code, "device_id", deviceId()), false, reply);
        } else {
            send("POST", "api/v1/auth/login", json("phone", phone, "code", code, "device_id", deviceId()), false, reply);
        }
    }

    /**
     * Runs one request on the executor. A reply that carries a BaseResult goes to the callback's
     * parse and success steps whatever its HTTP status; no reply, or another non-2xx reply, is a
     * failure.
     */
    static void send(final String method, final String path, final Map<String, Object> body, final boolean auth, final Reply reply) {
        // Only an IOException becomes a failure. A RuntimeException, including one raised inside
        // the callback's parse or onSuccess, is logged and is not passed to the reply.
        TaskExecutor.getInstance().execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The path is appended to baseUrl as text, so baseUrl must end with "/" for
                // "api/v1/..." to form a valid address.
                conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                // Allows 15 s to connect and 15 s for each read wait.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept", "application/json");
                String token = PrivacyManager.getInstance().getToken();
                // The token goes only on calls marked auth, and only when one is stored; otherwise
                // the request is sent without it.
                if (auth && !TextUtils.isEmpty(token)) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                // GET calls pass a null body and so never open the output stream.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                // For status 400 and above the body is on the error stream. That stream may be
                // null, which is read as an empty body.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : read(in);
                // Example: a 401 whose body yields a BaseResult goes to reply.body, so the
                // server's own message reaches the callback. A 502 whose body does not yield one
                // becomes failure("502", its reason phrase).
                if (code / 100 == 2 || JsonUtils.fromJson(text, BaseResult.class) != null) {
                    reply.body(text);
                } else {
                    reply.failure(String.valueOf(code), conn.getResponseMessage());
                }
            } catch (IOException e) {
                // String.valueOf turns a null message into the text "null".
                reply.failure("-1", String.valueOf(e.getMessage()));
            } catch (RuntimeException e) {
                Log.e(TAG, method + " " + path, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Each adapter parses inside body, on the executor thread, and passes the parsed value on.
     * ResponseCallback and HttpCallback errors go to onError, while RequestCallback errors go to
     * onFailure.
     */
    static <T> Reply reply(final ResponseCallback<T> callback) {
        return new Reply() {
            @Override
            public void body(String body) {
                callback.onSuccess(callback.parse(body));
            }

            @Override
            public void failure(String code, String message) {
                callback.onError(code, message);
            }
        };
    }

    static <T> Reply reply(final HttpCallback<T> callback) {
        return new Reply() {
            @Override
            public void body(String body) {
                callback.onSuccess(callback.parseResponse(body));
            }

            @Override
            public void failure(String code, String message) {
                callback.onError(code, message);
            }
        };
    }

    static <T> Reply reply(final RequestCallback<T> callback) {
        return new Reply() {
            @Override
            public void body(String body) {
                callback.onSuccess(callback.parse(body));
            }

            @Override
            public void failure(String code, String message) {
                callback.onFailure(code, message);
            }
        };
    }

    /**
     * A JSON object from key, value pairs.
     */
    static Map<String, Object> json(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Reads the arguments two at a time. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException. LinkedHashMap keeps the keys in the
        // order given, e.g. json("phone", p, "scene", "login") gives phone then scene.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources closes the stream handed in, so callers need not close it.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static int versionCode() {
        try {
            // Any failure gives 0, including appContext still being null before init.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A random id made on first use and kept for this install, sent with each sign-in.
     */
    private static String deviceId() {
        SharedPreferences prefs = appContext.getSharedPreferences("nxz_api", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but later reads in this process see the id at once,
            // so the same id is reused.
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
