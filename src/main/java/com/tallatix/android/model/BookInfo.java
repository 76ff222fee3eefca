/*
 * Bookshelf entry for one book, holding catalogue data, cover URLs, advert flags and download
 * progress. Identity rests on bookId alone: equals and hashCode both use it, so two entries with
 * the same id but different paths count as the same book. Whether a book is native is derived, not
 * stored: a non-empty path, or a bookId that does not parse as a long, makes it native. That
 * result drives getType and the default cover. update and the copy constructor copy most fields
 * from another entry, while cloneBookInfo relies on the inherited clone.
 */
package com.tallatix.android.model;

import android.text.TextUtils;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.xiangcunread.R;

/**
 * Extends BookShelfItemInfo and supplies its getType. It implements Cloneable, so the inherited
 * Object.clone used by cloneBookInfo is permitted.
 */
public class BookInfo extends BookShelfItemInfo implements Cloneable {
    /**
     * Chapter count at or above which isMaxChapter reports true.
     */
    public static final int MAX_CHAPTER = 2000;
    private long bookIndex = -1L;
    private String bookId = "";
    private int geneId;
    private boolean isChecked = true;
    private String bookPath = "";
    private String bookName = "";
    private String bookAuthor = "";
    private String classify = "";
    private int bookTotalSize = 0;
    /**
     * Starts at -1, below MAX_CHAPTER, so an entry with no known count is not treated as at the
     * limit.
     */
    private int chapterTotalSize = -1;
    private String bookCoverPageUrl = "";// 书籍封面页
    /**
     * Stored as given. getBookCoverPicUrl converts it with AppUtils.toFullMediaUrl on every read,
     * while toString prints the raw value.
     */
    private String bookCoverPicUrl = "";// 书籍封面图片
    private boolean bookStatus = true; // 默认是true
    private boolean isSerial = true;// 连载
    private boolean isSingleBook = false;//单本书
    private String adType1 = "";
    private String adType2 = "";
    private boolean isCleanAD = false;// 是否去广告
    private int num = 0;
    private String timeStamp = "";
    private String lineText = "";
    /**
     * Each new entry starts with its own ChapterInfo, but update and setChapterInfo share the
     * given object rather than copying it.
     */
    private ChapterInfo chapterInfo = new ChapterInfo();
    private String bookDownloadUrl = "";// 书籍下载地址
    private long bookDownloadSize = 0;
    private boolean isSerialDownload = false;
    private boolean isDownloadFinish = false;
    private int bookDownloadPercent = 0;
    private String diffShelfTime = "";
    private ResponseInfo responseInfo;
    private int position = 0;
    private int folderId = 0;//文件夹ID，默认为0
    private int canRead = -1;// 是否可阅读，0：不可阅读，1：可阅读
    private String bookCopyrightOwner;//版权方
    private long updataChaperTime;
    private String userName;

    public BookInfo() {
    }

    public BookInfo(BookInfo book) {
        update(book);
    }

    /**
     * Copies every field except isCleanAD, num, responseInfo, updataChaperTime and userName, which
     * keep their current values (their defaults when called from the copy constructor). Most
     * values are read through getters, so bookCoverPageUrl arrives with null turned into "" and
     * bookCoverPicUrl arrives already passed through toFullMediaUrl. chapterInfo is shared by
     * reference. A null book throws NullPointerException.
     */
    public void update(BookInfo book) {
        bookId = book.getBookId();
        geneId = book.geneId;
        isChecked = book.isChecked();
        bookName = book.getBookName();
        bookPath = book.getBookPath();
        bookAuthor = book.getBookAuthor();
        classify = book.getClassify();
        bookTotalSize = book.getBookTotalSize();
        chapterTotalSize = book.getChapterTotalSize();
        bookCoverPageUrl = book.getBookCoverPageUrl();
        bookCoverPicUrl = book.getBookCoverPicUrl();
        bookStatus = book.isBookStatus();
        isSerial = book.isSerial();
        isSingleBook = book.isSingleBook();
        adType1 = book.getADType1();
        adType2 = book.getADType2();
        timeStamp = book.getTimeStamp();
        lineText = book.getLineText();
        chapterInfo = book.getChapterInfo();
        bookDownloadUrl = book.getBookDownloadUrl();
        bookDownloadSize = book.getBookDownloadSize();
        isSerialDownload = book.getSerialDownloadFlag();
        isDownloadFinish = book.getDownloadFinishFlag();
        bookDownloadPercent = book.getBookDownloadPercent();
        diffShelfTime = book.getDiffShelfTime();
        position = book.getPosition();
        folderId = book.getFolderId();
        canRead = book.getCanRead();
        bookCopyrightOwner = book.getBookCopyrightOwner();
        setBookIndex(book.getBookIndex());
    }

    public String getBookPath() {
        return this.bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public void setADType1(String adType) {
        this.adType1 = adType;
    }

    public String getADType1() {
        return this.adType1;
    }

    public void setADType2(String adType) {
        this.adType2 = adType;
    }

    public String getADType2() {
        return this.adType2;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getGeneId() {
        return geneId;
    }

    public void setGeneId(int geneId) {
        this.geneId = geneId;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    /**
     * 获取作者拼接
     */
    public String getBookAuthorAppend(){
        // A null author yields the label followed by "null", since string concatenation converts
        // it that way.
        return "作者:"+bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public int getBookTotalSize() {
        return bookTotalSize;
    }

    public void setBookTotalSize(int bookTotalSize) {
        this.bookTotalSize = bookTotalSize;
    }

    public int getChapterTotalSize() {
        return chapterTotalSize;
    }

    public void setChapterTotalSize(int chapterTotalSize) {
        this.chapterTotalSize = chapterTotalSize;
    }

    public String getBookCoverPageUrl() {
        // Never returns null: a null stored by the setter reads back as an empty string.
        return bookCoverPageUrl == null ? "" : bookCoverPageUrl;
    }

    public void setBookCoverPageUrl(String bookCoverPageUrl) {
        this.bookCoverPageUrl = bookCoverPageUrl;
    }

    public boolean isBookStatus() {
        return bookStatus;
    }

    public void setBookStatus(boolean bookStatus) {
        this.bookStatus = bookStatus;
    }

    public boolean isSerial() {
        return isSerial;
    }

    public void setSerial(boolean serial) {
        isSerial = serial;
    }

    public boolean isSingleBook() {
        return isSingleBook;
    }

    public void setSingle(boolean single) {
        isSingleBook = single;
    }

    public String getBookCoverPicUrl() {
        // The stored value is converted on each read, so the result can differ from what the
        // setter stored.
        return AppUtils.toFullMediaUrl(bookCoverPicUrl);
    }

    public void setBookCoverPicUrl(String bookCoverPicUrl) {
        this.bookCoverPicUrl = bookCoverPicUrl;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    /**
     * Returns whatever the inherited clone produces. If that throws, the stack trace is printed
     * and null is returned, so callers must check for null.
     */
    public BookInfo cloneBookInfo() {
        BookInfo book = null;
        try {
            book = (BookInfo) this.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setResponseInfo(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public void setIsCleanAD(boolean isCleanAD) {
        this.isCleanAD = isCleanAD;
    }

    public boolean getIsCleanAD() {
        return isCleanAD;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getNum() {
        return this.num;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setChapterInfo(ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public String getLineText() {
        return lineText;
    }

    public void setLineText(String lineText) {
        this.lineText = lineText;
    }

    public String getBookDownloadUrl() {
        return bookDownloadUrl;
    }

    public void setBookDownloadUrl(String bookDownloadUrl) {
        this.bookDownloadUrl = bookDownloadUrl;
    }

    public long getBookDownloadSize() {
        return bookDownloadSize;
    }

    public void setBookDownloadSize(long bookDownloadSize) {
        this.bookDownloadSize = bookDownloadSize;
    }

    public Boolean getSerialDownloadFlag() {
        return isSerialDownload;
    }

    /**
     * The Boolean argument is unboxed into a boolean field, so null throws NullPointerException;
     * the same holds for setDownloadFinishFlag.
     */
    public void setSerialDownloadFlag(Boolean isSerialDownload) {
        this.isSerialDownload = isSerialDownload;
    }

    public Boolean getDownloadFinishFlag() {
        return isDownloadFinish;
    }

    public void setDownloadFinishFlag(Boolean isDownloadFinish) {
        this.isDownloadFinish = isDownloadFinish;
    }

    public void setBookDownloadPercent(int percent) {
        bookDownloadPercent = percent;
    }

    public int getBookDownloadPercent() {
        return bookDownloadPercent;
    }

    /**
     * 获取对比时间
     */
    public String getDiffShelfTime() {
        return diffShelfTime;
    }

    /**
     * 设置对比时间
     */
    public void setDiffShelfTime(String time) {
        diffShelfTime = time;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 获取文件夹ID
     */
    public int getFolderId() {
        return folderId;
    }

    /**
     * 设置文件夹ID
     */
    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    /**
     * 是否可阅读，0：不可阅读，1：可阅读
     *
     * @return -1:未知 ， 0：不可阅读，1：可阅读
     */
    public int getCanRead() {
        return canRead;
    }

    /**
     * 设置是否可阅读，0：不可阅读，1：可阅读
     *
     * @param canRead -1:未知 ， 0：不可阅读，1：可阅读
     */
    public void setCanRead(int canRead) {
        this.canRead = canRead;
    }

    /**
     * 书籍版权方
     */
    public String getBookCopyrightOwner() {
        return bookCopyrightOwner;
    }

    /**
     * 设置书籍版权方
     */
    public void setBookCopyrightOwner(String bookCopyrightOwner) {
        this.bookCopyrightOwner = bookCopyrightOwner;
    }

    public long getBookIndex() {
        return bookIndex;
    }

    public void setBookIndex(long bookIndex) {
        this.bookIndex = bookIndex;
    }

    /** 本地书籍：有本地路径或书籍ID不是数字 */
    public boolean isNativeBook() {
        // Examples: path "/sdcard/a.txt" is native whatever the id. An empty path with id "10086"
        // parses and is not native. An empty path with id "abc", "" or null fails to parse and is
        // native.
        if (TextUtils.isEmpty(getBookPath())) {
            try {
                // The parsed value is not used; only whether parsing succeeds matters.
                long id = Long.parseLong(getBookId());
                return false;
            } catch (Exception e) {
                return true;// 本地书籍
            }
        } else {
            return true;// 本地书籍
        }
    }

    @Override
    public int getType() {
        // Recomputed on each call, so changing bookPath or bookId can change the type returned.
        return isNativeBook() ? 5 : 1;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getUpdataChaperTime() {
        return updataChaperTime;
    }

    public void setUpdataChaperTime(long updataChaperTime) {
        this.updataChaperTime = updataChaperTime;
    }

    public int getDefaultNativeBookCover() {
        // Only native books with a path get a format-specific cover. A native book known only by a
        // non-numeric id falls to the generic cover.
        if (isNativeBook() && !TextUtils.isEmpty(bookPath)) {
            // Lower-cased first, so "Book.TXT" and "book.txt" both match.
            if (bookPath.toLowerCase().endsWith(".txt")) {
                return R.drawable.cover_default_txt;
            } else if (bookPath.toLowerCase().endsWith(".epub")) {
                return R.drawable.cover_default_epub;
            } else {
                return R.drawable.bookshelf_bookcover_def;
            }
        } else {
            return R.drawable.bookshelf_bookcover_def;
        }
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // instanceof is false for null, so equals(null) returns false.
            if (!(obj instanceof BookInfo)) {
                return false;
            }
            BookInfo info = (BookInfo) obj;
            // If this entry's bookId is null, the call throws inside the try; the exception is
            // caught and the method returns false.
            if (this.getBookId().equals(info.getBookId())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return bookId == null ? 0 : bookId.hashCode();
    }

    /**
     * 章节数是否大于等于2000；
     */
    public boolean isMaxChapter() {
        // Example: 2000 or 2500 chapters give true, 1999 gives false, and the default -1 gives
        // false.
        return chapterTotalSize >= MAX_CHAPTER;
    }

    @Override
    public String toString() {
        // Prints the raw fields, including bookCoverPicUrl before toFullMediaUrl; geneId,
        // isChecked and updataChaperTime are not printed.
        return "BookInfo{" +
                "bookIndex=" + bookIndex +
                ", bookId='" + bookId + '\'' +
                ", bookPath='" + bookPath + '\'' +
                ", bookName='" + bookName + '\'' +
                ", bookAuthor='" + bookAuthor + '\'' +
                ", classify='" + classify + '\'' +
                ", bookTotalSize=" + bookTotalSize +
                ", chapterTotalSize=" + chapterTotalSize +
                ", bookCoverPageUrl='" + bookCoverPageUrl + '\'' +
                ", bookCoverPicUrl='" + bookCoverPicUrl + '\'' +
                ", bookStatus=" + bookStatus +
                ", isSerial=" + isSerial +
                ", isSingleBook=" + isSingleBook +
                ", adType1='" + adType1 + '\'' +
                ", adType2='" + adType2 + '\'' +
                ", isCleanAD=" + isCleanAD +
                ", num=" + num +
                ", timeStamp='" + timeStamp + '\'' +
                ", lineText='" + lineText + '\'' +
                ", chapterInfo=" + chapterInfo +
                ", bookDownloadUrl='" + bookDownloadUrl + '\'' +
                ", bookDownloadSize=" + bookDownloadSize +
                ", isSerialDownload=" + isSerialDownload +
                ", isDownloadFinish=" + isDownloadFinish +
                ", bookDownloadPercent=" + bookDownloadPercent +
                ", diffShelfTime='" + diffShelfTime + '\'' +
                ", responseInfo=" + responseInfo +
                ", position=" + position +
                ", folderId=" + folderId +
                ", canRead=" + canRead +
                ", bookCopyrightOwner='" + bookCopyrightOwner + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
