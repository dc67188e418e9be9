/*
 * Presents two membership options with current prices and struck-through original prices, and
 * keeps exactly one option selected through the views' selected state. Each option's click handler
 * marks itself selected and the other unselected, then reports 1 for common or 2 for super to the
 * listener if one is set. Setting a listener clicks the common option, so the new listener is told
 * of the default choice at once.
 */
package com.dalnonia.nxz.main.common.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;

public class PayMemberSelectView extends FrameLayout {
    public RelativeLayout commonLayout;
    public TextView commonTitle;
    /**
     * May be null; clicks still update the selected state but report nothing.
     */
    public OnMemberSelectListener listener;
    public PayMemberSelectView(@NonNull Context context) {
        this(context,null);
    }

    public PayMemberSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PayMemberSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public PayMemberSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Called from the constructor; the price texts come from string resources and are fixed here.
     */
    public final void initViews(Context context){
        View view = FrameLayout.inflate(context, R.layout.view_pay_member_select, this);
        commonLayout = view.findViewById(R.id.pay_member_select_common_rl);
        commonTitle = view.findViewById(R.id.pay_member_select_common_title);
        final RelativeLayout superLayout = view.findViewById(R.id.pay_member_select_super_rl);
        TextView commonPrice = view.findViewById(R.id.pay_member_select_common_price);
        TextView commonPriceOld = view.findViewById(R.id.pay_member_select_common_orignal_price);
        TextView superPrice = view.findViewById(R.id.pay_member_select_super_price);
        TextView superPriceOld = view.findViewById(R.id.pay_member_select_super_orignal_price);
        commonPrice.setText(R.string.pay_member_common_price);
        commonPriceOld.setText(R.string.pay_member_common_orignal_price);
        // OR-ing the flag keeps the paint's existing flags and adds strike-through to the old
        // price.
        commonPriceOld.getPaint().setFlags(commonPriceOld.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        superPrice.setText(R.string.pay_member_super_price);
        superPriceOld.setText(R.string.pay_member_super_orignal_price);
        superPriceOld.getPaint().setFlags(superPriceOld.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Selection is mutually exclusive: each handler sets both layouts, so the last clicked
        // option is the only selected one.
        commonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commonLayout.setSelected(true);
                superLayout.setSelected(false);
                if (listener != null)
                    listener.onMemberSelected(1);
            }
        });
        superLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commonLayout.setSelected(false);
                superLayout.setSelected(true);
                if (listener != null)
                    listener.onMemberSelected(2);
            }
        });
    }

    /**
     * The null check covers a layout without the title view, where findViewById returned null.
     */
    public void setCommonTitle(String title){
        if (commonTitle != null)
            commonTitle.setText(title);
    }

    /**
     * The listener is stored before the click, so it receives onMemberSelected(1) immediately;
     * calling this again resets the choice to common.
     */
    public void setOnMemberSelectListener(OnMemberSelectListener listener){
        this.listener = listener;
        commonLayout.performClick();
    }

    public interface OnMemberSelectListener {
        void onMemberSelected(int position);
    }
}
