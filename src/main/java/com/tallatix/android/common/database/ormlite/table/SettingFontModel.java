/*
 * Describes one downloadable font from the server, with its price data and where its file lives on
 * the device. The server's font id is the primary key and is not generated. When no path is
 * stored, getPath falls back to a file in the app temp folder named from hashFontName. getTaskId
 * passes the url and that path to FileDownloader's id generator, so a task's id follows from those
 * two values.
 */
package com.tallatix.android.common.database.ormlite.table;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.font.AppPaths;

import java.io.File;

/**
 * 字体管理表：服务端下发的可下载字体
 */
@DatabaseTable(tableName = "table_setting_font")
public class SettingFontModel {

    /**
     * The server's id used directly as the primary key, so saving the same font again addresses
     * the same row.
     */
    @DatabaseField(id = true, columnName = "font_id")
    private int fontId;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * 字体预览图
     */
    @DatabaseField(columnName = "image")
    private String image;

    /**
     * 字体文件下载地址
     */
    @DatabaseField(columnName = "url")
    private String url;

    /**
     * 字体文件大小，字节
     */
    @DatabaseField(columnName = "file_length")
    private long fileLength;

    @DatabaseField(columnName = "price")
    private int price;

    @DatabaseField(columnName = "sale")
    private int sale;

    /**
     * 0 免费或已购买，2 限时免费，3 打折，4 原价
     */
    @DatabaseField(columnName = "is_charged")
    private int isCharged;

    /**
     * 安装后的字体文件名（不含扩展名）
     */
    @DatabaseField(columnName = "hash_font_name")
    private String hashFontName;

    /**
     * 下载文件的本地路径
     */
    @DatabaseField(columnName = "path")
    private String path;

    public int getFontId() {
        return fontId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getFileLengthString() {
        // Only the formatted size is exposed; the raw byte count has no getter.
        return FileUtil.formatFileSize(fileLength);
    }

    public int getPrice() {
        return price;
    }

    public int getSale() {
        return sale;
    }

    public int getIsCharged() {
        return isCharged;
    }

    public void setIsCharged(int isCharged) {
        this.isCharged = isCharged;
    }

    public boolean isFree() {
        // True only for codes 0 and 2; every other value, 3 and 4 included, counts as not free.
        return isCharged == 0 || isCharged == 2;
    }

    public String getHashFontName() {
        return hashFontName;
    }

    /**
     * Without a stored path the font downloads to the temp directory under its hashed name.
     */
    public String getPath() {
        if (TextUtils.isEmpty(path)) {
            // For example, hashFontName f1 gives f1.ttf inside AppPaths.getTempPath().
            return new File(AppPaths.getTempPath(), hashFontName + ".ttf").getAbsolutePath();
        }
        return path;
    }

    /**
     * The file downloader's id for this font's url and path.
     */
    public int getTaskId() {
        // Depends on getPath, so setting a stored path changes the id computed afterwards for the
        // same url.
        return FileDownloadUtils.generateId(url, getPath());
    }
}
