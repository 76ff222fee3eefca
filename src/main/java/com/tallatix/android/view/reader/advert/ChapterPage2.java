package com.tallatix.android.view.reader.advert;

import com.tallatix.android.common.database.BookMarkDao;
import com.tallatix.android.model.BookMarkInfo;
import com.tallatix.android.model.ChapterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：排好版的一页：章节位置、行、页码，以及朗读用的段落范围
 */
public class ChapterPage2 {

    // 1-based number of this page inside its chapter, and the chapter's page count
    public int pageIndex;
    public int pageCount;

    private String bookId;
    private String title;
    private ChapterInfo chapterInfo;
    // characters (buffer blocks) the page covers from the chapter offset
    private int charCount;
    private boolean advertPage;
    private ArrayList<PageLine> lines = new ArrayList<PageLine>();
    private List<SelectionRange> selections = new ArrayList<SelectionRange>();

    /**
     * @param bookId the book the page belongs to
     * @param title the book name, shown on the cover page
     */
    public ChapterPage2(String bookId, String title) {
        this.bookId = bookId;
        this.title = title;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    public String getChapterId() {
        return chapterInfo == null ? null : chapterInfo.getChapterId();
    }

    public int getCharCount() {
        return charCount;
    }

    public void setCharCount(int charCount) {
        this.charCount = charCount;
    }

    public void addLine(PageLine line) {
        lines.add(line);
    }

    public ArrayList<PageLine> getLines() {
        return lines;
    }

    public PageLine getLine(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    public int getLineCount() {
        return lines.size();
    }

    public void setAdvertPage(boolean advertPage) {
        this.advertPage = advertPage;
    }

    /**
     * True when the page carries the advert padding line at its top.
     */
    public boolean isAdvertPage() {
        return advertPage;
    }

    /**
     * The last page of its chapter: the page reaches the chapter size.
     */
    public boolean isLastPage() {
        return chapterInfo != null && chapterInfo.getChapterOffset() + charCount >= chapterInfo.getSize();
    }

    /**
     * A text page with something to read; buy (2) and no-network (3) pages are not.
     */
    public boolean isReadable() {
        if (chapterInfo == null || chapterInfo.getChapterType() == 2 || chapterInfo.getChapterType() == 3) {
            return false;
        }
        for (PageLine line : lines) {
            if (line.toString().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a stored bookmark of this book points into the page's text.
     */
    public boolean hasBookmark() {
        if (chapterInfo == null || bookId == null) {
            return false;
        }
        int start = chapterInfo.getChapterOffset();
        int end = start + Math.max(charCount, 1);
        for (BookMarkInfo bookmark : new BookMarkDao().getBookmarks(bookId)) {
            if (bookmark.getChapterNum() == chapterInfo.getChapterNum()
                    && bookmark.getOffset() >= start && bookmark.getOffset() < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paragraphs of the page in the text that speech reads (all lines joined): line and character
     * bounds, both inclusive. A paragraph ends on a line that ends a paragraph (any line type but
     * 0), on a heading or at the page end; lastPara marks one that goes on on the next page.
     */
    public List<SelectionRange> getSelections() {
        return selections;
    }

    /**
     * Called once all lines are added: works out the paragraphs.
     */
    public void finish() {
        selections = new ArrayList<SelectionRange>();
        SelectionRange range = null;
        int position = 0;
        for (int i = 0; i < lines.size(); i++) {
            PageLine line = lines.get(i);
            String text = line.toString();
            if (text.length() == 0) {
                continue;
            }
            if (line.isHeading() && range != null) {
                selections.add(range);
                range = null;
            }
            if (range == null) {
                range = new SelectionRange();
                range.setFirstLine(i);
                range.setFirstIndex(position);
            }
            range.appendContent(text);
            position += text.length();
            range.setEndLine(i);
            range.setEndIndex(position - 1);
            if (line.getLineType() != 0 || line.isHeading()) {
                selections.add(range);
                range = null;
            }
        }
        if (range != null) {
            range.setLastPara(true);
            selections.add(range);
        }
    }

    /**
     * Frees what the blocks hold for drawing (decoded pictures); the lines stay.
     */
    public void release() {
        for (PageLine line : lines) {
            line.hideBlocks();
        }
    }

    /**
     * Releases the page and drops its lines.
     */
    public void clear() {
        release();
        lines.clear();
        selections = new ArrayList<SelectionRange>();
        charCount = 0;
    }
}
