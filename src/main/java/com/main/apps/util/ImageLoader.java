package com.main.apps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.main.apps.net.NetworkStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

/**
 * universal-image-loader with the "save traffic" (省流量) flag: when it is set and only the mobile network is up,
 * images come from the caches only.
 */
public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

    private static volatile ImageLoader sInstance;

    public static ImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    protected ImageLoader() {
    }

    private void applyTraffic(boolean saveTraffic) {
        denyNetworkDownloads(saveTraffic && NetworkStatus.getInstance().isMobileConnected());
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, boolean saveTraffic) {
        applyTraffic(saveTraffic);
        displayImage(uri, imageView, options);
    }

    public void displayImage(String uri, ImageView imageView, boolean saveTraffic) {
        applyTraffic(saveTraffic);
        displayImage(uri, imageView);
    }

    public void loadImage(String uri, ImageLoadingListener listener, boolean saveTraffic) {
        applyTraffic(saveTraffic);
        loadImage(uri, listener);
    }

    public Bitmap loadImageSync(String uri, boolean saveTraffic) {
        applyTraffic(saveTraffic);
        return loadImageSync(uri);
    }

    /** the bitmap from the memory cache, or null after starting a load that reports to the listener */
    public Bitmap getImage(Context context, String uri, ImageLoadingListener listener, boolean saveTraffic) {
        List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, getMemoryCache());
        if (!cached.isEmpty()) {
            return cached.get(0);
        }
        loadImage(uri, listener, saveTraffic);
        return null;
    }
}
