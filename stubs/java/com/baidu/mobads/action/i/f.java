/*
 * Stand-in for an internal class of the Baidu mobads "action" SDK (obfuscated name i.f): the
 * SDK's logger, a(String) as com.baidu.mobads.action.i.j calls it.
 */
package com.baidu.mobads.action.i;

import android.util.Log;

public final class f {
    public static void a(String message) {
        Log.d("BaiduAction", message);
    }
}
