package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastHelper {
    private ToastHelper() {
    }

    /** Shows msg as a short toast; nothing for a missing context or an empty text. */
    public static void showToast(Context context, String msg) {
        if (context == null || TextUtils.isEmpty(msg)) return;
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
