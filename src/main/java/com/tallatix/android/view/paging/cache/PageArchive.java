/*
 * Loads a whole UMD file into memory and walks its records once, filling the metadata strings, the
 * chapter vectors, the cover and the offsets of the content blocks. Content is then served by
 * slicing rawData on demand. Call open first: for a comic it makes pageList from the pictures, and
 * for text with no recorded length it makes pageList from the chunks. Blocks are kept as {offset,
 * length} int pairs into rawData, so rawData must stay set while reading; after release,
 * getPageBytes returns null and readChunk writes nothing. Each text read inflates its chunk with a
 * fresh Inflater.
 */
package com.tallatix.android.view.paging.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a UMD archive: '#' sections (id, flag, length, data) carry the book fields, and '$' blocks
 * (check, length, data) carry chapter tables, the cover, zlib-compressed 32 KB text chunks or, in a
 * comic, the page pictures.
 */
public class PageArchive {

    /**
     * Cap on the bytes a single inflate writes; getPageBytes also sizes its text buffer with it.
     */
    private static final int CHUNK_SIZE = StreamUtils.UMD_TAG_32768;
    /**
     * A file with no format section leaves format at 0, which every check here treats like text.
     */
    private static final int FORMAT_TEXT = 1;
    private static final int FORMAT_COMIC = 2;

    // whole archive file
    public byte[] rawData;
    // uncompressed text length in bytes (UTF-16LE)
    public int length;
    // 1 text, 2 comic
    public int format;
    // comic archive: read picture by picture through pageList
    public boolean streamed;
    // text archive without a content length: read chunk by chunk through pageList
    public boolean split;

    public String title = "";
    public String author = "";
    public String publisher = "";
    public String sourceUrl = "";
    public String series = "";
    public String description = "";
    public String version = "";
    public String language = "";

    // chapter titles
    public Vector chapters = new Vector();
    // chapter start offsets in the text
    public Vector tableOfContents = new Vector();
    // comic pictures
    public Vector images = new Vector();
    // {offset, length} of each readable unit: text chunks or pictures
    public Vector pageList = new Vector();
    public Vector notes = new Vector();
    public Vector bookmarks = new Vector();

    // {offset, length} of each compressed text chunk, in text order
    private Vector textChunks = new Vector();
    /**
     * Copy of the cover block's bytes, or null when the file has none; getCover returns this same
     * array.
     */
    private byte[] cover;

    /**
     * Returns false on any exception, or when isValid fails; an exception also drops rawData, so
     * later reads return nothing.
     */
    public boolean open(String path) {
        try {
            rawData = readFile(path);
            parse();
            if (format == FORMAT_COMIC) {
                streamed = true;
                for (int i = 0; i < images.size(); i++) {
                    pageList.add(images.get(i));
                }
            } else if (length <= 0) {
                split = true;
                for (int i = 0; i < textChunks.size(); i++) {
                    pageList.add(textChunks.get(i));
                }
            }
            return isValid();
        } catch (Exception e) {
            e.printStackTrace();
            rawData = null;
            return false;
        }
    }

    /**
     * The array is sized from File.length; if the stream ends early, the unread tail stays zero.
     */
    private byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * An unknown mark, or a record that runs past the end, stops the walk without error, keeping
     * everything read so far.
     */
    private void parse() throws IOException {
        // The first four bytes, read little-endian, must equal the UMD magic; otherwise open
        // returns false through the exception.
        if (rawData.length < 4 || readInt(0) != StreamUtils.UMD_MAGIC) {
            throw new IOException("not a umd file");
        }
        int pos = 4;
        // the section whose '$' block comes next; 0 when a block is text or a picture
        int pending = 0;
        // Chunk checks in text order from the content index block; stays null when the file has
        // none.
        Vector contentOrder = null;
        // Maps each text block's check to its block, for reordering after the walk; a repeated
        // check keeps the last block seen.
        HashMap<Integer, int[]> chunksByCheck = new HashMap<Integer, int[]>();
        while (pos < rawData.length) {
            byte mark = rawData[pos];
            if (mark == '#') {
                // A '#' header is the mark, a 2-byte id and a 1-byte length that counts those 5
                // bytes, so len 12 gives 7 data bytes from pos + 5.
                if (pos + 5 > rawData.length) {
                    break;
                }
                int id = readShort(pos + 1);
                int len = rawData[pos + 4] & 0xff;
                int dataStart = pos + 5;
                int dataLen = len - 5;
                if (dataLen < 0 || dataStart + dataLen > rawData.length) {
                    break;
                }
                switch (id) {
                    case StreamUtils.UMD_TAG_ONE:
                        // The first data byte is the format; an empty section means text.
                        format = dataLen > 0 ? rawData[dataStart] : FORMAT_TEXT;
                        break;
                    case StreamUtils.UMD_TAG_TWO_SHORT:
                        title = readString(dataStart, dataLen);
                        break;
                    case StreamUtils.UMD_TAG_THREE:
                        author = readString(dataStart, dataLen);
                        break;
                    case StreamUtils.UMD_TAG_SEVEN:
                        series = readString(dataStart, dataLen);
                        break;
                    case StreamUtils.UMD_TAG_EIGHT:
                        publisher = readString(dataStart, dataLen);
                        break;
                    case StreamUtils.UMD_TAG_NINE:
                        sourceUrl = readString(dataStart, dataLen);
                        break;
                    case StreamUtils.UMD_TAG_ELEVEN:
                        length = dataLen >= 4 ? readInt(dataStart) : 0;
                        break;
                    case StreamUtils.UMD_TAG_129:
                    case StreamUtils.UMD_TAG_130:
                    case StreamUtils.UMD_TAG_131:
                    case StreamUtils.UMD_TAG_132:
                    case StreamUtils.UMD_TAG_135:
                        // These sections only mark that the next '$' block belongs to them.
                        pending = id;
                        break;
                    default:
                        break;
                }
                pos = dataStart + dataLen;
            } else if (mark == '$') {
                // A '$' header is the mark, a 4-byte check and a 4-byte length that counts those 9
                // bytes, so len 100 gives 91 data bytes from pos + 9.
                if (pos + 9 > rawData.length) {
                    break;
                }
                int check = readInt(pos + 1);
                int len = readInt(pos + 5);
                int dataStart = pos + 9;
                int dataLen = len - 9;
                if (dataLen < 0 || dataStart + dataLen > rawData.length) {
                    break;
                }
                int[] block = new int[]{dataStart, dataLen};
                switch (pending) {
                    case StreamUtils.UMD_TAG_129:
                        contentOrder = new Vector();
                        // Only whole 4-byte entries are read; any trailing bytes, fewer than 4,
                        // are ignored.
                        for (int i = 0; i + 4 <= dataLen; i += 4) {
                            contentOrder.add(readInt(dataStart + i));
                        }
                        break;
                    case StreamUtils.UMD_TAG_130:
                        cover = new byte[dataLen];
                        System.arraycopy(rawData, dataStart, cover, 0, dataLen);
                        break;
                    case StreamUtils.UMD_TAG_131:
                        for (int i = 0; i + 4 <= dataLen; i += 4) {
                            tableOfContents.add(readInt(dataStart + i));
                        }
                        break;
                    case StreamUtils.UMD_TAG_132:
                        // Each title is a length byte followed by that many UTF-16LE bytes; a
                        // title that would run past the block ends the list.
                        for (int i = 0; i < dataLen; ) {
                            int titleLen = rawData[dataStart + i] & 0xff;
                            if (i + 1 + titleLen > dataLen) {
                                break;
                            }
                            chapters.add(readString(dataStart + i + 1, titleLen));
                            i += 1 + titleLen;
                        }
                        break;
                    case StreamUtils.UMD_TAG_135:
                        // page offsets for fixed screens, not used here
                        break;
                    default:
                        // A block with no pending section is content; whether it counts as a
                        // picture depends on the format seen so far, so the format section must
                        // come before the content blocks.
                        if (format == FORMAT_COMIC) {
                            images.add(block);
                        } else {
                            textChunks.add(block);
                            chunksByCheck.put(check, block);
                        }
                        break;
                }
                // pending applies only to the very next block.
                pending = 0;
                pos = dataStart + dataLen;
            } else {
                break;
            }
        }
        // The content index lists the chunk checks in text order; chunks may be stored out of it.
        if (contentOrder != null && contentOrder.size() == textChunks.size()) {
            Vector ordered = new Vector();
            for (int i = 0; i < contentOrder.size(); i++) {
                int[] block = chunksByCheck.get(contentOrder.get(i));
                if (block == null) {
                    return;
                }
                ordered.add(block);
            }
            textChunks = ordered;
        }
    }

    public byte[] getCover() {
        return cover;
    }

    /**
     * A comic needs at least one page; anything else needs at least one text chunk.
     */
    public boolean isValid() {
        if (rawData == null) {
            return false;
        }
        if (format == FORMAT_COMIC) {
            return !pageList.isEmpty();
        }
        return !textChunks.isEmpty();
    }

    public void release() {
        rawData = null;
        cover = null;
        chapters.clear();
        tableOfContents.clear();
        images.clear();
        pageList.clear();
        textChunks.clear();
    }

    /**
     * The bytes of one unit of pageList: a picture as stored, or a text chunk inflated.
     */
    public byte[] getPageBytes(int index) {
        if (rawData == null || index < 0 || index >= pageList.size()) {
            return null;
        }
        int[] block = (int[]) pageList.get(index);
        // Pictures are copied as stored; text is inflated into a chunk-sized buffer, then trimmed
        // to the inflated length, which is 0 on bad data.
        if (streamed) {
            byte[] data = new byte[block[1]];
            System.arraycopy(rawData, block[0], data, 0, block[1]);
            return data;
        }
        byte[] chunk = new byte[CHUNK_SIZE];
        int n = inflate(block, chunk, 0);
        byte[] data = new byte[n];
        System.arraycopy(chunk, 0, data, 0, n);
        return data;
    }

    /**
     * Inflates text chunk chunkIndex into buf at offset. An index past the last chunk reads nothing.
     */
    public void readChunk(byte[] buf, int offset, int chunkIndex) {
        // chunkIndex counts textChunks in text order after any reordering, not the entries of
        // pageList.
        if (rawData == null || chunkIndex < 0 || chunkIndex >= textChunks.size()) {
            return;
        }
        inflate((int[]) textChunks.get(chunkIndex), buf, offset);
    }

    private int inflate(int[] block, byte[] buf, int offset) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(rawData, block[0], block[1]);
            // Output is capped at one chunk and at the room left in buf after offset; the loop
            // also stops when the stream finishes or inflate makes no progress for want of input
            // or a dictionary.
            int max = Math.min(CHUNK_SIZE, buf.length - offset);
            int total = 0;
            while (total < max && !inflater.finished()) {
                int n = inflater.inflate(buf, offset + total, max - total);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                total += n;
            }
            return total;
        } catch (DataFormatException e) {
            e.printStackTrace();
            return 0;
        } finally {
            // Frees the inflater's native memory on every path.
            inflater.end();
        }
    }

    private int readShort(int pos) {
        return (rawData[pos] & 0xff) | ((rawData[pos + 1] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit; a set top bit gives a negative int.
     */
    private int readInt(int pos) {
        return (rawData[pos] & 0xff) | ((rawData[pos + 1] & 0xff) << 8)
                | ((rawData[pos + 2] & 0xff) << 16) | ((rawData[pos + 3] & 0xff) << 24);
    }

    private String readString(int pos, int len) {
        byte[] data = new byte[len];
        System.arraycopy(rawData, pos, data, 0, len);
        // Type 7 is the TextDecoder type for UTF-16LE, the encoding every UMD string here is read
        // in.
        return TextDecoder.decodeByType(data, 7);
    }
}
