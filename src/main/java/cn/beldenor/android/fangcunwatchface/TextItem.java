package cn.beldenor.android.fangcunwatchface;

import android.graphics.Paint;

/**
 * One line of text for ImageRenderer. x is the anchor that align refers to, so x = 180 with
 * Align.CENTER centres the line on a 360 wide canvas; y is the baseline; textSize is in pixels.
 */
public class TextItem {

    final String text;
    final int x;
    final int y;
    final int textSize;
    final int color;
    final Paint.Align align;

    public TextItem(String text, int x, int y, int textSize, int color, Paint.Align align) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.textSize = textSize;
        this.color = color;
        this.align = align;
    }
}
