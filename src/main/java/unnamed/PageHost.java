package unnamed;

import android.os.Handler;

/** What BaseActivity and BaseFragment share as a page. */
public interface PageHost {
    boolean isDestroyedCompat();

    Handler getHandler();

    ComponentDelegate getDelegate();
}
