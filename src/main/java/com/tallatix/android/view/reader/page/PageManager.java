/*
 * Splits chapters held in a ChapterBuffer into ChapterPage2 pages and keeps a window of three
 * pages: previous, current and next. loadChapter lays out the current page at chapterInfo's
 * offset, or ending at the chapter's last character, numbers it, then builds both neighbours.
 * turnToNextChapter and turnToPrevChapter shift that window one step and build only the new outer
 * page. Pages are laid out forward by buildPage, one buildLine call per line until the text area
 * is full, or backward by buildPageEndingAt. Each page's character count gives the start offset of
 * the page after it. Every build moves the shared ChapterBuffer cursor and resets the static
 * PageView.contentBottom, so pageLayout and pageView must be set before any page is built.
 */
package com.tallatix.android.view.reader.page;

import android.graphics.Paint;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.log.behavior.StatisticsParams;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.advert.AdvertBlock;
import com.tallatix.android.view.reader.advert.ChapterPage;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.advert.ChapterSource;
import com.tallatix.android.view.reader.advert.ClickableBlock;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.PageLine;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.android.view.reader.buffer.ChapterBuffer;
import com.tallatix.android.view.reader.error.ReaderDetailException;
import com.tallatix.android.view.reader.view.PageLayoutConfig;
import com.tallatix.android.view.reader.view.PageView;
import com.tallatix.android.view.reader.view.ReaderMenuController;

import java.util.ArrayList;

/**
 * Lays out chapter text into pages and keeps the current, previous and next page.
 */
public class PageManager {

    /** The book id. */
    private String bookId;

    /** The book source. */
    private String bookSource = "";

    /** The cur page. */
    private ChapterPage2 curPage;

    /** The prev page. */
    private ChapterPage2 prevPage;

    /** The next page. */
    private ChapterPage2 nextPage;

    /** The chapter info. */
    private ChapterInfo chapterInfo = null;

    /** The callback. */
    private CallBackInterface callback;

    /** The page layout. */
    private ChapterBuffer pageLayout;

    /** The page view. */
    private PageLayoutConfig pageView;

    /** The activity. */
    private BookActivity activity;

    /**
     * When a character does not fit at the end of a line, buildLine checks it against this list to
     * choose the break. '-' and '"' are in this list, and '"' is also in openPunctuation.
     */
    private char[] closePunctuation = {'、', '，', '。', '.', '；', ';', '：', ':', '？', '?', '！', '!', '）', ')', '”', '"',
            '-', '】', ']', '}', '’'
    };
    /**
     * If the character before the one that overflows a line is in this list, both characters move
     * to the next line.
     */
    private char[] openPunctuation = {'(', '（', '“', '"', '【', '[', '{', '‘'};

    /**
     * Each of these is compared by value with TextBlock.getText() in buildLine and
     * buildPageEndingAt, to find indents, skipped whitespace, paragraph breaks and word hyphens.
     */
    private char ideographicSpace = '\u3000';
    private char space = ' ';
    private char newline = '\n';
    private char tab = '\t';
    private char carriageReturn = '\r';
    private char dash = '-';

    /**
     * Instantiates a new page manager.
     */
    public PageManager() {
        // Starts with an empty ChapterInfo so that setChapterId, setChapterNum and
        // setChapterOffset can be called before any chapter is loaded.
        chapterInfo = new ChapterInfo();
    }

    /**
     * Sets the book.
     *
     * @param bookId the book id
     * @param bookSrc the book src
     */
    public void setBook(String bookId, String bookSrc) {
        this.bookId = bookId;
        bookSource = bookSrc;
    }

    /**
     * Sets the book id.
     *
     * @param bookId the new book id
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Gets the book id.
     *
     * @return the book id
     */
    public String getBookId() {
        return bookId;
    }

    /**
     * Sets the book source.
     *
     * @param bookSrc the new book source
     */
    public void setBookSource(String bookSrc) {
        bookSource = bookSrc;
    }

    /**
     * Gets the book source.
     *
     * @return the book source
     */
    public String getBookSource() {
        return bookSource;
    }

    /**
     * Sets the chapter position.
     *
     * @param chapterId the chapter id
     * @param chapterNum the chapter num
     * @param chapterOffset the chapter offset
     * @param chapterType the chapter type
     */
    public void setChapterPosition(String chapterId, int chapterNum, int chapterOffset, int chapterType) {
        // Writes into the ChapterInfo object already held rather than replacing it, so other code
        // holding the same reference sees the new position.
        setChapterId(chapterId);
        setChapterNum(chapterNum);
        setChapterOffset(chapterOffset);
        chapterInfo.setChapterType(chapterType);
    }

    /**
     * Sets the chapter info.
     *
     * @param ci the new chapter info
     */
    public void setChapterInfo(ChapterInfo ci) {
        chapterInfo = ci;
    }

    /**
     * Reset chapter info.
     */
    public void resetChapterInfo() {
        // Replaces the held ChapterInfo with a fresh empty one. Earlier references to the old
        // object are not changed.
        chapterInfo = null;
        chapterInfo = new ChapterInfo();
    }

    /**
     * Gets the chapter info.
     *
     * @return the chapter info
     */
    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    /**
     * Sets the chapter id.
     *
     * @param chapterId the new chapter id
     */
    public void setChapterId(String chapterId) {
        chapterInfo.setChapterId(chapterId);
    }

    /**
     * Gets the chapter id.
     *
     * @return the chapter id
     */
    public String getChapterId2() {
        return chapterInfo.getChapterId();
    }

    /**
     * Sets the chapter num.
     *
     * @param chapterNum the new chapter num
     */
    public void setChapterNum(int chapterNum) {
        chapterInfo.setChapterNum(chapterNum);
    }

    /**
     * Gets the chapter num.
     *
     * @return the chapter num
     */
    public int getChapterNum2() {
        return chapterInfo.getChapterNum();
    }

    /**
     * Gets the chapter offset.
     *
     * @return the chapter offset
     */
    public int getChapterOffset2() {
        return chapterInfo.getChapterOffset();
    }

    /**
     * Sets the chapter offset.
     *
     * @param chapterOffset the new chapter offset
     */
    public void setChapterOffset(int chapterOffset) {
        chapterInfo.setChapterOffset(chapterOffset);
    }

    /**
     * Sets the callback.
     *
     * @param callback the new callback
     */
    public void setCallback(CallBackInterface callback) {
        // The callback fires once. loadChapter, turnToPrevChapter and turnToNextChapter all clear
        // it in their finally blocks, so it has to be set again before each of those calls.
        this.callback = callback;
    }

    /**
     * Sets the page layout.
     *
     * @param buffer the new page layout
     */
    public void setPageLayout(ChapterBuffer buffer) {
        pageLayout = buffer;
    }

    /**
     * Gets the page layout.
     *
     * @return the page layout
     */
    public ChapterBuffer getPageLayout() {
        return pageLayout;
    }

    /**
     * Sets the page view.
     *
     * @param pageView the new page view
     */
    public void setPageView(PageLayoutConfig pageView) {
        this.pageView = pageView;
    }

    /**
     * Sets the activity.
     *
     * @param act the new activity
     */
    public void setActivity(BookActivity act) {
        activity = act;
    }

    /**
     * Gets the page view.
     *
     * @return the page view
     */
    public PageLayoutConfig getPageView() {
        return pageView;
    }

    /**
     * Gets the cur page.
     *
     * @return the cur page
     */
    public ChapterPage2 getCurPage() {
        return curPage;
    }

    /**
     * Gets the prev page.
     *
     * @return the prev page
     */
    public ChapterPage2 getPrevPage() {
        return prevPage;
    }

    /**
     * Gets the next page.
     *
     * @return the next page
     */
    public ChapterPage2 getNextPage() {
        return nextPage;
    }

    /**
     * Sets the cur page.
     *
     * @param curPage the new cur page
     */
    public void setCurPage(ChapterPage2 curPage) {
        this.curPage = curPage;
    }

    /**
     * Sets the next page.
     *
     * @param nextPage the new next page
     */
    public void setNextPage(ChapterPage2 nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * Sets the prev page.
     *
     * @param prevPage the new prev page
     */
    public void setPrevPage(ChapterPage2 prevPage) {
        this.prevPage = prevPage;
    }

    /**
     * Calculate page numbers.
     *
     * @param curPage the page
     */
    public void calculatePageNumbers(ChapterPage2 curPage) {
        // Sets curPage.pageIndex and curPage.pageCount by laying out the whole chapter again from
        // its start. While the night-mode switch is running this is skipped, unless the activity
        // is in advert-and-screen mode.
        if (ReaderMenuController.nightModeSwitching && !activity.isAdvertAndScreen()) {
            return;
        }
        // Works on a clone so that moving its offset does not change the page passed in.
        ChapterInfo curChapter = curPage.getChapterInfo().cloneChapterinfo();
        curChapter.setChapterOffset(0);

        // The cover, chapter 0, and chapter types 2 and 3 get no numbers. For those types
        // buildPage returns a page with no lines, so there is no text to count.
        if (curChapter.getChapterNum() == 0 || curChapter.getChapterType() == 2
                || curChapter.getChapterType() == 3) {
            return;
        }

        int count = 0;

        ChapterPage2 page = new ChapterPage2(bookId, bookSource);
        // When the buffered chapter starts after offset 0, counting starts at the chapter's own
        // start offset.
        ChapterPage tempChapter = pageLayout.getChapter(curChapter.getChapterNum(), curChapter.getChapterType());
        if (tempChapter.getChapterOffset() > curChapter.getChapterOffset()) {
            curChapter.setChapterOffset(tempChapter.getChapterOffset());
        }
        // The loop below counts the pages that start before the current page. If the fresh page
        // reports zero characters, pages of 400 characters from offset 0 with the current page at
        // 800 give two passes, building pages at 0 and 400, and the increment after the loop makes
        // the index 3.
        page.setChapterInfo(curChapter);

        // 前边的页数
        while (curChapter.getChapterOffset() + page.getCharCount() < curPage.getChapterInfo().getChapterOffset()) {
            try {
                // Continues only while the last page built reaches the offset it was placed at. A
                // failed build ends the count with the pages counted so far.
                if (page.getChapterInfo().getChapterOffset() + page.getCharCount() >= curChapter.getChapterOffset()) {
                    count++;
                    curChapter.setChapterOffset(curChapter.getChapterOffset() + page.getCharCount());
                    page = buildPage(curChapter, count);
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // Counts the current page itself.
        count++;
        curPage.pageIndex = count;

        // 后边的页数
        curChapter = curPage.getChapterInfo().cloneChapterinfo();
        // Reuses the last page object with the current page's info and character count, so the
        // first pass of the second loop steps past the current page.
        page.setChapterInfo(curChapter);
        page.setCharCount(curPage.getCharCount());
        // Counts every further page whose start lies before the chapter size. With size 1200 and
        // the current page covering 800 to 1199, nothing more is added and the count stays at 3.
        while (curChapter.getChapterOffset() + page.getCharCount() < curChapter.getSize()) {
            try {
                if (page.getChapterInfo().getChapterOffset() + page.getCharCount() >= curChapter.getChapterOffset()) {
                    count++;
                    curChapter.setChapterOffset(curChapter.getChapterOffset() + page.getCharCount());
                    page = buildPage(curChapter, count);
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // page holds the lines of the last page built by either loop. The count drops by one if
        // that page has no lines, if it starts with a clickable block whose marginLeft is above
        // zero, or else if the current page starts with a clickable block.
        if (page.getLineCount() > 0) {
            PageLine line = (PageLine) page.getLines().get(0);
            PageBlock block = line.getBlock(0);
            if (block instanceof ClickableBlock && block.getMarginLeft() > 0) {
                count--;
            } else if (((PageLine) curPage.getLines().get(0)).getBlock(0) instanceof ClickableBlock) {
                count--;
            }
        } else {
            count--;
        }

        // This check reads the current page's first line directly, so a current page without lines
        // throws here.
        curPage.pageCount = count;
    }

    /**
     * Updates the page numbers of the next page.
     */
    public void moveToNextPage() {
        // Numbers nextPage from curPage. Within a chapter it just adds one to the index. At the
        // chapter's last page, nextPage belongs to another chapter and is numbered with
        // calculatePageNumbers or dropped.
        try {
            if (curPage.pageIndex < curPage.pageCount) {
                nextPage.pageIndex = curPage.pageIndex + 1;
                nextPage.pageCount = curPage.pageCount;
            } else {
                // A next chapter whose isLimitCanRead is false is always numbered. Otherwise the
                // page is kept only if its first block is a clickable block with marginLeft above
                // zero, and is set to null in all other cases.
                if (nextPage != null && !nextPage.getChapterInfo().isLimitCanRead()) {
                    calculatePageNumbers(nextPage);
                } else {
                    if (nextPage == null) {
                        nextPage = null;
                        return;
                    }
                    // If nextPage has no lines, reading its first line throws. The catch below
                    // prints the exception and leaves nextPage unchanged.
                    PageLine line = (PageLine) nextPage.getLines().get(0);
                    PageBlock block = line.getBlock(0);
                    if (!(block instanceof ClickableBlock && block.getMarginLeft() > 0)) {
                        nextPage = null;
                    } else {
                        calculatePageNumbers(nextPage);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the page numbers of the previous page.
     */
    public void moveToPrevPage() {
        // Mirrors moveToNextPage. On page 1 the previous page is in another chapter, so it is
        // numbered only if isLimitCanRead is false, and set to null otherwise.
        try {
            if (curPage.pageIndex > 1) {
                prevPage.pageIndex = curPage.pageIndex - 1;
                prevPage.pageCount = curPage.pageCount;
            } else {
                if (prevPage != null && !prevPage.getChapterInfo().isLimitCanRead()) {
                    calculatePageNumbers(prevPage);
                } else {
                    prevPage = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load chapter.
     *
     * @param isLastPage the is last page
     * @throws Exception the exception
     */
    public void loadChapter(boolean isLastPage) throws Exception {
        // Rebuilds the whole three-page window from chapterInfo. Every failure reaches the caller
        // as a ReaderDetailException: ones already of that type are rethrown, and any other is
        // wrapped.
        try {
            ChapterPage chapter = pageLayout.getChapter(chapterInfo.getChapterNum(), chapterInfo.getChapterType());
            if (chapter == null) {
                throw new ReaderDetailException("get chapterInfo null");
            }
            try {
                // The read event fires only when this load enters a type 0 chapter, other than the
                // cover, that differs by id or number from the current page. A failure here is
                // logged and does not stop the load.
                if (chapter.getChapterNum() != 0 && ((curPage == null || !curPage.getChapterInfo().getChapterId().equals(chapter.getChapterId()) || curPage.getChapterInfo().getChapterNum() != chapter.getChapterNum()) ) && chapter.getChapterType() == 0) {
                    EventTracker.track("read_bid_chapterid", StatisticsParams.instance.build(bookId, chapter.getChapterId()));
                }
            }catch (Exception e){
                Logger.error("跨章节打点错误");
            }

            // For type 2 chapters, the pricing and account fields of the held chapterInfo are
            // copied onto the buffered chapter object. The page built from it then carries those
            // values.
            if (chapter.getChapterType() == 2) {
                chapter.setChapterName(chapterInfo.getChapterName());
                chapter.setPrice(chapterInfo.getPrice());
                chapter.setAccountTadou(chapterInfo.getAccountTadou());
                chapter.setAccountTaquan(chapterInfo.getAccountTaquan());
                chapter.setNeedRecharge(chapterInfo.getNeedRecharge());
                chapter.setBookID(chapterInfo.getBookID());
                chapter.setChapterId(chapterInfo.getChapterId());
                chapter.setCostprice(chapterInfo.getCostprice());
                chapter.setShowVipFlag(chapterInfo.getShowVipFlag());
                chapter.setIsLastChapter(chapterInfo.getIsLastChapter());
                chapter.setUserStatus(chapterInfo.getUserStatus());
                chapter.setIsOnlyWhole(chapterInfo.getIsOnlyWhole());
                chapter.setWholePrice(chapterInfo.getWholePrice());
                chapter.setOnlyWholePrice(chapterInfo.getOnlyWholePrice());
                chapter.setVipPrice(chapterInfo.getVipPrice());
            }


            // Clamps the offset to the chapter's last character. For a size of 500, an offset of
            // 800 becomes 499.
            if (chapterInfo.getChapterOffset() > chapter.getSize() - 1) {
                chapterInfo.setChapterOffset(chapter.getSize() - 1);
            }

            if (chapterInfo.getChapterOffset() < (chapter.getChapterOffset()) && chapterInfo.getChapterOffset() > (chapter.getChapterOffset() + chapter
                    .getEndOffset())) {
                throw new ReaderDetailException();
            }

            // Sets the start offset on the buffered chapter object itself, then lays out either
            // the page ending at the chapter's last character or the page starting at the
            // requested offset.
            if (isLastPage) {
                chapter.setChapterOffset(chapter.getSize() - 1);
                if (curPage != null) {
                    curPage.clear();
                }
                curPage = buildPageEndingAt(chapter);
            } else {
                chapter.setChapterOffset(chapterInfo.getChapterOffset());
                if (curPage != null) {
                    curPage.clear();
                }
                curPage = buildPageFromStart(chapter);
            }
            // Only chapters numbered above zero are counted. The cover keeps whatever index and
            // count its page object has.
            if (chapter.getChapterNum() > 0) {
                calculatePageNumbers(curPage);

            }
            // In advert-and-screen mode, a page whose index needs padding is laid out again with
            // that index, so buildPage reserves the advert area. The numbers are saved first
            // because the new page object does not carry them over.
            if (curPage != null && needsPaddingPage(curPage.pageIndex)) {
                int tempA = curPage.pageIndex;
                int tempB = curPage.pageCount;
                curPage = this.buildPage(curPage.getChapterInfo(), curPage.pageIndex);
                curPage.pageIndex = tempA;
                curPage.pageCount = tempB;
            }
            // From here on chapterInfo is a copy of the laid-out page's position, which can differ
            // from the offset asked for when the page was built backward or clamped.
            chapterInfo = curPage.getChapterInfo().cloneChapterinfo();
            if (prevPage != null)
                prevPage.clear();
            prevPage = null;
            if (nextPage != null)
                nextPage.clear();
            nextPage = null;
            // While the night-mode switch is running, no neighbours are built and prevPage and
            // nextPage stay null. A failure building one neighbour is printed and does not stop
            // the other.
            if (!ReaderMenuController.nightModeSwitching) {
                try {
                    prevPage = buildPrevPage(curPage);
                    moveToPrevPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    nextPage = buildNextPage(curPage);
                    moveToNextPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The callback runs only after a successful load. The finally block clears it either
            // way.
            if (callback != null) {
                callback.callBack(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Checked exceptions pass through the method's throws clause unchanged only if they
            // are ReaderDetailException. Any other failure is replaced by a ReaderDetailException
            // that does not carry the original cause.
            if(e instanceof ReaderDetailException){
                throw e;
            }else{
                throw new ReaderDetailException("compse exception");
            }
        } finally {
            // Clearing here also happens on failure, so a callback set before a failed load never
            // fires later.
            callback = null;
        }
    }

    /**
     * Makes the previous page the current one.
     */
    public void turnToPrevChapter() {
        // Shifts the window back by one: the current page becomes next, the previous page becomes
        // current, and a new previous page is built. If prevPage was null, the chapterInfo step
        // throws, the exception is printed, and curPage is left null while nextPage holds the old
        // current page.
        try {
            if (nextPage != null)
                nextPage.clear();
            nextPage = null;
            nextPage = curPage;
            curPage = prevPage;
            prevPage = null;
            chapterInfo = curPage.getChapterInfo().cloneChapterinfo();
            prevPage = buildPrevPage(curPage);
            moveToPrevPage();
            try{
                // Landing on a page whose index equals a nonzero count means the turn has moved
                // back onto the last page of a chapter, and the read event is sent.
                if(curPage.pageIndex == curPage.pageCount && curPage.pageCount != 0 ){
                    EventTracker.track("read_bid_chapterid", StatisticsParams.instance.build(bookId, chapterInfo.getChapterId()));
                }
            }catch (Exception e){
                Logger.error("跨章节打点错误");
            }
            if (callback != null) {
                callback.callBack(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback = null;
        }
    }

    /**
     * Makes the next page the current one.
     */
    public void turnToNextChapter() {
        // Mirror of turnToPrevChapter: the current page becomes previous, the next page becomes
        // current, and a new next page is built and numbered.
        try {
            if (prevPage != null)
                prevPage.clear();
            prevPage = null;
            prevPage = curPage;
            curPage = nextPage;
            nextPage = null;
            chapterInfo = curPage.getChapterInfo().cloneChapterinfo();
            nextPage = buildNextPage(curPage);
            moveToNextPage();
            try{
                // Page 1 means the turn has entered a new chapter. The read event is sent and the
                // statistics reporter gets a chance to upload.
                if(curPage.pageIndex == 1){
                    EventTracker.track("read_bid_chapterid", StatisticsParams.instance.build(bookId, chapterInfo.getChapterId()));
                    StatisticsReporter.getInstance().uploadIfNewDay();
                }
            }catch (Exception e){
                Logger.error("跨章节打点错误");
            }
            if (callback != null) {
                callback.callBack(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback = null;
        }
    }

    /**
     * Builds the prev page.
     *
     * @param curPage the cur page
     * @return the chapter page
     * @throws Exception the exception
     */
    private ChapterPage2 buildPrevPage(ChapterPage2 curPage) throws Exception {
        // Returns null for the cover, for the first page of the first section, and for any chapter
        // type outside -1 to 3.
        ChapterInfo curChapter = curPage.getChapterInfo().cloneChapterinfo();
        if (curChapter.getChapterNum() == 0) {
            return null;
        }
        // Inside a text section, the previous page ends one character before the current page
        // starts. For a page starting at 800, it is laid out to end at 799.
        if (curChapter.getChapterOffset() != 0 && curChapter.getChapterType() != 2
                && curChapter.getChapterType() != 3) {
            curChapter.setChapterOffset(curChapter.getChapterOffset() - 1);
            return buildPageEndingAt(curChapter);
        } else {
            // At a section start, the code walks the section order back, where each chapter number
            // holds types -1, 0 and 1 in that order. Types 0, 2 and 3 try type -1 of the same
            // number, then type 1 of the number before, then type 0 of the number before. The
            // section found is laid out to end at its last character.
            switch (curChapter.getChapterType()) {
                case -1: {
                    ChapterInfo prevChapter = pageLayout.getChapter(curChapter.getChapterNum() - 1, 1);
                    if (prevChapter == null) {
                        prevChapter = pageLayout.getChapter(curChapter.getChapterNum() - 1, 0);
                    }
                    if (prevChapter != null) {
                        prevChapter.setChapterOffset(prevChapter.getSize() - 1);
                        return buildPageEndingAt(prevChapter);
                    }
                    return null;
                }
                case 0:
                case 2:
                case 3: {
                    ChapterInfo prevChapter = pageLayout.getChapter(curChapter.getChapterNum(), -1);
                    if (prevChapter == null) {
                        prevChapter = pageLayout.getChapter(curChapter.getChapterNum() - 1, 1);
                    }
                    if (prevChapter == null) {
                        prevChapter = pageLayout.getChapter(curChapter.getChapterNum() - 1, 0);
                    }
                    if (prevChapter != null) {
                        prevChapter.setChapterOffset(prevChapter.getSize() - 1);
                        return buildPageEndingAt(prevChapter);
                    }
                    return null;
                }
                case 1: {
                    ChapterInfo prevChapter = pageLayout.getChapter(curChapter.getChapterNum(), 0);
                    if (prevChapter != null) {
                        prevChapter.setChapterOffset(prevChapter.getSize() - 1);
                        return buildPageEndingAt(prevChapter);
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Builds the next page.
     *
     * @param curPage the cur page
     * @return the chapter page
     * @throws Exception the exception
     */
    private ChapterPage2 buildNextPage(ChapterPage2 curPage) throws Exception {
        // Returns null when no later section is buffered, and always for chapter types 2 and 3,
        // because the switch has no case for them.
        ChapterInfo curChapter = curPage.getChapterInfo().cloneChapterinfo();
        // From the cover, the next page is the start of chapter 1, taken from type -1 if buffered,
        // otherwise type 0.
        if (curChapter.getChapterNum() == 0) {
            ChapterInfo nextChapter = pageLayout.getChapter(curChapter.getChapterNum() + 1, -1);
            if (nextChapter == null) {
                nextChapter = pageLayout.getChapter(curChapter.getChapterNum() + 1, 0);
            }
            if (nextChapter != null) {
                nextChapter.setChapterOffset(0);
                return buildPageFromStart(nextChapter);
            }
            return null;
        }
        // While text remains in the section, the next page starts right after this one. Offset 800
        // with 400 characters and size 2000 gives a next page at 1200.
        if (curChapter.getChapterOffset() + curPage.getCharCount() < curChapter.getSize()
                && curChapter.getChapterType() != 2
                && curChapter.getChapterType() != 3) {
            curChapter.setChapterOffset(curChapter.getChapterOffset() + curPage.getCharCount());
            return buildPageFromStart(curChapter);
        } else {
            // At the end of a section the order is -1, then 0, then 1, and then the next chapter
            // number's type -1 or 0. Type 0 skips a missing type 1 and moves on to the next
            // number.
            switch (curChapter.getChapterType()) {
                case -1: {
                    ChapterInfo nextChapter = pageLayout.getChapter(curChapter.getChapterNum(), 0);
                    if (nextChapter != null) {
                        nextChapter.setChapterOffset(0);
                        return buildPageFromStart(nextChapter);
                    }
                    return null;
                }
                case 0: {
                    ChapterInfo nextChapter = pageLayout.getChapter(curChapter.getChapterNum(), 1);
                    if (nextChapter == null) {
                        nextChapter = pageLayout.getChapter(curChapter.getChapterNum() + 1, -1);
                    }
                    if (nextChapter == null) {
                        nextChapter = pageLayout.getChapter(curChapter.getChapterNum() + 1, 0);
                    }
                    if (nextChapter != null) {
                        nextChapter.setChapterOffset(0);
                        return buildPageFromStart(nextChapter);
                    }
                    return null;
                }
                case 1: {
                    ChapterInfo nextChapter = pageLayout.getChapter(curChapter.getChapterNum() + 1, -1);
                    if (nextChapter == null) {
                        nextChapter = pageLayout.getChapter(curChapter.getChapterNum() + 1, 0);
                    }
                    if (nextChapter != null) {
                        nextChapter.setChapterOffset(0);
                        return buildPageFromStart(nextChapter);
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Builds the page.
     *
     * @param chapterInfo the chapter info
     * @param totalRows index of the page being built
     * @return the chapter page
     * @throws Exception the exception
     */
    private ChapterPage2 buildPage(ChapterInfo chapterInfo, int totalRows) throws Exception {
        // Lays out one page forward from chapterInfo's offset. totalRows is the page's index, or
        // -1 when unknown, and is used only to decide whether the advert area is reserved.
        // contentBottom is static and is reset first, so a value left by an earlier page cannot
        // move this page's text.
        PageView.contentBottom = 0;
        ChapterPage2 page = new ChapterPage2(bookId, bookSource);
        // The cover and types 2 and 3 produce pages with no lines and an unset character count,
        // and skip the buffer entirely.
        if (chapterInfo.getChapterNum() == 0) {
            page.setChapterInfo(ChapterInfo.getBookCover());
            return page;
        }
        if (chapterInfo.getChapterType() == 2 || chapterInfo.getChapterType() == 3) {
            page.setChapterInfo(chapterInfo);
            return page;
        }

        ChapterPage currentChapter = pageLayout.getChapter(chapterInfo.getChapterNum(),
                chapterInfo.getChapterType());
        ChapterInfo curOffInfo = currentChapter.cloneChapterinfo();
        curOffInfo.setChapterOffset(chapterInfo.getChapterOffset());

        page.setCharCount(0);
        // buildLine uses this value as the buffer position at which a line is marked as the last
        // one.
        int chapterLimitSize = currentChapter.getPageIndex();
        boolean breakOnFrameType = false;
        // y carries the left edge and x the running vertical position, despite their names.
        float y = pageView.paddingLeft;
        float top = pageView.contentTop;
        float remianHeight = pageView.textAreaHeight;
        // In advert-and-screen mode, every page whose index is a multiple of getPagesPerScreen,
        // except page 1, loses 245dp at the top to a padding advert line. With 3 pages per screen,
        // pages 3, 6 and 9 get it.
        if (activity != null && activity.isAdvertAndScreen()) {
            if (totalRows > 0) {
                if (totalRows > 1 && totalRows % activity.getPagesPerScreen() == 0) {
                    top += (float) AppUtils.dpToPx(245.0F);
                    remianHeight -= (float) AppUtils.dpToPx(245.0F);
                    addPaddingBlock(page);
                }
            } else {
                // When the index is unknown, the page is taken to be curPage's successor. This
                // holds only if curPage is numbered and not the chapter's last page. For curPage
                // index 5 and 3 pages per screen, the successor 6 gets padding.
                if (curPage != null && curPage.pageIndex > 0 && curPage.pageIndex != curPage.pageCount) {
                    if ((curPage.pageIndex + 1) % activity.getPagesPerScreen() == 0) {
                        top += (float) AppUtils.dpToPx(245.0F);
                        remianHeight -= (float) AppUtils.dpToPx(245.0F);

                        addPaddingBlock(page);
                    }
                }
            }

        }
        // At offset 0 the first line is treated as a paragraph head and pageView.loadChapter runs.
        // If contentBottom is positive after that call, text begins at that height instead of the
        // top.
        float x = top;
        if (curOffInfo.getChapterOffset() == 0) {
            breakOnFrameType = true;
            pageView.loadChapter(curOffInfo);
            if (PageView.contentBottom > 0) {
                x = PageView.contentBottom;
            }
        }

        boolean signOfComplete = true;

        // Moves the shared buffer cursor to this page's start. Every line built below advances it.
        pageLayout.seek(curOffInfo);
        int wordCount = 0;
        while (signOfComplete) {
            PageLine line = buildLine(y, x, breakOnFrameType, chapterLimitSize, curOffInfo);
            x = x + line.getHeight();
            // A line that would pass the bottom is dropped and its characters are not counted, so
            // the next page, placed by this page's count, starts with it. With the bottom at 1100,
            // a line of height 60 at 1050 reaches 1110 and is dropped.
            if (x > (top + remianHeight)) {
                signOfComplete = false;
            } else if (x == (top + remianHeight)) {
                wordCount += line.getCharCount();
                page.addLine(line);
                signOfComplete = false;
            } else {
                wordCount += line.getCharCount();
                // Blank lines still add their characters to the count, so offsets stay exact, but
                // they are not added to the page.
                if (!line.isBlank()) {
                    page.addLine(line);
                }
            }
            // An end line closes the page even when space remains. Line spacing is added only
            // after lines with content.
            if (signOfComplete) {
                if (line.isEnd()) {
                    signOfComplete = false;
                } else if (!line.isBlank()) {
                    x += pageView.lineSpacing;
                }
            }

            breakOnFrameType = false;
        }

        // The character count set here is what buildNextPage and calculatePageNumbers add to this
        // page's offset to find the next page.
        curOffInfo.setBookID(bookId);
        page.setChapterInfo(curOffInfo);
        page.setCharCount(wordCount);
        page.finish();
        return page;
    }

    /**
     * Builds the page from start.
     *
     * @param chapterInfo the chapter info
     * @return the chapter page
     * @throws Exception the exception
     */
    private ChapterPage2 buildPageFromStart(ChapterInfo chapterInfo) throws Exception {
        return buildPage(chapterInfo, -1);
    }

    /**
     * Builds the page ending at.
     *
     * @param chapterInfo the chapter info
     * @return the chapter page
     * @throws Exception the exception
     */
    private ChapterPage2 buildPageEndingAt(ChapterInfo chapterInfo) throws Exception {
        // Lays out the page whose last character is at chapterInfo's offset. It finds a start
        // point before the target, lays out every line up to the target, and keeps as many
        // trailing lines as fit.
        float height = 0;
        PageView.contentBottom = 0;
        ChapterPage2 page = new ChapterPage2(bookId, bookSource);
        if (chapterInfo.getChapterNum() == 0) {
            page.setChapterInfo(ChapterInfo.getBookCover());
            return page;
        }

        if (chapterInfo.getChapterType() == 2 || chapterInfo.getChapterType() == 3) {
            page.setChapterInfo(chapterInfo);
            return page;
        }
        ChapterPage currentChapter = pageLayout.getChapter(chapterInfo.getChapterNum(),
                chapterInfo.getChapterType());

        ChapterInfo curOffInfo = currentChapter.cloneChapterinfo();
        int wordCount = 0;
        page.setCharCount(0);
        // The end position returned by getEndPosition is passed to buildLine as its limit, so
        // layout stops at the target.
        int offset = pageLayout.getEndPosition(chapterInfo.getChapterOffset(), curOffInfo);
        // Despite its name, this holds the number of characters from the section start through the
        // target, inclusive, and below it is compared against linesPerPage.
        int totalPages = chapterInfo.getChapterOffset() - currentChapter.getChapterOffset() + 1;
        if (totalPages > pageView.linesPerPage) {
            // 从目标位置往回找段落起点
            int steps = pageView.linesPerPage * 2;
            if (totalPages < pageView.linesPerPage * 3) {
                steps = totalPages - pageView.linesPerPage;
            }
            // For longer spans, layout starts near a paragraph break. Counting each movePrev as
            // one offset, the cursor starts linesPerPage before the target and steps back up to
            // steps blocks until it meets a newline or a blank line, or the buffer returns null.
            curOffInfo.setChapterOffset(chapterInfo.getChapterOffset() - pageView.linesPerPage);
            pageLayout.seek(curOffInfo);
            boolean signOfRun = true;
            int curPageIndex = 0;
            // steps is 2 × linesPerPage, or fewer when the span is shorter than 3 × linesPerPage.
            // With linesPerPage 20 and target 500, steps is 40 and the scan starts at 480.
            for (int i = 0; i < steps && signOfRun; i++) {
                curPageIndex++;
                PageBlock block = pageLayout.current();
                if (block == null) {
                    signOfRun = false;
                } else if (block instanceof TextBlock && (newline == ((TextBlock) block).getText() || ((TextBlock) block)
                        .isBlankLine())) {
                    signOfRun = false;
                } else {
                    pageLayout.movePrev();
                }
            }
            // curPageIndex counts the blocks checked, including the one that stopped the scan. If
            // a newline is found at the fourth block, the count is 4, becomes 3, and the start is
            // 480 − 3 = 477, the newline itself.
            curPageIndex--;
            curOffInfo.setChapterOffset(curOffInfo.getChapterOffset() - curPageIndex);
        } else {
            // Short spans are laid out from the section start.
            curOffInfo.setChapterOffset(currentChapter.getChapterOffset());
        }

        ArrayList<PageLine> pageLineList = new ArrayList<>();
        boolean breakOnFrameType = false;
        float y = pageView.paddingLeft;
        float top = pageView.contentTop;
        float remianHeight = pageView.textAreaHeight;
        // The page ending just before curPage has index curPage.pageIndex − 1, so this matches
        // needsPaddingPage for that index.
        if (activity != null && activity.isAdvertAndScreen()) {
            if (curPage != null && curPage.pageIndex > 1
                    && (curPage.pageIndex - 1) % activity.getPagesPerScreen() == 0) {
                top += (float) AppUtils.dpToPx(245.0F);
                remianHeight -= (float) AppUtils.dpToPx(245.0F);
                addPaddingBlock(page);
            }
        }
        float x = top;
        if (curOffInfo.getChapterOffset() == 0) {
            breakOnFrameType = true;
            pageView.loadChapter(curOffInfo);
            if (PageView.contentBottom > 0) {
                x = PageView.contentBottom;
            }
        }

        boolean signOfComplete = true;

        pageLayout.seek(curOffInfo);
        float linesHeight = 0;
        // Lays out every line from the chosen start to the target line, which buildLine flags with
        // isEnd. All lines get the same top for now and are placed again below.
        while (signOfComplete) {
            PageLine line = buildLine(y, x, breakOnFrameType, offset, curOffInfo);
            linesHeight += line.getHeight();
            pageLineList.add(line);
            if (line.isEnd()) {
                signOfComplete = false;
            } else {
                if (!line.isBlank()) {
                    linesHeight += pageView.lineSpacing;
                }
            }
            breakOnFrameType = false;
        }

        // 内容足够一页时从末尾往前取行，否则从起点重新排版
        if (linesHeight >= (remianHeight - (PageView.contentBottom - top < 0 ? 0 : PageView
                .contentBottom - top))) {
            // The lines fill a page when their total height reaches the usable height, less any
            // chapter header below the top. Lines are then taken from the end, each with its
            // spacing, until one no longer fits, and temp becomes the first line kept. If all fit,
            // temp stays 0.
            int temp = 0;
            boolean notEnd = true;
            for (int i = pageLineList.size() - 1; i >= 0 && notEnd; i--) {
                PageLine line = pageLineList.get(i);
                height += line.getHeight();
                if (height > remianHeight) {
                    temp = i + 1;
                    notEnd = false;
                } else if (x == remianHeight) {
                    temp = i;
                    notEnd = false;
                }
                if (!line.isBlank()) {
                    height += pageView.lineSpacing;
                }
            }

            // Places the kept lines from the top, adding spacing before each line with content,
            // and counts the characters of all kept lines, blank ones included.
            for (; temp < pageLineList.size(); temp++) {
                PageLine line = pageLineList.get(temp);
                wordCount += line.getCharCount();
                if (!line.isBlank()) {
                    line.setTop(top);
                    line.updatePosition();
                    top += pageView.lineSpacing;
                    page.addLine(line);
                }
                top += line.getHeight();
            }

            curOffInfo.setBookID(bookId);
            // The start offset is derived from the count: a target of 999 with 400 kept characters
            // gives 999 − 400 + 1 = 600. A result at or below zero for a type 0 section whose
            // header runs past the usable height is set to 1.
            if (chapterInfo.getChapterOffset() - wordCount + 1 <= 0 && chapterInfo.getChapterType() == 0 && (top + PageView.contentBottom) > remianHeight) {
                curOffInfo.setChapterOffset(1);
            } else {
                curOffInfo.setChapterOffset(chapterInfo.getChapterOffset() - wordCount + 1);
            }
            page.setChapterInfo(curOffInfo);
            page.setCharCount(wordCount);
            page.finish();
        } else {
            page = buildPageFromStart(curOffInfo);
        }
        return page;
    }

    /**
     * Checks whether a page with this index gets a padding block in advert screen mode.
     *
     * @param curPageIndex the page index
     * @return true if the page needs the padding block
     */
    private boolean needsPaddingPage(int curPageIndex) {
        // Same rule buildPage applies for a known index: indices above 1 that are multiples of
        // getPagesPerScreen. With 4 pages per screen, pages 4 and 8 qualify and page 1 never does.
        if (activity != null && activity.isAdvertAndScreen()) {
            if (curPageIndex > 1) {
                if (curPageIndex % activity.getPagesPerScreen() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addPaddingBlock(ChapterPage2 page) {
        // Adds a line holding only an AdvertBlock and flags the page as an advert page. Callers
        // move the text top down and shrink the text height by 245dp themselves.
        PageLine line = new PageLine();
        AdvertBlock adBlock = new AdvertBlock();
        line.addBlock(adBlock);
        page.addLine(line);
        page.setAdvertPage(true);
    }

    /**
     * Builds the line.
     *
     * @param left the left
     * @param top the top
     * @param isPageHead the is page head
     * @param chapterLimitSize the chapter limit size
     * @param chapterInfo the chapter info
     * @return the page line
     * @throws Exception the exception
     */
    private PageLine buildLine(float left, float top, boolean isPageHead, int chapterLimitSize, ChapterInfo chapterInfo)
            throws Exception {

        // Consumes blocks from the buffer cursor until the line is full, a newline or blank line
        // is met, an image appears, or the position limit is reached. The cursor is left on the
        // first block of the next line. The returned character count is the number of blocks
        // consumed, including skipped whitespace and the newline.
        PageLine line = new PageLine();
        line.setLeft(left);
        line.setTop(top);
        line.setMaxWidth(pageView.contentWidth);
        line.setCharSpacing(pageView.charSpacing);

        StringBuilder enTxtSB = new StringBuilder();//英文单词
        PageBlock block;
        // 前一个字符是换行时按段首处理
        boolean paragraphStart;
        // A line is a paragraph head if it starts a page at offset 0, or if the block before the
        // cursor is a newline.
        if (!isPageHead && (block = pageLayout.peekPrev()) != null && block instanceof TextBlock
                && newline == ((TextBlock) block).getText()) {
            paragraphStart = true;
        } else {
            paragraphStart = isPageHead;
        }

        float runningWidth = 0;
        // 计算缩进
        if (paragraphStart) {
            // The indent is two widths of an ideographic space at base size, each with character
            // spacing added.
            line.setParagraphSpacing(true);
            float margin = measureChar(ideographicSpace, 0) + pageView.charSpacing;

            margin = margin * 2;

            runningWidth += margin;

            line.setIndent(margin);
        } else {
            PageBlock prevBlock = pageLayout.peekPrev();
            if (prevBlock != null && prevBlock instanceof TextBlock && isEnCharacter(((TextBlock) prevBlock)
                        .getText())) {
                // When letters sit on both sides of the cursor, a word was split at the end of the
                // last line, so this line starts with a dash, measured at the next letter's size.
                PageBlock nextBlock = pageLayout.current();
                if (nextBlock != null && nextBlock instanceof TextBlock && isEnCharacter(((TextBlock) nextBlock)
                            .getText())) {
                    // 英文单词跨行时行首补连字符
                    enTxtSB.append(dash);
                    runningWidth += measureChar(dash, ((TextBlock) nextBlock).getTextSizeDelta());
                }
            }
        }

        // lineSpacing ends up holding the tallest character height on the line, or the height of a
        // blank line or image, and becomes the line height unless the line is a paragraph head.
        float lineSpacing = 0;
        int loopTimeOfBlock = 0;
        float prevTxtSize = 0;//前一个英文字母的字体大小
        boolean prevBold = false;
        boolean prevItalic = false;
        String prevTag = "";
        boolean signOfRun = true;

        while (signOfRun) {
            block = pageLayout.current();

            // Running out of blocks before the end flag or a newline is an error. The exception
            // reaches buildPage's caller.
            if (block == null) {
                throw new ReaderDetailException("block is null");
            }

            // Counted before any check. Branches that push a block back onto the next line
            // subtract it again.
            loopTimeOfBlock++;

            if (block instanceof TextBlock) {
                TextBlock textTmp = (TextBlock) block;

                // A blank-line block forms a line by itself. Its marginRight is used as the line's
                // height.
                if (textTmp.isBlankLine()) {
                    line.setBlank(true);
                    lineSpacing = textTmp.getMarginRight();
                    signOfRun = false;
                } else if (newline == textTmp.getText()) {
                    if (line.getLineType() == 0) {
                        line.setLineType(1);
                    }
                    signOfRun = false;
                } else {
                    // English letters are buffered and emitted as one ChapterSource when a non-letter
                    // arrives. Its style comes from the last buffered letter, and the style is
                    // reset afterwards.
                    if (!isEnCharacter(textTmp.getText()) && enTxtSB.length() > 0) {
                        ChapterSource wordBlock = new ChapterSource();
                        wordBlock.setText(enTxtSB.toString());
                        wordBlock.setTag(prevTag);
                        wordBlock.setTextSize(prevTxtSize);
                        wordBlock.setBold(prevBold);
                        wordBlock.setItalic(prevItalic);
                        wordBlock.setMarginLeft(measureText(wordBlock.getText(), prevTxtSize));
                        enTxtSB.setLength(0);
                        prevTag = "";
                        line.addBlock(wordBlock);
                        //恢复默认参数设置
                        prevTxtSize = 0;
                        prevBold = false;
                        prevItalic = false;
                    }
                    // 跳过回车、制表符以及行首空格
                    if (carriageReturn != textTmp.getText() && tab != textTmp.getText()
                            && (ideographicSpace != textTmp.getText() && space != textTmp.getText()
                            || line.getBlockCount() != 0)) {
                        // View state 0 or 1 removes the paragraph indent already added if the line
                        // still has paragraph spacing. State 0 sets line type 1, state 1 sets type
                        // 3, and state 2 sets type 2.
                        switch (block.getViewState()) {
                            case 0:
                                line.setLineType(1);
                                if (line.hasParagraphSpacing()) {
                                    if (runningWidth > 0) {
                                        line.setParagraphSpacing(false);
                                        float margin = measureChar(ideographicSpace, 0) +
                                                pageView.charSpacing;
                                        margin = margin * 2;
                                        runningWidth -= margin;
                                        line.setIndent(0);
                                    }
                                }
                                break;
                            case 1:
                                line.setLineType(3);
                                if (line.hasParagraphSpacing()) {
                                    if (runningWidth > 0) {
                                        line.setParagraphSpacing(false);
                                        float margin = measureChar(ideographicSpace, 0) +
                                                pageView.charSpacing;
                                        margin = margin * 2;
                                        runningWidth -= margin;
                                        line.setIndent(0);
                                    }
                                }
                                break;
                            case 2:
                                line.setLineType(2);
                                break;
                            default:
                                break;
                        }

                        // The measured width is stored in the block's marginLeft, which
                        // layoutBlocks and the undo steps below read back as the block's width.
                        float textSize = textTmp.getTextSizeDelta();

                        float curRunningWidth = measureChar(textTmp.getText(), textSize);

                        block.setMarginLeft(curRunningWidth);
                        runningWidth += curRunningWidth;

                        // On overflow, the character's width and count are undone and a break rule
                        // is chosen: 1 squeezes in a closing mark, 2 pushes two closing marks down
                        // together, 3 pushes an opening mark down with the character after it, and
                        // 0 pushes only this character down.
                        if (runningWidth > pageView.remainingWidth) {
                            runningWidth -= curRunningWidth;
                            loopTimeOfBlock--;
                            // 行尾放不下时按标点决定断行方式
                            int wordAction = 0;
                            // A closing mark followed by a non-text block, or by nothing, gets
                            // rule 1. If the next text is also a closing mark, it gets rule 2. Any
                            // other following text still gets rule 1.
                            for (int i = 0; i < closePunctuation.length && wordAction == 0; i++) {
                                if (textTmp.getText() == closePunctuation[i]) {
                                    PageBlock tmpBlock = pageLayout.peekNext();
                                    if (tmpBlock != null && tmpBlock instanceof TextBlock) {
                                        char chars = ((TextBlock) tmpBlock).getText();
                                        wordAction = 1;
                                        for (int j = 0; j < closePunctuation.length && 1 == wordAction; j++) {
                                            if (chars == closePunctuation[j]) {
                                                wordAction = 2;
                                            }
                                        }
                                    } else {
                                        wordAction = 1;
                                    }
                                }
                            }
                            // Only characters that are not closing marks are checked against the
                            // opening list, using the block before the cursor.
                            if (wordAction == 0) {
                                PageBlock tmpBlock = pageLayout.peekPrev();
                                if (tmpBlock != null && tmpBlock instanceof TextBlock) {
                                    char chars = ((TextBlock) tmpBlock).getText();
                                    for (int j = 0; j < openPunctuation.length && wordAction == 0; j++) {
                                        if (chars == openPunctuation[j]) {
                                            wordAction = 3;
                                        }
                                    }
                                }
                            }

                            switch (wordAction) {
                                case 0: // 不换行，回退一个字符
                                    pageLayout.movePrev();
                                    break;
                                // The mark is converted to half width and kept on this line even
                                // though it overflows. Its count is restored, so the line runs
                                // past remainingWidth by the narrower width.
                                case 1: { // 半角处理
                                    char shortWord = toHalfWidth(textTmp.getText());
                                    textTmp.setText(shortWord);
                                    float width = measureChar(shortWord, textTmp.getTextSizeDelta());
                                    block.setMarginLeft(width);
                                    runningWidth += width;
                                    loopTimeOfBlock++;
                                    line.addBlock(block);
                                    break;
                                }
                                // The previous item is removed, either the last buffered letter or
                                // the last block, and the cursor steps back twice. After the
                                // moveNext at the bottom of the loop, the next line starts with
                                // the previous character. This assumes the line already holds
                                // something to remove.
                                case 2: // close引号或close书名号
                                case 3: // open引号或open书名号
                                    if (enTxtSB.length() > 0) {
                                        char cLast = enTxtSB.charAt(enTxtSB.length() - 1);
                                        enTxtSB.deleteCharAt(enTxtSB.length() - 1);
                                        runningWidth -= measureChar(cLast, prevTxtSize);
                                    } else {
                                        runningWidth -= line.getBlock(line.getBlockCount() - 1).getMarginLeft();
                                        line.removeBlock(line.getBlockCount() - 1);
                                    }

                                    loopTimeOfBlock--;
                                    pageLayout.movePrev();
                                    pageLayout.movePrev();
                                    break;
                                default:
                                    pageLayout.movePrev();
                                    break;
                            }

                            // If a word is cut by the break, a dash is appended to the buffered
                            // letters. The next line, which starts with a letter, then gets its
                            // own leading dash.
                            PageBlock nBlock = pageLayout.peekNext();
                            if (nBlock != null && nBlock instanceof TextBlock && isEnCharacter(((TextBlock) nBlock)
                                    .getText()) && enTxtSB.length() > 0) {
                                runningWidth += measureChar(dash, prevTxtSize);
                                enTxtSB.append(dash);
                            }
                            signOfRun = false;
                        } else {
                            // Each fitting character raises the line height to its text height,
                            // lineHeight plus its size delta, if that is larger.
                            float lineTmpSpacing = getParagraphSpacing(textTmp.getTextSizeDelta());
                            if (lineTmpSpacing > lineSpacing) {
                                lineSpacing = lineTmpSpacing;
                            }

                            // Letters are buffered and keep the style of the latest one. Every
                            // other character is added to the line as its own block.
                            if (isEnCharacter(textTmp.getText())) {
                                enTxtSB.append(textTmp.getText());
                                prevTxtSize = textTmp.getTextSizeDelta();
                                prevBold = textTmp.isBold();
                                prevItalic = textTmp.isItalic();
                                prevTag = block.getTag();
                            } else {
                                line.addBlock(block);
                            }
                        }
                    }
                }
            } else if (block instanceof ClickableBlock) {

                // An image must start a line. If the line already has content, the cursor steps
                // back so the image opens the next line, and it is not counted here.
                if (line.getBlockCount() == 0) {

                    ClickableBlock clickableBlock = (ClickableBlock) block;

                    // Here marginLeft and marginRight hold the image's width and height. A
                    // full-screen image starts at page size, and any other image starts at zero
                    // before scaleToFit.
                    if (clickableBlock.isFullScreen()) {
                        clickableBlock.setMarginLeft(pageView.pageWidth);
                        clickableBlock.setMarginRight(pageView.pageHeight);
                    } else {
                        clickableBlock.setMarginLeft(0);
                        clickableBlock.setMarginRight(0);
                    }

                    clickableBlock.scaleToFit(pageView.pageWidth, pageView.pageHeight);

                    // Space left below this line's top on the page, not counting the header and
                    // footer.
                    float surplusHeight = pageView.pageHeight - pageView.headerFooterHeight - top;
                    float widthScale = 1, heightScale;

                    // 横向最大宽度为内容宽度
                    if (block.getMarginLeft() > pageView.contentWidth) {
                        // Scales down with the smaller of the width and height ratios so the image
                        // fits both limits. 1200 by 2400 against a content width of 1000 and a
                        // text height of 1600 gives factors 0.833 and 0.667, so it becomes 800 by
                        // 1600.
                        widthScale = pageView.contentWidth / block.getMarginLeft();
                    }
                    if (block.getMarginRight() > pageView.textAreaHeight) {
                        heightScale = pageView.textAreaHeight / block.getMarginRight();
                        if (heightScale < widthScale) {
                            widthScale = heightScale;
                        }
                    }
                    if (1 != widthScale) {
                        clickableBlock.setMarginLeft(clickableBlock.getMarginLeft() * widthScale);
                        clickableBlock.setMarginRight(clickableBlock.getMarginRight() * widthScale);
                    }

                    // An image that fits sets the line's height and width. The pages built by the
                    // loops above stop adding lines only when one overflows, the height is exactly
                    // filled, or a line is flagged as the end.
                    if (surplusHeight >= clickableBlock.getMarginRight()) {
                        lineSpacing = clickableBlock.getMarginRight();
                        runningWidth = clickableBlock.getMarginLeft();
                        line.setLineType(3);

                        // The image archive depends on the chapter type: chapter type -1 uses
                        // the "_p" file, every other type the "_e" file.
                        if (-1 == chapterInfo.getChapterType()) {
                            clickableBlock.setZipPath(AppPaths.BOOK_DIR + bookId
                                    + "/" + bookId + "_" + chapterInfo
                                    .getChapterNum() + "_p.TDAZ");
                        } else {
                            clickableBlock.setZipPath(AppPaths.BOOK_DIR + bookId
                                    + "/" + bookId + "_" + chapterInfo
                                    .getChapterNum() + "_e.TDAZ");
                        }

                        line.addBlock(clickableBlock);
                    } else {
                        // An image that does not fit is left for the next page. The line becomes a
                        // blank end line, so buildPage and buildPageEndingAt close the page here.
                        pageLayout.movePrev();
                        loopTimeOfBlock--;
                        line.setEnd(true);
                        line.setBlank(true);
                    }
                    signOfRun = false;

                } else {
                    // A line holding an image can never also hold text.
                    pageLayout.movePrev();
                    loopTimeOfBlock--;

                    if (line.getLineType() == 0) {
                        line.setLineType(1);
                    }
                    signOfRun = false;
                }
            }

            // Reaching the limit position marks this as the last line. The block at the limit has
            // already been handled and counted.
            if (pageLayout.getPosition() == chapterLimitSize) {
                line.setEnd(true);
                if (line.getBlockCount() == 0) {
                    line.setBlank(true);
                }
                signOfRun = false;
            }

            // Runs after every block, including pushed-back ones, so a single movePrev leaves the
            // cursor on the same block for the next line.
            pageLayout.moveNext();
        }

        // Letters still buffered at the end of the line become one word block, possibly ending in
        // the break dash.
        if (enTxtSB.length() > 0) {
            ChapterSource wordBlock = new ChapterSource();
            wordBlock.setText(enTxtSB.toString());
            wordBlock.setTag(prevTag);
            wordBlock.setTextSize(prevTxtSize);
            wordBlock.setBold(prevBold);
            wordBlock.setItalic(prevItalic);
            wordBlock.setMarginLeft(measureText(wordBlock.getText(), prevTxtSize));
            enTxtSB.setLength(0);
            line.addBlock(wordBlock);
        }

        if (line.getBlockCount() == 0) {
            line.setBlank(true);
        }
        // A paragraph head always takes the configured paragraph line height, whatever sizes its
        // characters have.
        line.setHeight(paragraphStart ? pageView.paragraphLineHeight : lineSpacing);

        // The indent is excluded from the stored content width.
        line.setContentWidth(runningWidth - line.getIndent());
        line.layoutBlocks();
        // This is the count that buildPage and buildPageEndingAt sum to find a page's length in
        // characters.
        line.setCharCount(loopTimeOfBlock);

        return line;
    }

    public int getPageCapacity() {
        // Estimates how many characters fit on a page from the width of one fixed sample character
        // at base size. With n lines there are n − 1 gaps, hence the extra lineSpacing added to
        // the height. Height 1000, spacing 20 and line height 60 give 1020 / 80 = 12 lines, and
        // width 960 over a 48-wide character gives 20 per line, for a total of 240.
        float width = measureChar('\u5b34', 0);
        float height = getParagraphSpacing(0);
        int line = (int) ((pageView.textAreaHeight + pageView.lineSpacing) / (height + pageView.lineSpacing));
        int lineChar = (int) (pageView.contentWidth / width);
        return line * lineChar;
    }

    /**
     * Measure char.
     *
     * @param ch the ch
     * @param realTextSize the real text size
     * @return the float
     */
    public float measureChar(char ch, float realTextSize) {
        // The shared textPaint is copied so that changing the size for one measurement does not
        // alter it. The size used is the base size plus the delta.
        char[] tmpBu = {
                ch
        };
        Paint tmpPaint = new Paint(pageView.textPaint);
        tmpPaint.setTextSize(tmpPaint.getTextSize() + realTextSize);
        return tmpPaint.measureText(tmpBu, 0, 1);
    }

    public float getParagraphSpacing(float realTextSize) {
        // Gives the text height for a size delta. buildLine uses it as a character's line height
        // and getPageCapacity as a line's height.
        return pageView.lineHeight + realTextSize;
    }

    public float measureText(String text, float realTextSize) {
        // Measures a whole buffered word in one call, so its width can differ from the sum of its
        // letter widths taken separately.
        Paint tmpPaint = new Paint(pageView.textPaint);
        tmpPaint.setTextSize(tmpPaint.getTextSize() + realTextSize);
        return tmpPaint.measureText(text);
    }

    public void releasePages() {
        // Unlike clear, which the page-turn methods call, this calls release on each page and then
        // empties all three slots.
        if (curPage != null)
            curPage.release();
        curPage = null;
        if (prevPage != null)
            prevPage.release();
        prevPage = null;
        if (nextPage != null)
            nextPage.release();
        nextPage = null;
    }


    private boolean isEnCharacter(char ch) {
        // Only ASCII letters count. Digits, accented letters and apostrophes end a buffered word.
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
            return true;
        } else {
            return false;
        }
    }

    private char toHalfWidth(char ch) {
        // 12288 equals the ideographicSpace value and becomes an ASCII space. Values from 65281 to
        // 65374 drop by 65248, so the full-width comma in closePunctuation, 65292, becomes 44, the
        // ASCII comma. Anything else, such as the ideographic full stop, is returned unchanged.
        if (ch == 12288) {
            ch = ' ';
        } else if (ch > 65280 && ch < 65375) {
            ch = (char) (ch - 65248);
        }

        return ch;
    }

}
