/*
 * Turns a zip archive of pictures, whose path is held in the inherited text field, into page
 * blocks for the chapter reader. load reads the archive once and caches the blocks in pictures, so
 * getPages and getSize share one list and later calls never reopen the zip. getPages slices that
 * list by the inherited offset, length and direction, and getSize reports its length.
 */
package com.tallatix.android.view.reader.buffer;

import android.graphics.BitmapFactory;

import com.tallatix.android.view.reader.advert.ClickableBlock;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.error.ReaderException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a .TDAZ archive, the pictures shown before (_p) or after (_e) a chapter. Every picture of
 * the zip, in name order, becomes one ClickableBlock sized to the picture and tagged with the
 * chapter name.
 */
public class TdazChapterReader extends ChapterReader {

    private final String chapterName;
    /**
     * Null until a load succeeds; a failed load leaves it null, so the next call reads the archive
     * again.
     */
    private List<ClickableBlock> pictures;

    public TdazChapterReader(String chapterName) {
        this.chapterName = chapterName;
    }

    private List<ClickableBlock> load() throws ReaderException {
        if (pictures == null) {
            ZipFile zip = null;
            try {
                // The inherited text field is used as the archive's file path.
                zip = new ZipFile(text);
                List<String> names = new ArrayList<String>();
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        names.add(entry.getName());
                    }
                }
                // Page order is the plain string order of entry names, not the order inside the
                // zip; for example "img10" sorts before "img2".
                Collections.sort(names);
                List<ClickableBlock> blocks = new ArrayList<ClickableBlock>();
                for (String name : names) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds no bitmap is allocated; only outWidth and outHeight
                    // are filled in.
                    options.inJustDecodeBounds = true;
                    InputStream in = zip.getInputStream(zip.getEntry(name));
                    try {
                        BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                    }
                    // An entry BitmapFactory cannot decode leaves a size that is not positive, so
                    // non-picture files produce no block.
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        continue;
                    }
                    ClickableBlock block = new ClickableBlock();
                    block.setZipPath(text);
                    block.setZipEntry(name);
                    block.setTag(chapterName);
                    // Width goes into marginLeft and height into marginRight.
                    block.setMarginLeft(options.outWidth);
                    block.setMarginRight(options.outHeight);
                    blocks.add(block);
                }
                pictures = blocks;
            } catch (Exception e) {
                throw new ReaderException("tdaz read error: " + text, 0);
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return pictures;
    }

    /**
     * Forward: up to length pictures from offset. Backward: up to length pictures ending just
     * before offset, or before the last one when offset is 0.
     */
    @Override
    public PageBlock[] getPages() throws Exception {
        List<ClickableBlock> all = load();
        int start;
        int end;
        if (direction == DIRECTION_BACKWARD) {
            // Backward with offset 0 counts from the end. With 5 pictures and length 2, end is 5
            // and start is 3, which gives pictures 3 and 4; with offset 3, end is 3 and start is
            // 1.
            end = offset == 0 ? all.size() : Math.min(offset, all.size());
            start = Math.max(0, end - length);
        } else {
            start = Math.max(0, offset);
            end = Math.min(all.size(), start + length);
        }
        // Null, not an empty array, means no picture lies in the range, for instance a forward
        // offset at or past the end.
        if (start >= end) {
            return null;
        }
        return all.subList(start, end).toArray(new PageBlock[end - start]);
    }

    @Override
    public int getSize() {
        try {
            // A read error is logged and reported as size 0.
            return load().size();
        } catch (ReaderException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
