package unnamed;

import com.baidu.mobads.action.BaiduAction;
import com.dalvoro.base.component.BaseApp;
import com.umeng.analytics.MobclickAgent;

/**
 * The sign-up and pay funnel: funnel steps go to the Umeng analytics SDK, conversions (sign-up,
 * purchase) to the Baidu attribution SDK (both stand-ins).
 */
public final class AnalyticsUtil {
    private AnalyticsUtil() {
    }

    /**
     * A funnel step, e.g. ("pay", "initiate_payment", "pay_alipay").
     */
    public static void trackEvent(String category, String action, String label) {
        MobclickAgent.onEvent(BaseApp.getInstance(), category + "_" + action, label);
    }

    public static void onLoginSuccess() {
        BaiduAction.logAction(BaiduAction.REGISTER, 0);
    }

    /**
     * A paid order of amount yuan.
     */
    public static void reportPayAmount(int amount) {
        BaiduAction.logAction(BaiduAction.PURCHASE, amount * 100L);
    }
}
