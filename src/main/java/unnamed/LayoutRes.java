package unnamed;

import com.dalnonia.nxz.R;

/** The base module's layouts. */
public final class LayoutRes {
    public static final int layout_activity = R.layout.layout_activity;

    private LayoutRes() {
    }
}
