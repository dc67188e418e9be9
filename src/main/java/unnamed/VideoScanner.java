/*
 * Opens a chooser, anchored to a view, for the video source to scan, giving ScanSourcePopup one
 * target activity and one label per choice.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.video.ui.DeviceVideoActivity;
import com.dalnonia.nxz.main.video.ui.QQVideoActivity;
import com.dalnonia.nxz.main.video.ui.WeChatVideoActivity;

/** The home video tile's chooser: device, WeChat or QQ videos. */
public class VideoScanner extends ScanSourcePopup {

    public VideoScanner(Activity activity, View anchor) {
        // Both arrays list device, WeChat and QQ in the same order.
        super(activity, anchor,
                new Class<?>[]{DeviceVideoActivity.class, WeChatVideoActivity.class, QQVideoActivity.class},
                new int[]{R.string.scan_source_device_video, R.string.scan_source_wechat_video, R.string.scan_source_qq_video});
    }
}
