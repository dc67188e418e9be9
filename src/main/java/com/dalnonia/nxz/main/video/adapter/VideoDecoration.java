/*
 * Gives every RecyclerView item the same spacing on all sides, read once from the recycle_padding
 * dimension.
 */
package com.dalnonia.nxz.main.video.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.R;

public class VideoDecoration extends RecyclerView.ItemDecoration {

    public int padding;

    public VideoDecoration(Context context) {
        padding = (int) context.getResources().getDimension(R.dimen.recycle_padding);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Sets all four sides, so two neighbouring items end up twice padding apart.
        outRect.set(padding, padding, padding, padding);
    }

}
