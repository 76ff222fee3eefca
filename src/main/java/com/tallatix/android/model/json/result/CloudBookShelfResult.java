/*
 * Holds one book entry of a cloud bookshelf, with name, links, size, chapter counts, borrowing
 * flags, category and the current chapter. Fields are set and read through plain accessors, except
 * that getChapterId fills in a default. bookName, categoryName, commentCount and maxPartName are
 * also public, so they can be read or written directly without their accessors.
 */
package com.tallatix.android.model.json.result;

import android.text.TextUtils;

import java.io.Serializable;

public class CloudBookShelfResult implements Serializable {
	private String bookId;
	public String bookName;
	private String bookDetailUrl;
	private int bookTotalSize;
	private int bookChapterTotalNum;
	private String bookCoverUrl;
	/**
	 * isBorrowed and canBorrow are stored as ints and read back unchanged; no values are checked.
	 */
	private int isBorrowed;
	private int canBorrow;
	private boolean serial;
	public String categoryName;
	public int commentCount;
	private String chapterId;
	/**
	 * Stays 0 unless setChapterNum is called.
	 */
	private int chapterNum = 0;
	public String maxPartName;

	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public String getBookName() {
		return bookName;
	}
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	public String getBookDetailUrl() {
		return bookDetailUrl;
	}
	public void setBookDetailUrl(String bookDetailUrl) {
		this.bookDetailUrl = bookDetailUrl;
	}
	public int getBookTotalSize() {
		return bookTotalSize;
	}
	public void setBookTotalSize(int bookTotalSize) {
		this.bookTotalSize = bookTotalSize;
	}
	public int getBookChapterTotalNum() {
		return bookChapterTotalNum;
	}
	public void setBookChapterTotalNum(int bookChapterTotalNum) {
		this.bookChapterTotalNum = bookChapterTotalNum;
	}
	public String getBookCoverUrl() {
		return bookCoverUrl;
	}
	public void setBookCoverUrl(String bookCoverUrl) {
		this.bookCoverUrl = bookCoverUrl;
	}
	public int getIsBorrowed() {
		return isBorrowed;
	}
	public void setIsBorrowed(int isBorrowed) {
		this.isBorrowed = isBorrowed;
	}
	public int getCanBorrow() {
		return canBorrow;
	}
	public void setCanBorrow(int canBorrow) {
		this.canBorrow = canBorrow;
	}
	public boolean isSerial() {
		return serial;
	}
	public void setSerial(boolean serial) {
		this.serial = serial;
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getMaxPartName() {
		return maxPartName;
	}

	public void setMaxPartName(String maxPartName) {
		this.maxPartName = maxPartName;
	}

	public String getChapterId() {
		// The read has a side effect: a null or empty chapterId is replaced by "0" and stored, so
		// after the first read the field itself holds "0". An empty value set later is again
		// turned into "0" on the next read.
		if(TextUtils.isEmpty(chapterId)) {
			chapterId = "0";
		}
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public int getChapterNum() {
		return chapterNum;
	}
	public void setChapterNum(int chapterNum) {
		this.chapterNum = chapterNum;
	}
}
