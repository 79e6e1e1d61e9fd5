// Stand-in for the umeng ad SDK's ImageLoader (outside code): no ad images are fetched; the view shows the
// loading image.
package com.umeng.newxp.view.handler.utils;

import android.widget.ImageView;

public class ImageLoader {
    private int loadingImage;

    public interface ImageListener {
    }

    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void loadImage(String url, ImageView view, ImageListener listener) {
        if (loadingImage != 0) {
            view.setImageResource(loadingImage);
        }
    }
}
