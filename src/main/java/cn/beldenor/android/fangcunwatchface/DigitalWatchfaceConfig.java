/*
 * Holds one digital watch face setup as plain data: a style number, a background string, an array
 * of digit image names and an array of positions. Each value is set and read through its own
 * setter and getter. When debug logging is on for the "FangcunWatchface" tag, the two array
 * setters log fixed entries of the array they receive.
 */
package cn.beldenor.android.fangcunwatchface;

import android.util.Log;

public class DigitalWatchfaceConfig {
    /**
     * DigitalWatchfaceConfig class stores the digital watch face configuration,
     * which consists of style, background, digitImgNames and positions
     */

    private int style;
    private String background;
    private boolean enabled = false;


    /**
     * Starts as an empty array, so getDigitImgNames returns an empty array, not null, until
     * setDigitImgNames is called.
     */
    private String[] digitImgNames = {};
    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * The array is stored by reference. With debug logging on, indexes 0 and 1 are read, so an
     * array shorter than 2 (or null) throws. With logging off, any length is accepted.
     */
    public void setPositions(int[] positions) {
        this.positions = positions;
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".DigitalWatchface, position[0]=" + this.positions[0]);
            Log.d("FangcunWatchface", ".DigitalWatchface, position[1]=" + this.positions[1]);
        }
    }

    /**
     * With debug logging on, indexes 0 through 11 are read. An array with fewer than 12 entries,
     * or null, then throws ArrayIndexOutOfBoundsException or NullPointerException. With logging
     * off, any array is stored as given.
     */
    public void setDigitImgNames(String[] digitImgNames) {
        this.digitImgNames = digitImgNames;
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[0]=" + this.digitImgNames[0]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[1]=" + this.digitImgNames[1]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[2]=" + this.digitImgNames[2]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[3]=" + this.digitImgNames[3]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[4]=" + this.digitImgNames[4]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[5]=" + this.digitImgNames[5]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[6]=" + this.digitImgNames[6]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[7]=" + this.digitImgNames[7]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[8]=" + this.digitImgNames[8]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[9]=" + this.digitImgNames[9]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[10]=" + this.digitImgNames[10]);
            Log.d("FangcunWatchface", ".DigitalWatchface, digits_imgName[11]=" + this.digitImgNames[11]);
        }
    }

    public String getBackground() {
        return background;
    }

    public int[] getPositions() {
        return positions;
    }

    public String[] getDigitImgNames() {
        return digitImgNames;
    }

    /**
     * Like digitImgNames, starts empty, so getPositions returns an empty array until setPositions
     * replaces it.
     */
    private int[] positions = {};


}
