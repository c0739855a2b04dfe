/*
 * Fades an image in over 500 ms the first time its URI finishes loading in the process, and tags
 * the view with true on every non-null load. URIs that have already faded in are kept in a static
 * synchronized list shared by all instances, so later loads of the same URI show without
 * animation.
 */
package com.ellano.wecharge.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInDisplayListener extends SimpleImageLoadingListener
{
    public static final List<String> displayedImages;
    static
    {
        displayedImages = Collections.synchronizedList(new LinkedList<>());
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap)
    {
        if (loadedBitmap != null)
        {
            // The view must be an ImageView, or the cast throws.
            ImageView imageView = (ImageView) view;
            imageView.setTag(true);
            // Fade in only the first time an image is shown
            boolean firstDisplay = !displayedImages.contains(imageUri);
            if (firstDisplay)
            {
                FadeInBitmapDisplayer.animate(imageView, 500);
                displayedImages.add(imageUri);
            }
        }
    }
}
