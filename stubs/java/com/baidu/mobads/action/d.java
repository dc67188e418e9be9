/*
 * Stand-in for an internal class of the Baidu mobads "action" conversion SDK (obfuscated name d):
 * the SDK's singleton that holds the application Context. The project's own
 * com.baidu.mobads.action.i.j reads the Context through d.r().d().
 */
package com.baidu.mobads.action;

import android.content.Context;

public final class d {
    private static final d INSTANCE = new d();
    private Context context;

    public static d r() {
        return INSTANCE;
    }

    /**
     * The application Context set by BaiduAction.init, or null before it.
     */
    public Context d() {
        return context;
    }

    void a(Context context) {
        this.context = context.getApplicationContext();
    }
}
