/*
 * Feeds a ViewPager with one ImageView per entry of a JSON array of image URLs, each loaded
 * through the shared Universal Image Loader instance. Pages are views that are added to the
 * container when created and removed when destroyed, and the page key is the view itself.
 */
package az.unimark.milliaz.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;

/**
 * One page for each image URL of the article's gallery; a null gallery has no pages.
 */
public class GalleryAdapter extends PagerAdapter {

    private final Context context;
    private final JSONArray gallery;

    public GalleryAdapter(Context context, JSONArray gallery) {
        this.context = context;
        this.gallery = gallery;
    }

    @Override
    public int getCount() {
        return gallery == null ? 0 : gallery.length();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        ImageLoader.getInstance().displayImage(gallery.optString(position), image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This only holds because instantiateItem returns the ImageView itself as the page key.
        return view == object;
    }
}
