/*
 * Stand-in for an internal class of the Baidu mobads "action" SDK (obfuscated name i.i): its
 * stored first-launch time in seconds, read by c(Context) and written by c(Context, long) from
 * com.baidu.mobads.action.i.j.
 */
package com.baidu.mobads.action.i;

import android.content.Context;

public final class i {
    private static final String PREFS = "baidu_action";
    private static final String KEY = "first_launch_seconds";

    public static long c(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY, 0L);
    }

    public static void c(Context context, long seconds) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY, seconds).apply();
    }
}
