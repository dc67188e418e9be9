/*
 * Keeps at most one ProgressDialog per activity in a WeakHashMap. showLoading reuses an activity's
 * dialog and only changes its message, and dismissLoading removes it from the map. Weak keys let a
 * destroyed activity's entry go once nothing else refers to it.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import java.util.WeakHashMap;

/** The loading dialog of an activity: one at a time. */
public final class DialogHelper {
    private static final WeakHashMap<Activity, ProgressDialog> DIALOGS = new WeakHashMap<>();

    private DialogHelper() {
    }

    public static void dismissLoading(Activity activity) {
        ProgressDialog dialog = DIALOGS.remove(activity);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Shows the loading dialog with a title. */
    public static void showLoading(Activity activity, String title) {
        if (activity == null || activity.isFinishing()) return;
        ProgressDialog dialog = DIALOGS.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            DIALOGS.put(activity, dialog);
        }
        // An empty or null title shows an ellipsis instead.
        dialog.setMessage(TextUtils.isEmpty(title) ? "…" : title);
        dialog.show();
    }
}
