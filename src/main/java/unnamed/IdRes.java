package unnamed;

import com.dalnonia.nxz.R;

/** The base module's view ids. */
public final class IdRes {
    public static final int activity_root_layout = R.id.activity_root_layout;
    public static final int view_content = R.id.view_content;

    private IdRes() {
    }
}
