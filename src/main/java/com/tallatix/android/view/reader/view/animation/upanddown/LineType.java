package com.tallatix.android.view.reader.view.animation.upanddown;

/**
 * Kinds of rows in the scrolling reader. The value is a Line's type and the adapter's child view
 * type, so every value stays below TYPES.length.
 */
public class LineType {
    public static final int TEXT = 0;
    public static final int CHAPTER_START = 1;
    public static final int CHAPTER_END = 2;
    public static final int TITLE = 3;
    public static final int ORDER = 6;
    public static final int NO_NET = 8;

    public static final int[] TYPES = {TEXT, CHAPTER_START, CHAPTER_END, TITLE, 4, 5, ORDER, 7, NO_NET};
}
