// Stand-in for AQuery, which no registry serves with a post method: POSTs JSON with
// HttpURLConnection off the main thread and loads images through Universal Image Loader.
package com.androidquery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class AQuery {

    public static final int FADE_IN = -2;

    private final View root;
    private View view;
    private Activity progressActivity;
    private View progressView;

    /**
     * This stub ignores the activity and leaves view null until id() is called, while the real
     * AQuery keeps the activity and starts with root as the current view, so calls made before
     * id() act on root there.
     */
    public AQuery(Activity activity, View root) {
        this.root = root;
    }

    /** Picks the view under root that the next call works on. */
    public AQuery id(int id) {
        view = root.findViewById(id);
        return this;
    }

    /** The activity's indeterminate progress is shown while the next request runs. */
    public AQuery progress(Object activity) {
        progressActivity = (Activity) activity;
        return this;
    }

    /** The view with this id is shown while the next image loads. */
    public AQuery progress(int id) {
        progressView = root.findViewById(id);
        return this;
    }

    public <T> AQuery post(final String url, final JSONObject body, Class<T> type, final AjaxCallback<T> callback) {
        final Activity activity = progressActivity;
        progressActivity = null;
        if (activity != null) {
            activity.setProgressBarIndeterminateVisibility(true);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                JSONObject json = null;
                int code = -101;
                String message = "network error";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    code = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    if (code == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                        }
                    }
                } catch (Exception e) {
                    // any failure leaves json null
                }
                final JSONObject answer = json;
                final AjaxStatus status = new AjaxStatus(code, message);
                main.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (activity != null) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                        callback.callback(url, (T) answer, status);
                    }
                });
            }
        }).start();
        return this;
    }

    /** Loads url into the picked ImageView; targetWidth, fallbackId and preset are not used. */
    public AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId,
            Bitmap preset, int animId) {
        final View progress = progressView;
        progressView = null;
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .cacheInMemory(memCache).cacheOnDisk(fileCache);
        if (animId == FADE_IN) {
            options.displayer(new FadeInBitmapDisplayer(500));
        }
        ImageLoader.getInstance().displayImage(url, (ImageView) view, options.build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                hide();
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason reason) {
                hide();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View v) {
                hide();
            }

            private void hide() {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        });
        return this;
    }
}
