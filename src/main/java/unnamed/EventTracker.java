package unnamed;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Named screen events, sent to the Umeng analytics SDK (stand-in).
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void trackEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId, "");
    }
}
