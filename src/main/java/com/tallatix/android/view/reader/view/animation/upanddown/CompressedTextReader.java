/*
 * Reads a file made of a fixed header followed by a gzip stream, inflates the stream, and turns
 * the bytes into chars read as little-endian 16-bit units. The header is read with plain reads in
 * this order: 8 skipped bytes, an 8-byte field whose first two bytes give the length of a block
 * that is then skipped, 8 more skipped bytes, and an 8-byte field whose first two bytes set the
 * inflate buffer size. Any exception is rethrown as one ReaderException, and both streams are
 * closed in finally.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import com.tallatix.android.view.reader.error.ReaderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class CompressedTextReader {


    public static char[] readChars(File compressedFile) throws ReaderException {

        InputStream fileInputStream = null;

        GZIPInputStream gzipInputStream = null;

        try {

            fileInputStream = new FileInputStream(compressedFile);

            fileInputStream.read(new byte[4], 0, 4);//读前4个字节,未使用

            fileInputStream.read(new byte[4], 0, 4);//读四个字节,未使用

            //读取后续数据块的长度
            byte[] buffer = new byte[8];
            fileInputStream.read(buffer, 0, 8);

            // Only the first two bytes of the 8-byte field count, low byte first; for example
            // bytes 0x10 0x02 give 0x0210 = 528.
            int checkCodeBlockSize = readUnsignedShort(buffer);

            buffer = new byte[checkCodeBlockSize];

            fileInputStream.read(buffer, 0, checkCodeBlockSize);//跳过该长度的数据块


            fileInputStream.read(new byte[8], 0, 8);//此处读8个字节,未使用


            //读取缓冲区大小
            buffer = new byte[8];
            fileInputStream.read(buffer, 0, 8);
            int compressedDataBlockSizeSize = readUnsignedShort(buffer);

            // The gzip stream wraps the same file stream, so it starts right after the header
            // bytes already consumed.
            gzipInputStream = new GZIPInputStream(fileInputStream);//创建解压流


            //读取解压后的数据
            buffer = new byte[Math.max(compressedDataBlockSizeSize, 1)];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int len;
            while ((len = gzipInputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            baos.close();


            //字节转换为字符
            byte[] byteArray = baos.toByteArray();

            char[] result = bytesToChars(byteArray);


            return result;
        } catch (Exception e) {

            // I/O errors, gzip format errors and every other failure surface as this same
            // ReaderException.
            throw new ReaderException("文件破损");

        } finally {

            // A stream that was never opened is still null here; the empty catches swallow that
            // exception and any close error, so the second close is still attempted.
            try {
                fileInputStream.close();
            } catch (Exception e) {
            }

            try {
                gzipInputStream.close();
            } catch (Exception e) {
            }

        }

    }



    /**
     * Reads bytes 0 and 1 as an unsigned little-endian value from 0 to 65535; the ternary maps a
     * negative byte into 0..255, so -1 becomes 255.
     */
    private static int readUnsignedShort(byte[] buffer) {
        int value = 0;
        for (int i = 0; i < 2; i++) {
            int shift = i * 8;
            value += (buffer[i] < 0 ? buffer[i] + 256 : buffer[i]) << shift;
        }
        return value;
    }



    /**
     * Pairs bytes low byte first; an odd trailing byte is dropped because length / 2 rounds down.
     * The pair FF FE and the pair 0D 00 both become a space; for example 41 00 gives 'A'.
     */
    private static char[] bytesToChars(byte[] bytes) {
        char[] c = new char[bytes.length / 2];

        try {

            if (bytes == null || bytes.length == 0) {
                return c;
            }
            byte b1;
            byte b2;
            for (int i = 0, len = bytes.length / 2; i < len; i++) {
                b1 = bytes[i * 2];
                b2 = bytes[i * 2 + 1];
                if (b1 == (byte) 0xFF && b2 == (byte) 0xFE) {
                    c[i] = 0x0020;
                } else if (b1 == 13 && b2 == 0) {
                    c[i] = 0x0020;
                } else {
                    // Masking b1 with 0xff stops sign extension from filling the high byte; for
                    // example bytes E4 4E give 0x4EE4.
                    c[i] = (char) (b1 & 0x00ff | ((b2 << 8) & 0xff00));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }
}
