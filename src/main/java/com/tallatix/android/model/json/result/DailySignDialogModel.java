/*
 * Answer to a successful check-in: the calendar entries, the running count, days to the next gift,
 * and a named pack of books.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.BookInfo;

import java.util.List;

/**
 * 签到成功的应答：签到日历、累计次数与大礼包中的书
 */
public class DailySignDialogModel {

    /**
     * Same element type as the calendar in DailySignResult.
     */
    private List<DailySignModel> dailyAttendanceSets;

    /**
     * A plain int, so a missing count reads 0.
     */
    private int havesignTimes;

    /** 距离下个礼包的天数 */
    private int offsetGiftDay;

    /** 礼包书包名 */
    private String name;

    private List<BookInfo> books;

    public List<DailySignModel> getDailyAttendanceSets() {
        return dailyAttendanceSets;
    }

    public int getHavesignTimes() {
        return havesignTimes;
    }

    public int getOffsetGiftDay() {
        return offsetGiftDay;
    }

    public String getName() {
        return name;
    }

    public List<BookInfo> getBooks() {
        return books;
    }
}
