/*
 * Gathers device, network, carrier and app facts through static helpers, each of which returns a
 * fallback (null, 0, an empty string or a code constant) when a lookup fails or a permission is
 * missing. Most methods take their Context from d.r().d(), so that call must yield a context
 * before they are used; the rest take one as a parameter. f() builds on a() for the active
 * network, and c() builds on g() for the subscriber id. e() uses i() first and the named-interface
 * lookup a(String) as a second source. d() keeps the device id in the static field a, so later
 * calls reuse the first value that b.c does not flag.
 */
package com.baidu.mobads.action.i;

import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GSM;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class j {
    /**
     * Codes returned by f(): 0 means no usable network, 1 means available but unclassified, 2 to 4
     * are mobile generations, and 100 and 101 are Wi-Fi and Ethernet.
     */
    private static final int CONNECT_TYPE_OFFLINE = 0;
    private static final int CONNECT_TYPE_UNKNOWN = 1;
    private static final int CONNECT_TYPE_2G = 2;
    private static final int CONNECT_TYPE_3G = 3;
    private static final int CONNECT_TYPE_4G = 4;
    private static final int CONNECT_TYPE_WIFI = 100;
    private static final int CONNECT_TYPE_ETHERNET = 101;
    /**
     * Returned by c() when no carrier code can be found.
     */
    private static final int CARRIER_OTHER = 0;

    /**
     * Maps five-digit subscriber id prefixes to carrier codes 1, 2 or 3. Every key has the same
     * length and all keys differ, so an id starts with at most one of them. The HashMap's
     * iteration order therefore never changes the result of c().
     */
    public static final Map<String, Integer> CARRIER_BY_IMSI_PREFIX = new HashMap<String, Integer>() {
        {
            put("46000", 1);
            put("46002", 1);
            put("46007", 1);
            put("46008", 1);
            put("46001", 2);
            put("46006", 2);
            put("46009", 2);
            put("46003", 3);
            put("46005", 3);
            put("46011", 3);
        }
    };

    /**
     * Cache used by d(). It holds the telephony device id and is returned as is while b.c does not
     * flag it.
     */
    public static String a;

    /**
     * Returns a seconds value: the result of i.c(context) if it is positive, else the current
     * epoch seconds, which are handed to i.c(context, time) before being returned. For example, a
     * clock reading of 12345678 ms yields 12345.
     */
    public static long a(Context context) {
        long time = i.c(context);
        if (time <= 0L) {
            time = System.currentTimeMillis() / 1000L;

            i.c(context, time);
        }
        return time;
    }

    /**
     * Returns null when ACCESS_NETWORK_STATE is not granted or when any lookup throws.
     */
    public static NetworkInfo a() {
        try {
            // The catch also covers d.r().d() and the service lookup, so a failure there yields
            // null as well.
            Context context = com.baidu.mobads.action.d.r().d();
            if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")
                    == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                return cm.getActiveNetworkInfo();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Reads the MAC string of the current Wi-Fi connection, but only when ACCESS_WIFI_STATE is
     * granted. It returns null without the permission or without connection info. Throwables from
     * the service calls are not caught here; e() wraps this call.
     */
    public static String i() {
        String macAddress = null;
        WifiInfo wifiInfo = null;
        Context context = com.baidu.mobads.action.d.r().d();
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")
                == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            wifiInfo = wifiMgr.getConnectionInfo();
        }
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    /**
     * Finds the interface whose name matches, ignoring case, and formats its hardware address as
     * uppercase hex pairs joined by colons, so bytes 0x0A and 0x1B become "0A:1B". Returns null
     * when no interface matches, when the match has no address, or on any throwable, which is
     * logged via f.a.
     */
    public static String a(String interfaceName) {
        try {
            // getNetworkInterfaces() may return null, which the loop condition treats as no
            // interfaces.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                if (intf.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = intf.getHardwareAddress();
                    // The loop stops at the first name match even when it has no address; later
                    // interfaces are never checked.
                    if (mac == null) return null;
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // For a byte argument, %X prints the unsigned value, so (byte) -1 becomes
                        // "FF" and not a sign-extended string.
                        buf.append(String.format("%02X:", aMac));
                    }
                    // Drops the trailing colon. An empty address array gives an empty string, not
                    // null.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    return buf.toString();
                }
            }
        } catch (Throwable e) {
            f.a("Get Hardware Address exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the Wi-Fi MAC from i(). It falls back to the "wlan0" interface when b.c flags that
     * value or when the value equals the literal 02:00:00:00:00:00. Exceptions from i() are logged
     * via f.a and give null.
     */
    public static String e() {
        try {
            String mac = i();
            if (b.c(mac) || "02:00:00:00:00:00".equals(mac)) {
                mac = a("wlan0");
            }
            return mac;
        } catch (Throwable e) {
            f.a("Get Android id encounter exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first address that is neither loopback nor link-local, taking interfaces and
     * their addresses in enumeration order. With useIPv4 only IPv4 addresses count; otherwise only
     * IPv6 addresses count. An IPv6 result has its %zone suffix cut and is uppercased, so
     * "2001:db8::a%1" becomes "2001:DB8::A". Returns null when nothing qualifies or when an
     * exception is caught and logged.
     */
    public static String a(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        if (addr.isLinkLocalAddress()) continue;
                        // When IPv4 is requested, the continue skips every other address, so the
                        // IPv6 branch below runs only when useIPv4 is false.
                        if (useIPv4) {
                            if (addr instanceof Inet4Address) {
                                return addr.getHostAddress();
                            } else {
                                continue;
                            }
                        }
                        if (addr instanceof Inet6Address) {
                            String sAddr = addr.getHostAddress();
                            boolean hasPercent = sAddr.indexOf('%') >= 0;
                            if (hasPercent)
                            // drop ip6 zone suffix
                            {
                                sAddr = sAddr.substring(0, sAddr.indexOf('%'));
                            }
                            return sAddr.toUpperCase(Locale.US);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            f.a("get IP address error: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Reads the "android_id" key through Settings.System using the application's content resolver.
     * Any throwable, including one from obtaining the context, is logged via f.a and gives null.
     */
    public static String b() {
        try {
            ContentResolver cr = com.baidu.mobads.action.d.r().d().getApplicationContext().getContentResolver();
            return Settings.System.getString(cr, "android_id");
        } catch (Throwable e) {
            f.a("Get Android id encounter exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Classifies the network returned by a(). It gives 0 when a() returns null or the network is
     * not available, 100 for Wi-Fi and 101 for Ethernet. Mobile networks map by subtype to 2, 3 or
     * 4, and any other connection type stays 1. For example, a mobile network with subtype LTE
     * returns 4.
     */
    public static int f() {
        int networkType = CONNECT_TYPE_OFFLINE;
        NetworkInfo network = a();
        if (network != null && network.isAvailable()) {
            networkType = CONNECT_TYPE_UNKNOWN;
            if (network.getType() == TYPE_WIFI) {
                networkType = CONNECT_TYPE_WIFI;
            } else if (network.getType() == TYPE_MOBILE) {
                switch (network.getSubtype()) {
                    case NETWORK_TYPE_GPRS:
                    case NETWORK_TYPE_EDGE:
                    case NETWORK_TYPE_CDMA:
                    case NETWORK_TYPE_1xRTT:
                    case NETWORK_TYPE_IDEN:
                    case NETWORK_TYPE_GSM:
                        networkType = CONNECT_TYPE_2G;
                        break;
                    case NETWORK_TYPE_UMTS:
                    case NETWORK_TYPE_EVDO_0:
                    case NETWORK_TYPE_EVDO_A:
                    case NETWORK_TYPE_HSDPA:
                    case NETWORK_TYPE_HSUPA:
                    case NETWORK_TYPE_HSPA:
                    case NETWORK_TYPE_EVDO_B:
                    case NETWORK_TYPE_EHRPD:
                    case NETWORK_TYPE_HSPAP:
                    case NETWORK_TYPE_TD_SCDMA:
                        networkType = CONNECT_TYPE_3G;
                        break;
                    case NETWORK_TYPE_LTE:
                    // IWLAN is counted with LTE as 4.
                    case NETWORK_TYPE_IWLAN:
                        networkType = CONNECT_TYPE_4G;
                        break;
                    default:
                        // For unlisted subtypes, the subtype name decides: TD-SCDMA, WCDMA or
                        // CDMA2000, in any case, count as 3G, and anything else stays 1.
                        String subtypeName = network.getSubtypeName();
                        if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA")
                                || subtypeName.equalsIgnoreCase("CDMA2000")) {
                            networkType = CONNECT_TYPE_3G;
                        } else {
                            networkType = CONNECT_TYPE_UNKNOWN;
                        }
                }
            } else if (network.getType() == TYPE_ETHERNET) {
                networkType = CONNECT_TYPE_ETHERNET;
            }
        }
        return networkType;
    }

    /**
     * Returns 0 when b.c flags the subscriber id, when no prefix in CARRIER_BY_IMSI_PREFIX
     * matches, or when the lookup throws.
     */
    public static Integer c() {
        Integer result = CARRIER_OTHER;
        try {
            String imsi = g();
            if (b.c(imsi)) {
                return result;
            }
            // The first matching prefix wins. For example, an id starting "46001" yields 2.
            for (Map.Entry<String, Integer> entry : CARRIER_BY_IMSI_PREFIX.entrySet()) {
                if (imsi.startsWith(entry.getKey())) {
                    result = entry.getValue();
                    break;
                }
            }
        } catch (Throwable e) {
            f.a("Get carrier encounter exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns this app's versionName from its own package info, or null if the lookup throws.
     */
    public static String c(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

    /**
     * Does the same lookup as above but returns versionCode, or 0 on failure.
     */
    public static int d(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            // ignore
        }
        return 0;
    }

    /**
     * Returns the app label from the application context's PackageManager cast to String. Any
     * throwable, including a failed cast, gives "".
     */
    public static String b(Context context) {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            return (String) packageManager
                    .getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
        } catch (Throwable e) {
            // ignore
        }
        return "";
    }

    /**
     * Returns the TelephonyManager subscriber id, but only when h.a(context, true) returns true.
     * Otherwise, or when a throwable is logged via f.a, it returns null. c() prefix-matches this
     * value.
     */
    public static String g() {
        try {
            Context context = com.baidu.mobads.action.d.r().d();
            if (h.a(context, true)) {
                return ((TelephonyManager) context.getSystemService("phone")).getSubscriberId();
            }
        } catch (Throwable e) {
            f.a("Get operator encounter exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the cached field a when b.c does not flag it. Otherwise it asks TelephonyManager for
     * the device id, if h.a(context, true) passes, and stores the result in a before returning it.
     * A skipped or failed lookup leaves a unchanged, so the next call tries again. Only Exception
     * is caught, and only around the telephony call.
     */
    public static String d() {
        if (!b.c(a)) {
            return a;
        }
        Context context = com.baidu.mobads.action.d.r().d();
        if (h.a(context, true)) {
            try {
                a = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                f.a("Get imei encounter error: " + e.getMessage());
            }
        }
        return a;
    }

    /**
     * Returns the package name of the context from d.r().d(), or "" when that throws.
     */
    public static String h() {
        try {
            Context context = com.baidu.mobads.action.d.r().d();
            return context.getPackageName();
        } catch (Throwable e) {
            f.a("Get package name encountered exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns the default display's width and height in pixels. From API 17 these are the real
     * metrics, which include system decoration areas; earlier they are the app-usable metrics.
     * With no WindowManager, both values come from a fresh DisplayMetrics and so are 0 and 0.
     */
    public static Pair<Integer, Integer> e(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display defaultDisplay = wm.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                defaultDisplay.getRealMetrics(displayMetrics);
            } else {
                defaultDisplay.getMetrics(displayMetrics);
            }
        }
        return new Pair<Integer, Integer>(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Discards the returned value. It runs a(context) only so that i.c(context, time) gets called
     * when i.c(context) is not positive.
     */
    public static void f(Context context) {
        a(context);
    }
}
