package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.common.model.BannerModel;
import com.ms.banner.holder.BannerViewHolder;

/**
 * Makes a banner page's image: the bundled image of resourceId when there is no url, else the
 * remote image of url, with the bundled banner1 shown while it loads and if it fails. The banner
 * binds each page right after making it.
 */
public class BannerImageLoader implements BannerViewHolder<BannerModel> {
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void onBind(Context context, int position, BannerModel data) {
        if (data.getUrl() == null) {
            Glide.with(context).load(data.getResourceId()).into(imageView);
        } else {
            Glide.with(context).load(data.getUrl()).placeholder(R.mipmap.banner1).error(R.mipmap.banner1)
                    .into(imageView);
        }
    }
}
