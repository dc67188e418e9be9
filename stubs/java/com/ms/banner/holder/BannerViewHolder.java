/*
 * Stand-in for the banner library com.ms.banner (com.ms.banner.holder.BannerViewHolder), which
 * no registry serves: only the members the project implements.
 */
package com.ms.banner.holder;

import android.content.Context;
import android.view.View;

/** Makes and fills the view of one banner page. */
public interface BannerViewHolder<T> {

    View createView(Context context);

    void onBind(Context context, int position, T data);
}
