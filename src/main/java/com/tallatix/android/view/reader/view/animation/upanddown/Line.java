package com.tallatix.android.view.reader.view.animation.upanddown;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.tallatix.android.common.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a laid-out chapter. Its box runs from top to bottom (top + height) in the list; the
 * text baseline lies offsetY below top. getBaseline() reports that baseline, the row's lower text edge.
 * draw paints the row in its own box, with 0 at the box top.
 */
public class Line {
    public int type;
    // position of the row in its chapter layout
    public int index;
    public int height;
    public int bottom;
    public int right;
    // height of the text above the baseline
    public int textOffset;
    // theme row whose highlight colour marks the line, -1 for none
    public int highlightTheme = -1;
    public List<Word> words = new ArrayList<Word>();

    private int top;
    private int offsetY;
    private int left;
    private int offset;
    private int orderHeight;
    private boolean paragraphEnd;
    private Paint paint;
    private Chapter chapter;
    private Book book;

    public Line(Book book, Chapter chapter, int type, int height) {
        this.book = book;
        this.chapter = chapter;
        this.type = type;
        this.height = height;
        this.offsetY = height;
        this.bottom = height;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    /**
     * Places the row: y is the top of its box in the list.
     */
    public void setTop(int y) {
        top = y;
        bottom = y + height;
    }

    public int getBaseline() {
        return top + offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getBottom() {
        return bottom;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return left;
    }

    /**
     * Character offset of the row's first character in the chapter text.
     */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOrderHeight() {
        return orderHeight;
    }

    public void setOrderHeight(int orderHeight) {
        this.orderHeight = orderHeight;
    }

    public boolean isParagraphEnd() {
        return paragraphEnd;
    }

    public void setParagraphEnd(boolean paragraphEnd) {
        this.paragraphEnd = paragraphEnd;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * Adds a word at x inside the row; left and right follow the words.
     */
    public void addWord(Word word) {
        if (words.isEmpty()) {
            left = (int) word.x;
        }
        words.add(word);
        right = (int) (word.x + word.width);
    }

    public boolean isChapterStart() {
        return type == LineType.CHAPTER_START;
    }

    public boolean isChapterEnd() {
        return type == LineType.CHAPTER_END;
    }

    /**
     * The chapter's top spacer carries no content.
     */
    public boolean isHidden() {
        return type == LineType.CHAPTER_START;
    }

    public int getTextLength() {
        int length = 0;
        for (Word word : words) {
            length += word.text.length();
        }
        return length;
    }

    /**
     * The x of the word edge nearest to the given x, clamped to the row.
     */
    public int getXAt(int x) {
        if (words.isEmpty()) {
            return left;
        }
        for (Word word : words) {
            if (x < word.x + word.width / 2) {
                return (int) word.x;
            }
        }
        return right;
    }

    /**
     * The text of the words whose middle lies between the two x positions.
     */
    public String getTextBetween(int fromX, int toX) {
        StringBuilder text = new StringBuilder();
        for (Word word : words) {
            float middle = word.x + word.width / 2;
            if (middle >= fromX && middle <= toX) {
                text.append(word.text);
            }
        }
        return text.toString();
    }

    public void draw(Canvas canvas) {
        if (highlightTheme >= 0 && !words.isEmpty()) {
            Paint highlight = new Paint();
            highlight.setColor(ThemeColors.colors[highlightTheme][3]);
            canvas.drawRect(left, offsetY - textOffset, right, offsetY + textOffset / 4f, highlight);
        }
        if (paint == null) {
            return;
        }
        for (Word word : words) {
            canvas.drawText(word.text, word.x, offsetY, paint);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Word word : words) {
            text.append(word.text);
        }
        return text.toString();
    }
}
