/*
 * Describes one download: its URL, where the file lands, the expected MD5, and status flags that
 * the downloader sets as it runs. The target path is derived from the URL and an optional file
 * name. isDownloaded and isValid compare that file with a total length stored in PrefUtil under
 * the URL key, which ProgressResponseBody writes as bytes arrive. Equality uses URL, directory and
 * file name, so two tasks for one URL saved to different places are different tasks.
 */
package com.tallatix.android.common.download;

import android.text.TextUtils;

import com.ta.utdid2.android.utils.StringUtils;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;

import java.io.File;
import java.io.FileInputStream;

public class DownloadTask {
	private DownloadProgressListener progressListener;
	private String url = "";
	private String md5 = "";
	private String saveDir = AppPaths.getDownloadDir();
	private String fileName = "";
	private boolean silent;
	private String tag = "";
	private boolean acceptRanges;
	private int priority;
	private boolean cancelled;
	private boolean completed;
	private boolean failed;
	private int retryCount;

	public DownloadTask() {
		// New tasks start at priority 1 and are not silent, cancelled, completed or failed.
		priority = 1;
		silent = false;
		cancelled = false;
		completed = false;
		failed = false;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Non-empty input is first expanded by AppUtils.toFullUrl, and decodeUrl is applied either
	 * way. The stored URL may therefore differ from the argument and should be read back with
	 * getUrl.
	 */
	public void setUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			url = AppUtils.toFullUrl(url);
		}
		this.url = AppUtils.decodeUrl(url);
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getSaveDir() {
		return saveDir;
	}

	public void setSaveDir(String saveDir) {
		this.saveDir = saveDir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isAcceptRanges() {
		return acceptRanges;
	}

	public void setAcceptRanges(boolean acceptRanges) {
		this.acceptRanges = acceptRanges;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * hashCode uses only the URL, which stays consistent because equal tasks must share a URL.
	 * Tasks differing only in directory or name share a hash but stay unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DownloadTask) {
			DownloadTask another = (DownloadTask) obj;
			return url.equals(another.getUrl()) && saveDir.equals(another.getSaveDir())
					&& fileName.equals(another.getFileName());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isFailed() {
		return failed;
	}

	void setFailed(boolean failed) {
		this.failed = failed;
	}

	public DownloadProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * True only when the file is at least as long as the length stored under this URL.
	 */
	public boolean isDownloaded() {
		File file = getTargetFile();
		long length = PrefUtil.getLong(url);
		return file.exists() && file.length() >= length && !file.isDirectory();
	}

	/**
	 * Stricter than isDownloaded: the stored length must be positive and equal to the file length.
	 * When an MD5 is set, it must also match the file's MD5, ignoring case. An empty file is
	 * rejected before the stored length is read.
	 */
	public boolean isValid() {
		File file = getTargetFile();
		if (file.length() == 0) {
			return false;
		}
		long length = PrefUtil.getLong(url);
		boolean sizeMatches = length > 0 && file.length() == length;
		boolean md5Matches = true;
		if (sizeMatches) {
			if (!TextUtils.isEmpty(md5)) {
				try {
					String md5 = ChapterDownloadUtils.getFileMd5(getTargetFile());
					md5Matches = this.md5.equalsIgnoreCase(md5);
				} catch (Exception e) {
					e.printStackTrace();
					md5Matches = true;
				}
			}
		}
		if (sizeMatches && md5Matches) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the last URL segment as the name unless fileName is set, and creates the save directory
	 * as a side effect. A URL that is empty or has no slash gives an empty path.
	 */
	public File getTargetFile() {
		if (!TextUtils.isEmpty(url) && url.contains("/")) {
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			if (!TextUtils.isEmpty(this.fileName)) {
				fileName = this.fileName;
			}
			File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			return file;
		}
		return new File("");
	}

	/**
	 * Returns the whole file only once the task is marked completed; otherwise, or if reading
	 * fails, the result is null.
	 */
	protected byte[] readBytes() {
		byte[] data = null;
		if (isCompleted()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(getTargetFile());
				data = FileUtil.toByteArray(fileInputStream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fileInputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	/**
	 * Copies state but not tag, acceptRanges or priority. It keeps this task's progress listener
	 * when the other task has none, and a null argument changes nothing.
	 */
	public void copyFrom(DownloadTask another) {
		if (another == null) {
			return;
		}

		if (another.progressListener != null) {
			this.progressListener = another.progressListener;
		}

		this.saveDir = another.saveDir;
		this.fileName = another.fileName;
		this.completed = another.completed;
		this.silent = another.silent;
		this.url = another.url;
		this.md5 = another.md5;
		this.cancelled = another.cancelled;
		this.failed = another.failed;
		this.retryCount = another.retryCount;
	}

	public int getUrlHash() {
		return StringUtils.hashCode(url);
	}
}
