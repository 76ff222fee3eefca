/*
 * Serves one page archive to the reader. It opens a PageArchive, decodes its cover and passes on
 * the archive's metadata, page lists and page bytes. For archives that are neither streamed nor
 * split, it also pages the raw bytes through a window of two 32 KB chunks. On a hit, read copies
 * from the window; on a miss it records the request and starts a loader thread, which moves the
 * window with fillWindow and then replays the request to callback.onDataRead. Reads near either
 * third of the window ask for the next chunk in the current direction, and all window state is
 * guarded by this object's monitor.
 */
package com.tallatix.android.view.paging.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

public class ChapterImagePager extends BookSource {

    /**
     * Set to null by release; most methods dereference it, so release must be the last call.
     */
    PageArchive archive;

    // index of the first chunk currently held in buffer, -1 when nothing is loaded
    private int loadedChunk;
    private int windowSize;

    /**
     * Chunk the window should start at, clamped by requestChunk to 0..chunkCount-2 so two chunks
     * always fit.
     */
    private int targetChunk;

    // number of valid bytes in buffer
    private int validLength;

    /**
     * Only one miss is remembered: a newer miss overwrites pendingOffset and pendingLength before
     * the loader replays it.
     */
    private boolean loadPending;
    /**
     * Lets requestChunk start at most one loader thread at a time; the loader clears it when done.
     */
    private boolean loaderRunning;
    private int pendingOffset;
    private int pendingLength;

    // holds two consecutive 32 KB chunks of the archive
    private byte[] buffer;

    private static final int STATE_EMPTY = 0;
    private static final int STATE_READY = 1;

    // 1 while reading forward, 0 while reading backward
    private int direction;

    private Vector pageTitles;
    private Vector pageOffsets;
    private Vector pageImages;
    private Vector pageNotes;

    private String filePath;
    private Bitmap coverBitmap;
    private byte[] rawData;
    private int chunkCount;
    private Bitmap cachedBitmap;

    public ChapterImagePager(String path) throws Exception {

        filePath = path;
        open(path);
    }

    private void open(String path) throws Exception {
        archive = new PageArchive();
        // A failed open leaves archive null and throws a bare Exception out of the constructor.
        if (!archive.open(path)) {
            archive = null;
            throw new Exception();
        }

        // A cover that fails to decode is logged and leaves coverBitmap null rather than failing
        // the open.
        try {
            if (archive.getCover() != null) {
                coverBitmap = decodeBitmap(archive.getCover(), 0, archive.getCover().length);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The window is set up only here, so for streamed or split archives buffer stays null and
        // content is read per page through getBlock or getImage.
        if (!archive.streamed && !archive.split) {

            windowSize = 2;
            loadPending = false;
            loaderRunning = false;
            loadedChunk = -1;

            buffer = new byte[65536];

            // Ceiling division: a 70000-byte archive gives 3 chunks, the last holding 4464 bytes.
            chunkCount = (archive.length + 32768 - 1) / 32768;
            rawData = archive.rawData;
        }
        System.gc();
    }

    @Override
    public String getAuthor() {
        return archive.author;
    }

    @Override
    public int getLength() {
        // Streamed or split archives report a page count, others a byte count.
        if (isCompressed()) {
            return archive.pageList.size();
        } else {
            return archive.length;
        }
    }

    @Override
    public String getCharset() {
        return "UTF-16LE";
    }

    @Override
    public Bitmap getCover() {
        return coverBitmap;
    }

    @Override
    public String getTitle() {
        return archive.title;
    }

    @Override
    public Vector getChapters() {
        return archive.chapters;
    }

    @Override
    public Vector getImages() {
        return archive.images;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public int getFormatCode() {
        return archive.format;
    }

    public Vector getPageList() {
        return archive.pageList;
    }

    @Override
    public int getPageCount() {
        return archive.pageList.size();
    }

    public String getSourceUrl() {
        return archive.sourceUrl;
    }

    public String getPublisher() {
        return archive.publisher;
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public String getSeries() {
        return archive.series;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public boolean isStreamed() {
        return archive.streamed;
    }

    public boolean isSplit() {
        return archive.split;
    }

    public String getDescription() {
        return archive.description;
    }

    public Vector getTableOfContents() {
        return archive.tableOfContents;
    }

    public Vector getNotes() {
        return archive.notes;
    }

    public Vector getBookmarks() {
        return archive.bookmarks;
    }

    public String getVersion() {
        return archive.version;
    }

    public String getLanguage() {
        return archive.language;
    }

    @Override
    public boolean isValid() {
        return archive.isValid();
    }

    @Override
    public void release() {
        if (archive != null) {
            archive.release();
        }
        archive = null;
        buffer = null;
    }

    @Override
    public Bitmap getImage(int pageIndex) {
        byte[] pageData = archive.getPageBytes(pageIndex);
        // A null page throws inside the try at pageData.length, so both a missing and an
        // undecodable page return null.
        try {
            Bitmap bmp = decodeBitmap(pageData, 0, pageData.length);
            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public byte[] getHeader() {
        return archive.getCover();
    }

    @Override
    public byte[] getBlock(int index) {
        return archive.getPageBytes(index);
    }

    @Override
    public boolean isCompressed() {
        return isStreamed() || isSplit();
    }

    private synchronized void requestChunk(int chunkIndex) {
        targetChunk = chunkIndex;
        // With chunkCount 3, a request for chunk 2 becomes 1, so the window covers chunks 1 and 2;
        // with a single chunk the target becomes -1 and then 0.
        if (targetChunk + 2 > chunkCount) targetChunk = chunkCount - 2;
        if (targetChunk < 0) targetChunk = 0;

        // direction changes only when the window really moves, and it steers prefetchIfNeeded.
        if (loadedChunk == targetChunk) return;

        if (targetChunk > loadedChunk) {
            direction = 1;
        } else {
            direction = 0;
        }

        if (!loaderRunning) {
            loaderRunning = true;
            // The thread enters the synchronized loadPendingChunk, so it waits until the current
            // read releases the monitor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPendingChunk();
                }
            }).start();
        }
    }

    public synchronized void loadPendingChunk() {
        fillWindow();
        // After the window moves, the stored request normally hits; if read still returns -1, the
        // callback gets -2.
        if (loadPending) {
            byte[] tmp = new byte[pendingLength];
            int length = read(tmp, pendingOffset, pendingLength);
            if (length == -1) length = -2;
            callback.onDataRead(tmp, pendingOffset, length);
            loadPending = false;
        }
        loaderRunning = false;
    }

    /**
     * Moves the window to targetChunk, reusing any overlapping chunk by copying it inside buffer
     * and reading only new chunks; slot k always holds chunk loadedChunk+k.
     */
    public void fillWindow() {
        synchronized (this) {
            if (loadedChunk == targetChunk) return;
            int i;
            if (loadedChunk == -1) {
                for (i = targetChunk; i < targetChunk + 2; i++)
                    archive.readChunk(buffer, (i - targetChunk) * 32768, i);
                loadedChunk = targetChunk;
                validLength = 65536;
                // Clamps at the archive end: target 1 in a 70000-byte archive gives 70000 - 32768
                // = 37232 valid bytes.
                if ((loadedChunk * 32768) + validLength > archive.length) {
                    validLength = archive.length - (loadedChunk * 32768);
                }
            } else if (targetChunk < this.loadedChunk) {
                int diff = this.loadedChunk - targetChunk;

                // With diff 1, old slot 0 (chunk target+1) moves to slot 1, and then only chunk
                // target is read into slot 0.
                if (diff < 2) {
                    for (i = 0; i < (2 - diff); i++) {
                        System.arraycopy(buffer, (2 - diff - 1 - i) * 32768,
                                buffer, (2 - 1 - i) * 32768,
                                32768);
                    }
                }

                if (diff >= 2) diff = 2;

                for (i = targetChunk; i < targetChunk + diff; i++)
                    archive.readChunk(buffer, (i - targetChunk) * 32768, i);
                loadedChunk = targetChunk;

                // No end clamp is needed here: target is below loadedChunk, which is at most
                // chunkCount-2, so both chunks come before the last one and are full.
                validLength = 65536;

            } else if (targetChunk > this.loadedChunk) {
                i = targetChunk;
                int length;

                int diff = targetChunk - this.loadedChunk;

                if (diff >= 2) length = 2;
                else length = diff;

                // With diff 1, slot 1 moves to slot 0 and i advances to target+1, so the loop
                // below reads only that chunk into slot 1.
                if (diff < 2) {
                    for (int j = 0; j < (2 - diff); j++) {
                        System.arraycopy(buffer, (diff + j) * 32768, buffer,
                                j * 32768, 32768);
                    }
                    i += 2 - diff;
                }

                for (int j = 0; j < length; j++) {
                    archive.readChunk(buffer, (i - targetChunk + j) * 32768, (i + j));
                }
                loadedChunk = targetChunk;

                validLength = 65536;
                if ((loadedChunk * 32768) + validLength > archive.length) {
                    validLength = archive.length - (loadedChunk * 32768);
                }
            }
        }
    }

    @Override
    public synchronized int read(byte[] dst, int offset, int length) {
        // Out-of-range offsets and requests over one chunk return 0, not -1, so they never start
        // loading.
        if (offset >= archive.length || offset < 0) return 0;
        if (length > 32768) return 0;
        int blockIndex = offset / 32768;
        int headerOffset = offset % 32768;

        // On a miss, the request is stored and loading starts. The caller gets -1 now and the
        // bytes later through callback.onDataRead.
        if (loadedChunk < 0 || loadedChunk >= chunkCount || blockIndex < loadedChunk
                || blockIndex >= loadedChunk + windowSize) {

            requestLoad(blockIndex, offset, length);
            return -1;
        }

        // With loadedChunk 0 and offset 40000: block 1, in-chunk offset 7232, so actualOffset is
        // 40000.
        int actualOffset = (blockIndex - loadedChunk) * 32768 + headerOffset;

        // A request past validLength is shortened only when the window reaches the archive end;
        // otherwise nothing is copied and 0 is returned instead of a partial read.
        if (actualOffset + length > validLength) {
            if ((loadedChunk * 32768) + validLength >= archive.length) {
                length = validLength - actualOffset;
            } else {
                length = 0;
            }
        }

        System.arraycopy(buffer, actualOffset, dst, 0, length);

        prefetchIfNeeded(actualOffset, length);
        return length;
    }

    private synchronized void prefetchIfNeeded(int localOffset, int length) {

        // With validLength 65536, a backward reader prefetches below 21845 and a forward reader
        // above 43690; at either archive end the clamp in requestChunk turns the request into a
        // no-op.
        if (direction == 0 && localOffset < validLength / 3) {
            requestChunk(loadedChunk - 1);
        } else if (direction == 1 && localOffset > validLength * 2 / 3) {
            requestChunk(loadedChunk + 1);
        }
    }

    /**
     * Runs under read's monitor, so the pending fields and targetChunk are set together before the
     * loader can see them.
     */
    private void requestLoad(int blockIndex, int offset, int length) {
        loadPending = true;
        pendingOffset = offset;
        pendingLength = length;
        requestChunk(blockIndex);
    }

    private Bitmap decodeBitmap(byte[] data, int offset, int length) {
        Bitmap bmp;
        try {
            // Any Throwable from decoding or copying, out-of-memory included, is logged and
            // returned as null.
            bmp = Bitmap.createBitmap(BitmapFactory.decodeByteArray(data, offset, length));

        } catch (Throwable e) {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

}
