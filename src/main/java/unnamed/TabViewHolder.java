package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonia.nxz.R;

/**
 * Holds the title and icon of a main tab's custom view (item_main_tab).
 */
public class TabViewHolder {
    public TextView titleText;
    public ImageView iconImage;

    public TabViewHolder(View tabView) {
        titleText = tabView.findViewById(R.id.tab_title_tv);
        iconImage = tabView.findViewById(R.id.tab_icon_iv);
    }
}
