/*
 * Stand-in for an internal class of the Baidu mobads "action" SDK (obfuscated name i.b): string
 * helpers. Only c(String), "null, empty or blank", which com.baidu.mobads.action.i.j calls.
 */
package com.baidu.mobads.action.i;

public final class b {
    public static boolean c(String text) {
        return text == null || text.trim().isEmpty();
    }
}
