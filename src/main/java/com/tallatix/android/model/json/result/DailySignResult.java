/*
 * Check-in page data: check-in state, the day calendar, the running count, days to the next gift,
 * an operation slot header and its contents.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 签到页数据：签到状态、签到日历与运营位
 */
public class DailySignResult {

    /**
     * An Integer, so it is null when absent; null-check it before unboxing.
     */
    private Integer state;

    private List<DailySignModel> dailyAttendanceSets;

    private int havesignTimes;

    /**
     * An Integer here but an int in DailySignDialogModel, so here a missing value is null rather
     * than 0.
     */
    private Integer offsetGiftDay;

    private DailyOperationMore dailyOperatingBit;

    /** 运营位内容 */
    private List<Object> contents;

    public Integer getState() {
        return state;
    }

    public List<DailySignModel> getDailyAttendanceSets() {
        return dailyAttendanceSets;
    }

    public int getHavesignTimes() {
        return havesignTimes;
    }

    public Integer getOffsetGiftDay() {
        return offsetGiftDay;
    }

    public DailyOperationMore getDailyOperatingBit() {
        return dailyOperatingBit;
    }

    public List<Object> getContents() {
        return contents;
    }
}
