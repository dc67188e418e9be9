/*
 * Gives every item in a RecyclerView the same spacing on all four sides, using a dimension
 * resource read once when the decoration is built.
 */
package com.dalnonia.nxz.main.photo.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.R;

public class PhotoDecoration extends RecyclerView.ItemDecoration {
    public int padding;

    public PhotoDecoration(Context context) {
        padding = (int) context.getResources().getDimension(R.dimen.recycle_padding);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites whatever the superclass set, so two neighbouring items end up separated by
        // twice the padding.
        outRect.set(padding, padding, padding, padding);
    }
}
