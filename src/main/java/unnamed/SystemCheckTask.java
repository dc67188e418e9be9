package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.common.widget.SystemLockTabPagerView;

/**
 * A popup at the bottom of the anchor's window with the phone-system (type 0) and lock-screen
 * (type 1) help pages, opened on the page of type.
 */
public class SystemCheckTask {
    private final View anchor;
    private final PopupWindow popupWindow;

    public SystemCheckTask(Activity activity, View anchor, int type) {
        this.anchor = anchor;
        View content = View.inflate(activity, R.layout.popup_system_check, null);
        SystemLockTabPagerView pagerView = content.findViewById(R.id.system_check_pager);
        pagerView.setupPager(type);
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void show() {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
