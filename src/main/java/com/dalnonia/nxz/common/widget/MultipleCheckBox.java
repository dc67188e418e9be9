/*
 * Draws a tri-state check icon on a plain View. A checkStatus of 3 draws allIcon, 2 draws partIcon
 * and any other value draws uncheckedIcon, each as an iconSize square placed according to
 * position. A click switches between 3 and 1 and then tells the listener the new status, while
 * setCheckStatus changes the state without notifying anyone. position comes from the first
 * MultipleCheckBox styleable attribute, and onMeasure caches the size used to place the icon.
 */
package com.dalnonia.nxz.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;

public class MultipleCheckBox extends View {
    public int viewWidth;
    public int viewHeight;
    public int position;
    public Drawable uncheckedIcon;
    public Drawable allIcon;
    public Drawable partIcon;
    public int iconSize;
    public int checkStatus;
    public OnCheckChangeListener checkChangeListener;

    public MultipleCheckBox(Context context) {
        this(context, null);
    }

    public MultipleCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultipleCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultipleCheckBox);
        // Index 0 is the first attribute in the MultipleCheckBox styleable. A missing attribute
        // reads as -1 and leaves position at its default 0, the centred layout.
        int position = typedArray.getInt(0, -1);
        if (position >= 0) {
            setPosition(position);
        }
        // Recycled as soon as the value is read, as TypedArray requires.
        typedArray.recycle();

        loadIcons();
    }

    private void setPosition(int position) {
        this.position = position;
    }

    public final void loadIcons() {
        uncheckedIcon = getResources().getDrawable(R.mipmap.icon_check_normal);
        allIcon = getResources().getDrawable(R.mipmap.icon_check_all);
        partIcon = getResources().getDrawable(R.mipmap.icon_check_part);
        iconSize = (int) getResources().getDimension(R.dimen.check_icon_size);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click from partial (2) or unchecked moves to all (3), and only a click on all
                // moves to 1, so clicking never leads to partial.
                if (checkStatus == 3) {
                    setCheckStatus(1);
                } else {
                    setCheckStatus(3);
                }

                // The listener runs after the redraw has been requested and receives the new
                // status.
                if (checkChangeListener != null) {
                    checkChangeListener.onCheckChanged(checkStatus);
                }
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 2: 部分选中, 3: 全部选中, 其他: 未选中
        switch (checkStatus) {
            default:
                // Position 0 centres the icon, 1 pins it to the top-left corner, and every other
                // value pins it to the bottom-right. Example: a 100x60 view with iconSize 40,
                // centred, gets bounds 30,10,70,50.
                if (position == 0) {
                    // 剧中设置
                    uncheckedIcon.setBounds((viewWidth - iconSize) / 2, (viewHeight - iconSize) / 2,
                            (viewWidth + iconSize) / 2, (viewHeight + iconSize) / 2);
                } else if (position == 1) {
                    // 左上角设置
                    uncheckedIcon.setBounds(0, 0, iconSize, iconSize);
                } else {
                    // 右下角设置
                    uncheckedIcon.setBounds(viewWidth - iconSize, viewHeight - iconSize, viewWidth, viewHeight);
                }

                uncheckedIcon.draw(canvas);
                break;
            case 3:
                if (position == 0) {
                    // 剧中设置
                    allIcon.setBounds((viewWidth - iconSize) / 2, (viewHeight - iconSize) / 2,
                            (viewWidth + iconSize) / 2, (viewHeight + iconSize) / 2);
                } else if (position == 1) {
                    // 左上角设置
                    allIcon.setBounds(0, 0, iconSize, iconSize);
                } else {
                    // 右下角设置
                    allIcon.setBounds(viewWidth - iconSize, viewHeight - iconSize, viewWidth, viewHeight);
                }

                allIcon.draw(canvas);
                break;
            case 2:
                if (position == 0) {
                    // 剧中设置
                    partIcon.setBounds((viewWidth - iconSize) / 2, (viewHeight - iconSize) / 2,
                            (viewWidth + iconSize) / 2, (viewHeight + iconSize) / 2);
                } else if (position == 1) {
                    // 左上角设置
                    partIcon.setBounds(0, 0, iconSize, iconSize);
                } else {
                    // 右下角设置
                    partIcon.setBounds(viewWidth - iconSize, viewHeight - iconSize, viewWidth, viewHeight);
                }

                partIcon.draw(canvas);
                break;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onDraw reads these cached sizes, so the icon bounds follow the latest measure pass.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    public void setCheckStatus(int status) {
        checkStatus = status;
        // invalidate only schedules a redraw, and no listener is called here, so programmatic
        // changes stay silent.
        invalidate();
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.checkChangeListener = listener;
    }

    /**
     * Receives the status after each click, which is always 1 or 3.
     */
    public interface OnCheckChangeListener {
        void onCheckChanged(int status);
    }
}
