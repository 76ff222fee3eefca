/*
 * Describes one pop-up message from the server, with local bookkeeping of how often and when it
 * was shown. createUniqueId ties a message to a user by setting userName and building the primary
 * key from the message id and user name, so the same message can be stored once per user. Start
 * and end dates arrive as text and are turned into epoch milliseconds only when asked for, through
 * toMillis.
 */
package com.tallatix.android.common.database.ormlite.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 服务端下发的弹窗消息。每个用户各存一份：unique_id由消息id和用户名组成，并作为本地表的主键，
 * local开头的字段只在本地记录展示情况
 */
@DatabaseTable(tableName = "table_pop_message")
public class PopMessageModel {

    /**
     * Pattern that the start_date and end_date strings must follow for toMillis to parse them.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Primary key that the database does not generate, so it has to be filled in, through
     * createUniqueId, before the model is written.
     */
    @DatabaseField(id = true, columnName = "unique_id")
    private String uniqueId;

    /**
     * The server's message id, which is part of the key and separate from uniqueId.
     */
    @DatabaseField(columnName = "message_id")
    private int id;

    @DatabaseField(columnName = "user_name")
    private String userName;

    /**
     * 0 阅读页，1 首页弹窗
     */
    @DatabaseField(columnName = "show_position")
    private int showPosition;

    /**
     * 0 大图，1 小图
     */
    @DatabaseField(columnName = "show_style")
    private int showStyle;

    @DatabaseField(columnName = "picture_url")
    private String pictureUrl;

    @DatabaseField(columnName = "open_url")
    private String openUrl;

    /**
     * 1 发送消息，2 打开浏览器，3 打开页面，4 打开书籍
     */
    @DatabaseField(columnName = "follow_up_operation")
    private int followUpOperation;

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    @DatabaseField(columnName = "start_date")
    private String startDate;

    /**
     * Same format as startDate.
     */
    @DatabaseField(columnName = "end_date")
    private String endDate;

    /**
     * 允许展示的次数
     */
    @DatabaseField(columnName = "show_times")
    private int showTimes;

    @DatabaseField(columnName = "show_every_day")
    private boolean showEveryDay;

    @DatabaseField(columnName = "local_shown_times")
    private int localShownTimes;

    @DatabaseField(columnName = "local_latest_show_date")
    private long localLatestShowDate;

    @DatabaseField(columnName = "local_insert_date")
    private long localInsertDate;

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The key this message is stored under for the given user.
     */
    public String getUniqueId(String username) {
        // Built from the message id, so message 12 for user reader becomes 12_reader.
        return id + "_" + username;
    }

    /**
     * Binds this message to the user before it is stored.
     */
    public void createUniqueId(String username) {
        // userName is set together with the key, so the stored row keeps both parts the key was
        // built from.
        this.userName = username;
        this.uniqueId = getUniqueId(username);
    }

    public int getShowPosition() {
        return showPosition;
    }

    public int getShowStyle() {
        return showStyle;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public int getFollowUpOperation() {
        return followUpOperation;
    }

    /**
     * Epoch milliseconds for startDate, read in the device's default time zone.
     */
    public long getLongStartDate() {
        return toMillis(startDate);
    }

    public long getLongEndDate() {
        return toMillis(endDate);
    }

    /**
     * 0 when the date is missing or not in DATE_FORMAT.
     */
    private static long toMillis(String date) {
        if (date == null) {
            return 0;
        }
        try {
            // A new formatter on each call keeps SimpleDateFormat, which holds mutable state, from
            // being shared. trim lets a value with surrounding spaces still parse.
            return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(date.trim()).getTime();
        } catch (ParseException e) {
            // A date that cannot be parsed gives 0, the same as a missing one.
            return 0;
        }
    }

    public int getShowTimes() {
        return showTimes;
    }

    public boolean isShowEveryDay() {
        return showEveryDay;
    }

    public int getLocalShownTimes() {
        return localShownTimes;
    }

    public void setLocalShownTimes(int localShownTimes) {
        this.localShownTimes = localShownTimes;
    }

    public long getLocalLatestShowDate() {
        return localLatestShowDate;
    }

    public void setLocalLatestShowDate(long localLatestShowDate) {
        this.localLatestShowDate = localLatestShowDate;
    }

    public void setLocalInsertDate(long localInsertDate) {
        this.localInsertDate = localInsertDate;
    }
}
