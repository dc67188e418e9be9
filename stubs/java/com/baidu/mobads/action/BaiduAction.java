/*
 * Stand-in for the Baidu mobads "action" conversion SDK (OCPC ad attribution), with a minimal API
 * of its own. Nothing is sent: each action is recorded in memory and logged, together with the
 * device and network facts the real SDK reports, which it reads through the project's
 * com.baidu.mobads.action.i.j.
 */
package com.baidu.mobads.action;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.baidu.mobads.action.i.j;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BaiduAction {
    public static final String REGISTER = "REGISTER";
    public static final String PURCHASE = "PURCHASE";
    public static final String PERMISSION = "PERMISSION";

    private static final String TAG = "BaiduAction";
    private static final List<JSONObject> RECORDS = new ArrayList<>();
    private static String userId = "";

    private BaiduAction() {
    }

    /**
     * Keeps the application Context and fixes the first-launch time.
     */
    public static void init(Context context) {
        d.r().a(context);
        j.f(d.r().d());
    }

    /**
     * The user id attached to later actions ("" when signed out).
     */
    public static synchronized void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    /**
     * Records a conversion; purchaseMoney is in fen, 0 when the action has none.
     */
    public static void logAction(String actionType, long purchaseMoney) {
        JSONObject record = record(actionType);
        put(record, "purchase_money", purchaseMoney);
        add(record);
    }

    /**
     * The app passes on every runtime-permission answer, since phone-state facts depend on it.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JSONObject record = record(PERMISSION);
        put(record, "request_code", requestCode);
        for (int k = 0; k < permissions.length && k < grantResults.length; k++) {
            put(record, permissions[k], grantResults[k] == 0);
        }
        add(record);
    }

    /**
     * Everything recorded so far, oldest first.
     */
    public static synchronized List<JSONObject> getRecords() {
        return new ArrayList<>(RECORDS);
    }

    private static synchronized JSONObject record(String actionType) {
        JSONObject record = new JSONObject();
        put(record, "action", actionType);
        put(record, "user_id", userId);
        Context context = d.r().d();
        if (context != null) {
            Pair<Integer, Integer> screen = j.e(context);
            put(record, "package", j.h());
            put(record, "app_name", j.b(context));
            put(record, "version_name", j.c(context));
            put(record, "version_code", j.d(context));
            put(record, "first_launch", j.a(context));
            put(record, "screen", screen.first + "x" + screen.second);
            put(record, "network", j.f());
            put(record, "carrier", j.c());
            put(record, "android_id", j.b());
            put(record, "imei", j.d());
            put(record, "mac", j.e());
            put(record, "ip", j.a(true));
        }
        return record;
    }

    private static synchronized void add(JSONObject record) {
        RECORDS.add(record);
        Log.i(TAG, record.toString());
    }

    private static void put(JSONObject record, String key, Object value) {
        try {
            record.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            Log.w(TAG, key, e);
        }
    }
}
