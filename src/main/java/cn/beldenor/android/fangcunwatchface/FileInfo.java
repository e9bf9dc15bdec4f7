/*
 * Plain serializable record describing one file: a usage code, a URL, a name, a source string, a
 * total length and a finish count. All fields are read and written through getters and setters,
 * and toString prints them all.
 */
package cn.beldenor.android.fangcunwatchface;

import java.io.Serializable;

public class FileInfo implements Serializable {

    private int usage;
    private String fileUrl;
    private String fileName;
    private String fileSrc;
    private long length;
    /**
     * Meant to be read against length, but nothing here keeps finish at or below length.
     */
    private long finish;

    /**
     * Leaves the strings null and the numbers 0; toString then prints null for those fields.
     */
    public FileInfo() {

    }


    public FileInfo(int usage, String fileUrl, String fileName, String fileSrc, long length, long finish) {
        this.usage = usage;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.fileSrc = fileSrc;
        this.length = length;
        this.finish = finish;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSrc() {
        return fileSrc;
    }

    public long getFinish() {
        return finish;
    }

    public long getLength() {
        return length;
    }

    /**
     * Named getUrl/setUrl, while the field and toString use fileUrl.
     */
    public String getUrl() {
        return fileUrl;
    }

    public int getUsage() {
        return usage;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSrc(String fileSrc) {
        this.fileSrc = fileSrc;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    @Override
    public String toString() {
        return new StringBuffer("FileInfo{").append("Usage=").append(usage).append(", fileUrl='").append(fileUrl)
                .append('\'').append(", fileName='").append(fileName).append('\'').append(", fileSrc='").append(fileSrc)
                .append('\'').append(", length=").append(length).append(", finish=").append(finish).append('}').toString();
    }
}
