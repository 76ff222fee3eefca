/*
 * Write-only request holding seven int switches for push settings. Each setter stores its value
 * exactly as given.
 */
package com.tallatix.android.model.json;

/**
 * 上传推送设置：各项为 1 表示开启
 */
public class UploadBookUpdateInfo extends BaseBeen {

    /**
     * Any field that is never set goes out as 0, the int default, which means off under the
     * 1-means-on rule.
     */
    private int bookUpdateFlag;

    /**
     * sendAt8, sendAt12 and sendAt18 are three separate switches, each with its own setter, rather
     * than one single choice.
     */
    private int sendAt8;

    private int sendAt12;

    private int sendAt18;

    private int activityFlag;

    private int attendanceFlag;

    private int taquanExpireFlag;

    public void setBookUpdateFlag(int bookUpdateFlag) {
        this.bookUpdateFlag = bookUpdateFlag;
    }

    public void setSendAt8(int sendAt8) {
        this.sendAt8 = sendAt8;
    }

    public void setSendAt12(int sendAt12) {
        this.sendAt12 = sendAt12;
    }

    public void setSendAt18(int sendAt18) {
        this.sendAt18 = sendAt18;
    }

    public void setActivityFlag(int activityFlag) {
        this.activityFlag = activityFlag;
    }

    public void setAttendanceFlag(int attendanceFlag) {
        this.attendanceFlag = attendanceFlag;
    }

    public void setTaquanExpireFlag(int taquanExpireFlag) {
        this.taquanExpireFlag = taquanExpireFlag;
    }
}
