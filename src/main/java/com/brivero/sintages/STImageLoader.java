package com.brivero.sintages;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Loads one image into a view off the UI thread through Universal Image Loader; with
 * ImageLoaderLargeImage set the image keeps its full size.
 */
public class STImageLoader {

    public boolean ImageLoaderLargeImage = false;
    private ImageLoader imageLoader;

    /**
     * Uses the ImageLoader that HomeActivity configures.
     */
    public STImageLoader(Context context) {
        // context is not used. The shared ImageLoader must be configured before DisplayImage, or
        // Universal Image Loader throws.
        imageLoader = ImageLoader.getInstance();
    }

    public void DisplayImage(String url, ImageView imageView) {
        // Options are built on every call, so a change to ImageLoaderLargeImage applies to the
        // next image. RGB_565 takes 2 bytes per pixel, not 4. Images are cached on disk only.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_photo)
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnFail(R.drawable.no_photo)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageLoaderLargeImage ? ImageScaleType.NONE : ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        imageLoader.displayImage(url, imageView, options);
    }
}
