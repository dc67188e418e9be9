/*
 * Wraps an Android Dialog that Builder makes once. The builder removes the title bar, installs the
 * content view, makes the window background transparent, and stretches the window to full width at
 * content height. showDialog and dismiss check isShowing first, so repeated calls do nothing.
 */
package com.dalvoro.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** The app's dialog around one custom view, made by its Builder. */
public class BaseDialog {
    private final Dialog dialog;

    private BaseDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void showDialog() {
        if (!dialog.isShowing()) dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Back-press cancelling and outside-touch cancelling both follow the same flag.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public static class Builder {
        private final Context context;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View view) {
            contentView = view;
            return this;
        }

        public BaseDialog build() {
            Dialog dialog = new Dialog(context);
            // requestWindowFeature has to be called before setContentView, which is why the title
            // is removed first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (contentView != null) dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the content view's own shape show instead
                // of the default dialog frame.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return new BaseDialog(dialog);
        }
    }
}
