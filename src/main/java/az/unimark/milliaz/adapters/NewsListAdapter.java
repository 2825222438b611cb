/*
 * Binds news items to list rows showing the date, title, short text and a small image. The shared
 * Universal Image Loader singleton fetches the image asynchronously. Rows are recycled through a
 * ViewHolder kept in the row's tag. The adapter reads the caller's list on every getView, so the
 * owner must keep it filled. When an image finishes loading, a shared listener fades it in.
 */
package az.unimark.milliaz.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import az.unimark.milliaz.R;
import az.unimark.milliaz.utils.NewsBean;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {

    ArrayList<NewsBean> newsArray;
    /**
     * Static, so each new adapter replaces it with an inflater for its own context.
     */
    private static LayoutInflater inflater = null;
    /**
     * Holds no state, so one instance serves every row.
     */
    private ImageLoadingListener animateListener = new AnimateDisplayListener();
    LinearLayout.LayoutParams flp;
    static class ViewHolder {
        TextView newsDate; 
        ImageView newsImg; 
        TextView newsTitle;
        TextView newsSText;
    }

    public NewsListAdapter(Context context, ArrayList<NewsBean> newsArray) {
        inflater = LayoutInflater.from(context);
        this.newsArray = newsArray;
    }
    
    public int getCount() {
        return newsArray.size();
    }

    /**
     * Returns the position, not the NewsBean; click handlers index newsArray themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The parent is passed so the row gets the parent's layout params, and false keeps the
            // ListView in charge of attaching it.
            convertView = inflater.inflate(R.layout.news_in_list, parent, false);
            holder.newsImg = (ImageView) convertView.findViewById(R.id.news_image);
            holder.newsDate = (TextView) convertView.findViewById(R.id.newsDate);
            holder.newsTitle = (TextView) convertView.findViewById(R.id.newsTitle);
            holder.newsSText = (TextView) convertView.findViewById(R.id.newsSText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Called on every bind, recycled rows included, so the image request always follows the
        // row's current position.
        ImageLoader.getInstance().displayImage(newsArray.get(position).getImageSmall(), holder.newsImg, animateListener);
        holder.newsDate.setText(newsArray.get(position).getDate());
        holder.newsTitle.setText(newsArray.get(position).getTitle());
        holder.newsSText.setText(newsArray.get(position).getShortText());
        
        return convertView;
    }
    
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap skips the animation; otherwise the image fades in over 500 ms.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				FadeInBitmapDisplayer.animate(imageView, 500);
			}
		}
	}
}
