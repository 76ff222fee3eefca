/*
 * Holds a file path and hands out fresh streams over it on request. Opening a stream of one kind
 * first closes the previous stream of that kind, so at most one file stream and one data stream
 * are held at once. close() releases both and clears the open flag.
 */
package com.tallatix.android.view.paging.cache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSource {
	private File file;
	private String path;
	boolean opened = false;
	private DataInputStream dataStream;
	private FileInputStream fileStream;

	public boolean isOpen() {
		return opened;
	}


	/**
	 * Only records the path; the file is neither opened nor checked here, so opened is true even
	 * for a missing file.
	 */
	public FileSource(String path) throws IOException {
		this.path = path;
		file = new File(path);
		opened = true;
	}
	
	
	/**
	 * Each call starts again from byte 0, and a stream returned by an earlier call is closed.
	 */
	public InputStream openStream() throws IOException {
		if (this.fileStream != null) 
		{
			try {
				fileStream.close();
				fileStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		fileStream = new FileInputStream(this.path);
		return this.fileStream;
	}
	
	public DataInputStream openDataStream() throws IOException {
		if (this.dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.dataStream = new DataInputStream(new FileInputStream(this.path));
		return this.dataStream;
	}

	public long getLength() throws IOException
	{
		return file.length();
	}
	
	public void close() throws IOException
	{
		this.opened = false;
		if (this.dataStream != null)
		{
			this.dataStream.close();
			this.dataStream = null;
		}
		if (this.fileStream != null)
		{
			this.fileStream.close();
			this.fileStream = null;
		}
	}
}
