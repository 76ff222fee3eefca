/*
 * Computes an Adler-32 checksum in steps: update takes the previous value, adds len bytes of buf
 * from off, and returns the value to pass into the next call.
 */
package com.tallatix.android.view.paging.checksum;

final class Adler32Checksum {

	private static final int MOD_ADLER = 65521;
	private static final int NMAX = 5552;

	long update(long adler, byte[] buf, int off, int len) {
		int k;

		// A null buffer returns 1, the Adler-32 starting value, and ignores adler.
		if (buf == null)
			return 1L;

		long s1 = adler & 0xffff;
		long s2 = (adler >> 16) & 0xffff;

		while (len > 0) {
			// At most NMAX bytes are summed before each modulo reduction, which keeps s1 and s2
			// small.
			k = len < NMAX ? len : NMAX;
			len -= k;
			while (k >= 16) {

				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				s1 += buf[off++] & 0xff;
				s2 += s1;
				k -= 16;
			}
			if (k != 0) {
				do {
					s1 += buf[off++] & 0xff;
					s2 += s1;
				} while (--k != 0);
			}
			s1 %= MOD_ADLER;
			s2 %= MOD_ADLER;
		}
		// update(1, {97}, 0, 1) gives s1 = 98 and s2 = 98, so the result is 0x00620062.
		return (s2 << 16) | s1;
	}
}
