package com.tallatix.android.view.paging.cache;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the encoding of a text book from its first bytes and returns the TextDecoder type:
 * 7 UTF-16LE, 8 UTF-16BE, 6 UTF-8, 1 GBK, 0 GB2312, 9 platform default.
 */
public class EncodingDetector
{
	public int detect(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return 9;
		}
		// A byte order mark decides at once.
		if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE)
		{
			return 7;
		}
		if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF)
		{
			return 8;
		}
		if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF)
		{
			return 6;
		}
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(data, 0, data.length);
		detector.dataEnd();
		String charset = detector.getDetectedCharset();
		if (charset == null)
		{
			// Plain ASCII reads the same in GBK; other bytes are most likely Chinese text.
			return 1;
		}
		if (Constants.CHARSET_UTF_8.equals(charset))
		{
			return 6;
		}
		if (Constants.CHARSET_UTF_16LE.equals(charset))
		{
			return 7;
		}
		if (Constants.CHARSET_UTF_16BE.equals(charset))
		{
			return 8;
		}
		if (Constants.CHARSET_GB18030.equals(charset))
		{
			return 1;
		}
		if (Constants.CHARSET_HZ_GB_2312.equals(charset))
		{
			return 0;
		}
		return 9;
	}
}
