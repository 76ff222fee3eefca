/*
 * Holds the open book and routes page lookups to one of two sources. loadChapter clears any
 * handed-in pages, then either lays the chapter out at once or first has ChapterBuffer open the
 * text and set the position, with layout running from the buffer's callback. While currentPage is
 * null, the page getters read from PageManager; once a scrolling view sets currentPage, they
 * return the handed-in pages and reload does nothing. A page turn moves PageManager first, then
 * brings the buffer position and currentChapter in line with the new page.
 */
package com.tallatix.android.view.reader.session;

import com.tallatix.android.common.database.BookMarkDao;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookMarkInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.buffer.ChapterBuffer;
import com.tallatix.android.view.reader.page.PageManager;

/**
 * The book open in the reader and the pages around the reading position. In page mode the pages
 * come from PageManager, which lays them out from the ChapterBuffer; in scroll mode the scrolling
 * view hands them in.
 */
public class ReaderSession {

    private final BookActivity activity;
    /**
     * The constructor hands this buffer to PageManager as its layout source, so both work on the
     * same buffer.
     */
    private final ChapterBuffer buffer = new ChapterBuffer();
    private final PageManager pageManager = new PageManager();
    private BookInfo bookInfo;
    /**
     * Starts as an empty ChapterInfo, so getChapterNum has an object to read before the first
     * load.
     */
    private ChapterInfo currentChapter = new ChapterInfo();
    // pages handed in by the scrolling view; null while page mode lays them out
    private ChapterPage2 currentPage;
    private ChapterPage2 nextPage;
    private ChapterPage2 prevPage;

    public ReaderSession(BookActivity activity) {
        this.activity = activity;
        pageManager.setActivity(activity);
        pageManager.setPageLayout(buffer);
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
        refreshBookInfo();
    }

    /**
     * Hands the book's id and name on to the page layout after the book info changed.
     */
    public void refreshBookInfo() {
        if (bookInfo != null) {
            pageManager.setBook(bookInfo.getBookId(), bookInfo.getBookName());
        }
    }

    /**
     * Opens chapter at its offset. Buy (2) and no-network (3) chapters need no text; any other is
     * read into the buffer first. callback gets null once the pages are laid out, or the error.
     */
    public void loadChapter(BookInfo book, final ChapterInfo chapter, boolean showLoading, final CallBackInterface callback) {
        setBookInfo(book);
        currentChapter = chapter;
        // Handed-in pages belong to the old position; clearing them makes the getters fall back to
        // PageManager.
        currentPage = null;
        nextPage = null;
        prevPage = null;
        // The renderer is set again on every load, so layout uses the activity's current renderer.
        pageManager.setPageView(activity.getRenderer());
        if (chapter.getChapterType() == 2 || chapter.getChapterType() == 3) {
            layoutChapter(chapter, callback);
            return;
        }
        buffer.open(book.getBookId(), book.getBookPath(), chapter.getChapterNum(), chapter.getChapterOffset(),
                chapter.getChapterType() == 1, new CallBackInterface() {
                    @Override
                    public Object callBack(Object obj) {
                        // A non-null result from the buffer is an error. It is passed to the
                        // caller and no layout happens.
                        if (obj != null) {
                            if (callback != null) {
                                callback.callBack(obj);
                            }
                            return null;
                        }
                        try {
                            // A failure to set the position is only logged; layout still runs.
                            buffer.setPosition(chapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        layoutChapter(chapter, callback);
                        return null;
                    }
                });
    }

    private void layoutChapter(ChapterInfo chapter, CallBackInterface callback) {
        try {
            pageManager.setChapterInfo(chapter);
            pageManager.setCallback(callback);
            pageManager.loadChapter(false);
            // currentChapter then takes the chapter info of the page PageManager produced, not the
            // object passed in.
            if (pageManager.getCurPage() != null) {
                currentChapter = pageManager.getCurPage().getChapterInfo();
            }
        } catch (Exception e) {
            // A layout error reaches the callback as its result, the same way a buffer error does.
            e.printStackTrace();
            if (callback != null) {
                callback.callBack(e);
            }
        }
    }

    /**
     * Lays the current position out again, for instance after the page settings changed.
     */
    public void reload() throws Exception {
        // There is nothing to redo in scroll mode, when currentPage was handed in, or before any
        // page has been laid out.
        if (currentPage != null || pageManager.getCurPage() == null) {
            return;
        }
        activity.getRenderer().applySettings(activity.getSettings());
        pageManager.setPageView(activity.getRenderer());
        // Layout starts again from the chapter and offset of the page now shown.
        pageManager.setChapterInfo(pageManager.getCurPage().getChapterInfo().cloneChapterinfo());
        pageManager.loadChapter(false);
    }

    /**
     * Moves on to the next page without a page turn being shown.
     */
    public void reloadContent() {
        turnToNextPage();
    }

    public void turnToNextPage() {
        // When PageManager has no next page the call does nothing, and the buffer is left as it
        // is.
        if (pageManager.getNextPage() == null) {
            return;
        }
        pageManager.turnToNextChapter();
        onPageChanged();
    }

    public void turnToPrevPage() {
        if (pageManager.getPrevPage() == null) {
            return;
        }
        pageManager.turnToPrevChapter();
        onPageChanged();
    }

    private void onPageChanged() {
        ChapterPage2 page = pageManager.getCurPage();
        if (page == null) {
            return;
        }
        // The buffer position follows the new page, and refresh runs even if setting the position
        // failed.
        currentChapter = page.getChapterInfo();
        try {
            buffer.setPosition(page.getChapterInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.refresh();
    }

    public ChapterPage2 getCurrentPage() {
        // The source is chosen by currentPage alone: once a current page is handed in, the next
        // and previous pages also come from the handed-in fields, even when those are null.
        return currentPage != null ? currentPage : pageManager.getCurPage();
    }

    public ChapterPage2 getNextPage() {
        return currentPage != null ? nextPage : pageManager.getNextPage();
    }

    public ChapterPage2 getPrevPage() {
        return currentPage != null ? prevPage : pageManager.getPrevPage();
    }

    public void setCurrentPage(ChapterPage2 page) {
        currentPage = page;
    }

    public void setNextPage(ChapterPage2 page) {
        nextPage = page;
    }

    public void setPreviousPage(ChapterPage2 page) {
        prevPage = page;
    }

    public ChapterInfo getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(ChapterInfo chapter) {
        currentChapter = chapter;
    }

    public int getChapterNum() {
        return currentChapter.getChapterNum();
    }

    /**
     * The chapter of the next page, or null without a next page.
     */
    public ChapterInfo getNextChapter() {
        ChapterPage2 page = getNextPage();
        return page == null ? null : page.getChapterInfo();
    }

    public boolean isLastPage() {
        ChapterPage2 page = getCurrentPage();
        // A page is last when it is flagged so, or when its index has reached its count, for
        // example pageIndex 5 of pageCount 5. A count of 0 turns the index test off.
        return page != null && (page.isLastPage() || (page.pageCount > 0 && page.pageIndex >= page.pageCount));
    }

    public boolean isFirstPage() {
        ChapterPage2 page = getCurrentPage();
        // A page is first when its chapter offset is 0 or its index is 1 or lower.
        return page != null && (page.getChapterInfo().getChapterOffset() == 0 || page.pageIndex <= 1);
    }

    /**
     * hasBookmark true removes the bookmarks inside the current page, false adds one at its start.
     */
    public void toggleBookmark(boolean hasBookmark) {
        ChapterPage2 page = getCurrentPage();
        if (page == null || page.getChapterInfo() == null || bookInfo == null) {
            return;
        }
        ChapterInfo chapter = page.getChapterInfo();
        BookMarkDao dao = new BookMarkDao();
        if (hasBookmark) {
            // The page covers offsets from start up to start plus its character count, and an
            // empty page still covers one offset. For example, offset 200 with 350 characters
            // removes this chapter's bookmarks at offsets 200 to 549.
            int start = chapter.getChapterOffset();
            int end = start + Math.max(page.getCharCount(), 1);
            // Every bookmark of the book is checked, and each one inside the range is deleted, not
            // just the first.
            for (BookMarkInfo bookmark : dao.getBookmarks(bookInfo.getBookId())) {
                if (bookmark.getChapterNum() == chapter.getChapterNum()
                        && bookmark.getOffset() >= start && bookmark.getOffset() < end) {
                    dao.delete(bookmark.get_id());
                }
            }
        } else {
            BookMarkInfo bookmark = new BookMarkInfo();
            bookmark.setChapterNum(chapter.getChapterNum());
            bookmark.setChapterID(chapter.getChapterId());
            bookmark.setChapterName(chapter.getChapterName());
            bookmark.setOffset(chapter.getChapterOffset());
            // The bookmark text is the page's first line, trimmed, or empty when the page has no
            // lines.
            bookmark.setContent(page.getLineCount() > 0 ? page.getLine(0).toString().trim() : "");
            bookmark.setTime(AppUtils.getNowSeconds());
            dao.insert(bookInfo.getBookId(), bookmark);
        }
    }

    public void updateChapterFlag(ChapterInfo chapter, int flag) {
        buffer.updateBufferFlag(chapter, flag);
    }
}
