package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalnonia.nxz.R;

/**
 * Pay-way chooser shown on an anchor view. Picking a way closes it and reports 0 for WeChat Pay
 * or 1 for Alipay.
 */
public class PayDialog extends PopupWindow {
    public interface OnPayWayListener {
        void onPayWay(int payWay);
    }

    private final View anchor;

    public PayDialog(Activity activity, View anchor, final OnPayWayListener listener) {
        super(View.inflate(activity, R.layout.popup_pay_way, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.anchor = anchor;
        // A background lets a touch outside close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getContentView().findViewById(R.id.pay_way_wechat).setOnClickListener(v -> {
            dismiss();
            listener.onPayWay(0);
        });
        getContentView().findViewById(R.id.pay_way_alipay).setOnClickListener(v -> {
            dismiss();
            listener.onPayWay(1);
        });
    }

    public void display() {
        showAsDropDown(anchor);
    }
}
