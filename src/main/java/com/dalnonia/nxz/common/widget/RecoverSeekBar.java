/*
 * Draws progress as one filled rectangle from the left edge in the color_video_progress color, its
 * width being the share progress/max of the view's width. setProgressAndMax sets both values, caps
 * progress at max and redraws.
 */
package com.dalnonia.nxz.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;

public class RecoverSeekBar extends View {
    public Paint paint;
    public float max = 100;
    public float progress = 0;

    public RecoverSeekBar(Context context) {
        this(context, null);
    }

    public RecoverSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecoverSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RecoverSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    public final void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.color_video_progress));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 300, max 100 and progress 25 fill 300/100*25 = 75 px; the float division
        // keeps fractional widths.
        canvas.drawRect(0, 0, getWidth() / max * progress,
                getHeight(), paint);
    }

    public void setProgressAndMax(float maxValue, float progressValue) {
        progress = progressValue;
        max = maxValue;
        // Capping keeps the rectangle from extending past the view's right edge.
        if (progress > maxValue) {
            progress = maxValue;
        }

        invalidate();
    }
}
