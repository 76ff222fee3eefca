package com.tallatix.android.view.paging.cache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * A plain .txt book read straight from the file. Reads always answer at once, so the callback is
 * never needed.
 */
public class TxtBookSource extends BookSource
{
	private String filePath;
	private RandomAccessFile file;
	private int length;

	public TxtBookSource(String path) throws IOException
	{
		filePath = path;
		file = new RandomAccessFile(path, "r");
		length = (int) file.length();
		isLoaded = true;
	}

	@Override
	public String getCharset()
	{
		// The encoding PageReader decodes the book with, guessed from the same first 1000 bytes.
		byte[] head = new byte[1000];
		read(head, 0, 1000);
		int type = new EncodingDetector().detect(head);
		return type == 7 ? "UTF-16LE" : type == 8 ? "UTF-16BE" : type == 6 ? "UTF-8" : type == 1 ? "GBK"
				: type == 0 ? "GB2312" : Charset.defaultCharset().name();
	}

	@Override
	public boolean isCompressed()
	{
		return false;
	}

	@Override
	public int getLength()
	{
		return length;
	}

	@Override
	public String getTitle()
	{
		String name = new File(filePath).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public int getPageCount()
	{
		return (length + PageReader.bufferSize - 1) / PageReader.bufferSize;
	}

	@Override
	public String getAuthor()
	{
		return "";
	}

	@Override
	public Vector getChapters()
	{
		return new Vector();
	}

	@Override
	public Bitmap getCover()
	{
		return null;
	}

	@Override
	public Vector getImages()
	{
		return new Vector();
	}

	@Override
	public Bitmap getImage(int index)
	{
		return null;
	}

	@Override
	public boolean isValid()
	{
		return file != null && new File(filePath).canRead();
	}

	/**
	 * Reads up to size bytes from pos. Past the end it returns 0, never -1, since -1 would make the
	 * caller wait for a callback.
	 */
	@Override
	public synchronized int read(byte[] buf, int pos, int size)
	{
		if (file == null || pos < 0 || pos >= length)
		{
			return 0;
		}
		try
		{
			file.seek(pos);
			int total = 0;
			while (total < size)
			{
				int n = file.read(buf, total, size - total);
				if (n < 0)
				{
					break;
				}
				total += n;
			}
			return total;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public synchronized void release()
	{
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			file = null;
		}
		isLoaded = false;
	}
}
