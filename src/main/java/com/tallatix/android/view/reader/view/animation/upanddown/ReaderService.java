/*
 * A bound Android service whose binder lets clients open a book, load chapters and fetch the lines
 * above or below a given line for scrolling display. Chapter layouts sit in a small access-ordered
 * cache keyed by chapter number, beside a sparse array of chapter objects, and opening a book
 * clears both. Loading a chapter either reports a change at once, when its layout is ready, or
 * starts a background loader thread. That thread registers the chapter, sends a status code to
 * every registered callback and then preloads the neighbouring chapters. Applying settings marks
 * each cached layout stale, so obtainPage reloads it on a later access unless its chapter type is
 * 2 or 3.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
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

public class ReaderService extends Service implements Thread.UncaughtExceptionHandler {

    private static final int STATUS_CHAPTER_CHANGE = 0;
    private static final int STATUS_OPEN_BOOK_FAILED = 1;
    private static final int STATUS_OPEN_CHAPTER_FAILED = 1;

    /**
     * Clients added through registerCallback; notifyCallbacks sends status codes to each of them.
     */
    final RemoteCallbackList<ReaderCallback> callbacks = new RemoteCallbackList<ReaderCallback>();
    /**
     * Capacity 3 fits a loaded chapter plus the two neighbours that ChapterLoader preloads.
     */
    ChapterCache cache = new ChapterCache(3);

    ChapterLoader chapterLoader = new ChapterLoader();
    /**
     * Captured when the class initializes, before onBind replaces the default handler, so
     * uncaughtException can pass errors on to it.
     */
    private static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    IReaderService.ReaderStub binder = new IReaderService.ReaderStub() {

        @Override
        public void openBook(Book book) {
            // A null book is ignored without any callback.
            if (book != null) {
                try {
                    book.open();
                    // The cache is reset only after open succeeds; if open throws, the previous
                    // book and its layouts stay in place.
                    cache.setBook(book);
                } catch (Exception e) {
                    notifyCallbacks(STATUS_OPEN_BOOK_FAILED);
                }
            }
        }

        @Override
        public int findLineIndex(int chapter, int position) {
            // This is null when no chapter with that number has been registered through
            // putChapter, and then 0 is returned.
            ChapterLayout layout = cache.getPageByIndex(chapter);
            if (layout != null) {
                return layout.findLineIndex(position);
            }
            return 0;
        }

        @Override
        public Line getLine(int chapter, int lineIndex) {
            try {
                // Any failure, such as an unregistered chapter or a bad line index, is logged and
                // yields null.
                return cache.getPageByIndex(chapter).getLine(lineIndex);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        public int getPageCount(Chapter chapter) {
            // Returns 0 when no layout can be obtained, for example for a null chapter.
            return cache.obtainPage(chapter) != null ? cache.obtainPage(chapter).getLineCount() : 0;
        }

        @Override
        public void applySettings(BookSettingInfo settings) {
            if (settings != null) {
                ReaderSettings.getInstance().applySettings(settings);
            }
            // Runs even when settings is null, so cached layouts are marked stale either way.
            cache.invalidateAll();
        }

        @Override
        public int getChapterCount() throws RemoteException {
            return cache.getChapterCount();
        }

        @Override
        public void registerCallback(ReaderCallback cb) throws RemoteException {
            callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(ReaderCallback cb) throws RemoteException {
            callbacks.unregister(cb);
        }

        @Override
        public void loadChapter(Chapter chapter) throws RemoteException {
            ChapterLayout layout = cache.obtainPage(chapter);
            // A change of chapter type drops every cached layout and chapter, neighbours included,
            // and the layout is rebuilt from scratch.
            if (layout != null && layout.chapter.getChapterType() != chapter.getChapterType()) {
                cache.entries.clear();
                cache.chapters.clear();
                layout = cache.obtainPage(chapter);
            }
            // Type 2 chapters get the passed chapter object and a synchronous reload on each call.
            if (layout != null && chapter.getChapterType() == 2) {
                layout.setChapter(chapter);
                try {
                    layout.load();
                } catch (ReaderException e) {
                    e.printStackTrace();
                }
            }
            // A missing, stale or empty layout is loaded on a new thread, which reports the status
            // itself; otherwise callbacks are told at once on the calling thread.
            if (layout == null || layout.stale || layout.getLineCount() == 0) {
                ChapterLoader loader = new ChapterLoader();
                loader.chapter = chapter;

                new Thread(loader).start();

            } else {
                notifyCallbacks(STATUS_CHAPTER_CHANGE);
            }

        }

        // Collects the lines of the next page. Offsets count from 0 and include the height of
        // skipped chapter-start lines. The chapter-end line stops the walk and is not added.
        @Override
        public List<Line> getNextLines(Line current, boolean includeCurrent) throws RemoteException {
            List<Line> result = new ArrayList<Line>();
            if (current == null) return result;

            ChapterLayout layout = cache.getPageByIndex(current.getChapter().getChapterNum());
            if (layout == null) return result;

            int startIndex = 0; // accumulated offset of the collected lines
            // The walk starts after current, or at current when includeCurrent is set.
            int i = current.index + 1;

            if (includeCurrent) {
                i = current.index;
            }

            // Starting from current means that, when the loop runs zero times, the check below
            // tests current itself.
            Line line = current;
            while (i < layout.getLineCount()) {
                line = layout.getLine(i);
                line.setTop(startIndex);
                startIndex += line.height;

                if (line.isChapterEnd()) break;
                if (!line.isChapterStart()) result.add(line);
                i++;
            }

            // Continues into the next chapter when no chapter-end line was reached or nothing was
            // collected. Example: if the line after current is the chapter end, the result is
            // empty, so the walk moves on with offsets continuing past that end line's height.
            if (!line.isChapterEnd() || result.size() == 0) {

                // The next chapter is found only if its number is already registered; otherwise
                // the lines collected so far are returned.
                layout = cache.getPageByIndex(line.getChapter().getChapterNum() + 1);

                if (layout == null) return result;

                i = 0;
                while (i < layout.getLineCount()) {
                    line = layout.getLine(i);
                    line.setTop(startIndex);
                    startIndex += line.height;
                    if (line.isChapterEnd()) break;
                    if (!line.isChapterStart()) result.add(line);
                    i++;
                }
            }

            return result;
        }

        // Walks backward from the bottom of the content area, giving each line a decreasing
        // offset, and stops at a chapter-start line.
        @Override
        public List<Line> getPreviousLines(Line current) throws RemoteException {
            List<Line> topLines = new ArrayList<Line>();

            ChapterLayout pageAt = cache.getPageByIndex(current.getChapter().getChapterNum());
            if (pageAt == null) return topLines;
            // Offsets count down from the bottom of the content area: with contentHeight 1000 and
            // two lines of height 40, the tops become 960 and 920.
            int start = ReaderSettings.getInstance().contentHeight;

            for (int i = current.index - 1; i >= 0; i--) {
                current = pageAt.getLine(i);
                start -= current.height;
                current.setTop(start);

                if (current.isChapterStart()) break;

                topLines.add(current);
            }
            // Moves to the previous chapter when no chapter-start line was met or nothing was
            // collected; if current.index is 0 the loop above never runs and current is the line
            // passed in.
            if (!current.isChapterStart() || topLines.size() == 0) {
                pageAt = cache.getPageByIndex(current.getChapter().getChapterNum() - 1);
                if (pageAt != null) {
                    // Only a chapter-start line stops this walk, so the previous chapter's last
                    // line is added like any other.
                    for (int i = pageAt.getLineCount() - 1; i >= 0; i--) {
                        current = pageAt.getLine(i);
                        start -= current.height;
                        current.setTop(start);
                        if (current.isChapterStart()) break;
                        topLines.add(current);
                    }
                }
            }
            // Lines were gathered bottom-up, so reversing gives top-to-bottom order.
            Collections.reverse(topLines);
            return topLines;
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // This replaces the process-wide default handler, so an uncaught exception on any thread,
        // loader threads included, is printed and then passed to the handler set before.
        Thread.setDefaultUncaughtExceptionHandler(this);
        return binder;
    }

    /**
     * Synchronized because RemoteCallbackList allows only one broadcast at a time, and loader
     * threads and binder calls can notify concurrently.
     */
    private synchronized void notifyCallbacks(int state) {
        try {
            final int N = this.callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                ReaderCallback cb = this.callbacks.getBroadcastItem(i);
                if (cb != null) {
                    try {
                        cb.onStatus(state);
                    } catch (RemoteException e) {
                        // A failing client is skipped and the remaining clients are still
                        // notified.
                        e.printStackTrace();//ignore
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // finishBroadcast must pair with every beginBroadcast, or the next broadcast cannot
            // start.
            callbacks.finishBroadcast();
        }
    }


    public void onDestroy() {
        super.onDestroy();
        // kill unregisters all callbacks so no further broadcasts reach them.
        callbacks.kill();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }


    /**
     * Owns the current book, the chapter objects known by number and an LRU map of their layouts;
     * putChapter is what makes a chapter findable by getPageByIndex.
     */
    class ChapterCache {

        Book book;
        SparseArray<Chapter> chapters = new SparseArray<Chapter>();
        LinkedHashMap<Integer, ChapterLayout> entries;

        ChapterCache(final int capacity) {
            // Access order is on, so get moves an entry to the end; when a put makes the size
            // exceed capacity, the least recently accessed layout is evicted. With capacity 3, a
            // fourth chapter evicts the one left untouched longest.
            entries = new LinkedHashMap<Integer, ChapterLayout>(capacity * 2, 0.75f, true) {
                private static final long serialVersionUID = -4060143444928732229L;
                protected boolean removeEldestEntry(Map.Entry<Integer, ChapterLayout> eldest) {
                    return size() > capacity;
                }
            };
        }

        /**
         * Marks layouts stale without removing them, so obtainPage can reload them in place.
         */
        void invalidateAll() {
            Iterator<Map.Entry<Integer, ChapterLayout>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                ChapterLayout next = it.next().getValue();
                next.stale = true;
            }
        }

        void setBook(Book book) {
            entries.clear();
            chapters.clear();
            this.book = book;
        }

        int getChapterCount() {
            // Requires a book set by a successful openBook.
            return book.getChapterCount();
        }

        Chapter getChapter(int index) {
            return chapters.get(index);
        }

        ChapterLayout getPageByIndex(int index) {
            Chapter chapter = chapters.get(index);
            return obtainPage(chapter);
        }

        /**
         * On a miss the chapter is registered and a fresh layout is created but not loaded here.
         * On a hit, a layout with no lines or marked stale is reloaded unless its chapter type is
         * 2 or 3. Load failures are logged and the layout is still returned.
         */
        synchronized ChapterLayout obtainPage(Chapter chapter) {
            if (chapter == null) return null;

            ChapterLayout layout = entries.get(chapter.getChapterNum());

            if (layout == null) {
                try {
                    putChapter(chapter);
                    layout = entries.get(chapter.getChapterNum());
                } catch (ReaderException e) {
                    e.printStackTrace();
                }
            } else {

                if (layout.getLines() == null || layout.stale) {
                    if (layout.chapter.getChapterType() != 2 && layout.chapter.getChapterType() != 3) {
                        try {
                            layout.load();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            return layout;
        }

        /**
         * The first chapter object stored for a number is kept, and an existing layout is never
         * replaced.
         */
        synchronized void putChapter(Chapter chapter) throws ReaderException {
            if (chapter == null) return;

            if (chapters.get(chapter.getChapterNum()) == null) {
                chapters.put(chapter.getChapterNum(), chapter);
            }

            // Adding a layout here may evict the least recently accessed one; containsKey does not
            // count as an access.
            if (!entries.containsKey(chapter.getChapterNum())) {
                ChapterLayout layout = new ChapterLayout(book, chapter);
                entries.put(chapter.getChapterNum(), layout);
            }
        }

        void preload(int index) {
            // Indices outside 0 to chapterCount - 1 are ignored.
            if (index < 0 || index >= getChapterCount()) return;

            // When the book path is null or empty, only an already registered chapter can be
            // preloaded, and an unregistered index gives null, which putChapter ignores. Otherwise
            // a new Chapter is built for the index.
            Chapter chapter = TextUtils.isEmpty(book.path) ? chapters.get(index) : new Chapter("", index, "");

            try {
                putChapter(chapter);
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each instance loads one chapter; loadChapter creates a new one per call.
     */
    class ChapterLoader implements Runnable {
        Chapter chapter;

        @Override
        public void run() {
            try {
                cache.putChapter(chapter);
                // Success is reported before the neighbours are preloaded.
                notifyCallbacks(STATUS_CHAPTER_CHANGE);
            } catch (ReaderException e) {
                notifyCallbacks(STATUS_OPEN_CHAPTER_FAILED);
            }
            // Neighbours are preloaded even after a failed load.
            cache.preload(chapter.getChapterNum() - 1);
            cache.preload(chapter.getChapterNum() + 1);
        }
    }

}
