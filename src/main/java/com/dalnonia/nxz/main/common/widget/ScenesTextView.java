/*
 * Lays out an array of strings as tag-like text views that wrap into horizontal rows stacked
 * vertically. setTextArray stores the strings, and onMeasure records the available width.
 * layoutTexts builds the rows only once both are present, and layoutDone limits it to one build
 * per array. Width per tag is estimated from the text width plus padding and margins, and a new
 * row starts once the running total would not fit.
 */
package com.dalnonia.nxz.main.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;

public class ScenesTextView extends LinearLayout {
    public int measuredWidth;
    public String[] texts;
    /**
     * Set once rows are built; adding rows requests a new layout, and this flag stops the next
     * onMeasure from rebuilding them. A later width change does not rebuild until setTextArray is
     * called again.
     */
    public boolean layoutDone = false;

    public ScenesTextView(Context context) {
        this(context,null);
    }

    public ScenesTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ScenesTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public ScenesTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        layoutTexts();
    }

    /**
     * Null or empty input is ignored, so the previously shown texts stay.
     */
    public void setTextArray(String[] texts){
        if (texts == null || texts.length == 0)
            return;
        this.texts = texts;
        layoutDone = false;
        layoutTexts();
    }

    /**
     * Rows are built only after the first measure has given a nonzero width.
     */
    public final void layoutTexts(){
        if (measuredWidth == 0)
            return;
        if (texts == null || texts.length == 0 || layoutDone)
            return;
        layoutDone = true;
        removeAllViews();
        int padding = (int)getResources().getDimension(R.dimen.scenes_text_padding);
        //5 表示padding左右+margin左右
        padding = padding/2*5;
        int widthTotal = 0;
        LinearLayout linearLayout = createRow();
        addView(linearLayout);
        for (String text: texts) {
            TextView textView = createTextView(text);
            // Measured with the paint after setTextSize, so the size matches what is drawn.
            float width = textView.getPaint().measureText(text) + padding;
            widthTotal += width;
            // The 10 keeps a margin short of the full width. For width 300 and tags of 100: the
            // totals go 100 and 200 on row one, and the third tag, at 300 + 10, starts a new row
            // with total 100. If the first tag already fails, the first row stays empty.
            if (widthTotal+10 < measuredWidth){
                linearLayout.addView(textView);
            }else {
                linearLayout = createRow();
                linearLayout.addView(textView);
                addView(linearLayout);
                widthTotal = (int) width;
            }
        }
    }

    public final LinearLayout createRow(){
        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rows are spaced by half the padding dimension.
        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.scenes_text_padding)/2;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(HORIZONTAL);
        return linearLayout;
    }

    public final TextView createTextView(String text){
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.color_text_title));
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(getResources().getDrawable(R.drawable.scenes_text_bg));
        int padding = (int)getResources().getDimension(R.dimen.scenes_text_padding);
        textView.setPadding(padding,0,padding,0);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.scenes_text_height));
        // Each margin is p/4, which matches the estimate used in layoutTexts.
        layoutParams.leftMargin = layoutParams.rightMargin = padding/4;
        textView.setLayoutParams(layoutParams);
        return textView;
    }
}
