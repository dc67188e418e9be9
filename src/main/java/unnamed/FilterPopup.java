package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnonia.nxz.R;

/**
 * Drop-down list of filter choices. Each entry's view id is its index (0…n-1), which the click
 * listener switches on; an optional footer view (the custom time range) sits below the entries.
 */
public class FilterPopup extends PopupWindow {

    public FilterPopup(Activity activity, String[] items, View.OnClickListener listener) {
        this(activity, items, listener, null);
    }

    public FilterPopup(Activity activity, String[] items, View.OnClickListener listener, View footer) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_scan_filter, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout list = getContentView().findViewById(R.id.ll_filter_popup_items);
        for (int i = 0; i < items.length; i++) {
            TextView item = (TextView) inflater.inflate(R.layout.item_scan_filter, list, false);
            item.setId(i);
            item.setText(items[i]);
            item.setOnClickListener(listener);
            list.addView(item);
        }
        if (footer != null) {
            ((LinearLayout) getContentView()).addView(footer);
        }
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
