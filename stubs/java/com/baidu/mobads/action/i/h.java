/*
 * Stand-in for an internal class of the Baidu mobads "action" SDK (obfuscated name i.h): the
 * permission gate before phone-state queries (IMSI, IMEI) in com.baidu.mobads.action.i.j.
 */
package com.baidu.mobads.action.i;

import android.content.Context;
import android.content.pm.PackageManager;

public final class h {
    /**
     * True when READ_PHONE_STATE is granted; with logMissing, a refusal is logged.
     */
    public static boolean a(Context context, boolean logMissing) {
        boolean granted = context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED;
        if (!granted && logMissing) {
            f.a("READ_PHONE_STATE not granted");
        }
        return granted;
    }
}
