package com.tallatix.android.view.paging.cache;

/**
 * Receives bytes that a BookSource could not hand over at once (its read returned -1).
 */
public interface BufferCallback
{
	void onDataRead(byte[] data, int offset, int len);
}
