/*
 * Abstract source of a book's content: metadata, chapters, cover and images, plus raw byte reads
 * through read(). getBlock and getHeader return null and getFormat returns -1 unless a subclass
 * overrides them.
 */
package com.tallatix.android.view.paging.cache;

import android.graphics.Bitmap;

import java.util.Vector;

public abstract class BookSource 
{
	public boolean isLoaded;
	public abstract String getCharset();
	
	public abstract boolean isCompressed();
	
	public abstract int getLength();
	
	public abstract String getTitle();
	
	public abstract int getPageCount();
	
	public abstract String getAuthor();
	
	public abstract Vector getChapters();
	
	public abstract Bitmap getCover();
	
	public abstract Vector getImages();
	
	public abstract Bitmap getImage(int index);
	
	public byte[] getBlock(int index) { return null; }
	
	public byte[] getHeader() { return null; }
	
	public abstract boolean isValid();
	
	/**
	 * PageReader passes a byte offset as pos and treats -1 as data still pending, which is then
	 * delivered through the BufferCallback.
	 */
	public abstract int read(byte[] buf, int pos, int size); 
	
	public abstract void release();
	
	public byte getFormat() { return -1; }
	
	BufferCallback callback;
	
	public BufferCallback getCallback()
	{
		return callback;
	}
	
	public void setCallback(BufferCallback callback)
	{
		this.callback = callback;
	}
}
