/*
 * Represents one page of a chapter: a ChapterInfo that also holds the page index and the page's
 * start and end offsets. Only the no-argument and copy constructors set these three fields; the
 * other constructors leave them at Java's default of 0.
 */
package com.tallatix.android.view.reader.advert;

import com.tallatix.android.model.ChapterInfo;

/**
 * 功能：章节里的一页
 */
public class ChapterPage extends ChapterInfo {

	private int startOffset;
	private int endOffset;
	private int pageIndex;

	public ChapterPage() {
		startOffset = 0;
		endOffset = 0;
		pageIndex = 0;
	}

	public ChapterPage(ChapterInfo chapter) {
		super(chapter);
	}

	public ChapterPage(ChapterPage pg) {
		super(pg);
		this.pageIndex = pg.getPageIndex();
		this.startOffset = pg.getStartOffset();
		this.endOffset = pg.getEndOffset();
	}

	/**
	 * The startOffset given here goes to ChapterInfo, not to this class's startOffset field.
	 */
	public ChapterPage(String id, String name, int startOffset, int sectionSize) {
		super(id, name, startOffset, sectionSize);
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	/**
	 * True when the chapter offset plus this page's end offset equals the chapter size, for
	 * example offset 0, endOffset 5000 and size 5000.
	 */
	public boolean isLastPage() {
		return getChapterOffset() + endOffset == getSize();
	}

	public boolean isFirstPage() {
		return getChapterOffset() == 0;
	}
}
