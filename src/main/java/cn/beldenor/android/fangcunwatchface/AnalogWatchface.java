/*
 * Holds one analog watch face's id, a readiness flag, and the image names for its dial and its
 * hour, minute and second hands. It implements Serializable, so it can be written with Java
 * serialization, for example into Intent extras.
 */
package cn.beldenor.android.fangcunwatchface;

import java.io.Serializable;

public class AnalogWatchface implements Serializable {
    private int watchfaceid;
    private boolean isReady;
    private String indexImgName, hourhandImgName, minutehandImgName, secondhandImgName;

    public AnalogWatchface() {
    }

    /**
     * isReady can be set only through this constructor, because there is no setter for it; the
     * no-argument constructor leaves every name null, the id 0 and isReady false.
     */
    public AnalogWatchface(int id, boolean isReady, String indexName, String hourhandName, String minutehandName, String secondhandName) {
        watchfaceid = id;
        indexImgName = indexName;
        hourhandImgName = hourhandName;
        minutehandImgName = minutehandName;
        secondhandImgName = secondhandName;
        this.isReady = isReady;
    }

    public String getHourhandImgName() {
        return hourhandImgName;
    }

    public String getIndexImgName() {
        return indexImgName;
    }

    public boolean getIsReady() {
        return isReady;
    }

    public String getMinutehandImgName() {
        return minutehandImgName;
    }

    public String getSecondhandImgName() {
        return secondhandImgName;
    }

    public int getWatchfaceid() {
        return watchfaceid;
    }

    public void setHourhandImgName(String hourhandImgName) {
        this.hourhandImgName = hourhandImgName;
    }

    public void setIndexImgName(String indexImgName) {
        this.indexImgName = indexImgName;
    }

    public void setMinutehandImgName(String minutehandImgName) {
        this.minutehandImgName = minutehandImgName;
    }

    public void setSecondhandImgName(String secondhandImgName) {
        this.secondhandImgName = secondhandImgName;
    }

    public void setWatchfaceid(int watchfaceid) {
        this.watchfaceid = watchfaceid;
    }
}
