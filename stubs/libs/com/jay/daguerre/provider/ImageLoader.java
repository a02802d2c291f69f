// Stand-in for the Daguerre picker: how the picker and its preview load images.
package com.jay.daguerre.provider;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl);

    void loadPreviewImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl);

    void loadAlbumImage(Context context, ImageView imageView, String url);
}
