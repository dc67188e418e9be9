/*
 * Binds each bill to an item_bill_list row: an icon chosen by goods id, a status label, the order
 * id, the price and the time. It also shows a pay button only for statuses 0 and 6. Pay and row
 * taps go to the single PayClickListener set by the host, and with none set they do nothing. The
 * bill's payment type decides which payment callback runs.
 */
package com.dalnonia.nxz.bill.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.bill.model.BillModel;
import com.dalnonia.nxz.common.model.PayRsaWechat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FormatUtils;
import unnamed.EventTracker;
import com.bumptech.glide.Glide;

public class BillListAdapter extends BaseQuickAdapter<BillModel.Bill, BaseViewHolder> {

    /**
     * Keyed by goods id; two ids share the super icon, and any id not present falls back to the
     * hand icon in convert.
     */
    public Map<String, Integer> iconMap;

    public PayClickListener payClickListener;

    public interface PayClickListener{
        void openDetails(BillModel.Bill bill);
        void onWechatPay(PayRsaWechat.Body body, String goodsId, String billId);
        void onAlipayPay(String body, String goodsId, String billId);
    }

    public void setOnPayClickListener(PayClickListener listener){
        this.payClickListener = listener;
    }

    public BillListAdapter(@Nullable List<BillModel.Bill> data) {
        super(R.layout.item_bill_list, data);
        initIconMap();
    }

    public final void initIconMap() {
        iconMap = new HashMap<>();
        iconMap.put("100146", R.mipmap.bill_type_photo_icon);
        iconMap.put("100147", R.mipmap.bill_type_video_icon);
        iconMap.put("100148", R.mipmap.bill_type_audio_icon);
        iconMap.put("100149", R.mipmap.bill_type_docmt_icon);
        iconMap.put("100150", R.mipmap.bill_type_super_icon);
        iconMap.put("100238", R.mipmap.bill_type_super_icon);
    }

    @Override
    public void convert(BaseViewHolder helper, final BillModel.Bill item) {
        ImageView typeIv = helper.getView(R.id.item_bill_type_iv);
        // Checking containsKey before get avoids unboxing a null Integer for an unknown goods id.
        int imgRes = iconMap != null && iconMap.containsKey(item.getGoodsId()) ?
                iconMap.get(item.getGoodsId()) : R.mipmap.bill_type_hand_icon;
        Glide.with(mContext).load(imgRes).into(typeIv);

        helper.setText(R.id.item_bill_type_name_tv, item.getGoodsName());
        String state = "";
        //状态：1：已支付 2：部分退款 3：全部退款 0：待支付 5：退款中 9：退款失败 6：已过期
        int status = item.getStatus();
        // Statuses 0 and 6 both show the unpaid label; any status not listed here, such as 4,
        // leaves the label empty.
        if(status == 0){
            state = mContext.getString(R.string.bill_item_state_nopay);
        }else if(status == 1){
            state = mContext.getString(R.string.bill_item_state_pay);
        }else if(status == 2){
            state = mContext.getString(R.string.bill_item_state_some_back);
        }else if(status == 3){
            state = mContext.getString(R.string.bill_item_state_all_back);
        }else if(status == 5){
            state = mContext.getString(R.string.bill_item_state_back_run);
        }else if(status == 6){
            state = mContext.getString(R.string.bill_item_state_nopay);
        }else if(status == 9){
            state = mContext.getString(R.string.bill_item_state_back_failed);
        }
        helper.setText(R.id.item_bill_type_state_tv, state);
        helper.setText(R.id.item_bill_code_tv, item.getCustomOid());
        // The amount is shown as received, prefixed with the yuan sign.
        helper.setText(R.id.item_bill_price_tv, "¥ " + item.getAmount());
        // Multiplying by the long literal 1000L keeps the product in long arithmetic, so a seconds
        // value near 1.7 billion becomes milliseconds without wrapping.
        String time = FormatUtils.formatDate(item.getActionTime() * 1000L) + " " + FormatUtils.formatTime(item.getActionTime() * 1000L);
        helper.setText(R.id.item_bill_pay_time_tv, time);
        Button payBtn = helper.getView(R.id.item_bill_pay_btn);
        // The listener is set again on every bind because holders are recycled; the closure
        // captures the bill bound this time.
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payClickListener == null) return;
                EventTracker.trackEvent(mContext, "Order_Pay_Now");
                // Payment type 1 sends the WeChat body and type 2 the Alipay string; for any other
                // type the event is still tracked but no callback runs.
                if (item.getPaymentType() == 1) {
                    payClickListener.onWechatPay(item.getWxpayBody(), item.getGoodsId(), item.getCustomOid());
                } else if (item.getPaymentType() == 2) {
                    payClickListener.onAlipayPay(item.getAlipayBody(), item.getGoodsId(), item.getCustomOid());
                }
            }
        });
        if(item.getStatus() == 0 || item.getStatus() == 6){
            payBtn.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
            payBtn.setVisibility(View.INVISIBLE);
        }

        // Both branches reset the enabled state and the expired marker, because a recycled row may
        // still carry the previous bill's state; an expired bill keeps a visible but disabled
        // button.
        if(item.getStatus() == 6){
            payBtn.setEnabled(false);
            helper.setVisible(R.id.iv_expired, true);
        }else{
            payBtn.setEnabled(true);
            helper.setVisible(R.id.iv_expired, false);
        }

        // A tap anywhere on the row, outside the pay button, opens the details for this bill.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payClickListener != null){
                    payClickListener.openDetails(item);
                }
            }
        });
    }
}
