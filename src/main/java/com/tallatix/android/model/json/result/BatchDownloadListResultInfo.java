/*
 * Holds one chapter entry of a batch-download list: book and chapter identity, purchase status,
 * price, and the URLs and checksum of its resource. Two status values live side by side. One is a
 * purchase status taken from the data, and the other is a download status that setDownloadStatus
 * narrows to none, downloading or done. getStatus merges them, so the download state wins once set
 * and the purchase state shows otherwise. Entries sort by chapter number through compareTo.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.common.util.AppUtils;

import java.io.Serializable;

/**
 * 批量下载列表项实体
 */
public class BatchDownloadListResultInfo implements Serializable, Comparable<BatchDownloadListResultInfo> {

	private static final long serialVersionUID = 1L;

	private String bookId;

	private String chapterId;

	/**
	 * Boxed, so it may be absent; compareTo unboxes it, so it must be set on both entries being
	 * compared.
	 */
	private Integer chapterNum;

	/** 下载状态：
	 *     BATCH_DOWNLOAD_ITEM_INFO_NONE，      未下载
	 *     BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING，正在下载
	 *     BATCH_DOWNLOAD_ITEM_INFO_DONE        已全部下载
	 */
	private int downloadStatus = BATCH_DOWNLOAD_ITEM_INFO_NONE;
	
	/**  0-免费且无优惠券、1-已购买、-1-未购买 */
	private int status;

	/** 章节名 */
	private String chapterName;

	/** 章节偏移量 */
	private int chapterAbsoluteOffset;


	/** 是否免费 */
	private int isFree;

	/** 限时免费结束时间 */
	private long freeEndTime;

	/** 基础url */
	private String chapterUrl;
	
	/** 资源文件路径 */
	private String resourceUrl = "";

	/** 文件签名 */
	private String md5 = "";
	
	/** 资源类别，默认0 */
	private int resourceType = 0;

	/** 章节价格 */
	private int price;
	
	/** 批量下载中的项尚未下载 */
	public static final int BATCH_DOWNLOAD_ITEM_INFO_NONE = -1;
	
	/** 批量下载中的项已下载完成 */
	public static final int BATCH_DOWNLOAD_ITEM_INFO_DONE = 2;
	
	/** 批量下载中的项正在下载 */
	public static final int BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING = 3;
	
	/** 电子书章节目录章节免费且无电子券 */
	public static final int BATCH_DOWNLOAD_ITEM_INFO_FREE = 0;
	
	/** 电子书章节目录章节已经购买 */
	public static final int BATCH_DOWNLOAD_ITEM_INFO_BUY_YET = 1;

	/** 电子书章节目录章节未购买 */
	public static final int BATCH_DOWNLOAD_ITEM_INFO_NOT_BUY = -1;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public Integer getChapterNum() {
		return chapterNum;
	}

	public void setChapterNum(Integer chapterNum) {
		this.chapterNum = chapterNum;
	}

	/** 仅保留正在下载和已下载状态，其余视为未下载 */
	public void setDownloadStatus(int downloadStatus) {
		// Any value other than 3 or 2 collapses to -1, so passing a purchase value such as 0 or 1
		// stores none rather than that value.
		if(downloadStatus == BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING
				|| downloadStatus == BATCH_DOWNLOAD_ITEM_INFO_DONE) {
			this.downloadStatus = downloadStatus;
			return;
		} 
		this.downloadStatus = BATCH_DOWNLOAD_ITEM_INFO_NONE;
	}

	/** 有下载状态时优先返回下载状态 */
	public int getStatus() {
		// Download values 2 and 3 don't overlap purchase values 0, 1 and -1; because none is also
		// -1, an item with no download state shows its purchase status, while downloadStatus 3
		// with status 1 returns 3.
		if(downloadStatus != BATCH_DOWNLOAD_ITEM_INFO_NONE) {
			return downloadStatus;
		}
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public int getChapterAbsoluteOffset() {
		return chapterAbsoluteOffset;
	}

	public void setChapterAbsoluteOffset(int chapterAbsoluteOffset) {
		this.chapterAbsoluteOffset = chapterAbsoluteOffset;
	}

	public String getChapterUrl() {
		return chapterUrl;
	}
	
	/**
	 * Builds the URL without storing it: when AppUtils.isUrlStartsWithScheme accepts chapterUrl it
	 * is returned unchanged, otherwise domain is prefixed by plain concatenation, so domain "D"
	 * and chapterUrl "p" give "Dp" with no separator added.
	 */
	public String getChapterUrl(String domain) {
		if(AppUtils.isUrlStartsWithScheme(chapterUrl)) {
			return chapterUrl;
		} else {
			return domain + chapterUrl;
		}
	}

	/**
	 * Same test as getChapterUrl(String), but the prefixed value is written back through
	 * setChapterUrl, so later calls to getChapterUrl() return it.
	 */
	public void addChapterUrlDomain(String domain) {
		if (AppUtils.isUrlStartsWithScheme(chapterUrl)) {
			return;
		} else {
			setChapterUrl(domain + chapterUrl);
		}
	}

	public void setChapterUrl(String chapterUrl) {
		this.chapterUrl = chapterUrl;
	}

	public int getIsFree() {
		return isFree;
	}

	public void setIsFree(int isFree) {
		this.isFree = isFree;
	}

	public long getFreeEndTime() {
		return freeEndTime;
	}

	public void setFreeEndTime(long freeEndTime) {
		this.freeEndTime = freeEndTime;
	}

	@Override
	public int compareTo(BatchDownloadListResultInfo another) {
		// Orders by chapter number ascending as integers, so 3 comes before 10.
		return (this.getChapterNum().compareTo(another.getChapterNum()));
	}

	public String getResourceUrl() {
		// The setter stores null as given; the getter maps it to an empty string, as getMd5 does.
		return resourceUrl == null ? "" : resourceUrl;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public String getMd5() {
		return md5 == null ? "" : md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * 获取章节价格
	 *
	 * @return 章节价格
	 */
	public int getPrice() {
		return price;
	}

	/**
	 * 对章节价格赋值
	 *
	 */
	public void setPrice(int price) {
		this.price = price;
	}
}
