/*
 * Holds the results of a book search: a page of matches, a hot-search list shown in place of
 * matches, and paging state. rowCount decides which list serves the display, since getCount and
 * getItem read bookList when it is above zero and hotSearchBookList otherwise. Further pages go
 * through addAll, which appends, while reset replaces everything in place and clear empties both
 * lists.
 */
package com.tallatix.android.model.json.result;

import android.text.TextUtils;

import com.tallatix.android.common.util.AppUtils;

import java.util.ArrayList;

public class BookResult {

	/**
	 * One book row in either list; the author and description getters reformat the stored text.
	 */
	public static class SearchBookInfo {

		String bookId;

		String name;

		String picUrl;

		String author;

		String description;
		
		String pop;
		
		String categoryName;
		
		String categoryNextName;
		
		String countOfChars;
		
		String bookDetailUrl;
		
		int status;
		
		public String getBookDetailUrl() {
			return bookDetailUrl;
		}

		public void setBookDetailUrl(String bookDetailUrl) {
			this.bookDetailUrl = bookDetailUrl;
		}

		public String getPop() {
			return pop;
		}

		public void setPop(String pop) {
			this.pop = pop;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}

		public String getCategoryNextName() {
			return categoryNextName;
		}

		public void setCategoryNextName(String categoryNextName) {
			this.categoryNextName = categoryNextName;
		}

		public String getCountOfChars() {
			return countOfChars;
		}

		public void setCountOfChars(String countOfChars) {
			this.countOfChars = countOfChars;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPicUrl() {
			return picUrl;
		}

		public void setPicUrl(String picUrl) {
			this.picUrl = picUrl;
		}

		public String getAuthor() {
			// Prefixes the stored author with the label "作者：", so "X" reads "作者：X".
			return "作者：" + author;
		}

		public void setAuthor(String author) {
			this.author = author;
		}

		public String getBookId() {
			return bookId;
		}

		public void setBookId(String bookId) {
			this.bookId = bookId;
		}

		public String getDescription() {
			// Null or empty text is returned unchanged; otherwise all whitespace is stripped, as
			// in BookEndRelatedBooksInfo.
			return TextUtils.isEmpty(description) ? description : description.trim().replaceAll("\\s+", "");
		}

		public void setDescription(String description) {
			this.description = description;
		}

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
	}

	int type;

	/** 总行数 */
	int rowCount;

	/** 下一页页码 */
	int nextPageNum;

	/** 是否有下一页 */
	boolean hasNextPage;

	ArrayList<SearchBookInfo> bookList = new ArrayList<BookResult.SearchBookInfo>();

	ArrayList<SearchBookInfo> hotSearchBookList = new ArrayList<BookResult.SearchBookInfo>();

	public BookResult() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getNextPageNum() {
		return nextPageNum;
	}

	public void setNextPageNum(int nextPageNum) {
		this.nextPageNum = nextPageNum;
	}

	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}

	public ArrayList<SearchBookInfo> getBookList() {
		return bookList;
	}

	public void setBookList(ArrayList<SearchBookInfo> bookList) {
		this.bookList = bookList;
	}

	public ArrayList<SearchBookInfo> getHotSearchBookList() {
		return hotSearchBookList;
	}

	public void setHotSearchBookList(ArrayList<SearchBookInfo> hotSearchBookList) {
		this.hotSearchBookList = hotSearchBookList;
	}

	public boolean isHaseMatch() {
		// True when the search found at least one row; a rowCount of 0 switches display to the
		// hot-search books.
		return rowCount > 0;
	}

	public int getCount() {
		return isHaseMatch() ? bookList.size() : hotSearchBookList.size();
	}

	public SearchBookInfo getItem(int position) {
		// Indexes the same list that getCount measured; a position outside it throws
		// IndexOutOfBoundsException from ArrayList.get.
		return isHaseMatch() ? bookList.get(position) : hotSearchBookList.get(position);
	}

	/**
	 * Only the lists are emptied; type, rowCount and the paging fields keep their values.
	 */
	public void clear() {
		if (!AppUtils.isListEmpty(bookList)) {
			bookList.clear();
		}
		if (!AppUtils.isListEmpty(hotSearchBookList)) {
			hotSearchBookList.clear();
		}
	}

	public void addAll(BookResult newResult) {
		// Only the paging fields are taken over, while type, rowCount and the hot-search list stay
		// as they were; newResult's book list must be non-null for ArrayList.addAll.
		this.nextPageNum = newResult.nextPageNum;
		this.hasNextPage = newResult.hasNextPage;
		if (bookList != null) {
			bookList.addAll(newResult.getBookList());
		}
	}

	public void reset(BookResult newResult) {
		this.type = newResult.type;
		this.rowCount = newResult.rowCount;
		this.nextPageNum = newResult.nextPageNum;
		this.hasNextPage = newResult.hasNextPage;
		// The existing list objects are cleared and refilled rather than replaced, so a list
		// obtained earlier from getBookList or getHotSearchBookList shows the new contents.
		bookList.clear();
		bookList.addAll(newResult.bookList);
		hotSearchBookList.clear();
		hotSearchBookList.addAll(newResult.hotSearchBookList);
	}
}
