/*
 * Draws an image for a page block, either from an entry inside a zip file or from a downloaded
 * media file, and reacts to taps on it. draw and drawAt decode the zip entry into bitmap, paint it
 * into the rectangle held in the block's margin slots, then recycle it, so every draw decodes
 * again. drawMedia handles downloaded media: ensureLocalFile points zipPath at the download target
 * and reports whether it is valid. Type 1 is then decoded as an image, and type 2 as a video's
 * first frame with a play icon whose bounds become hitRect. onTouch uses hitRect to tell a video
 * tap from an image tap.
 */
package com.tallatix.android.view.reader.advert;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.view.controls.MediaControlView;
import com.tallatix.android.view.reader.view.video.TDVideoActivity;
import com.tallatix.xiangcunread.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClickableBlock extends PageBlock {
	private String zipEntry                   = "";
	/**
	 * ensureLocalFile overwrites this with the download target path, so for downloaded media it
	 * names a plain media file, not a zip.
	 */
	private String zipPath                    = ""; //real zipfile path
	/**
	 * Lives only during one draw call; every drawing method recycles it and sets it back to null
	 * before returning.
	 */
	private Bitmap bitmap                     = null;
	/**
	 * Guards scaleToFit so the size slots are multiplied only once; getParentBlock copies it
	 * along.
	 */
	boolean        scaled                     = false;
	private String downloadUrl;
	private String md5;
	private int    mediaType;
	private String saveSubDir;
	/**
	 * Set only by drawMedia for a video; when non-null, onTouch treats a tap inside it as "play
	 * video" and skips the image path.
	 */
	private Rect              hitRect;
	/**
	 * drawMedia fills boundWidth/boundHeight with the page size, and onTouch later overwrites all
	 * four from the margin slots before building the control view.
	 */
	private float             boundLeft;
	private float             boundTop;
	private float             boundWidth;
	private float             boundHeight;
	/**
	 * Built lazily on the first image tap and cleared by its dismiss listener, so one view exists
	 * at a time per block.
	 */
	private MediaControlView  controlView       = null;

	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public void setSaveSubDir(String saveSubDir) {
		this.saveSubDir = saveSubDir;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// Without a zip path, nothing is drawn, not even the fallback image.
		if (TextUtils.isEmpty(zipPath)) return;
		if (bitmap == null) {
			InputStream is = null;
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(zipPath);
				ZipEntry imgEntry = new ZipEntry(zipEntry);
				is = zipFile.getInputStream(imgEntry);
				bitmap = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached when the zip or entry could not be opened or decoded, because decodeStream then
		// returns null or an exception left bitmap unset.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(ApplicationData.instance.getResources(), R.drawable.img_book_defult);
		}
		if (bitmap == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Margins hold layout values, not margins: x = marginTop, y = marginBottom, width =
		// marginLeft, height = marginRight. For example 20, 100, 200, 150 gives the destination
		// Rect(20, 100, 220, 250).
		canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect((int)getMarginTop(), (int)getMarginBottom(), (int)(getMarginTop()+getMarginLeft()), (int)(getMarginBottom()+getMarginRight())), paint);
		// Freed right after drawing, so the next draw reopens the zip and decodes again.
		bitmap.recycle();
		bitmap = null;
	}
	@Override
	public PageBlock getParentBlock() {
		// zipPath and the position slots (marginTop, marginBottom) are not copied, so the copy
		// draws nothing until setZipPath is called and a layout pass places it.
		ClickableBlock tb = new ClickableBlock();
		tb.setViewState(getViewState());
		tb.setMarginRight(getMarginRight());
		tb.setMarginLeft(getMarginLeft());
		tb.setTag(getTag());
		tb.setZipEntry(zipEntry);
		tb.scaled = scaled;
		tb.mediaType = mediaType;
		tb.downloadUrl = downloadUrl;
		tb.md5 = md5;
		tb.saveSubDir = saveSubDir;
		return tb;
	}
	@Override
	public void drawAt(Canvas canvas, Paint paint, float marginTop, float marginBottom) {
		// Unlike draw there is no fallback image: an empty or unreadable zipPath throws inside the
		// try, leaves bitmap null and the method returns at the null check.
		InputStream is = null;
		ZipFile zipFile = null;
		try {
			if (bitmap == null) {
				zipFile = new ZipFile(zipPath);
				ZipEntry imgEntry = new ZipEntry(zipEntry);
				is = zipFile.getInputStream(imgEntry);
				bitmap = BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bitmap == null) return;
		int width = bitmap.getWidth();		//原始宽 
		int height = bitmap.getHeight();	//原始高
		
		// Same rectangle as draw, shifted by the two arguments. PageLine.draw passes the end of
		// the current underline run here for AdvertBlocks.
		canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect((int)(getMarginTop()+marginTop), (int)(getMarginBottom()+marginBottom), (int)(getMarginTop()+getMarginLeft()+marginTop), (int)(getMarginBottom()+getMarginRight()+marginBottom)), paint);
		bitmap.recycle();
		bitmap = null;
	}

	
	@SuppressLint("NewApi")
	public void drawMedia(Canvas canvas, float width, float height) {
		// The page size is stored so the media is stretched from (0, 0) to width × height, filling
		// the page.
		boundWidth = width;
		boundHeight = height;
		// When the file is not ready or speech is running, nothing is drawn and only the bitmap
		// cleanup below runs.
		if (ensureLocalFile()) {
			Paint paint;
			int w;
			int h;
			switch (mediaType) {
				case 1:
					this.bitmap = AppUtils.decodeFile(zipPath);
					w = this.bitmap.getWidth();
					h = this.bitmap.getHeight();
					paint = new Paint();
					canvas.drawBitmap(this.bitmap, new Rect(0, 0, w, h), new Rect(0, 0, (int) (boundWidth), (int) (boundHeight)), paint);
					break;
				case 2:
					if (Build.VERSION.SDK_INT >= 10) {
						// 立即获取视频帧
						MediaMetadataRetriever media = new MediaMetadataRetriever();
						media.setDataSource(zipPath);
						// Takes the frame at time 0 as a still preview of the video.
						this.bitmap = media.getFrameAtTime(0L);
						try {
							media.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
						paint = new Paint();
						canvas.drawBitmap(this.bitmap, new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight()), new Rect(0, 0, (int) (boundWidth), (int) (boundHeight)), paint);
						Bitmap bmVideoPlay = BitmapFactory.decodeResource(ApplicationData.instance.getResources(), R.drawable.video_play);
						// Centres the play icon horizontally and puts its bottom edge 33 dp above
						// the page bottom. For example, page width 1080 and an icon 120 wide give
						// left (1080 − 120) / 2 = 480 and right (1080 + 120) / 2 = 600.
						hitRect = new Rect((int) (boundWidth - bmVideoPlay.getWidth()) / 2, (int) (boundHeight) - AppUtils.dpToPx(33.0F) - bmVideoPlay.getHeight(), (int) (boundWidth + bmVideoPlay.getWidth()) / 2,
								(int) (boundHeight) - AppUtils.dpToPx(33.0F));
						canvas.drawBitmap(bmVideoPlay, new Rect(0, 0, bmVideoPlay.getWidth(), bmVideoPlay.getHeight()), hitRect, new Paint());
					}
					break;
				default:
					break;
			}
		}
		// Frees the decoded image or frame whatever branch ran; hitRect stays set for onTouch.
		if (null != this.bitmap)
			this.bitmap.recycle();
		this.bitmap = null;
	}
	
	@Override
	public boolean onTouch(MotionEvent e) {
		// Only ACTION_UP does anything; down, move and cancel fall through to return false.
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				
				if (hitRect != null && hitRect.contains((int)e.getX(), (int)e.getY())) {
					//视频播放图标
					Intent intent=new Intent(BookActivity.getInstance(), TDVideoActivity.class);
					// For downloaded media zipPath is the local file from ensureLocalFile, which
					// the video activity receives under the "source" key.
					intent.putExtra("source",zipPath);
					BookActivity.getInstance().startActivity(intent);
					return true;
				} else {
					//图片
					if (this.hitRect == null) {
						try {
							if (controlView == null) {
								// The view is placed from the layout slots: left = marginTop, top
								// = marginBottom, width = marginLeft, height = marginRight.
								boundLeft = getMarginTop();
								boundTop = getMarginBottom();
								boundWidth = getMarginLeft();
								boundHeight = getMarginRight();
								controlView = new MediaControlView(BookActivity.getInstance(), zipPath, zipEntry, boundLeft, boundTop, boundWidth, boundHeight);
							}
							// Set again on every tap. Clearing the field on dismiss makes the next
							// tap build a fresh view.
							controlView.setDismissListener(new MediaControlView.DismissListener() {
								@Override
								public void onDismiss() {
									ClickableBlock.this.controlView = null;
								}
							});
							return true;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					return false;
				}
			case MotionEvent.ACTION_CANCEL:
			default:
				break;
		}
		return false;
	}
	@Override
	public boolean isClickable() {
		String tag = getTag();
		// Only a non-empty tag makes the block clickable, so onHide's setTag(null) turns this off.
		return (null != tag) && (tag.length()>0);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void onShow() {
		
	}
	
	/**
	 * Downloaded media fills the page and is drawn by drawMedia; zip images keep their own size.
	 */
	public boolean isFullScreen() {
		return !TextUtils.isEmpty(downloadUrl);
	}

	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}
	
	public void setZipEntry(String zipEntry) {
	    this.zipEntry = zipEntry;
    }
	
	public String getZipEntry() {
		return zipEntry;
	}

	@Override
	public void onHide() {
		// Also clears zipEntry and the tag, so the block stops being clickable after it is hidden.
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
		}

		this.zipEntry = null;
		this.setTag(null);
	}
	
	/**
	 * Scales the width and height slots by the page's shorter side over 480. A 720 × 1280 page
	 * gives cf = 1.5, so a 200-wide block becomes 300.
	 */
	public void scaleToFit(float width, float height) {
		if (!scaled) {
			scaled = true;
			//计算缩放比例
			height = (width>height) ? height : width;
			float cf = height / 480F; 

			//设置新的零食坐标
			this.setMarginLeft(this.getMarginLeft()*cf);
			this.setMarginRight(this.getMarginRight()*cf);
		}
	}
	
	public boolean ensureLocalFile() {
		// Returns false while speech is running or when there is no download URL, so drawMedia
		// draws nothing in those cases.
		if (!BookActivity.getInstance().isSpeechStarted() && !TextUtils.isEmpty(downloadUrl)) {
			DownloadTask downloadTask = new DownloadTask();
			downloadTask.setUrl(downloadUrl);
			downloadTask.setMd5(md5);
			downloadTask.setSaveDir(AppPaths.getRootPath() + saveSubDir);
			// zipPath is set before the validity check, so later taps use this path even when the
			// file was reported invalid.
			zipPath = downloadTask.getTargetFile().getAbsolutePath();
			return downloadTask.isValid();
		}
		return false;
	}
}
