package com.tallatix.android.view.paging.cache;

import java.io.DataInputStream;
import java.io.IOException;

public class StreamUtils
{
	private static final int UMD_BLOCK_SIZE = 16384;
	public static final short UMD_TAG_ONE = 1;
	public static final short UMD_TAG_TWO_SHORT = 2;
	public static final int UMD_TAG_TWO_A = 2;
	public static final short UMD_TAG_THREE = 3;
	public static final short UMD_TAG_FOUR_SHORT = 4;
	public static final short UMD_TAG_FIVE = 5;
	public static final short UMD_TAG_SIX = 6;
	public static final short UMD_TAG_SEVEN = 7;
	public static final short UMD_TAG_EIGHT = 8;
	public static final short UMD_TAG_NINE = 9;
	public static final short UMD_TAG_TEN = 10;
	public static final short UMD_TAG_ELEVEN = 11;
	public static final short UMD_TAG_TWELVE = 12;
	public static final short UMD_TAG_FOURTEEN = 14;
	public static final short UMD_TAG_FIFTEEN = 15;
	public static final short UMD_TAG_129 = 129;
	public static final short UMD_TAG_130 = 130;
	public static final short UMD_TAG_131 = 131;
	public static final short UMD_TAG_132 = 132;
	public static final short UMD_TAG_133 = 133;
	public static final short UMD_TAG_134 = 134;
	public static final short UMD_TAG_135 = 135;
	public static final short UMD_TAG_241 = 241;
	public static final int UMD_TAG_32768 = 32768;
	public static final int UMD_TAG_102400 = 102400;
	public static final byte UMD_TAG_ONE_B = 1;
	public static final byte UMD_TAG_TWO = 2;
	public static final byte UMD_TAG_FOUR = 4;
	public static final byte UMD_COUNT_TWO = 2;
	public static final byte UMD_COUNT_FIVE = 5;
	public static final byte UMD_COUNT_SIXTEEN = 16;
	public static final int UMD_KILOBYTE = 1024;

	public static final int UMD_LIMIT_LARGE = 100000000;

	public static final byte UMD_TYPE_FIVE = 5;

	public static final byte UMD_TYPE_NINE = 9;

	public static final byte UMD_TYPE_THREE = 3;

	public static final byte UMD_TYPE_ONE = 1;

	public static final byte UMD_TYPE_ZERO = 0;

	public static final byte UMD_TYPE_FIFTY = 50;

	public static final int UMD_MAGIC = -560292983;

	/**
	 * Skips bytes by reading them into throwaway arrays. Counts of 16384 or more go in 16384-byte
	 * chunks: 40000 is two chunks plus 7232. A count of zero or less does nothing, and
	 * IOExceptions are printed, not thrown.
	 */
	public static void skipBytes(DataInputStream din, int number)
	{
		if (number <= 0)
		{
			return;
		}
		if (UMD_BLOCK_SIZE > number)
		{
			byte[] buf = new byte[number];
			try
			{
				din.read(buf);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			int cycle = number / UMD_BLOCK_SIZE;
			for (int i = 0; i < cycle; i++)
			{
				byte[] block = new byte[UMD_BLOCK_SIZE];
				try
				{
					din.read(block);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			byte[] last = new byte[number - (cycle * UMD_BLOCK_SIZE)];
			try
			{
				din.read(last);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		System.gc();
	}
}
