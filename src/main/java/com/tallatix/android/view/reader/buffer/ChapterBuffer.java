/*
 * Keeps a ring of 15360 page slots filled around a reading anchor by a background worker that
 * reads chapter segment files backward and forward. open resets the ring and starts the worker.
 * refresh starts another run only when checkBackward or checkForward finds too few pages behind or
 * ahead of readStart. Each run holds lock while the checks put a start position and page count
 * into shared fields; readBackward or readForward then writes pages slot by slot and keeps one
 * ChapterPage per segment in chapterMap saying which slots it covers. Callers move currentIndex
 * with moveNext, movePrev, seek or setCurrentIndex, and read through current and the peek methods,
 * which return pages only between lastIndex and firstIndex.
 */
package com.tallatix.android.view.reader.buffer;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.advert.ChapterPage;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.error.ReaderDetailException;
import com.tallatix.android.view.reader.error.ReaderException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 阅读使用的缓存
 */
public class ChapterBuffer {
    /**
     * Told once at the end of a worker run, with null on success or the ReaderException; set only
     * by open and cleared in the finally block of every run.
     */
    private CallBackInterface callback;

    /**
     * One ChapterPage per buffered segment, keyed by getKey: startOffset is its lowest slot,
     * pageIndex its highest slot, endOffset its page count, and chapterOffset the chapter-relative
     * page number held at startOffset.
     */
    private HashMap<String, ChapterPage> chapterMap = null;
    /**
     * Filled slots, capped at bufferSize; 0 means the ring is empty, which makes both checks ask
     * for a full initial fill.
     */
    private int pageCount = 0;
    /**
     * Where the next read starts, set by open and by the check methods; a type of -1, 0 or 1
     * selects the _p.TDAZ file, the main text or the _e.TDAZ file in loadChapterText.
     */
    private int chapterNum = 0;
    private int chapterOffset = 0;
    private int chapterType = 0;
    /**
     * Lowest filled slot in reading order, the backward edge; -1 when empty, and moved down by
     * backward writes.
     */
    private int lastIndex = 0;
    /**
     * Highest filled slot in reading order, the forward edge; -1 when empty, and moved up by
     * forward writes.
     */
    private int firstIndex = 0;
    /**
     * Slot read by current; it is not kept inside the filled range.
     */
    private int currentIndex = 0;
    /**
     * Anchor that both checks measure from; open puts it at chunkSize and setPosition moves it.
     */
    private int readStart = 0;
    /**
     * Pages the running read still has to write; set by a check method and lowered after each
     * chunk of pages.
     */
    private int remaining = 0;
    /**
     * Next slot to write: a backward read moves it down and a forward read moves it up, wrapping
     * through wrapIndex.
     */
    private int writeIndex = 0;
    private String bookId = "";
    /**
     * Three chunks: on the first fill, up to one chunk goes below readStart and the rest from
     * readStart on.
     */
    private final int bufferSize = 5120 * 3;
    private final int chunkSize = 5120;

    /**
     * Ring of pages; a null slot is empty, and the segment that owns a slot is found through
     * chapterMap.
     */
    private PageBlock pages[] = null;
    /**
     * Zero-length array used only as the monitor that makes open, refresh and worker runs take
     * turns.
     */
    private final byte[] lock = new byte[0];
    /**
     * Set while holding the lock, before a worker is started and by the worker; refresh reads it
     * before locking so that it does not start a second worker.
     */
    private volatile boolean running = false;
    /**
     * Segment and page offset the running read has reached; the worker copies them into a
     * ReaderException so the error names where reading stopped.
     */
    private int readChapter = 0;
    private int readOffset = 0;
    private int readType = 0;

    /**
     * One Runnable shared by every thread that open and refresh start; its body synchronizes on
     * lock, so runs happen one at a time.
     */
    private Runnable worker = null;

    /**
     * Allocates the ring and the map once; open clears and reuses them for each book.
     */
    public ChapterBuffer() {
        pages = new PageBlock[bufferSize];
        chapterMap = new HashMap<String, ChapterPage>();
        createWorker();
    }

    /**
     * Clears the ring for a book and starts a worker that fills it around chapterNum and
     * chapterPos; with bLoadFirst the read starts at offset 0 of the type 1 segment instead. The
     * new thread blocks on lock until open returns, and iback hears how that run ended.
     */
    public void open(String bookId, String path, int chapterNum, int chapterPos, boolean bLoadFirst,
                     CallBackInterface iback) {
        synchronized (lock) {
            this.bookId = bookId;
            this.chapterNum = chapterNum;
            chapterOffset = chapterPos;
            chapterType = 0;
            callback = iback;
            chapterMap.clear();
            for (int i = 0; i < bufferSize; i++) {
                pages[i] = null;
            }

            pageCount = 0;
            lastIndex = firstIndex = -1;
            // The backward fill goes to the slots below readStart and the forward fill to the
            // slots from readStart on.
            readStart = chunkSize;
            writeIndex = (chunkSize - 1);

            if (bLoadFirst) {
                chapterType = 1;
                chapterOffset = 0;
            }
            // Set before the thread starts, so that a refresh call in the meantime does not start
            // a second worker.
            running = true;
            Thread thread = new Thread(worker);
            thread.start();
        }
    }

    /**
     * 监测是否需要更新，根据需要更新之前或之后的内容
     */
    public void refresh() {
        boolean needNext = false;
        // Tested outside the lock so that refresh returns without blocking while a worker runs,
        // and tested again inside in case open started a run while this call waited.
        if (!running) {
            synchronized (lock) {
                if (!running) {
                    // The checks also set writeIndex, remaining and the chapter fields, but the
                    // worker calls them again under lock before reading, so only the boolean
                    // matters here.
                    needNext = checkBackward();
                    if (!needNext) {
                        needNext = checkForward();
                    }
                    if (needNext) {
                        running = true;
                        Thread thread = new Thread(worker);
                        thread.start();
                    }
                }
            }
        }
    }

    private void createWorker() {
        worker = new Runnable() {
            public void run() {
                synchronized (lock) {
                    running = true;
                    try {
                        // Each run fills behind readStart first and then ahead, and reports to
                        // callback.
                        boolean bNext = checkBackward();
                        if (bNext) {
                            try {
                                // Other errors are rewrapped as ReaderException with 0 as the
                                // second argument, so the outer catch can add the position to
                                // them.
                                readBackward();
                            } catch (Exception e) {
                                // 如果读文件异常
                                if (e instanceof ReaderException) {
                                    throw e;// 把异常传给下一层
                                } else {
                                    throw new ReaderException("readBace exception", 0);
                                }
                            }
                        }

                        // Checked after readBackward because those writes change pageCount and
                        // firstIndex; once a first backward fill has written pages, pageCount is
                        // no longer 0, so the forward fill continues from firstIndex instead of
                        // from slot chunkSize.
                        bNext = checkForward();
                        if (bNext) {
                            try {
                                readForward();
                            } catch (Exception e) {
                                if (e instanceof ReaderException) {
                                    throw e;
                                } else {
                                    // The forward read rewraps other errors with 2 as the second
                                    // argument.
                                    throw new ReaderException("readForward exception", 2);
                                }
                            }
                        }

                        if (callback != null) {
                            callback.callBack(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!(e instanceof ReaderException)) {
                            e = new ReaderException("buffer exception");
                        }
                        ((ReaderException) e).setPosition(readChapter, readOffset, readType);
                        if (callback != null) {
                            callback.callBack(e);
                        }
                    } finally {
                        // Cleared whether the run succeeded or failed, so later runs started by
                        // refresh call nothing until open supplies a new callback.
                        callback = null;
                        running = false;
                    }
                }
            }
        };
    }

    /**
     * Sets up a backward read when fewer than chunkSize pages lie below readStart, starting just
     * under lastIndex. Example: readStart 5120 and lastIndex 3000 give 2120 pages behind, so
     * remaining is 3000 and writing starts at slot 2999. On an empty ring it asks for one chunk,
     * written down from slot 5119, from the position that open stored.
     */
    private boolean checkBackward() {
        boolean bNext = false;
        if (pageCount == 0) {
            writeIndex = (chunkSize - 1);
            remaining = chunkSize;
            bNext = true;
        } else {
            int present = wrapIndex(readStart - lastIndex);
            if (present < chunkSize) {
                writeIndex = wrapIndex(lastIndex - 1);
                remaining = chunkSize - present;

                ChapterInfo ch = findChapterAt(lastIndex);
                chapterNum = ch.getChapterNum();
                // The segment's page number at lastIndex, its lowest slot; readBackward reads the
                // pages before it.
                chapterOffset = ch.getChapterOffset();
                chapterType = ch.getChapterType();
                bNext = true;
            }
        }
        return bNext;
    }

    /**
     * Walks backward through segments, where reading order is chapter n's -1, 0 and 1 segments
     * followed by chapter n+1's, and writes pages downward until remaining reaches 0 or no earlier
     * text is found. A nonzero readOffset means the pages before that offset in the current
     * segment. A readOffset of 0 at the top of the loop means the segment has nothing earlier, so
     * the previous segment is loaded and read from its end.
     */
    private void readBackward() throws Exception {
        readChapter = chapterNum;
        readOffset = chapterOffset;
        readType = chapterType;

        while (remaining > 0) {
            String text = null;
            //计算当前偏移设置当前章节的Type
            if (readType == 0) {
                // Before a main segment comes its own -1 segment if that file exists, otherwise
                // the previous chapter's type 1 segment, otherwise that chapter's main text.
                if (readOffset == 0) {
                    //当前章节偏移为0计算上一章节偏移
                    text = loadChapterText(readChapter, -1);
                    if (text != null) {
                        //上一章节存在
                        readType = -1;
                    } else {
                        //上一章节不存在
                        readChapter--;
                        text = loadChapterText(readChapter, 0);
                        if (text != null) {
                            String last = loadChapterText(readChapter, 1);
                            // 上一章的下一章是否存在
                            if (last != null) {
                                readType = 1;
                                text = last;
                            } else {
                                readType = 0;
                            }
                        }
                    }
                } else {
                    text = loadChapterText(readChapter, 0);
                    readType = 0;
                }
            } else if (readType == 1) {
                // Before a type 1 segment comes the main text of the same chapter.
                if (readOffset == 0) {
                    text = loadChapterText(readChapter, 0);
                    if (text != null) {
                        readType = 0;
                    }
                } else {
                    text = loadChapterText(readChapter, 1);
                    readType = 1;
                }
            } else if (readType == -1) {
                // Before a -1 segment comes the previous chapter's type 1 segment if present,
                // otherwise that chapter's main text.
                if (readOffset == 0) {
                    readChapter--;
                    text = loadChapterText(readChapter, 0);
                    if (text != null) {
                        String last = loadChapterText(readChapter, 1);
                        // 上一章的下一章是否存在
                        if (last != null) {
                            readType = 1;
                            text = last;
                        } else {
                            readType = 0;
                        }
                    }
                } else {
                    text = loadChapterText(readChapter, -1);
                    readType = -1;
                }
            }
            //计算起始位置结束
            if (text == null || text.length() <= 0) {
                // No earlier file: the pages written so far stay, and remaining is left above 0.
                break;
            }

            try {
                // Chosen by file ending; a path with any other ending gives null, which becomes a
                // ReaderException.
                ChapterReader readPlugin = createReadPlugin(readChapter, text);
                if (readPlugin == null) {
                    throw new ReaderException("get readPlugin error :" + text, 0);
                }
                //传入text 剩余的进度位置 当前章节的终止位置(作为计算页数使用) 缓存类型
                readPlugin.setup(text, remaining, readOffset, ChapterReader.DIRECTION_BACKWARD);
                PageBlock[] readPages = readPlugin.getPages();
                if (readPages != null) {
                    // A map entry for this number and type has the new pages join it from below;
                    // otherwise a fresh entry starts with -1 markers and a count of zero.
                    ChapterPage chapter = getChapter(readChapter, readType);
                    if (chapter == null) {
                        ChapterInfo chap = new ChapterDao().getChapter(bookId, readChapter);
                        if (chap == null) {
                            // A segment with no ChapterDao record ends the read.
                            break;
                        }
                        chapter = new ChapterPage(chap);
                        chapter.setChapterType(readType);
                        chapter.setSize(readPlugin.getSize());
                        chapter.setEndOffset(0);
                        chapter.setStartOffset(-1);
                        chapter.setPageIndex(-1);
                        chapter.setChapterOffset(-1);
                    }

                    ChapterPage adjust = null;
                    // Pages are written from last to first so that slots stay in reading order
                    // while writeIndex moves down.
                    for (int i = readPages.length - 1; i >= 0; i--) {
                        // An occupied slot means the ring has wrapped onto its forward end: the
                        // owner loses its highest page, so its count and pageIndex drop by one,
                        // and a segment left with no pages is removed from the map.
                        if (pages[writeIndex] != null) {
                            if (containsIndex(writeIndex, chapter)) {
                                chapter.setEndOffset(chapter.getEndOffset() - 1);
                                chapter.setPageIndex(wrapIndex(chapter.getPageIndex() - 1));
                            } else {
                                // Looked up only while adjust is null, that is at the first
                                // overwritten slot and after the previous owner has emptied.
                                if (adjust == null) {
                                    adjust = findChapterAt(writeIndex);
                                }
                                adjust.setEndOffset(adjust.getEndOffset() - 1);
                                adjust.setPageIndex(wrapIndex(adjust.getPageIndex() - 1));
                                if (adjust.getEndOffset() == 0) {
                                    chapterMap.remove(adjust.getKey());
                                    adjust = null;
                                }
                            }
                        }

                        chapter.setEndOffset(chapter.getEndOffset() + 1);
                        chapter.setStartOffset(writeIndex);

                        // Each page's chapter-relative number is one below the page above it; a
                        // fresh entry's first page written is readOffset - 1, or size - 1 when the
                        // whole segment is read. Example: readOffset 40 gives 39, 38, and so on
                        // down the slots.
                        int offset = chapter.getChapterOffset();
                        if (-1 == offset) {
                            if (readOffset == 0) {
                                chapter.setChapterOffset(chapter.getSize() - 1);
                            } else {
                                chapter.setChapterOffset(readOffset - 1);
                            }
                        } else {
                            offset -= 1;
                            chapter.setChapterOffset(offset);
                        }

                        // pageIndex, the segment's highest slot, is set only by the first page
                        // written.
                        if (-1 == chapter.getPageIndex()) {
                            chapter.setPageIndex(writeIndex);
                        }

                        // In a full ring lastIndex lands on firstIndex, so the forward edge steps
                        // down past the slot just reused.
                        lastIndex = writeIndex;
                        if (-1 == firstIndex) {
                            firstIndex = writeIndex;
                        } else {
                            if (firstIndex == lastIndex) {
                                firstIndex = wrapIndex(firstIndex - 1);
                            }
                        }
                        pages[writeIndex] = readPages[i];
                        writeIndex = wrapIndex(writeIndex - 1);
                    }

                    // pageCount stops at bufferSize; beyond that, each new page replaces an old
                    // one.
                    remaining -= readPages.length;
                    if (pageCount < bufferSize) {
                        pageCount += readPages.length;
                    }
                    if (pageCount > bufferSize) {
                        pageCount = bufferSize;
                    }
                    // Entries are stored after the loop; adjust is put again so that its reduced
                    // range replaces the map's entry.
                    chapterMap.put(chapter.getKey(), chapter);
                    if (adjust != null) {
                        chapterMap.put(adjust.getKey(), adjust);
                    }

                } else {
                    // No pages: a main segment ends the read, while a -1 or 1 segment file is
                    // deleted, and if it was being read from its end the loop goes on to the
                    // segment before it.
                    if (readType == 0) {
                        return;
                    } else {
                        FileUtil.deleteFile(text);
                        if (readOffset != 0) {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Same rule for failures: errors in main text, and in part of an extra segment,
                // propagate; an extra segment read whole is deleted and skipped.
                if (readType == 0) {
                    throw e;
                } else {
                    FileUtil.deleteFile(text);
                    if (readOffset != 0) {
                        throw e;
                    }
                }
            }

            // Every later segment is read whole, ending at its last page.
            readOffset = 0;
        }
    }

    /**
     * Returns the segment file's path, or null if it is absent. Type 0 needs a ChapterDao record
     * for the user manager's username and tries .TDZ before .txt; type 1 uses _e.TDAZ and -1 uses
     * _p.TDAZ; any other type gives null.
     */
    private String loadChapterText(int chapterNum, int innerType) {
        String text;
        String fileName = null;
        switch (innerType) {

            case 0:
                ChapterDao dao = new ChapterDao();
                boolean isExist = dao.hasChapter(bookId, chapterNum,
                        ApplicationData.instance.getUserManager().getUserInfo().getUsername());
                if (isExist) {
                    fileName = AppPaths.BOOK_DIR + bookId + "/" + bookId + "_" + chapterNum + ".TDZ";
                    text = ChapterDownloadUtils.getPathIfExists(fileName);
                    if (text == null) {
                        fileName = AppPaths.BOOK_DIR + bookId + "/" + bookId + "_" + chapterNum + ".txt";
                        text = ChapterDownloadUtils.getPathIfExists(fileName);
                    }
                } else {
                    text = null;
                }
                break;

            case 1:
                fileName = AppPaths.BOOK_DIR + bookId + "/" + bookId + "_" + chapterNum + "_e.TDAZ";
                text = ChapterDownloadUtils.getPathIfExists(fileName);
                break;

            case -1:
                fileName = AppPaths.BOOK_DIR + bookId + "/" + bookId + "_" + chapterNum + "_p.TDAZ";
                text = ChapterDownloadUtils.getPathIfExists(fileName);
                break;

            default:
                text = null;
        }
        return text;
    }

    /**
     * Chooses a reader by file ending: .TDAZ gets the chapter name (empty when there is no
     * record), .TDZ gets the ChapterInfo even if it is null, and .txt gets nothing; any other path
     * returns null.
     */
    private ChapterReader createReadPlugin(int chapterNum, String text) {
        ChapterReader readPlugin = null;
        ChapterDao dao = new ChapterDao();
        ChapterInfo chapter = dao.getChapter(bookId, chapterNum);

        if (text != null && text.length() > 0) {
            if (text.endsWith(".TDAZ")) {
                String chapName = "";
                if (chapter != null) {
                    chapName = chapter.getChapterName();
                }
                readPlugin = new TdazChapterReader(chapName);
            } else if (text.endsWith(".TDZ")) {
                readPlugin = new TdzChapterReader(chapter);
            } else if (text.endsWith(".txt")) {
                readPlugin = new TxtChapterReader();
            }
        }

        return readPlugin;
    }

    /**
     * Works out how many pages to add after firstIndex. Empty ring: two chunks from slot
     * chunkSize. Up to two chunks filled: fill every empty slot. Otherwise, if at least two chunks
     * lie below readStart, bring the pages after readStart up to chunkSize*3/2 by overwriting the
     * oldest, or else fill any empty slots. Example: a full ring with readStart 10240 past
     * lastIndex has 5119 pages after it, so remaining is 7680 + 10240 - 15360 + 1 = 2561, which
     * brings that count to 7680.
     */
    private boolean checkForward() {
        boolean bNext = false;
        if (pageCount == 0) {
            writeIndex = chunkSize;
            remaining = 2 * chunkSize;
            bNext = true;
        } else if (pageCount <= 2 * chunkSize) {
            writeIndex = wrapIndex(firstIndex + 1);
            remaining = bufferSize - pageCount;

            ChapterPage chapter = findChapterAt(firstIndex);
            chapterNum = chapter.getChapterNum();
            // The page after the segment's highest buffered one, found as the page number at its
            // lowest slot plus its count. Example: chapterOffset 10 with 30 pages gives 40.
            chapterOffset = chapter.getChapterOffset() + chapter.getEndOffset();
            chapterType = chapter.getChapterType();
            bNext = true;
        } else {
            int present = wrapIndex(readStart - lastIndex);
            if (present >= 2 * chunkSize) {
                writeIndex = wrapIndex(firstIndex + 1);
                remaining = (chunkSize * 3 / 2 + present) - pageCount + 1;

                ChapterPage chapter = findChapterAt(firstIndex);
                chapterNum = chapter.getChapterNum();
                chapterOffset = chapter.getChapterOffset() + chapter.getEndOffset();
                chapterType = chapter.getChapterType();
                bNext = true;
            } else if (pageCount != bufferSize) {
                writeIndex = wrapIndex(firstIndex + 1);
                remaining = bufferSize - pageCount;

                ChapterPage chapter = findChapterAt(firstIndex);
                chapterNum = chapter.getChapterNum();
                chapterOffset = chapter.getChapterOffset() + chapter.getEndOffset();
                chapterType = chapter.getChapterType();
                bNext = true;
            }
        }
        return bNext;
    }

    /**
     * Writes pages upward, segment by segment in reading order, until remaining is used up or no
     * later text exists; chapter 0 is read as chapter 1. readOffset is the first page to take from
     * the first segment, and every later segment is read from 0.
     */
    private void readForward() throws Exception {
        readChapter = chapterNum;
        if (readChapter == 0) {
            readChapter = 1;
        }

        readOffset = chapterOffset;
        readType = chapterType;
        boolean bLast = false;
        while (remaining > 0) {
            String text = loadChapterText(readChapter, readType);
            if (text == null || text.length() <= 0) {
                break;
            }
            try {
                ChapterReader readPlugin = createReadPlugin(readChapter, text);
                if (readPlugin == null) {
                    throw new ReaderException("get readPlugin exception : " + text, 2);
                }
                readPlugin.setup(text, remaining, readOffset, ChapterReader.DIRECTION_FORWARD);

                int textLength = readPlugin.getSize();
                // A zero size counts as a failure: through the catch below it fails the run for
                // main text, while an extra segment read from its start is deleted and skipped.
                if (textLength == 0) {
                    throw new ReaderException("size is zero :" + text, 2);
                }

                // When readOffset is at or past the segment's size, nothing is written and the
                // loop moves on to the next segment.
                if (readOffset < textLength) {
                    PageBlock[] readPages = readPlugin.getPages();
                    if (readPages != null) {
                        ChapterPage chapter = getChapter(readChapter, readType);
                        if (chapter == null) {
                            ChapterInfo chap = new ChapterDao().getChapter(bookId, readChapter);
                            if (chap == null) {
                                break;
                            }
                            chapter = new ChapterPage(chap);
                            chapter.setChapterType(readType);
                            chapter.setSize(readPlugin.getSize());
                            chapter.setEndOffset(0);
                            chapter.setStartOffset(-1);
                            chapter.setPageIndex(-1);
                            chapter.setChapterOffset(-1);
                        }

                        ChapterPage adjust = null;

                        for (int i = 0; i < readPages.length; i++) {
                            // An occupied slot means the ring has wrapped onto its backward end:
                            // the owner loses its lowest page, so its startOffset and
                            // chapterOffset go up by one and its count goes down, and a segment
                            // left with no pages is removed.
                            if (pages[writeIndex] != null) {
                                if (containsIndex(writeIndex, chapter)) {
                                    chapter.setEndOffset(chapter.getEndOffset() - 1);
                                    chapter.setStartOffset(wrapIndex(chapter.getStartOffset() + 1));
                                    chapter.setChapterOffset(chapter.getChapterOffset() + 1);
                                } else {
                                    if (adjust == null) {
                                        adjust = findChapterAt(writeIndex);
                                    }
                                    adjust.setEndOffset(adjust.getEndOffset() - 1);
                                    adjust.setStartOffset(wrapIndex(adjust.getStartOffset() + 1));
                                    adjust.setChapterOffset(adjust.getChapterOffset() + 1);
                                    if (adjust.getEndOffset() == 0) {
                                        chapterMap.remove(adjust.getKey());
                                        adjust = null;
                                    }
                                }
                            }

                            chapter.setEndOffset(chapter.getEndOffset() + 1);
                            // pageIndex follows the newest slot, while startOffset and
                            // chapterOffset are fixed by a fresh entry's first page. Example:
                            // readOffset 12 written into slot 5120 gives startOffset 5120 and
                            // chapterOffset 12.
                            chapter.setPageIndex(writeIndex);
                            if (-1 == chapter.getChapterOffset()) {
                                chapter.setChapterOffset(readOffset);
                            }
                            if (-1 == chapter.getStartOffset()) {
                                chapter.setStartOffset(writeIndex);
                            }
                            firstIndex = writeIndex;
                            if (-1 == lastIndex) {
                                lastIndex = writeIndex;
                            } else {
                                // In a full ring the backward edge moves up past the slot just
                                // reused.
                                if (firstIndex == lastIndex) {
                                    lastIndex = wrapIndex(lastIndex + 1);
                                }
                            }

                            pages[writeIndex] = readPages[i];
                            writeIndex = wrapIndex(writeIndex + 1);
                        }

                        remaining -= readPages.length;
                        if (pageCount < bufferSize) {
                            pageCount += readPages.length;
                        }
                        if (pageCount > bufferSize) {
                            pageCount = bufferSize;
                        }

                        chapterMap.put(chapter.getKey(), chapter);

                        if (adjust != null) {
                            chapterMap.put(adjust.getKey(), adjust);
                        }
                    } else {
                        // No pages: as in readBackward, a main segment ends the read, while an
                        // extra one is deleted and skipped when it was read from its start.
                        if (readType == 0) {
                            return;
                        } else {
                            FileUtil.deleteFile(text);
                            if (readOffset != 0) {
                                return;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                if (readType == 0) {
                    throw e;
                } else {
                    FileUtil.deleteFile(text);
                    if (readOffset != 0) {
                        throw e;
                    }
                }
            }

            readOffset = 0;

            // Picks the next segment in reading order: -1 goes to main; main goes to its type 1
            // file if present, otherwise to the next chapter's -1 or main; type 1 goes to the next
            // chapter's -1 or main. A missing next chapter ends the read.
            if (remaining <= 0) {
            } else {
                if (readType == -1) {
                    readType = 0;
                } else if (readType == 1) {
                    readChapter = readChapter + 1;
                    text = loadChapterText(readChapter, 0);
                    if (text != null) {
                        text = loadChapterText(readChapter, -1);
                        if (text != null) {
                            readType = -1;
                        } else {
                            readType = 0;
                        }
                        continue;
                    }
                    bLast = true;
                } else if (readType == 0) {
                    // readType is set to 1 before the test so that continue reads that file; if
                    // the file is missing, it goes back to 0.
                    readType = 1;
                    text = loadChapterText(readChapter, 1);
                    if (text != null) {
                        continue;
                    }
                    readType = 0;
                    readChapter = readChapter + 1;

                    text = loadChapterText(readChapter, 0);
                    if (text == null) {
                        bLast = true;
                    } else {
                        text = loadChapterText(readChapter, -1);
                        if (text != null) {
                            readType = -1;
                        }
                    }
                }
            }

            if (bLast) {
                break;
            }
        }
    }

    /**
     * Returns the parent block of the page at currentIndex, or null when that slot is outside
     * lastIndex..firstIndex. When lastIndex <= firstIndex the range does not wrap; otherwise it
     * runs from lastIndex to the end and from 0 to firstIndex, so lastIndex 14000 and firstIndex
     * 1000 accept 500 and reject 5000. An empty ring has both at -1, so every slot is rejected.
     */
    public PageBlock current() {
        if (lastIndex <= firstIndex) {
            if ((currentIndex < lastIndex) || (currentIndex > firstIndex)) {
                return null;
            }
        } else {
            if ((currentIndex < lastIndex && currentIndex > firstIndex)) {
                return null;
            }
        }

        return pages[currentIndex].getParentBlock();
    }

    /**
     * Same range test as current, one slot ahead.
     */
    public PageBlock peekNext() {
        int nextIndex = wrapIndex(currentIndex + 1);

        if (lastIndex <= firstIndex) {
            if ((nextIndex < lastIndex) || (nextIndex > firstIndex)) {
                return null;
            }
        } else {
            if ((nextIndex < lastIndex && nextIndex > firstIndex)) {
                return null;
            }
        }

        return pages[nextIndex].getParentBlock();
    }

    /**
     * Same range test as current, one slot behind; slot 0 wraps to 15359.
     */
    public PageBlock peekPrev() {
        int preIndex = wrapIndex(currentIndex - 1);

        if (lastIndex <= firstIndex) {
            if ((preIndex < lastIndex) || (preIndex > firstIndex)) {
                return null;
            }
        } else {
            if ((preIndex < lastIndex && preIndex > firstIndex)) {
                return null;
            }
        }

        return pages[preIndex].getParentBlock();
    }

    /**
     * No range check here; peekNext and peekPrev tell whether the target slot is filled.
     */
    public void moveNext() {
        currentIndex = wrapIndex(currentIndex + 1);
    }

    public void movePrev() {
        currentIndex = wrapIndex(currentIndex - 1);
    }

    public int getPosition() {
        return currentIndex;
    }

    /**
     * Stores the index as given, with no wrapping and no range check.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Moves currentIndex to the slot holding chap's page offset in its buffered segment. The
     * offset must lie in [chapterOffset, chapterOffset + endOffset) of the map entry, otherwise
     * ReaderDetailException is thrown. Example: an entry starting at slot 15000 with chapterOffset
     * 10 and offset 400 gives wrapIndex(15390), which is 30.
     */
    public void seek(ChapterInfo chap) throws Exception {
        ChapterPage chapter = chapterMap.get(chap.getKey());
        int offset = chap.getChapterOffset();
        if (chapter == null || chapter.getChapterOffset() > offset
                || (chapter.getChapterOffset() + chapter.getEndOffset()) <= offset) {
            throw new ReaderDetailException();
        }
        currentIndex = wrapIndex(chapter.getStartOffset() + (offset - chapter.getChapterOffset()));
    }

    /**
     * Moves readStart, the point that checkBackward and checkForward measure from, using the same
     * range rule as seek. Chapter number 0 means chapter 1 at offset 0; without a record for
     * chapter 1, nothing changes.
     */
    public void setPosition(ChapterInfo chap) throws Exception {
        ChapterInfo chapter = chap;
        if (chapter.getChapterNum() == 0) {
            ChapterDao dao = new ChapterDao();
            chapter = dao.getChapter(chapter.getBookID(), 1);
            if (chapter == null) {
                return;
            }
            chapter.setChapterOffset(0);
        }

        ChapterPage ch = chapterMap.get(chapter.getKey());
        int offset = chapter.getChapterOffset();
        if (ch == null || ch.getChapterOffset() > offset
                || (ch.getChapterOffset() + ch.getEndOffset()) <= offset) {
            throw new ReaderDetailException();
        }
        readStart = wrapIndex(ch.getStartOffset() + (offset - ch.getChapterOffset()));
    }

    /**
     * Returns a new ChapterPage built from the first map entry, in HashMap iteration order, whose
     * slot range contains index; returns null when index is outside the ring, the slot is empty or
     * no entry matches.
     */
    public ChapterPage findChapterAt(int index) {
        if (index < 0 || index >= bufferSize) {
            return null;
        }
        if (pages[index] == null)
            return null;

        ChapterPage chapter = null;
        boolean bGet = true;
        for (Iterator<Map.Entry<String, ChapterPage>> iter = chapterMap.entrySet().iterator(); iter
                .hasNext() && bGet; ) {
            Map.Entry<String, ChapterPage> entry = (Map.Entry<String, ChapterPage>) iter.next();
            ChapterPage ch = (ChapterPage) entry.getValue();
            if (containsIndex(index, ch)) {
                if (ch != null) {
                    chapter = new ChapterPage(ch);
                }
                bGet = false;
            }
        }
        return chapter;
    }

    /**
     * Inverse of seek: gives the chapter page number at a slot, counting forward from the
     * segment's lowest slot across the wrap. Example: startOffset 15000, chapterOffset 10 and
     * index 30 give 10 + 390 = 400. A null chap means the segment found at index.
     */
    public int toAbsoluteOffset(int index, ChapterPage chap) {
        ChapterPage chapter = chap;
        if (null == chapter) {
            chapter = findChapterAt(index);
        }
        return chapter.getChapterOffset() + wrapIndex(index - chapter.getStartOffset());
    }

    /**
     * Slot holding page offset of chap's segment, by the same formula as seek but with no range
     * check. A ChapterPage is used as given; any other ChapterInfo is looked up by number and
     * type. A null chap gives -1.
     */
    public int getEndPosition(int offset, ChapterInfo chap) {
        int index = -1;
        if (chap != null) {
            ChapterPage chapter = null;
            if (chap instanceof ChapterPage) {
                chapter = (ChapterPage) chap;
            } else {
                chapter = getChapter(chap.getChapterNum(), chap.getChapterType());
            }
            int startOffset = chapter.getStartOffset();
            startOffset += (offset - chapter.getChapterOffset());
            index = wrapIndex(startOffset);
        }
        return index;
    }

    /**
     * True when position lies in startOffset..pageIndex inclusive, with the range read across the
     * wrap when pageIndex < startOffset. Example: 15000..200 holds 15100 and 100 but not 5000. A
     * null segment contains nothing.
     */
    private boolean containsIndex(int position, ChapterPage chapter) {
        boolean bInclude = false;
        if (chapter != null) {
            int start = chapter.getStartOffset();
            int end = chapter.getPageIndex(); // 找包含当前偏移的节点
            if (end >= start) {
                if (position >= start && position <= end) {
                    bInclude = true;
                }
            } else {
                if (position >= start || position <= end) {
                    bInclude = true;
                }
            }
        }
        return bInclude;
    }

    /**
     * Chapter 0, and types 2 and 3, get a fresh entry that is not looked up, with type 1 for
     * chapter 0. Other cases return a new ChapterPage built from the map entry for that number and
     * type, or null when none is buffered.
     */
    public ChapterPage getChapter(int chapterNum, int chapterType) {
        ChapterPage chapter = new ChapterPage();
        if (chapterNum == 0) {
            chapter.setChapterNum(chapterNum);
            chapter.setChapterType(1);
        } else {
            if (chapterType == 2) {
                ChapterPage ch = new ChapterPage();
                ch.setChapterNum(chapterNum);
                ch.setChapterType(2);
                return ch;
            }

            if (chapterType == 3) {
                ChapterPage ch = new ChapterPage();
                ch.setChapterNum(chapterNum);
                ch.setChapterType(3);
                return ch;
            }

            chapter.setChapterNum(chapterNum);
            chapter.setChapterType(chapterType);

            ChapterPage cp = chapterMap.get(chapter.getKey());
            if (cp != null) {
                chapter = new ChapterPage(cp);
            } else {
                chapter = cp;
            }
        }
        return chapter;
    }

    /**
     * Maps an index into 0..15359 for inputs down to -bufferSize; for example, -1 becomes 15359.
     */
    private int wrapIndex(int index) {
        return (index + bufferSize) % bufferSize;
    }

    /**
     * Returns the live map itself, so changes made by callers alter the buffer.
     */
    public HashMap<String, ChapterPage> getChapterMap() {
        return chapterMap;
    }

    /* 修改缓存中章节的状态标记 */
    public void updateBufferFlag(ChapterInfo chapterinfo, int flag) {
        Logger.info("novel-reader", "Update buffer flag: " + chapterinfo.getChapterName() + "  " + chapterinfo.getChapterNum());
        if (chapterMap != null && !chapterMap.isEmpty()) {
            if (chapterMap.containsKey(chapterinfo.getKey())) {
                chapterMap.get(chapterinfo.getKey()).setFlag(flag);
            }
        }
    }
}
