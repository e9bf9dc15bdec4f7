package cn.beldenor.android.fangcunwatchface;

import android.graphics.Bitmap;

/**
 * One picture for ImageRenderer, scaled into the rectangle at (left, top) of the given width and
 * height. The bitmap may be null when a drawable could not be decoded; the renderer skips it.
 */
public class ImageItem {

    final Bitmap bitmap;
    final int left;
    final int top;
    final int width;
    final int height;

    public ImageItem(Bitmap bitmap, int left, int top, int width, int height) {
        this.bitmap = bitmap;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
