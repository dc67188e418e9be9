/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), with a minimal API of
 * its own. Nothing is sent: events are recorded in memory and logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final List<String> EVENTS = new ArrayList<>();

    private MobclickAgent() {
    }

    /**
     * Records one event; label may be empty.
     */
    public static synchronized void onEvent(Context context, String eventId, String label) {
        String event = label == null || label.isEmpty() ? eventId : eventId + ":" + label;
        EVENTS.add(event);
        Log.i(TAG, context.getPackageName() + " event " + event);
    }

    /**
     * Called right before the app kills its own process (the real SDK saves its session here);
     * recorded as the event "kill_process".
     */
    public static synchronized void onKillProcess(Context context) {
        EVENTS.add("kill_process");
        Log.i(TAG, context.getPackageName() + " process ends after " + EVENTS.size() + " events");
    }

    /**
     * Every event recorded so far, oldest first.
     */
    public static synchronized List<String> getEvents() {
        return new ArrayList<>(EVENTS);
    }
}
