package unnamed;

import com.baidu.mobads.action.BaiduAction;

/**
 * Attribution channel: hands the signed-in user's id to the ad-attribution SDK (stand-in), which
 * tags every later conversion with it.
 */
public class ChannelReporter {
    private static final ChannelReporter INSTANCE = new ChannelReporter();

    public static ChannelReporter getInstance() {
        return INSTANCE;
    }

    /**
     * "" when signed out.
     */
    public void setUserId(String userId) {
        BaiduAction.setUserId(userId);
    }
}
