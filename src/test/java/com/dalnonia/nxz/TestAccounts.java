package com.dalnonia.nxz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.dalnonia.nxz.common.model.NxzUser;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.openapi.WXApi;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nxzserver.NxzServer;
import unnamed.JsonUtils;
import unnamed.PrivacyManager;

/**
 * Accounts and orders made on the server stand-in over its HTTP API, as the app's other screens would,
 * the paywall's purchase and the pay-way popups of the purchase screens.
 */
public final class TestAccounts {
    private TestAccounts() {
    }

    /** Signs phone in with its SMS code and stores the user and token, as the login screen does. */
    public static NxzUser signIn(String phone) throws Exception {
        call("POST", "api/v1/sms/code", "{\"phone\":\"" + phone + "\"}");
        return store(call("POST", "api/v1/auth/login",
                "{\"phone\":\"" + phone + "\",\"code\":\"" + NxzServer.lastCode(phone) + "\"}"));
    }

    /** Signs in with a WeChat auth code: a user without phone. */
    public static NxzUser signInWechat(String openid) throws Exception {
        return store(call("POST", "api/v1/auth/wechat", "{\"code\":\"wxcode-" + openid + "\"}"));
    }

    /** An unpaid order of the signed-in user for goodsId (WeChat Pay or Alipay); its custom_oid. */
    public static String order(String goodsId, boolean wechat) throws Exception {
        JsonObject reply = call("POST", "api/v1/order/" + (wechat ? "wechat" : "alipay"),
                "{\"goods_id\":\"" + goodsId + "\"}");
        return reply.getAsJsonObject("data").get("custom_oid").getAsString();
    }

    /** One API call with the stored token; the reply's BaseResult object. */
    public static JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(NxzServer.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + PrivacyManager.getInstance().getToken());
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static NxzUser store(JsonObject reply) {
        NxzUser user = JsonUtils.fromJson(reply.get("data").toString(), NxzUser.class);
        PrivacyManager.getInstance().saveUser(user, RuntimeEnvironment.getApplication());
        return user;
    }

    /** A view of the popup window on screen that holds id. */
    public static View popupView(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no popup with that view");
    }

    /** Pays on the PayMemberActivity (the paywall) that payIntent opens, with the WeChat stand-in answering paid; its result. */
    public static Intent buyMembership(Intent payIntent) throws Exception {
        PayMemberActivity pay = Robolectric.buildActivity(PayMemberActivity.class, payIntent).setup().get();
        WXApi.setNextResultPaid(true);
        pay.findViewById(R.id.pay_member_pay_btn).performClick();
        TestSupport.waitUntil(pay::isFinishing);
        return shadowOf(pay).getResultIntent();
    }
}
