/*
 * Gives the photo version of ScanSourcePopup: three photo scan screens with their labels, in the
 * device-first order that the popup's option rows expect.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.photo.ui.DevicePhotoActivity;
import com.dalnonia.nxz.main.photo.ui.QQPhotoActivity;
import com.dalnonia.nxz.main.photo.ui.WeChatPhotoActivity;

/** The home photo tile's chooser: device, WeChat or QQ photos. */
public class PhotoScanner extends ScanSourcePopup {

    public PhotoScanner(Activity activity, View anchor) {
        // The screens and labels arrays must match index for index, because the popup tags row i
        // with i and starts screens[i].
        super(activity, anchor,
                new Class<?>[]{DevicePhotoActivity.class, WeChatPhotoActivity.class, QQPhotoActivity.class},
                new int[]{R.string.scan_source_device_photo, R.string.scan_source_wechat_photo, R.string.scan_source_qq_photo});
    }
}
