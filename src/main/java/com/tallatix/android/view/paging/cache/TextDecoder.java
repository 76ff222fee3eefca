/*
 * Turns raw byte blocks into strings according to a numeric encoding code chosen by the caller.
 * UTF-16 in either byte order and UTF-8 are decoded by hand. GBK and GB2312 use the platform
 * charset until a lookup table has been loaded and the table after that; the table is read once
 * from the app's "gbk" asset on first need and then shared.
 */
package com.tallatix.android.view.paging.cache;

import android.content.res.AssetManager;

import com.tallatix.android.common.application.ApplicationData;

import java.io.InputStream;

/**
 * 文本解码器
 * 
 */
public class TextDecoder
{
	/** 用于GBK转换 */
	public static char[][] gbkTable = null;

	/**
	 * 指定编码方式进行解码
	 * 7:UTF-16LE 8:UTF-16BE 6:UTF-8 1:GBK 0:GB2312 9:平台默认编码，其余按以0结尾的UTF-16LE处理
	 */
	public static String decodeByType(byte[] data, int type)
	{
		if (type == 7)
		{
			return decodeUtf16Le(data);
		}
		else if (type == 8)
		{
			return decodeUtf16Be(data);
		}
		else if (type == 6)
		{
			return decodeUtf8Safe(data);
		}
		else if (type == 1)
		{
			return decodeGbk(data);
		}
		else if (type == 0)
		{
			return decodeGb2312(data);
		}
		else if (type == 9)
		{
			return decodeDefault(data);
		}
		else
		{
			// This branch also handles -1, the code used for uncompressed UMD text.
			return decodeNullTerminated(data);
		}
	}

	/**
	 * 16位小端编码
	 */
	private static String decodeUtf16LeRange(byte[] data, int pos, int charLen)
	{
		StringBuffer charBuffer = new StringBuffer();
		// An odd length, a start outside the array or a range past its end each yield an empty
		// string rather than an exception.
		if (charLen % 2 != 0)
		{
			return charBuffer.toString();
		}

		if (pos < 0 || pos >= data.length)
		{
			return charBuffer.toString();
		}

		if (charLen <= 0 || pos + charLen > data.length)
		{
			return charBuffer.toString();
		}

		for (int i = 0; i < charLen / 2; i++)
		{
			int b1 = (data[pos + i * 2 + 0] < 0 ? (data[pos + i * 2 + 0] + 256) : data[pos + i * 2 + 0]);
			int b2 = (data[pos + i * 2 + 1] < 0 ? (data[pos + i * 2 + 1] * 256 + 65536) : (data[pos + i * 2 + 1]) * 256);
			// The byte pair 41, 32 (b2 = 32*256 = 8192), which would combine to 8233, is written
			// as a newline.
			if (b1 == 41 && b2 == 8192)
			{
				charBuffer.append('\n');
			}
			else
			{
				charBuffer.append((char) (b1 + b2));
			}

		}
		return charBuffer.toString();
	}

	private static String decodeNullTerminated(byte[] txtBuf)
	{
		String ret = "";
		if (txtBuf != null)
		{
			ret = decodeUtf16LeRange(txtBuf, 0, txtBuf.length);
		}
		// Null input gives "" here; text after the first zero char is dropped, and without one the
		// whole string is kept.
		int stringEnd = ret.indexOf(0);
		if (stringEnd < 0)
		{
			stringEnd = ret.length();
		}
		return ret.substring(0, stringEnd);

	}

	/**
	 * 16位大端编码
	 */
	private static String decodeUtf16Be(byte[] data)
	{

		if (data == null)
			return "";

		StringBuffer buffer = new StringBuffer("");
		int i = 0;
		while (i < data.length)
		{
		    byte ch = data[i++];
		    byte cl = data[i++];
		    // A byte-order-mark pair and a 00 0D pair (carriage return) each become a space, so
		    // there is still one char for every two bytes.
		    if(ch == -2 && cl == -1)
		        buffer.append(' ');
		    else if(ch == 0 && cl == 0x0D)
		        buffer.append(' ');
		    else
		        buffer.append((char)((ch << 8) & 0x0000ff00 | (cl & 0xff)));//big
		}
		return buffer.toString();
	}

	/**
	 * 16位小端编码
	 */
	private static String decodeUtf16Le(byte[] data)
	{

		if (data == null)
			return "";

		StringBuffer buffer = new StringBuffer("");
		int i = 0;
		while (i < data.length)
		{
			byte cl = data[i++];
			byte ch = data[i++];
			if (cl == (byte) 0xff && ch == (byte) 0xfe)
				buffer.append(' ');
			else if (cl == 0x0D && ch == 0x00)
				buffer.append(' ');
			else
				buffer.append((char) ((cl & 0xff) | (ch << 8) & 0xff00));// little
		}
		return buffer.toString();
	}

	/**
	 * UTF8编码
	 */
	private static String decodeUtf8Safe(byte[] data)
	{
		try
		{
			return decodeUtf8(data, 0, data.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * UTF8编码
	 * @param data
	 * @param pos
	 * @param charLen
	 * @return String
	 */
	private static String decodeUtf8(byte[] data, int pos, int charLen)
	{
		StringBuffer ret = new StringBuffer();

		char c;
		int i = pos;
		for (; i < pos + charLen; ++i)
		{
			// Multi-byte sequences combine the lead byte's payload bits with six bits from each
			// following byte: E4 B8 AD gives (4<<12)|(0x38<<6)|0x2D = 0x4E2D. A sequence cut off
			// by the end of the range ends the loop and drops that partial char.
			if ((data[i] & 0x80) == 0)
			{
				c = (char) data[i];
			}
			else if ((data[i] & 0xE0) == 0xC0)
			{
				c = 0;
				c |= (data[i] & 0x1F) << 6;
				++i;
				if (i >= pos + charLen)
					break;
				c |= (data[i] & 0x3F) << 0;
			}
			else if ((data[i] & 0xF0) == 0xE0)
			{
				c = 0;
				c |= (data[i] & 0x0F) << 12;
				++i;
				if (i >= pos + charLen)
					break;
				c |= (data[i] & 0x3F) << 6;
				++i;
				if (i >= pos + charLen)
					break;
				c |= (data[i] & 0x3F) << 0;
			}
			else if ((data[i] & 0xF8) == 0xF0)
			{
				// A four-byte code point does not fit in one char, so it is appended as a
				// surrogate pair, or as '?' if it is not a valid code point.
				int cp = 0;
				cp |= (data[i] & 0x07) << 18;
				++i;
				if (i >= pos + charLen)
					break;
				cp |= (data[i] & 0x3F) << 12;
				++i;
				if (i >= pos + charLen)
					break;
				cp |= (data[i] & 0x3F) << 6;
				++i;
				if (i >= pos + charLen)
					break;
				cp |= (data[i] & 0x3F) << 0;
				if (Character.isValidCodePoint(cp))
					ret.appendCodePoint(cp);
				else
					ret.append('?');
				continue;
			}
			else
			{
				c = '?';
			}
			ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * GBK编码
	 */
	private static String decodeGbk(byte[] data)
	{

		try
		{

			// Once loaded, the table takes precedence over the platform charset; if the charset
			// fails, the table is used.
			if (gbkTable == null)
				return new String(data, "gbk");
			else
				return decodeGbkTable(data);

		}
		catch (Exception e)
		{
			return decodeGbkTable(data);

		}
	}

	/**
	 * GB2312编码
	 */
	private static String decodeGb2312(byte[] data)
	{

		try
		{

			if (gbkTable == null)
				return new String(data, "gb2312");
			else
				return decodeGbkTable(data);

		}
		catch (Throwable t)
		{
			return decodeGbkTable(data);

		}
	}

	private static String decodeDefault(byte[] data)
	{
		try
		{
			return new String(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * GBK编码表
	 */
	private static String decodeGbkTable(byte[] data)
	{

		if (data == null)
			return "";

		if (gbkTable == null)
		{
			loadGbkTable();

			if (gbkTable == null)
				return "";
		}

		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < data.length; i++)
		{
			// A byte with the high bit set leads a two-byte pair: lead B0 and trail A1 give row
			// 0xB0-0x81 = 47 and column 0xA1-0x40 = 97. Indexes outside the table, and a lead byte
			// in the last position, become a space; zero bytes are skipped.
			if (data[i] < 0)
			{
				if (i == data.length - 1)
				{
					ret.append(" ");
					break;
				}

				try
				{
					ret.append(gbkTable[data[i] + 256 - 0x81][(data[i + 1] < 0 ? (data[i + 1] + 256)
							: data[i + 1])
							- 0x40]);
				}
				catch (Exception ex)
				{
					ret.append(" ");
				}
				i = i + 1;
			}
			else if (data[i] > 0)
				ret.append((char) data[i]);
		}
		System.gc();
		return ret.toString();
	}

	private static void loadGbkTable()
	{
		if (gbkTable != null)
			return;
		// 126 rows for lead bytes from 0x81 and 191 columns for trail bytes from 0x40; each entry
		// takes two little-endian bytes in the asset, so 126*191*2 = 48132 bytes are read.
		gbkTable = new char[0x80 - 2][0x100 - 0x40 - 1];

		try
		{
			AssetManager am = ApplicationData.instance.getAssets();
			InputStream in = am.open("gbk");
			byte[] data = new byte[48132];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			in.close();
			int num = 0;
			for (int i = 0; i < 0x80 - 2; i++)
			{
				for (int j = 0; j < 0x100 - 0x40 - 1; j++)
				{
					int c1 = data[num] < 0 ? (data[num] + 256) : data[num];
					int c2 = data[++num] < 0 ? (data[num] + 256) : data[num];
					num++;
					gbkTable[i][j] = (char) (c1 + c2 * 256);
				}
			}
		}
		catch (Exception e)
		{
			// On any read failure the table is left null, so decodeGbkTable returns an empty
			// string and the next call tries to load it again.
			gbkTable = null;
		}
		System.gc();
	}

}
