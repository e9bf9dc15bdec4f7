package cn.beldenor.android.fangcunwatchface;

/**
 * Plain data holder for a text face: an id, the screen position of the text and the mode of each
 * of its three lines.
 */
public class TextWatchface {
    private int watchfaceId;
    private int position;
    private int line1, line2, line3;

    public int getLine1() {
        return line1;
    }

    public int getLine2() {
        return line2;
    }

    public int getLine3() {
        return line3;
    }

    public int getPosition() {
        return position;
    }

    public int getWatchfaceId() {
        return watchfaceId;
    }

    public void setLine1(int line1) {
        this.line1 = line1;
    }

    public void setLine2(int line2) {
        this.line2 = line2;
    }

    public void setLine3(int line3) {
        this.line3 = line3;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setWatchfaceId(int watchfaceId) {
        this.watchfaceId = watchfaceId;
    }

    @Override
    public String toString() {
        return "TextWatchface{watchfaceId=" + watchfaceId + ", position=" + position
                + ", line1=" + line1 + ", line2=" + line2 + ", line3=" + line3 + "}";
    }
}
