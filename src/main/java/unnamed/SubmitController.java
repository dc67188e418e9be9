package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.dalnonia.nxz.R;

/**
 * The order form of PayReserveActivity, opened over its buy button: phone and SMS-code fields
 * with the code button and its 60 s countdown, the pay-way choice (0 WeChat, 1 Alipay, WeChat
 * first) and the pay button with the price. A signed-in user is not asked for phone and code.
 * The listener checks what was typed.
 */
public class SubmitController {
    public interface OnSubmitListener {
        /**
         * The code button was pressed for phone.
         */
        void onCheckPhone(String phone);

        void onSubmit(String phone, String code, int payType);
    }

    private final Activity activity;
    private final Button buyButton;
    private final PopupWindow popup;
    private final EditText phoneInput;
    private final EditText codeInput;
    private final Button codeButton;
    private final Button payButton;
    private final View wechatView;
    private final View alipayView;
    private CountDownTimer countDownTimer;
    private int payType;

    public SubmitController(Activity activity, Button buyButton, final OnSubmitListener listener) {
        this.activity = activity;
        this.buyButton = buyButton;
        View root = View.inflate(activity, R.layout.popup_reserve_submit, null);
        popup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        phoneInput = root.findViewById(R.id.reserve_submit_phone_et);
        codeInput = root.findViewById(R.id.reserve_submit_code_et);
        codeButton = root.findViewById(R.id.reserve_submit_code_btn);
        payButton = root.findViewById(R.id.reserve_submit_pay_btn);
        wechatView = root.findViewById(R.id.reserve_submit_wechat);
        alipayView = root.findViewById(R.id.reserve_submit_alipay);

        codeButton.setOnClickListener(v -> listener.onCheckPhone(phoneInput.getText().toString()));
        wechatView.setOnClickListener(v -> selectPayType(0));
        alipayView.setOnClickListener(v -> selectPayType(1));
        payButton.setOnClickListener(v -> listener.onSubmit(phoneInput.getText().toString(),
                codeInput.getText().toString(), payType));
        selectPayType(0);
    }

    public void setPrice(int price) {
        payButton.setText(activity.getString(R.string.reserve_submit_pay, price));
    }

    /**
     * Opens the form over the buy button.
     */
    public void submit() {
        popup.getContentView().findViewById(R.id.reserve_submit_phone_group)
                .setVisibility(PrivacyManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
        if (!popup.isShowing()) {
            popup.showAtLocation(buyButton, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * The code request is on its way: the code button waits for setReserved.
     */
    public void startLoading() {
        codeButton.setEnabled(false);
        codeButton.setText(R.string.reserve_submit_code_sending);
    }

    /**
     * True when the code was sent: the code button counts down 60 s. False gives the button back
     * at once.
     */
    public void setReserved(boolean reserved) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (!reserved) {
            resetCodeButton();
            ToastHelper.showToast(activity, activity.getString(R.string.network_error));
            return;
        }
        ToastHelper.showToast(activity, activity.getString(R.string.pay_reserve_code_success));
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeButton.setText(millisUntilFinished / 1000 + "S");
            }

            @Override
            public void onFinish() {
                resetCodeButton();
            }
        }.start();
    }

    private void resetCodeButton() {
        codeButton.setEnabled(true);
        codeButton.setText(R.string.pay_reserve_code_text);
    }

    private void selectPayType(int type) {
        payType = type;
        wechatView.setSelected(type == 0);
        alipayView.setSelected(type == 1);
        wechatView.setAlpha(type == 0 ? 1f : 0.4f);
        alipayView.setAlpha(type == 1 ? 1f : 0.4f);
    }
}
