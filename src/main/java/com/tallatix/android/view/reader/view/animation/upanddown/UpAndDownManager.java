/*
 * Supplies the vertical-scrolling reader with laid-out lines. Chapters are registered by number,
 * turned into ChapterLayout objects kept in a three-entry least-recently-used cache, and read back
 * as runs of Line objects positioned from the top down or the bottom up. loadChapter either posts
 * success at once or starts a ChapterLoader thread that fills the cache, posts a LoadEvent and
 * then preloads the neighbouring chapters. setBook must run first, because the cache builds
 * layouts against its book and bounds preloading by that book's chapter count.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.text.TextUtils;
import android.util.SparseArray;

import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.view.reader.error.ReaderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UpAndDownManager implements LineProvider, Thread.UncaughtExceptionHandler {
    /**
     * Holds at most three chapter layouts; the constructor argument is the eviction limit.
     */
    ChapterCache cache = new ChapterCache(3);
    ChapterLoader loader = new ChapterLoader();
    /**
     * Captured once, when the class is initialised, so it is the default handler from before any
     * manager registered itself, and forwarding to it never loops back into a manager.
     */
    private static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Every construction replaces the process-wide default handler; uncaught exceptions on any
     * thread are printed and then passed to the handler set before the first manager.
     */
    public UpAndDownManager() {
        //未捕获的异常的时候, 处理
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Prints the trace, then hands the throwable to previousHandler so that handler still runs;
     * with none installed, only the trace is printed.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * A null book is ignored and the cache keeps its previous book. Otherwise the book is opened
     * before the cache is cleared and pointed at it, and an exception from either step posts
     * status 1 instead of propagating; nothing is posted on success.
     */
    @Override
    public void setBook(Book book) {
        if (book != null) {
            try {
                book.open();
                cache.reset(book);
            } catch (Exception e) {
                postLoadEvent(1);
            }
        }
    }

    @Override
    public int getLineOffset(int chapterNum, int lineNum) {
        ChapterLayout layout = cache.getLinesAt(chapterNum);
        return layout != null ? layout.getLineOffset(lineNum) : 0;
    }

    @Override
    public int getLineCount(Chapter chapter) {
        return cache.getOrLoadLines(chapter) == null ? 0 : cache.getOrLoadLines(chapter).getLineCount();
    }

    @Override
    public Line getLine(int chapterNum, int lineNum) {
        try {
            return cache.getLinesAt(chapterNum).getLine(lineNum);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void applySettings(BookSettingInfo settingInfo) {
        // A null settings object leaves ReaderSettings unchanged, but every cached layout is still
        // marked stale, so the next getOrLoadLines reloads it with the current settings (chapter
        // types 2 and 3 excepted).
        if (settingInfo != null) {
            ReaderSettings.getInstance().applySettings(settingInfo);
        }
        cache.markStale();
    }

    @Override
    public int getChapterCount() {
        return cache.getTotalCount();
    }

    @Override
    public void loadChapter(Chapter chapter) {
        ChapterLayout layout = cache.getOrLoadLines(chapter);
        //如果章节类型不相同,先将章节的所有缓存清空,然后再重新获取加载
        if (layout != null && layout.chapter.getChapterType() != chapter.getChapterType()) {
            // The cached layout has the same chapter number but a different chapter type, so both
            // maps are emptied and the layout is rebuilt from this chapter object.
            cache.lineCache.clear();
            cache.chapterMap.clear();
            layout = cache.getOrLoadLines(chapter);
        }
        // getOrLoadLines never reloads type 2 chapters, so here the layout takes the new chapter
        // object and loads synchronously; a load error is only printed.
        if (layout != null && chapter.getChapterType() == 2) {
            layout.setChapter(chapter);
            try {
                layout.load();
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        }
        // A missing, stale or empty layout is left to a background ChapterLoader, which posts the
        // event itself; otherwise success is posted at once. Either way the caller learns the
        // outcome through a LoadEvent, not a return value.
        if (layout == null || layout.stale || layout.getLineCount() == 0) {
            ChapterLoader task = new ChapterLoader();
            task.chapter = chapter;
            new Thread(task).start();
        } else {
            postLoadEvent(0);
        }
    }

    @Override
    public List<Line> getNextLines(Line line, boolean includeCurrent) {
        List<Line> lines = new ArrayList<Line>();
        if (line == null) {
            return lines;
        }
        int offset = 0;
        ChapterLayout layout = cache.getLinesAt(line.getChapter().getChapterNum());
        int start = line.index + 1;
        if (includeCurrent) {
            start = line.index;
            offset = 0;
        }
        Line tmp = line;
        for (int i = start; layout != null && i < layout.getLineCount(); i++) {
            tmp = layout.getLine(i);
            tmp.setTop(offset);
            offset += tmp.height;
            if (tmp.isChapterEnd()) {
                break;
            }
            if (!tmp.isChapterStart()) {
                lines.add(tmp);
            }
        }
        // Returns only when a chapter end was reached with rows collected; otherwise it continues
        // into the next chapter number, which is found only if already registered in chapterMap.
        if (tmp.isChapterEnd() && lines.size() != 0) {
            return lines;
        }
        layout = cache.getLinesAt(tmp.getChapter().getChapterNum() + 1);
        if (layout != null) {
            for (int i = 0; i < layout.getLineCount(); i++) {
                tmp = layout.getLine(i);
                tmp.setTop(offset);
                offset += tmp.height;
                if (tmp.isChapterEnd()) {
                    break;
                }
                if (!tmp.isChapterStart()) {
                    lines.add(tmp);
                }
            }
        }
        return lines;
    }

    @Override
    public List<Line> getPreviousLines(Line line) {
        List<Line> lines = new ArrayList<Line>();
        ChapterLayout layout = cache.getLinesAt(line.getChapter().getChapterNum());
        int end = ReaderSettings.getInstance().contentHeight;
        Line tmp = line;
        for (int idx = line.index - 1; idx >= 0; idx--) {
            tmp = layout.getLine(idx);
            end -= tmp.height;
            tmp.setTop(end);
            if (tmp.isChapterStart()) {
                break;
            }
            lines.add(tmp);
        }
        // With no chapter start reached, or nothing collected, it continues upward from the last
        // row of the previous chapter, including any chapter-end row, until that chapter's start
        // row.
        if (!tmp.isChapterStart() || lines.size() == 0) {
            layout = cache.getLinesAt(tmp.getChapter().getChapterNum() - 1);
            if (layout != null) {
                for (int idx = layout.getLineCount() - 1; idx >= 0; idx--) {
                    tmp = layout.getLine(idx);
                    end -= tmp.height;
                    tmp.setTop(end);
                    if (tmp.isChapterStart()) {
                        break;
                    }
                    lines.add(tmp);
                }
            }
        }
        // Rows were gathered bottom-up; reversing gives top-to-bottom order, like getNextLines.
        Collections.reverse(lines);
        return lines;
    }

    /**
     * Posts from the calling thread, which may be a loader thread; UpAndDownView's subscriber asks
     * for main-thread delivery.
     */
    private void postLoadEvent(int loadStatus) {
        EventBus.getDefault().post(new LoadEvent(loadStatus));
    }

    /**
     * chapterMap keeps every registered Chapter by number and is emptied only by reset or
     * loadChapter, while lineCache keeps only recent layouts; an evicted layout is rebuilt on
     * demand from the Chapter still in chapterMap.
     */
    static class ChapterCache {
        Book book;
        SparseArray<Chapter> chapterMap = new SparseArray<Chapter>();
        LinkedHashMap<Integer, ChapterLayout> lineCache;

        ChapterCache(int cap) {
            // Access-ordered: each get or put moves the entry to the end, and the eldest is
            // dropped once more than cap remain. Example with cap 3: chapters 4, 5, 6 cached and 5
            // read last; adding 7 evicts 4.
            lineCache = new LinkedHashMap<Integer, ChapterLayout>(
                    6, 0.75f, true) {
                private static final long serialVersionUID = -4060143444928732229L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, ChapterLayout> eldest) {
                    return size() > cap;
                }
            };
        }

        void markStale() {
            Iterator<Map.Entry<Integer, ChapterLayout>> iterator = lineCache.entrySet().iterator();
            while (iterator.hasNext()) {
                iterator.next().getValue().stale = true;
            }
        }

        void reset(Book book) {
            lineCache.clear();
            chapterMap.clear();
            this.book = book;
        }

        int getTotalCount() {
            return book.getChapterCount();
        }

        Chapter getChapter(int val) {
            return chapterMap.get(val);
        }

        synchronized ChapterLayout getLinesAt(int val) {
            return getOrLoadLines(chapterMap.get(val));
        }

        /**
         * With no cached layout, addChapter creates one and it is read back (still null if
         * creation threw). A cached layout with no lines, or flagged stale, is reloaded in place
         * unless its chapter type is 2 or 3. Errors are printed, not thrown.
         */
        synchronized ChapterLayout getOrLoadLines(Chapter chapter) {
            if (chapter == null) {
                return null;
            }
            ChapterLayout layout = lineCache.get(chapter.getChapterNum());
            if (layout == null) {
                try {
                    addChapter(chapter);
                    layout = lineCache.get(chapter.getChapterNum());
                } catch (ReaderException e) {
                    e.printStackTrace();
                }
            } else if ((layout.getLines() == null || layout.stale) && layout.chapter.getChapterType() != 2 && layout.chapter.getChapterType() != 3) {
                try {
                    layout.load();
                } catch (ReaderException e) {
                    e.printStackTrace();
                }
            }
            return layout;
        }

        /**
         * The first Chapter object seen for a number stays in chapterMap, and a layout is created
         * only when none is cached; a ReaderException from that creation reaches the caller.
         */
        synchronized void addChapter(Chapter value) throws ReaderException {
            // 如果章节为空直接返回
            if (value == null) return;
            if (chapterMap.get(value.getChapterNum()) == null) {
                chapterMap.put(value.getChapterNum(), value);
            }
            if (!lineCache.containsKey(value.getChapterNum())) {
                ChapterLayout layout = new ChapterLayout(book, value);
                lineCache.put(value.getChapterNum(), layout);
            }
        }

        /**
         * Numbers below 0 or at or past the chapter count are ignored. With an empty book path the
         * Chapter must already be registered, or addChapter receives null and returns; with a
         * path, a Chapter is built from the number and empty strings.
         */
        void preload(int chapterNum) {
            if (chapterNum < 0 || chapterNum >= getTotalCount()) {
                return;
            }
            Chapter chapter = TextUtils.isEmpty(book.path) ? chapterMap.get(chapterNum) : new Chapter("", chapterNum, "");
            try {
                addChapter(chapter);
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        }
    }

    class ChapterLoader implements Runnable {
        Chapter chapter;

        @Override
        public void run() {
            try {
                cache.addChapter(chapter);
                postLoadEvent(0);
            } catch (ReaderException e) {
                postLoadEvent(1);
            }
            // 预加载前后一章
            cache.preload(chapter.getChapterNum() - 1);
            // Runs even after a failure. The current chapter and both neighbours end up as the
            // three most recent entries, so all fit in lineCache.
            cache.preload(chapter.getChapterNum() + 1);
        }
    }
}
