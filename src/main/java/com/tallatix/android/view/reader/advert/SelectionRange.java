/*
 * Records a span of a page as first and end line and index, plus its text. The text can be set
 * whole with setContent or built up with appendContent. Once anything has been appended,
 * getContent returns the builder's text and overwrites the stored string.
 */
package com.tallatix.android.view.reader.advert;

public class SelectionRange {
    private int firstLine;
    private int endLine;
    private int firstIndex;
    private int endIndex;
    private String content;
    private StringBuilder contentBuilder;
    private boolean lastPara;

    public int getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(int firstLine) {
        this.firstLine = firstLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getContent() {
        // Appended text wins over setContent, and is cached in content on each read.
        if (contentBuilder != null) {
            content = contentBuilder.toString();
        }
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void appendContent(String content) {
        if (contentBuilder == null) {
            contentBuilder = new StringBuilder();
        }
        contentBuilder.append(content);
    }

    public boolean isLastPara() {
        return lastPara;
    }

    public void setLastPara(boolean lastPara) {
        this.lastPara = lastPara;
    }

    @Override
    public String toString() {
        // Reads the cached field, not the builder, so appended text shows here only after
        // getContent has been called.
        return "ParaInfo{" +
                "firstLine=" + firstLine +
                ", endLine=" + endLine +
                ", firstIndex=" + firstIndex +
                ", endIndex=" + endIndex +
                ", content='" + content + '\'' +
                ", lastPara=" + lastPara +
                '}';
    }
}
