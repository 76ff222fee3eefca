/*
 * Lays out one chapter as Line rows for the scrolling reader. load reads the shared ReaderSettings
 * and picks a case: the cover (online chapter 0, with book name and author), an order card (type
 * 2), a no-network row (type 3), or text. Text comes from a block of a local file, or from a
 * downloaded chapter file read by a ChapterReader. The text is split at newlines into paragraphs,
 * and wrap breaks each one into rows by measuring words with the paint. Every text row carries the
 * character offset where it starts; findLineIndex maps positions back to rows with it, and the
 * chapter's size is set to the text length.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.graphics.Paint;
import android.text.TextUtils;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.android.view.reader.buffer.ChapterReader;
import com.tallatix.android.view.reader.buffer.TdzChapterReader;
import com.tallatix.android.view.reader.buffer.TxtChapterReader;
import com.tallatix.android.view.reader.error.ReaderException;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one chapter for the scrolling reader, laid out with ReaderSettings: a chapter-start
 * spacer, the title, the text, and a chapter-end spacer. A chapter of type 2 shows an order card
 * and one of type 3 a no-network row instead of text. Marked stale when the settings change.
 */
public class ChapterLayout {
    public Chapter chapter;
    /**
     * Set by callers when the settings change; load clears it.
     */
    public boolean stale;

    private final Book book;
    private List<Line> lines;

    /**
     * Lays out at once, so creating it throws when the chapter text cannot be read.
     */
    public ChapterLayout(Book book, Chapter chapter) throws ReaderException {
        this.book = book;
        this.chapter = chapter;
        load();
    }

    /**
     * Swaps the chapter without a new layout; rows built earlier still refer to the old one until
     * load runs.
     */
    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public List<Line> getLines() {
        return lines;
    }

    public int getLineCount() {
        return lines == null ? 0 : lines.size();
    }

    public Line getLine(int index) {
        return lines.get(index);
    }

    public int getLineOffset(int index) {
        return lines.get(index).getOffset();
    }

    /**
     * The row that holds the given character offset.
     */
    public int findLineIndex(int position) {
        // The last TEXT row whose offset is at or before position wins, since offsets grow down
        // the list. With rows at 0, 18 and 36, position 20 gives the row at 18. Other row types
        // are skipped, and if nothing matches the result is 0, the start spacer.
        int found = 0;
        for (int i = 0; i < getLineCount(); i++) {
            Line line = lines.get(i);
            if (line.type == LineType.TEXT && line.getOffset() <= position) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Synchronized, and it builds a local list that is assigned only at the end, so getLines never
     * returns a half-built layout.
     */
    public synchronized void load() throws ReaderException {
        ReaderSettings settings = ReaderSettings.getInstance();
        List<Line> result = new ArrayList<Line>();
        // A 22 dp margin added to every word's x.
        int left = AppUtils.dpToPx(22);
        boolean local = !TextUtils.isEmpty(book.path);

        result.add(new Line(book, chapter, LineType.CHAPTER_START, settings.titleHeight));
        // The cover page of an online book has no body text, so its size is 0.
        if (!local && chapter.getChapterNum() == 0) {
            addTitle(result, book.info.getBookName(), settings, left);
            addParagraph(result, book.info.getBookAuthor(), 0, settings, left, false);
            chapter.setSize(0);
        } else if (!local && chapter.getChapterType() == 2) {
            addTitle(result, chapter.getChapterName(), settings, left);
            Line order = new Line(book, chapter, LineType.ORDER, settings.contentHeight / 2);
            order.setOrderHeight(settings.contentHeight / 2 + AppUtils.dpToPx(57));
            result.add(order);
            // one unit without text, as the view divides by it: the title reads 0 %, the card 100 %
            chapter.setSize(1);
        } else if (!local && chapter.getChapterType() == 3) {
            addTitle(result, chapter.getChapterName(), settings, left);
            result.add(new Line(book, chapter, LineType.NO_NET, settings.contentHeight / 2));
            // Size 1 for the same reason as the order card.
            chapter.setSize(1);
        } else {
            // For a local book the chapter number is the block index, and no title row is added.
            String text = local ? book.readBlock(chapter.getChapterNum()) : readChapterText();
            if (!local) {
                addTitle(result, chapter.getChapterName(), settings, left);
            }
            int start = 0;
            // Using <= also takes the text after the last newline. For "ab\ncd" the paragraphs are
            // "ab" at offset 0 and "cd" at offset 3; text ending in a newline adds one empty
            // paragraph, which produces no rows.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // Passing start as the offset ties each row to its place in the chapter text.
                addParagraph(result, text.substring(start, end), start, settings, left, true);
                start = end + 1;
            }
            chapter.setSize(text.length());
        }
        result.add(new Line(book, chapter, LineType.CHAPTER_END, settings.bottomSpace));
        // Each row's index is its position in this list.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).index = i;
        }
        lines = result;
        stale = false;
    }

    private String readChapterText() throws ReaderException {
        // The chapter file is named by book id and chapter number; a .TDZ file is used before a
        // .txt one.
        String base = AppPaths.BOOK_DIR + book.getBookId() + "/" + book.getBookId() + "_" + chapter.getChapterNum();
        String path = ChapterDownloadUtils.getPathIfExists(base + ".TDZ");
        ChapterReader reader;
        if (path != null) {
            reader = new TdzChapterReader(chapter);
        } else {
            path = ChapterDownloadUtils.getPathIfExists(base + ".txt");
            reader = new TxtChapterReader();
        }
        if (path == null) {
            throw new ReaderException("章节不存在");
        }
        try {
            reader.setup(path, Integer.MAX_VALUE, 0, 0);
            PageBlock[] blocks = reader.getPages();
            StringBuilder text = new StringBuilder();
            if (blocks != null) {
                for (PageBlock block : blocks) {
                    text.append(((TextBlock) block).getText());
                }
            }
            // Carriage returns are removed, so only '\n' splits paragraphs.
            return text.toString().replace("\r", "");
        } catch (ReaderException e) {
            throw e;
        } catch (Exception e) {
            // A ReaderException passes through unchanged; any other failure becomes a damaged-file
            // error.
            throw new ReaderException("文件破损");
        }
    }

    private void addTitle(List<Line> result, String title, ReaderSettings settings, int left) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        Paint paint = settings.titlePaint;
        // Title rows are 1.5 times the title text size, with no indent, and their offsets start at
        // 0.
        int height = (int) (paint.getTextSize() * 1.5f);
        List<Line> titleLines = wrap(title.trim(), 0, paint, settings.lineWidth, left, 0, LineType.TITLE, height, settings);
        result.addAll(titleLines);
    }

    /**
     * Breaks one paragraph into text rows. Leading and trailing blanks are dropped; an empty
     * paragraph adds nothing. The first row is indented by two ideographic spaces and gets the
     * paragraph gap as its height.
     */
    private void addParagraph(List<Line> result, String paragraph, int offset, ReaderSettings settings, int left,
                              boolean indent) {
        if (paragraph == null) {
            return;
        }
        // Blanks are trimmed at both ends; offset + start below keeps the offset on the first kept
        // character.
        int start = 0;
        int end = paragraph.length();
        while (start < end && isBlank(paragraph.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(paragraph.charAt(end - 1))) {
            end--;
        }
        if (start >= end) {
            return;
        }
        Paint paint = settings.textPaint;
        // Two ideographic space widths, each plus the char spacing: with a width of 40 and spacing
        // of 2 that is 84.
        float indentWidth = indent ? (paint.measureText("\u3000") + settings.charSpacing) * 2 : 0;
        List<Line> rows = wrap(paragraph.substring(start, end), offset + start, paint, settings.lineWidth, left,
                indentWidth, LineType.TEXT, settings.lineStride, settings);
        if (!rows.isEmpty()) {
            Line first = rows.get(0);
            // The first row's height becomes the larger of the paragraph gap and the line stride,
            // and its baseline is set again from that height.
            first.height = Math.max(settings.paragraphGap, settings.lineStride);
            first.setOffsetY(first.height - (int) paint.descent());
            first.setTop(0);
            rows.get(rows.size() - 1).setParagraphEnd(true);
        }
        result.addAll(rows);
    }

    private List<Line> wrap(String text, int offset, Paint paint, int width, int left, float firstIndent, int type,
                            int height, ReaderSettings settings) {
        List<Line> rows = new ArrayList<Line>();
        Line line = newLine(type, height, paint, offset);
        float x = firstIndent;
        int i = 0;
        // A run of ASCII letters is kept as one word so English is not split mid-word; every other
        // character is a word by itself.
        while (i < text.length()) {
            int next = i + 1;
            if (isLatin(text.charAt(i))) {
                while (next < text.length() && isLatin(text.charAt(next))) {
                    next++;
                }
            }
            String word = text.substring(i, next);
            float advance = paint.measureText(word);
            // A word wider than the whole row is placed anyway, so layout always moves on.
            if (x + advance > width && !line.words.isEmpty()) {
                rows.add(line);
                // The new row's offset is the index of its first character.
                line = newLine(type, height, paint, offset + i);
                x = 0;
            }
            line.addWord(new Word(word, left + x, advance));
            // Spacing is added after each word, but the break test only looks at x plus the next
            // word's advance.
            x += advance + settings.charSpacing;
            i = next;
        }
        // Empty text gives no rows.
        if (!line.words.isEmpty()) {
            rows.add(line);
        }
        return rows;
    }

    private Line newLine(int type, int height, Paint paint, int offset) {
        Line line = new Line(book, chapter, type, height);
        line.setPaint(paint);
        line.setOffset(offset);
        // The baseline sits at the row height minus the paint's descent.
        line.textOffset = (int) paint.getTextSize();
        line.setOffsetY(height - (int) paint.descent());
        return line;
    }

    private static boolean isBlank(char c) {
        // These are the characters that addParagraph trims from paragraph ends.
        return c == ' ' || c == '\u3000' || c == '\t' || c == '\r';
    }

    private static boolean isLatin(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
}
