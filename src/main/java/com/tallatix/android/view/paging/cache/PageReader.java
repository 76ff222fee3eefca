/*
 * Splits a .umd or .txt book into fixed-size byte blocks, decodes each block into a page of chars,
 * and moves a cursor over them. The constructor fills static state (source, mode, encoding and
 * carry cache) that every instance and the nested TextPage and PreloadThread share, so a second
 * instance replaces it. Reading goes from readChar through rollNextBuffer or rollPreviousBuffer
 * and loadBuffer to loadPage. loadPage waits out any running preload, reuses the preloaded page if
 * it matches, and starts a background load of the following block. The layout of the int positions
 * depends on the encoding.
 */
package com.tallatix.android.view.paging.cache;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 分页器 读取文本
 *
 */
public class PageReader
{
    /**
     * Block size in bytes; each constructor overwrites it for all instances.
     */
    protected static int bufferSize = 1024 * 3;

    public static BookSource source;

    /**
     * Carry bytes keyed by the decimal string of a block index, e.g. "5": the entry holds the tail
     * bytes cut from the end of block 4 so that a multi-byte char is not split, and it is
     * prepended when block 5 is decoded.
     */
    protected static Hashtable bufferCache;

    private TextPage page;

    public int position;

    public String filePath;

    /**
     * Page filled by the background preloader; loadPage takes it when its index matches the
     * requested block and then clears the slot.
     */
    private static TextPage currentPage = null;

    /**
     * Highest block index loaded in sequence for codes 0, 1 and 6; a load more than one block past
     * it takes the two-read path in TextPage.load.
     */
    private static int loadedBufferNum = 0;
    public static final int NOT_FOUND = -2;

    /**
     * Cursor value one step before the first char of the page; readChar then rolls back to the
     * previous block.
     */
    public static final int NO_PAGE = -1;

    public int length;

    public static final int MODE_UMD = 1;

    public static final int MODE_TXT = 2;
    
    public static final int MODE_UMD_COMPRESSED = 3; 

    public static int textMode = MODE_UMD;

    /**
     * Code as understood by TextDecoder.decodeByType; codes 7 and 8 make positions byte offsets,
     * and any other code gives the block<<16 | char-index layout.
     */
    public static int encodingType = 7;

    public String title;

    public String author;

    /**
     * Opens a .umd or .txt book with the given buffer size.
     */
    public PageReader(String umdpath, int bufferSize) throws  Exception
    {
        PageReader.bufferSize = bufferSize;
        this.filePath = umdpath;
        // A .umd book is always given code 7; a compressed one is set to MODE_UMD_COMPRESSED,
        // which TextPage decodes by encodingType rather than by the -1 path.
        if (umdpath.toLowerCase().endsWith(".umd"))
        {
            source = new ChapterImagePager(umdpath);
            encodingType = 7;
            title = source.getTitle();
            length = source.getLength();
            
            if (source.isCompressed())
              textMode = MODE_UMD_COMPRESSED;
            else
              textMode = MODE_UMD;
        }
        else if (umdpath.toLowerCase().endsWith(".txt"))
        {
            source = new TxtBookSource(umdpath);
            // The encoding of a .txt book is guessed from its first 1000 bytes, so source must
            // already be set here.
            encodingType = this.detectEncoding();
            length = source.getLength();
            textMode = MODE_TXT;
        }
        this.author = source.getAuthor();
        // Each new book starts with an empty carry cache, no preloaded page and no sequential
        // progress.
        bufferCache = new Hashtable(3);
        setCurrentPage(null);
        loadedBufferNum = 0;
    }

    public PageReader(String path) throws Exception
    {
        this(path, bufferSize);
    }

    private int detectEncoding() throws IOException
    {
        byte[] buf = new byte[1000];
        source.read(buf, 0, 1000);

        EncodingDetector ed = new EncodingDetector();
        return ed.detect(buf);
    }

    public void close()
    {
        source.release();
    }

    public boolean isReady()
    {
        return source.isValid();
    }

    /**
     * Returns the char under the cursor and then steps back; the cursor may reach NO_PAGE, which
     * the next readChar resolves by loading the previous block.
     */
    public synchronized char previousChar() throws Exception
    {
        char ret = readChar();
        --position;
        return ret;
    }

    /**
     * Returns the char under the cursor and then steps forward; the cursor may equal the page
     * length, which the next readChar resolves by loading the next block.
     */
    public synchronized char nextChar() throws Exception
    {
        char ret = readChar();
        ++position;

        return ret;
    }

    /**
     * Read one character and return it.
     * 
     * 1.在调用该方法之前，应该将缓冲区内容读入内存;
     * 
     * @return the character at the current position
     * @throws EOFException
     *           if the start or the end of the text is reached.
     */
    protected synchronized char readChar() throws Exception
    {
        boolean txtOrTts = (textMode == MODE_TXT);
        // For UMD sources, reaching the byte length or NOT_FOUND ends the text; TXT relies only on
        // the block checks below.
        if (!txtOrTts && (getPosition() == length || getPosition() == NOT_FOUND))
            throw new EOFException();
        // End of text: before the first char of block 0, or past the last char of the final block,
        // where (index+1)*bufferSize reaches length.
        if ((this.position == NO_PAGE && this.page.index == 0)
                || (this.position == this.page.getChars().length && (this.page.index + 1) * bufferSize >= length))
            throw new EOFException();
        // The cursor only ever rests one step outside the page; crossing into the neighbouring
        // block puts it on that block's last or first char.
        if (this.position == NO_PAGE)
        {
            rollPreviousBuffer();
            this.position = this.page.getChars().length - 1;
        }
        else if (this.position == this.page.getChars().length)
        {
            rollNextBuffer();
            this.position = 0;
        }
        return this.page.getChars()[this.position];
    }

    protected synchronized void rollPreviousBuffer() throws Exception
    {
        if (this.page == null || this.page.index <= 0)
            throw new Exception("Cannot roll previous buffer");

        this.loadBuffer(this.page.index - 1);
    }

    protected synchronized void rollNextBuffer() throws Exception
    {
        if (this.page == null || (this.page.index + 1) * bufferSize >= length)
            throw new Exception("Cannot roll next buffer");
        this.loadBuffer(this.page.index + 1);
    }

    /**
     * Loads the given buffer unless it is already the current one.
     * 
     */
    private synchronized void loadBuffer(int num) throws Exception
    {
        if (this.page != null && num == this.page.index)
            return;
        if (num < 0)
            throw new RuntimeException("Negative buffer num");
        // Last valid block index: with length 6144 and bufferSize 3072, 6144/3072 = 2, minus 1 for
        // the exact fit, gives 1; with length 6145 it stays 2.
        int maxNum = length / bufferSize;
        if (length % bufferSize == 0)
            --maxNum;
        if (num > maxNum)
            throw new RuntimeException("Buffer num too large");

        this.loadPage(num);
    }

    public synchronized char[] loadPage(int num) throws Exception
    {
        return this.loadPage(num, true);
    }

    public char[] loadPage(int num, boolean preload) throws Exception
    {
        synchronized (this)
        {

            // Checked only when preloading: block num must start before the last byte, e.g. num 2
            // with bufferSize 3072 needs a length of at least 6145.
            if (bufferSize * num > length - 1 && preload)
            {
                throw new EOFException();
            }
            // Polls every 200 ms until the preloader unregisters itself, so currentPage is never
            // taken while a load is still writing it.
            for (; getPreloader() != null;)
                Thread.sleep(200);
            TextPage p = getCurrentPage();
            // A matching preloaded page is taken and the slot cleared; otherwise the block is read
            // and decoded on this thread.
            if (p != null && num == p.index)
            {
                this.page = p;
                setCurrentPage(null);
            }
            else
            {
                this.page = new TextPage(num, bufferSize);
                this.page.load();
            }
            if (preload)
            {
                // The preloader registers itself in its constructor, before start, so the next
                // loadPage waits for it even if the thread has not begun running.
                PreloadThread preloadThread = new PreloadThread(num + 1, bufferSize);
                preloadThread.setPriority(Thread.MIN_PRIORITY + 1);
                preloadThread.start();
            }
            return this.page.chars;
        }
    }

    public synchronized int getPosition()
    {
        int ret = 0;
        if (this.page != null)
        {
        	try {
				// UTF-16 codes give a byte offset at two bytes per char: block 2, char 100 with
				// bufferSize 3072 is 2*3072 + 200 = 6344. Other codes put the block in the high
				// bits and the char index in the low 16, e.g. (2<<16) + 100 = 131172; a negative
				// cursor adds nothing.
				if (encodingType == 7 || encodingType == 8)
				{
					ret = this.page.index * bufferSize + this.position * 2;
				} else {
					ret = this.page.index << 16;
					if (this.position > 0)
						ret += this.position;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return ret;
    }

    public synchronized int setPosition(int position)
    {
        int buffNum;
        // Inverse of getPosition: 131172 splits into block 2, char 100, and 6344 with bufferSize
        // 3072 into block 2, char 200/2 = 100.
        if (encodingType != 7 && encodingType != 8)
        {
            this.position = position & 0x0000FFFF; // 低16位
            buffNum = position >> 16; // 高16位
        }
        else
        {
            buffNum = position / bufferSize;
            this.position = (position % bufferSize) / 2;
        }
        
        int maxNum = length / bufferSize;
        if (length % bufferSize == 0)
            --maxNum;
        
        // Out-of-range blocks are clamped to the first or last block, and the char index to the
        // loaded page; the return value is the argument, not the clamped result.
        if (buffNum < 0)
            buffNum = 0;
        else if (buffNum > maxNum)
            buffNum = maxNum;
        
        try
        {
            this.loadBuffer(buffNum);
            if (this.position < 0)
                this.position = 0;
            else if (this.position >= this.page.getChars().length)
                this.position = this.page.getChars().length - 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * For codes other than 7 and 8, the char cursor is scaled to an approximate byte offset: with
     * bufferSize 3072 and a 1536-char page, cursor 99 gives (100*3072)/1536 = 200, capped at 3071,
     * plus index*3072.
     */
    public synchronized int getCharOffset()
    {
        int position = 0;
        if (encodingType != 7 && encodingType != 8)
        {
        if (page != null && page.getChars() != null && page.getChars().length > 0)
            position = this.page.index * bufferSize + Math.min((this.position + 1) * bufferSize / this.page.getChars().length, bufferSize - 1);
        }
        else
            position = getPosition();
        return position;
    }

    public synchronized void setCharOffset(int offset)
    {
        if (encodingType != 7 && encodingType != 8)
        {
            // Out-of-range buffers are clamped to the first and last, as in setPosition.
            int buffNum = Math.max(0, Math.min(offset / bufferSize, (length - 1) / bufferSize));
            try
            {
                this.loadBuffer(buffNum);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Scales the byte offset within the block to a char index: offset 200 in a 1536-char
            // page with bufferSize 3072 gives 200*1536/3072 = 100.
            this.position = (offset % bufferSize) * this.page.getChars().length / bufferSize;
            if (this.position < 0)
                this.position = 0;
            else if (this.position >= this.page.getChars().length)
                this.position = this.page.getChars().length - 1;
        }
        else
            setPosition(offset);
    }

    /**
     * Unpacks the position as setPosition does. Any block past the last counts as the end; on the
     * last block, the char index is compared with the char count of the page currently loaded.
     */
    public boolean isAtEnd(int bufferAndOffset)
    {
        int bufferNum;
        int bufferOffset;
        if (encodingType == 7 || encodingType == 8)
        {
            bufferNum = bufferAndOffset / bufferSize;
            bufferOffset = (bufferAndOffset % bufferSize) / 2;
        }
        else
        {
            bufferOffset = bufferAndOffset & 0x0000FFFF; // 低16位
            bufferNum = bufferAndOffset >> 16; // 高16位
        }
        int lastBuffer = length / bufferSize;
        if (length % bufferSize == 0)
            --lastBuffer;
        return bufferNum > lastBuffer || (bufferNum == lastBuffer && page != null && bufferOffset >= (page.getChars().length - 1));
    }

    public boolean isAtStart(int bufferAndOffset)
    {
        int bufferNum;
        int bufferOffset;
        if (encodingType == 7 || encodingType == 8)
        {
            bufferNum = bufferAndOffset / bufferSize;
            bufferOffset = (bufferAndOffset % bufferSize) / 2;
        }
        else
        {
            bufferOffset = bufferAndOffset & 0x0000FFFF; // 低16位
            bufferNum = bufferAndOffset >> 16; // 高16位
        }
        // True only when both the block and the char index are zero or below.
        return bufferNum <= 0 && bufferOffset <= 0;
    }

    /**
     * Preload a right next page
     * 
     */
    private static class PreloadThread extends Thread
    {

        /**
         * Loads one block on its own thread and publishes it as currentPage; after an IOException
         * it unregisters without publishing, so loadPage then reads the block itself.
         */
        private TextPage page;

        public PreloadThread(int num, int size)
        {
            this.setPage(new TextPage(num, size));
            setPreloader(this);
        }

        @Override
        public void run()
        {
            try
            {
                this.getPage().load();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setPreloader(null);
                return;
            }
            setCurrentPage(this.getPage());
            setPreloader(null);
        }

        /**
         * @return the page
         */
        public synchronized TextPage getPage()
        {
            return this.page;
        }

        /**
         * @param page
         *          the page to set
         */
        public synchronized void setPage(TextPage page)
        {
            this.page = page;
        }
    }

    /**
     * Non-null from the moment a preload thread is constructed until it finishes; loadPage polls
     * it.
     */
    private static PreloadThread preloader = null;

    /**
     * 
     * 一页数据
     * 
     */
    public static class TextPage implements BufferCallback
    {

        /**
         * Block number; the byte offset read is index * bufferSize.
         */
        volatile int index;

        volatile int size;

        private char[] chars;

        /**
         * Shared by all pages: set when source.read returns -1 and cleared by onDataRead, which
         * ends the polling loop in load.
         */
        private static volatile boolean waiting = false;

        public TextPage(int index, int size)
        {
            this.index = index;
            this.size = size;
        }

        public void load() throws IOException
        {
            byte[] buff = new byte[this.size];
            
            // Registers this page as the receiver of asynchronously delivered data before reading,
            // so onDataRead fills this page's chars.
            source.setCallback(this);
            
            boolean umd = (textMode == MODE_UMD);
            // Codes 0, 1 and 6 are the multi-byte encodings whose block edges are adjusted by
            // splitPageBytes.
            boolean utf8orgbk = (textMode == MODE_TXT && (encodingType == 0 || encodingType == 1 || encodingType == 6));
            
            int ret = -1;
            // A jump of more than one block past loadedBufferNum can find no cached carry for this
            // block; index is changed inside the loop so that splitPageBytes and read use the
            // block being processed, and it is restored to currIndex afterwards.
            if((utf8orgbk) && (index - loadedBufferNum) > 1)
            {
                
                boolean alreadyRead = bufferCache.containsKey(String.valueOf(index));
                int currIndex = index;
                // 本块开头的字节未缓存时，先读上一块以取得被截断的字节
                if(alreadyRead == false)
                    index--;
                buff = null;
                byte[] buf = new byte[this.size];
                for(int k = 0; k < (alreadyRead ? 1 : 2); k++)
                {
                    ret = source.read(buf, index * bufferSize, buf.length);
                    buff = splitPageBytes(buf);
                    buf = new byte[this.size];
                    index++;
                }
                index = currIndex;
            }
            else
            {
                ret = source.read(buff, index * bufferSize, buff.length);
                if(utf8orgbk)
                {
                    buff = splitPageBytes(buff);
                    if(index > loadedBufferNum)
                        loadedBufferNum = index;
                }
            }
            
            // -1 means the data arrives through onDataRead; load blocks, polling every 500 ms,
            // until that callback clears waiting.
            if (ret != -1)
            {
                String data;
                if (umd)
                    data = TextDecoder.decodeByType(buff, -1);
                else
                    data = TextDecoder.decodeByType(buff, encodingType);
                // 去除前后空格
                data = data.trim();
                // After trimming, the char count can be below the decoded length, and cursor
                // positions refer to the trimmed text.
                char[] charBuffer = data.toCharArray();
                this.setChars(charBuffer);
            }
            else
            {
                waiting = true;
                while (waiting)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns this block's bytes with its cached carry prepended and without any trailing
         * bytes of an unfinished multi-byte char; unless already cached, the removed bytes are
         * stored under index + 1 for the next block.
         */
        private byte[] splitPageBytes(byte[] buff)
        {
            if(bufferCache.containsKey(String.valueOf(index)))
            {
                byte[] bs = (byte[]) bufferCache.get(String.valueOf(index));
                if(bs != null)
                {
                    byte [] temp = new byte[buff.length + bs.length];
                    System.arraycopy(bs, 0, temp, 0, bs.length);
                    System.arraycopy(buff, 0, temp, bs.length, buff.length);
                    buff = temp;
                }
            }
            
            // If the next block's carry is already cached, the same number of bytes is dropped
            // from the end, so bytes already carried forward are not decoded here too.
            boolean containsNextBufferCache = bufferCache.containsKey(String.valueOf(index + 1));
            if(containsNextBufferCache)
            {
                byte[] bs = (byte[])bufferCache.get(String.valueOf(index + 1));
                if(bs != null)
                {
                    int buflen = buff.length - bs.length;
                    if(buflen > 0)
                    {
                        byte[] result = new byte[buflen];
    
                        System.arraycopy(buff, 0, result, 0, buflen);
                        return result;
                    }
                }
            }
            
            int offset = buff.length;
            
            int b4 = 0;
            
            // GBK/GB2312: walks back over bytes at or above 0x7f and carriage returns until it
            // reaches an ASCII byte. Example: a block ending 41 B0 A1 B2 keeps everything through
            // 41 and carries B0 A1 B2. At least one byte is kept.
            if(encodingType == 0 || encodingType == 1)
            {
                for (; offset > 1; offset--)
                {
                    b4 = buff[offset - 1] & 0xff;
                    if (b4 < 0x7f && b4 != '\r')
                        break;
                    /**
                     * 全角逗号（0xA3 0xAC）的两个字节保留在本块，不拆开
                     * */
                    else if (b4 == 0xAC && (buff[offset - 2] & 0xff) == 0xA3)
                        break;
                }
            }
            else if(encodingType == 6)//UTF-8
            {
                int b1,b2,b3;
                if(offset > 0)
                {
                    for(;offset > 3; offset--)
                    {
                        b1 = (buff[offset - 1] & 0xFF);
                        if((b1 & 0x7F) == b1)
                            break;
                        b2 = (buff[offset - 2] & 0xFF);
                        b3 = (buff[offset - 3] & 0xFF);
                        
                        if(((b2 & 0xDF) == b2 && (b1 & 0xBF) == b1) || ((b3 & 0xEF) == b3 && (b2 & 0xBF) == b2 && (b1 & 0xBF) == b1))
                            break;
                    }
                }
            }
            
            // dif is the number of bytes cut; with no cut the bytes are returned untrimmed and
            // nothing is cached.
            int dif = buff.length - offset;
            int loadedBufferIndex = index + 1;
            if(offset == 0 || dif <= 0)
            {
                return buff;
            }
            else
            {
                byte[] result = new byte[offset];
                System.arraycopy(buff, 0, result, 0, offset);
                if(!containsNextBufferCache)
                {
                    byte[] temp = new byte[dif];
                    System.arraycopy(buff, offset, temp, 0, dif);
                    bufferCache.put(String.valueOf(loadedBufferIndex), temp);
                }
                return result;
            }
        }

        /**
         * Decodes the delivered bytes the same way load does and releases the polling loop in
         * load.
         */
        @Override
        public void onDataRead(byte[] data, int offset, int len)
        {
            boolean umd = (textMode == MODE_UMD);
            String originalText;
            if (umd)
                originalText = TextDecoder.decodeByType(data, -1);
            else
                originalText = TextDecoder.decodeByType(data, encodingType);
            // 去除前后空格
            originalText = originalText.trim();
            char[] charBuffer = originalText.toCharArray();
            this.setChars(charBuffer);
            waiting = false;
        }

        public synchronized char[] getChars()
        {
            return this.chars;
        }

        private synchronized void setChars(char[] chars)
        {
            this.chars = chars;
        }
    }

    /**
     * @return the currentPage
     */
    public synchronized static TextPage getCurrentPage()
    {
        // The static synchronized accessors lock the class, so the preloader thread and readers
        // see the same currentPage and preloader.
        return currentPage;
    }

    /**
     * @param currentPage
     *          the currentPage to set
     */
    public synchronized static void setCurrentPage(TextPage currentPage)
    {
        PageReader.currentPage = currentPage;
    }

    /**
     * @return the preloader
     */
    public synchronized static PreloadThread getPreloader()
    {
        return preloader;
    }

    /**
     * @param preloader
     *          the preloader to set
     */
    public synchronized static void setPreloader(PreloadThread preloader)
    {
        PageReader.preloader = preloader;
    }
}
