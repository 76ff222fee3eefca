/*
 * Contract for serving a book's laid-out lines to the up-and-down reader: chapter loading and
 * counts, line lookup by chapter and line number, runs of following or preceding lines, and
 * applying display settings. UpAndDownManager implements it.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import com.tallatix.android.model.BookSettingInfo;

import java.util.List;

public interface LineProvider {
    public abstract void loadChapter(Chapter chapter);
    public abstract List<Line> getNextLines(Line line, boolean includeCurrent);
    public abstract List<Line> getPreviousLines(Line line);
    public abstract void setBook(Book book);
    public abstract Line getLine(int chapterNum, int lineNum);
    public abstract int getLineCount(Chapter chapter);
    public abstract int getLineOffset(int chapterNum, int lineNum);
    public abstract int getChapterCount();
    public abstract void applySettings(BookSettingInfo BookSettingInfo);
}
