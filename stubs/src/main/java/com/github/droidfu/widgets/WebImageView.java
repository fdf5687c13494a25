/*
 * Stand-in for droid-fu's WebImageView (droid-fu is served by no package registry): a view that
 * downloads an image from a URL in the background and shows it. Only the members the app calls.
 */
package com.github.droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Child 0 is a progress view shown while loading, child 1 the ImageView that gets the image. */
public class WebImageView extends ViewSwitcher {
    private static final String TAG = WebImageView.class.getSimpleName();
    private final String imageUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebImageView(Context context, String imageUrl, boolean autoLoad) {
        super(context);
        this.imageUrl = imageUrl;
        addView(new ProgressBar(context));
        addView(new ImageView(context));
        if (autoLoad) {
            loadImage();
        }
    }

    /** Downloads the image on a background thread, then shows it in child 1. */
    public void loadImage() {
        setDisplayedChild(0);
        // Each call downloads afresh on a new thread with no image cache, unlike droid-fu, whose
        // image loader caches images and uses a shared thread pool.
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = download();
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            ((ImageView) getChildAt(1)).setImageBitmap(bitmap);
                            setDisplayedChild(1);
                        }
                    });
                }
            }
        }.start();
    }

    private Bitmap download() {
        try (InputStream in = new URL(imageUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + imageUrl + ": " + e);
            return null;
        }
    }
}
