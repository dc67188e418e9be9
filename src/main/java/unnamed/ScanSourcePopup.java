/*
 * Builds a bottom popup with three option rows and a cancel row. Each option row carries its index
 * as a tag, and a tap dismisses the popup and starts the screen at that index. Subclasses pass the
 * screen classes and the label resources, and each array needs at least three entries in matching
 * order.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnonia.nxz.R;

/**
 * A popup at the bottom of the anchor's window that opens the device, WeChat or QQ scan screen of
 * one file kind (PhotoScanner, VideoScanner).
 */
class ScanSourcePopup implements View.OnClickListener {

    private final Activity activity;
    private final View anchor;
    private final Class<?>[] screens;
    private final PopupWindow popupWindow;

    /** screens and labels in the order device, WeChat, QQ. */
    ScanSourcePopup(Activity activity, View anchor, Class<?>[] screens, int[] labels) {
        this.activity = activity;
        this.anchor = anchor;
        this.screens = screens;
        View content = View.inflate(activity, R.layout.popup_scan_source, null);
        int[] ids = {R.id.tv_scan_source_device, R.id.tv_scan_source_wechat, R.id.tv_scan_source_qq};
        for (int i = 0; i < ids.length; i++) {
            TextView option = content.findViewById(ids[i]);
            option.setText(labels[i]);
            // The tag is the index into screens. The cancel row has no tag, and that is how
            // onClick tells it apart.
            option.setTag(i);
            option.setOnClickListener(this);
        }
        content.findViewById(R.id.tv_scan_source_cancel).setOnClickListener(this);
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void show() {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the popup whichever row was tapped. Only tagged option rows then
        // start a screen.
        popupWindow.dismiss();
        if (v.getTag() != null) {
            activity.startActivity(new Intent(activity, screens[(Integer) v.getTag()]));
        }
    }
}
