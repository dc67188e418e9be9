/*
 * Offers two detection choices, queue and priority, each with a struck-through original price and
 * a check icon. Clicking one row shows the checked icon on that row and the unchecked icon on the
 * other, then reports 0 for queue or 1 for priority to the listener if set. Setting a listener
 * clicks the queue row, so queue is the default and is reported at once.
 */
package com.dalnonia.nxz.main.common.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;

public class PayReserveSelectView extends FrameLayout {
    public RelativeLayout queueLayout;
    /**
     * May be null; clicks then only swap the check icons.
     */
    public OnDetectSelectListener listener;

    public PayReserveSelectView(@NonNull Context context) {
        this(context,null);
    }

    public PayReserveSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PayReserveSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public PayReserveSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public final void initViews(Context context){
        View view = FrameLayout.inflate(context, R.layout.view_pay_reserve_select, this);
        TextView queueOrignalPrice = view.findViewById(R.id.tv_queue_original_price);
        // Adds strike-through to the paint while keeping its existing flags; the priority original
        // price below gets the same.
        queueOrignalPrice.getPaint().setFlags(queueOrignalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        TextView priorityOrignialPrice = view.findViewById(R.id.tv_priority_original_price);
        priorityOrignialPrice.getPaint().setFlags(priorityOrignialPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        final ImageView queueCheck = view.findViewById(R.id.iv_queue_check);
        final ImageView priorityCheck = view.findViewById(R.id.iv_priority_check);

        queueLayout = view.findViewById(R.id.rl_queue_detect);
        // Queue is shown with the blue check; the priority row uses the green one.
        queueLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queueCheck.setImageResource(R.mipmap.icon_check_blue);
                priorityCheck.setImageResource(R.mipmap.icon_uncheck);
                if (listener != null)
                    listener.onDetectSelected(0);
            }
        });

        RelativeLayout priorityLayout = view.findViewById(R.id.rl_priority_detect);
        priorityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queueCheck.setImageResource(R.mipmap.icon_uncheck);
                priorityCheck.setImageResource(R.mipmap.icon_check_green);
                if (listener != null)
                    listener.onDetectSelected(1);
            }
        });
    }

    /**
     * Assigning first means the following click delivers onDetectSelected(0) to this listener;
     * each call resets the choice to queue.
     */
    public void setOnDetectSelectListener(OnDetectSelectListener listener){
        this.listener = listener;
        queueLayout.performClick();
    }

    public interface OnDetectSelectListener {
        void onDetectSelected(int position);
    }
}
