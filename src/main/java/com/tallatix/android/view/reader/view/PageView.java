/*
 * Renders book pages as bitmaps and turns touches and keys into page flips, chapter jumps,
 * purchases, bookmark toggles, menus and text selection. The owning BookActivity supplies the
 * reader session (current, previous and next page), the renderer's paints and metrics, and the
 * settings. drawPages draws the three neighbouring pages over a shared background bitmap and hands
 * them to pageAnimation; subclasses implement updatePageView and onSettingsChanged to show the
 * result. Flags such as isTouchDown, isPageDragging and the various "pressed" booleans are set on
 * ACTION_DOWN, then read and cleared on MOVE and UP. Button rectangles stored while a page is
 * drawn are the same ones the touch handler hit-tests. createPageBitmaps must have run, usually
 * through refreshPageSettings, before any page is drawn, because every page bitmap is drawn over
 * the background.
 */
package com.tallatix.android.view.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.PopupWindow;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.view.dialog.BookBulkBuyDialog;
import com.tallatix.android.view.dialog.BuyDialog;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.advert.AdvertBlock;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.advert.ClickableBlock;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.PageLine;
import com.tallatix.android.view.reader.advert.SelectionRange;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.android.view.reader.cache.ChapterUpdateManager;
import com.tallatix.android.view.reader.view.animation.PageAnimation;
import com.tallatix.xiangcunread.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply the on-screen presentation through updatePageView and onSettingsChanged. This
 * base class owns the page bitmaps, the shared gesture state and the popups for bookmark pulling
 * and text selection.
 */
public abstract class PageView extends GLSurfaceView {

    // 背景图片
    public Bitmap background = null;
    // 书签图片
    public Bitmap bookmark = null,bookmarkNight = null, bookmarkDay = null;
    // 按键翻页时模拟触点的边距
    public int touchMargin = AppUtils.dpToPx(48);
    // 时间格式化工具
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    // 是否按下返回键
    public boolean backKeyPressed = false;
    // 翻页方向是否已确定
    public boolean isDirectionLocked = false;
    // 是否在翻页中
    public boolean isFlipping = false;
    // 正文页是否点击中间区域
    public boolean isBookmarkTouched = false;
    // 是否处于中间触区
    public boolean isCenterTapped = false;
    // 是否点击书签区域
    public boolean isBookmarkAreaTouched = false;
    // 是否正在下拉书签菜单
    public boolean isMenuDragging = false;
    // 是否处于页面拖动
    public boolean isPageDragging = false;
    // 是否已触摸界面(触摸界面后，可进行拖动)
    public boolean isTouchDown = false;
    // 无可翻页面，需跳转章节
    public boolean isFlipPending = false;
    // 跳转章节的方向
    public boolean isNextPending = true;
    // 翻页方向是否为下一页
    public boolean isNextPage = false;

    // 按键模拟翻页中
    private boolean isLeftFlipForced = false;
    public boolean isTouchEnabled = true;
    protected int currentIndex = -1;
    // 按下触摸移动最小距离
    public int touchSlop = AppUtils.dpToPx(10);
    boolean isManualRefresh = false;
    // 长按时间
    private final int longPressTimeout = 1000;
    // 按下时X坐标
    public float downX = 0;
    // 按下时Y坐标
    public float downY = 0;
    // 抬起时X坐标
    public float touchX = 0;
    // 抬起时Y坐标
    public float touchY = 0;
    // 最后触摸事件
    public MotionEvent lastEvent;
    // 顶部分割线到页面内容顶部距离
    public static float contentBottom;
    //弹出框
    private PopupWindow selectPopup,menuPopup;
    //文字选择菜单
    private TextSelectView selectView;
    //拖动行为菜单
    private BookmarkPullView menuView;

    /**
     * The context must be a BookActivity, because the constructor casts it and every later method
     * reaches settings, session and renderer through that activity. Both bookmark images are
     * decoded here, but bookmark itself stays null until refreshPageSettings picks one for the
     * current day or night mode.
     */
    public PageView(Context context) {
        super(context);
        // GLSurfaceView skips its own drawing by default. Clearing the will-not-draw flag lets
        // this view receive normal draw calls.
        setWillNotDraw(false);
        activity = (BookActivity) context;
        bookmarkDay= BitmapFactory.decodeResource(getResources(), R.drawable.book_mark);
        bookmarkNight = BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_n);
    }

    protected CallBackInterface callBack;

    /**
     * Reapplies reader settings: it logs an event for the flip model, picks the bookmark image,
     * resets the touch distances, rebuilds the background and page bitmaps, then notifies the
     * subclass. Any exception is printed and swallowed, so a failure part way leaves the earlier
     * steps applied.
     */
    public void refreshPageSettings() {
        // createPageBitmaps runs before onSettingsChanged, so the subclass hook already sees the
        // new background and page bitmaps.
        try{
            // 更新翻页模式
            switch (activity.getSettings().getFlipPageModel()) {
                // Only flip models 0, 1 and 3 have their own event name. Model 2 and any other
                // value fall into the default case and log the same event as model 1.
                case 0:
                    EventTracker.track("reader_pageTurning_fangZhen");
                    break;
                case 1:
                    EventTracker.track("reader_pageTurning_zuoYou");
                    break;
                case 3:
                    EventTracker.track("reader_pageTurning_none");
                    break;
                default:
                    EventTracker.track("reader_pageTurning_zuoYou");
                    break;
            }
            //更新书签
            if(activity.getSettings().isNightMode()){
                // isBookmarkTap and drawBookmark read this field, so they show the night image
                // only after this method has run in night mode.
                bookmark = bookmarkNight;
            }else{
                bookmark = bookmarkDay;
            }
            // 更新按键翻页边距
            touchMargin = AppUtils.dpToPx(48);
            // 更新最小不敏感区
            touchSlop = AppUtils.dpToPx(10);
            // 初始化背景并绘制页面
            createPageBitmaps();
            // 更新界面配置
            onSettingsChanged();
        }catch (Exception e){
            // Errors are printed only. The caller gets no signal that the bitmaps may not have
            // been rebuilt.
            e.printStackTrace();
        }
    }
    //页面bitmap
    public Bitmap nextPage, prevPage, currentPage;
    /**
     * Builds the page background for the current theme and derives currentPage, nextPage and
     * prevPage from it. Every later page draw starts by painting this background, so it must exist
     * before drawPages or drawChapter is called.
     */
    public void createPageBitmaps() {
        // The old background is recycled first. Its size or theme may have changed, and keeping
        // both alive would double the bitmap memory.
        try {
            // 销毁已存在的背景
            recycleBackground();
            // 创建背景并将其设置为背景颜色
            background = Bitmap.createBitmap((int) activity.getRenderer().pageWidth, (int) activity.getRenderer().pageHeight, Bitmap.Config.ARGB_4444);
            // The background is created at the renderer's page size in ARGB_4444, which uses two
            // bytes per pixel. For a 1080 x 1920 page that is about 4 MB per bitmap.
            Canvas backgroundCanvas = new Canvas(background);
            // Night mode always uses palette row 6 and ignores the chosen theme. textPaint is set
            // to the same colour, and textPaint is the paint later handed to advert drawing.
            if (activity.getSettings().isNightMode()) {
                Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                backgroundPaint.setTextAlign(Paint.Align.LEFT);
                backgroundPaint.setColor(ThemeColors.colors[6][0]);
                backgroundCanvas.drawRect(0, 0, (int) activity.getRenderer().pageWidth, (int) activity.getRenderer().pageHeight, backgroundPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setColor(ThemeColors.colors[6][0]);
            } else {
                // Themes 1 to 3 take their first palette entry as a drawable resource id and draw
                // it as a picture. Themes 0, 4 and 5 take it as a solid colour. Any other theme
                // leaves the background transparent.
                int themeStyle = activity.getSettings().getTheme();
                switch (themeStyle) {
                    case 1:
                    case 2:
                    case 3:
                        // 图片主题：背景图缩放到页面大小
                        Bitmap bg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                ThemeColors.colors[themeStyle][0]), (int) (activity.getRenderer().pageWidth),
                                (int) (activity.getRenderer().pageHeight), false);
                        backgroundCanvas.drawBitmap(bg, 0, 0, bitmapPaint);
                        // The scaled copy is only needed while it is drawn onto the background, so
                        // it is recycled right after drawing.
                        if (bg != null) {
                            bg.recycle();
                        }
                        break;
                    case 0:
                    case 4:
                    case 5:
                        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        bgPaint.setTextAlign(Paint.Align.LEFT);
                        bgPaint.setColor(ThemeColors.colors[themeStyle][0]);
                        backgroundCanvas.drawRect(0, 0, (int) activity.getRenderer().pageWidth, (int) activity.getRenderer().pageHeight, bgPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        textPaint.setColor(ThemeColors.colors[themeStyle][0]);
                        break;
                    // For an unknown theme nothing is drawn and textPaint keeps its earlier
                    // colour.
                    default:
                        break;
                }
            }
            // 复制背景到页面
            currentPage = Bitmap.createBitmap(background);
            nextPage = Bitmap.createBitmap(background);
            prevPage = Bitmap.createBitmap(background);
            //系统垃圾回收
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制页面
     * @param forced 是否先刷新会话数据
     * @throws Exception 当前页不存在
     */
    public synchronized void drawPages(boolean forced) throws Exception {
        // When forced is true, the session reloads before any page is read, so the pages drawn
        // here reflect fresh session data. The method is synchronized with the other draw methods
        // because all of them write into the same shared bitmaps.
        if (forced) {
            activity.getReaderSession().reload();
        }
        ChapterPage2 currentChapter, prevChapter, nextChapter;
        currentChapter = activity.getReaderSession().getCurrentPage();
        // A missing current page is the only case treated as fatal. Callers such as the touch
        // handler catch this exception and skip the redraw.
        if (currentChapter == null) {
            throw new Exception();
        }
        currentPage = drawChapter(currentChapter, currentPage);
        // If drawing the current chapter failed, drawChapter returned null. The plain background
        // is then shown in its place, so the animation never receives a null current page.
        Bitmap current = currentPage == null ? background : currentPage;

        Bitmap next;
        // The next and previous pages are optional. When the session returns null, drawChapter
        // returns null and nextPage or prevPage becomes null, which flipTo later treats as "no
        // page this way" and marks a chapter jump.
        try {
            nextChapter = activity.getReaderSession().getNextPage();
            nextPage = drawChapter(nextChapter, nextPage);
            next = nextPage;
        } catch (Exception e) {
            e.printStackTrace();
            next = null;
        }
        // A missing neighbour is shown as blank background, so the animation always has three
        // bitmaps.
        if (next == null) {
            next = background;
        }

        // Mirrors the next-page step for the previous page, with the same fallback to the
        // background.
        Bitmap prev = null;
        try {
            prevChapter = activity.getReaderSession().getPrevPage();
            prevPage = drawChapter(prevChapter, prevPage);
            prev = prevPage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (prev == null) {
            prev = background;
        }
        // 更新页面画廊
        pageAnimation.setPages(current, prev, next);
        // 更新View
        updatePageView(true);
    }

    /**
     * Draws the given page into the shared currentPage bitmap and returns it. The visible current
     * page's pixels are overwritten until the next drawPages.
     */
    public synchronized Bitmap getChapterBitmap(ChapterPage2 chapterPage){
        Bitmap currentPage = drawChapter(chapterPage,this.currentPage);
        return currentPage;
    }

    /**
     * Renders a page with a selection highlight onto a new bitmap made from the background,
     * leaving the three cached page bitmaps untouched. Returns null when the page is null or any
     * drawing step throws.
     */
    public synchronized Bitmap renderHighlight(ChapterPage2 chapterPage, SelectionRange rangePosition) {
        Bitmap outBitmap = null;
        if (chapterPage != null) {
            try {
                // A separate bitmap is used so the highlight view can be discarded by simply
                // redrawing the normal pages.
                Bitmap bitmap = Bitmap.createBitmap(background);
                Canvas canvas = new Canvas(bitmap);
                drawBackground(canvas);
                PageLine pageLine;
                // The highlight rectangles are painted before the title and text lines, so the
                // glyphs end up on top of the coloured band.
                drawHighlight(canvas, chapterPage, rangePosition);
                // 绘制章节标题
                drawChapterTitle(canvas, chapterPage);
                int lineCount = chapterPage.getLineCount();
                Paint paint = activity.getRenderer().textPaint;
                for (int i = 0; i < lineCount; i++) {
                    pageLine = chapterPage.getLine(i);
                    if (pageLine != null) {
                        // A line whose first block is an AdvertBlock is treated as a whole advert
                        // line and drawn by the block itself. Any other line draws its own text
                        // with the renderer's text paint.
                        if (pageLine.getBlocks().get(0) instanceof AdvertBlock){
                            // 绘制广告
                            AdvertBlock advertBlock = (AdvertBlock) pageLine.getBlocks().get(0);
                            advertBlock.drawAdvert(canvas, bitmapPaint, textPaint, activity, chapterPage);
                        }else{
                            // 绘制行
                            pageLine.draw(canvas, paint);
                        }
                    }
                }
                // 绘制页脚
                drawPageFooter(canvas, chapterPage);
                // 绘制书签
                drawBookmark(canvas, chapterPage);
                // The bitmap is returned only when every step succeeded. An exception leaves
                // outBitmap null.
                outBitmap = bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return outBitmap;
        }
        return null;
    }


    /**
     * 绘制章节页面
     * @param chapterPage 章节信息
     * @param currentPage 被绘制的页面
     * @return Bitmap
     */
    public synchronized Bitmap drawChapter(ChapterPage2 chapterPage,Bitmap currentPage){
        // Paints a page into the given bitmap and returns that bitmap, or a new one built from the
        // background when it was null. The result is null in two cases: the page itself is null,
        // or any drawing step throws.
        if (chapterPage != null) {
            try {
                // If a previous draw had failed, the bitmap is null at this point, so a fresh one
                // is made from the background.
                if (currentPage == null) {
                    // 页面不存在时由背景复制创建
                    currentPage = Bitmap.createBitmap(background);
                }
                Canvas canvas = new Canvas(currentPage);
                // 绘制背景
                drawBackground(canvas);
                // Chapter number 0 is drawn as the book cover. Every other chapter goes through
                // drawPage, which further branches on chapter type.
                if(chapterPage.getChapterInfo().getChapterNum() == 0){
                    // 绘制封面
                    drawCover(chapterPage, canvas);
                }else {
                    // 绘制书页
                    drawPage(canvas, chapterPage);
                }
            } catch (Exception e) {
                // Returning null here makes drawPages fall back to the background and makes flipTo
                // see no page in that direction.
                e.printStackTrace();
                currentPage = null;
            }
            return currentPage;
        }
        return null;
    }

    /** 绘制封面 */
    private void drawCover(ChapterPage2 page, Canvas canvas) {
        BookInfo bookInfo = activity.getReaderSession().getBookInfo();
        String title = AppUtils.toFullWidth(page.getTitle());
        List<String> titleLines = new ArrayList<>();
        // Capacity is how many 18 dp glyphs fit in 80% of the page width. For a 1080 px page at 3x
        // density that is 864 / 54 = 16 characters.
        int charPerLine = (int) ((activity.getRenderer().pageWidth * 0.8f) / AppUtils.dpToPx(18));
        int maxLine = 3;
        // Titles of 8 characters or fewer are always laid out as if 8 wide, which fixes their
        // size. Longer titles use their own length, capped at the capacity.
        if (title.length() > 8) {
            charPerLine = title.length() <= charPerLine ? title.length() : charPerLine;
        } else {
            charPerLine = 8;
        }

        // The title is cut into at most three lines of charPerLine characters. If text remains
        // after the third cut, the remainder is not drawn.
        for (int i = 0; i < maxLine; i++) {
            if (title.length() <= charPerLine) {
                titleLines.add(title);
                break;
            }
            titleLines.add(title.substring(0, charPerLine));
            title = title.substring(charPerLine);
        }
        // The text size makes one full line span 80% of the page width. For example, 864 px over 8
        // characters gives 108 px glyphs.
        float titleTextSize = (activity.getRenderer().pageWidth * 0.8f) / charPerLine;
        activity.getRenderer().coverPaint.setTextSize(titleTextSize);
        float drawPoint = 1f;
        float offset = 0.0f;
        // A single line is centred on the page. Several lines are left-aligned at 10% of the
        // width, matching the 80% span.
        if (titleLines.size() == 1) {
            activity.getRenderer().coverPaint.setTextAlign(Paint.Align.CENTER);
            drawPoint = activity.getRenderer().pageWidth / 2;
            offset = 0.5f;
        } else {
            activity.getRenderer().coverPaint.setTextAlign(Paint.Align.LEFT);
            drawPoint = (activity.getRenderer().pageWidth * 0.1f);
        }
        // Lines are stacked upward, so the last title line always sits on the baseline at a
        // quarter of the page height. Earlier lines sit one text size plus 5 dp higher each.
        for (int i = 0; i < titleLines.size(); i++) {
            canvas.drawText(titleLines.get(i),
                    drawPoint, activity.getRenderer().pageHeight / 4 -
                            (titleLines.size()-1 - i) * (titleTextSize + AppUtils.dpToPx(5)),
                    activity.getRenderer().coverPaint);
        }

        //作者
        float authorTextSize = (activity.getRenderer().pageWidth * 0.7f) / 14;
        // The author is centred at 70% of the width divided into 14-character lines. The same list
        // object is reused for these lines after being cleared.
        activity.getRenderer().coverPaint.setTextAlign(Paint.Align.CENTER);
        activity.getRenderer().coverPaint.setTextSize(authorTextSize);
        titleLines.clear();
        String author;
        // The author name is cut into 14-character chunks. The loop stops once 14 or fewer remain,
        // and that remainder becomes the last line.
        for (author = AppUtils.toFullWidth(bookInfo.getBookAuthor()); author.length() > 14; author = author.substring(14)) {
            titleLines.add(author.substring(0, 14));
        }
        titleLines.add(author);
        // Author lines start one author size below the title baseline and step down by 1.8 author
        // sizes each.
        for (int i = 0; i < titleLines.size(); i++) {
            canvas.drawText(titleLines.get(i),
                    activity.getRenderer().pageWidth / 2,
                    activity.getRenderer().pageHeight / 4 +
                            titleTextSize * (1 - offset) + authorTextSize + i * (authorTextSize * 1.8f),
                    activity.getRenderer().coverPaint);
        }

        //版权
        float copyrightTextSize = (activity.getRenderer().pageWidth * 0.8f) * 0.8f / 17;
        activity.getRenderer().coverPaint.setTextAlign(Paint.Align.LEFT);
        activity.getRenderer().coverPaint.setTextSize(copyrightTextSize);
        ArrayList<String> copyright = new ArrayList<>();
        if (bookInfo.getBookTotalSize() != 0 && bookInfo.getBookTotalSize() > 0) {
            copyright.add("字数：" + formatWordCount(bookInfo.getBookTotalSize()));
        }
        if (!TextUtils.isEmpty(bookInfo.getBookCopyrightOwner())) {
            copyright.add(bookInfo.getBookCopyrightOwner());
        }
        // These two lines are fixed distribution and rights notices, printed on every cover.
        copyright.add("本书由星河书苑进行电子版制作与发行");
        copyright.add("版权所有 · 侵权必究");
        for (int i = 0; i < copyright.size(); i++) {
            canvas.drawText(copyright.get(i), activity.getRenderer().pageGap,
                    (float) (activity.getRenderer().pageHeight * 2 / 3 + i * copyrightTextSize * 1.5),
                    activity.getRenderer().coverPaint);
        }
        activity.getRenderer().coverPaint.setTextSize((float) (copyrightTextSize * 1.2));
        canvas.drawText("版权信息", activity.getRenderer().pageGap, activity.getRenderer().pageHeight * 2 / 3 - copyrightTextSize * 3, activity.getRenderer().coverPaint);
        activity.getRenderer().coverPaint.setTextAlign(Paint.Align.CENTER);
        // The logo is decoded on every cover draw and recycled straight after. A null decode skips
        // the logo silently.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_cover);
        // The SRC_IN filter recolours the logo's opaque pixels to the paint's current colour, so
        // the logo follows the cover text colour. The filter stays on coverPaint afterwards.
        activity.getRenderer().coverPaint.setColorFilter(new PorterDuffColorFilter(activity.getRenderer().coverPaint.getColor(), PorterDuff.Mode.SRC_IN));
        if (logo != null) {
            canvas.drawBitmap(logo, (activity.getRenderer().pageWidth - logo.getWidth()) / 2, activity.getRenderer().pageHeight - logo.getHeight() - activity.getRenderer().pageGap, activity.getRenderer().coverPaint);
            logo.recycle();
        }

    }

    /**
     * Integer division and the "+ 1" both run before the string concatenation. For example, 25000
     * gives 2 + 1 = 3 and yields "3" followed by the ten-thousand unit, and 9999 gives "1".
     */
    private String formatWordCount(int wordCount) {
        return wordCount / 10000 + 1 + "万";
    }

    /**
     * 绘制背景
     * @param canvas 画布
     */
    private void drawBackground(Canvas canvas) {
        // Every page draw starts with this, so a bitmap being reused is fully covered before new
        // content is drawn.
        canvas.drawBitmap(background, 0.0f, 0.0f, bitmapPaint);
    }

    /**
     * 绘制书页
     * @param canvas 画布
     * @param page 书页
     */
    private void drawPage(Canvas canvas, ChapterPage2 page) {
        // Dispatches on page shape: a page made of one clickable block is drawn as media, then buy
        // pages (type 2) and no-network pages (type 3) get their own screens, and all other pages
        // draw title, lines, optional advert, refresh button, footer and bookmark in that order.
        ArrayList<PageLine> pageLines = page.getLines();
        // 绘制点击块
        if (pageLines.size() == 1 && pageLines.get(0).getBlockCount() == 1 && pageLines.get(0).getBlock(0) instanceof ClickableBlock) {
            // The clickable block draws itself across the whole page, and only the bookmark is
            // added on top; no title or footer.
            ClickableBlock block = (ClickableBlock) pageLines.get(0).getBlock(0);
            block.drawMedia(canvas, activity.getRenderer().pageWidth, activity.getRenderer().pageHeight);
            // 绘制书签
            drawBookmark(canvas, page);
            return;
        }
        //购买页
        if (page.getChapterInfo().getChapterType() == 2) {
            // Buy pages draw their own title and footer inside drawBuyPage, so this method returns
            // straight after.
            drawBuyPage(canvas, page);
            return;
        }
        //无网页
        if (page.getChapterInfo().getChapterType() == 3) {
            // The no-network page has no footer or bookmark. The retry button rectangle is
            // recorded inside that method for hit-testing.
            drawNoNetPage(canvas, page);
            return;
        }
        // 绘制章节标题
        drawChapterTitle(canvas, page);
        // The title is drawn first because it updates contentBottom, which the buy page layout and
        // other content depend on.
        PageLine pageLine;
        int lineCount = page.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            pageLine = page.getLine(i);
            // Empty lines are skipped. A line whose first block is an advert is drawn by
            // drawParagraph instead of the text paint.
            if ((pageLine != null) && (pageLine.getBlockCount() > 0)) {
                // Only the first block is checked, so a line is drawn as an advert or as text,
                // never as a mix.
                if (pageLine.getBlocks().get(0) instanceof AdvertBlock){
                    // 绘制广告
                    drawParagraph(canvas, pageLine, page);
                }else{
                    // 绘制每行
                    pageLine.draw(canvas, activity.getRenderer().textPaint);
                }
            }
        }
        // 如果当前为广告页面且该页无广告则插入广告
        if (activity.isAdvertAndScreen() && !page.isAdvertPage()) {
            // 判断当前页面是否需要插入广告
            int textLimit = AppUtils.dpToPx(245);
            // The loop runs for i = 0 only, so only the first line's blocks are examined.
            for (int i = 0; i < 1; i++) {
                pageLine = page.getLine(i);
                for (int j = 0; j < pageLine.getBlocks().size(); j++) {
                    // An advert is inserted when any text block in that line has a y position
                    // below 245 dp. The inner loop stops at the first match, so at most one advert
                    // is drawn.
                    if ((pageLine.getBlocks().get(j) instanceof TextBlock) && (((PageBlock) pageLine.getBlocks().get(j)).getY() > textLimit)) {
                        // 绘制广告
                        AdvertBlock advertBlock = new AdvertBlock();
                        advertBlock.drawAdvert(canvas, bitmapPaint, textPaint, activity, page);
                        break;
                    }
                }
            }
        }
        // 章节状态为1时绘制刷新按钮
        if (page.getChapterInfo().getChapterStatus() == 1) {
            // A chapter status of 1 adds the manual refresh button and records its rectangle in
            // refreshRect.
            drawRefreshButton(canvas, page);
        }
        // 绘制页脚
        drawPageFooter(canvas, page);
        // 绘制书签
        drawBookmark(canvas, page);
    }
    /**
     * Assumes the line's first block is an AdvertBlock and lets it draw itself with this view's
     * bitmap and text paints.
     */
    public void drawParagraph(Canvas canvas, PageLine pl,ChapterPage2 page){
        AdvertBlock advertBlock = (AdvertBlock) pl.getBlocks().get(0);
        advertBlock.drawAdvert(canvas, bitmapPaint, textPaint, activity, page);
    }
    /**
     * 绘制购买页面
     */
    RectF buyButtonRect;
    /**
     * Hit rectangles and pressed flags for the buy page. drawBuyPage writes the rectangles,
     * onTouchEvent reads them and sets the flags, and the next redraw uses the flags to pick
     * pressed colours.
     */
    RectF wholeBuyRect;
    RectF batchBuyRect;
    Drawable autoBuyDrawable;
    /**
     * The chapter shown on the last drawn buy page. Purchase actions and reloadCurrentChapter read
     * its book id, chapter id and prices.
     */
    ChapterInfo buyChapter;
    /**
     * Set on ACTION_DOWN inside the buy button and cleared on UP or when the finger moves out. It
     * decides the button's pressed colour on redraw.
     */
    boolean isBuyPressed;
    boolean isBatchBuyPressed;
    boolean isWholeBuyPressed;
    boolean isAutoBuyPressed;
    /**
     * Draws the paid-chapter screen: a notice line, price with optional struck-out original price
     * and VIP icon, balance, an auto-buy toggle for per-chapter books, and one or two buttons.
     * Positions are built from contentBottom, which the drawChapterTitle call below sets, so that
     * call must come before the layout values are computed.
     */
    private void drawBuyPage(Canvas canvas, ChapterPage2 page) {
        // 绘制页脚
        drawPageFooter(canvas, page);
        // 绘制章节标题
        drawChapterTitle(canvas, page);
        // Saved in the field so the touch handler knows which chapter the buttons belong to.
        buyChapter = page.getChapterInfo();
        //是否整本购买
        boolean isWholeBook = buyChapter.getIsOnlyWhole() > 0 ? true : false;
        // All vertical positions hang off lineY, 30 dp below the title area. For example, with
        // contentBottom 400 px and 3x density, lineY is 490 and priceY is 835.
        int lingX = AppUtils.dpToPx(20);
        int lineY = (int) contentBottom + AppUtils.dpToPx(30);
        int priceY = lineY + AppUtils.dpToPx(115);
        int interval = AppUtils.dpToPx(15);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        Paint brushPaint = new Paint();
        brushPaint.setStrokeWidth(3);
        brushPaint.setTextSize(AppUtils.dpToPx(18));
        setH1TextColor(brushPaint);
        brushPaint.setAntiAlias(true);

        // The notice is centred by assuming a fixed count of full-width characters, 16 or 9, each
        // one text size wide, rather than by measuring the text.
        if (isWholeBook) {
            canvas.drawText("本书只支持全本购买，请购买后阅读",
                    AppUtils.getScreenWidth() / 2 - brushPaint.getTextSize() * 16f / 2,
                    lineY, brushPaint);
        } else {
            canvas.drawText("后续章节为付费章节",
                    AppUtils.getScreenWidth() / 2 - brushPaint.getTextSize() * 9f / 2,
                    lineY, brushPaint);
        }

        //价格、塔豆、原价
        brushPaint.setTextSize(interval);
        // The price label is taken to be three text sizes wide, so the price value starts right
        // after it.
        canvas.drawText("价格：", lingX, priceY, brushPaint);
        String wholePrice = "";
        // Whole-book pages show the whole-book price. Per-chapter pages show the chapter price
        // string.
        if (isWholeBook) {
            wholePrice = buyChapter.getWholePrice() + "";
        } else {
            wholePrice = buyChapter.getPrice();
        }
        setPriceColor(brushPaint);
        // The price is drawn in the price colour, then the paint goes back to the normal text
        // colour for the unit label.
        canvas.drawText(wholePrice, lingX + brushPaint.getTextSize() * 3, priceY, brushPaint);
        setH1TextColor(brushPaint);
        String doubleUnit = isWholeBook ? "塔豆(全本)" : "塔豆";
        // The unit label's x counts each price digit as half a text size. For a 45 px text size
        // and price "120", that is lingX + 45 x 4.5 + 2 dp.
        canvas.drawText(doubleUnit, lingX + brushPaint.getTextSize() * (3 + wholePrice.length() / 2f) + AppUtils.dpToPx(2), priceY, brushPaint);

        // The original price starts two intervals after the unit label, or five for whole-book
        // pages whose unit label is longer.
        float originPriceX = lingX + brushPaint.getTextSize() * (3 + wholePrice.length() / 2f) + AppUtils.dpToPx(2) + interval * 2 + AppUtils.dpToPx(5);
        String originPrice = buyChapter.getCostprice();
        if (isWholeBook) {
            originPriceX = lingX + brushPaint.getTextSize() * (3 + wholePrice.length() / 2f) + AppUtils.dpToPx(2) + interval * 5 + AppUtils.dpToPx(5);
            originPrice = buyChapter.getOnlyWholePrice() + "";
        }
        // A struck-out original price is shown in three cases: a per-chapter page with a cost
        // price, any VIP price, or a whole-book page whose list price exceeds its sale price.
        if ((!TextUtils.isEmpty(buyChapter.getCostprice()) && !isWholeBook) || buyChapter.getVipPrice() > 0 || (isWholeBook && buyChapter.getOnlyWholePrice() > buyChapter.getWholePrice())) {
            setH2TextColor(brushPaint);
            brushPaint.setTextSize(AppUtils.dpToPx(12));
            // 原价加删除线
            brushPaint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // setFlags replaces every flag on the paint, so anti-aliasing is turned off for this
            // strike-through text.
            canvas.drawText(originPrice + "塔豆", originPriceX, priceY - AppUtils.dpToPx(1), brushPaint);
            // A new paint is created so the strike-through flag and the 12 dp size do not carry
            // over to the later text; the normal text colour and anti-aliasing are set again.
            brushPaint = new Paint();
            brushPaint.setTextSize(interval);
            setH1TextColor(brushPaint);
            brushPaint.setAntiAlias(true);

        }


        // VIP图标
        if (buyChapter.getShowVipFlag() > 0) {
            // The VIP icon needs both the show flag and a positive VIP price. Its night variant is
            // used in night mode or theme 4.
            if (buyChapter.getVipPrice() > 0) {
                Drawable drawable = getResources().getDrawable(R.drawable.book_order_vip);
                if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
                    drawable = getResources().getDrawable(R.drawable.book_order_vip_night);
                }
                // The icon sits after the original price when one exists, which is counted as two
                // characters of unit plus half a text size per digit. Otherwise it sits at the
                // original price position.
                int left = (int) (originPriceX);
                if (!TextUtils.isEmpty(originPrice)) {
                    left = (int) (originPriceX + brushPaint.getTextSize() * (2 + originPrice.length() / 2f));
                }
                drawable.setBounds(left, priceY - AppUtils.dpToPx(10),
                        left + drawable.getMinimumWidth(),
                        priceY + drawable.getMinimumHeight() - AppUtils.dpToPx(10));
                drawable.draw(canvas);
            }
        }

        //余额
        String accountBean = buyChapter.getAccountTadou();
        // Balance values are used as given. A null value would be printed as the text "null" and
        // then throw at the length call below.
        String accountBond = buyChapter.getAccountTaquan();

        // The balance line sits one text size plus 10 dp below the price line.
        canvas.drawText("余额：" + accountBean + "塔豆+" + accountBond + "塔券", lingX,
                priceY + brushPaint.getTextSize() + AppUtils.dpToPx(10), brushPaint);
        brushPaint.setTextSize(AppUtils.dpToPx(11));
        setH2TextColor(brushPaint);
        // The note after the balance is placed by estimating the balance line's width: 7.5 fixed
        // characters plus half a 15 dp width per digit.
        canvas.drawText("（优先扣除塔券）", lingX + AppUtils.dpToPx(15) * (7.5f + (accountBean.length() + accountBond.length()) / 2f) + AppUtils.dpToPx(8), priceY + brushPaint.getTextSize()
                + AppUtils.dpToPx(10) + AppUtils.dpToPx(4), brushPaint);

        //自动购买下一章节
        if (PrefUtil.isAutoBuy(activity.getReaderSession().getBookInfo().getBookId())) {
            // The checked or unchecked look follows the per-book auto-buy preference, with night
            // variants for night mode or theme 4.
            autoBuyDrawable = getResources().getDrawable(R.drawable.book_order_auto_checked_long);
            if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
                autoBuyDrawable = getResources().getDrawable(R.drawable.book_order_auto_checked_night_long);
            }
        } else {
            autoBuyDrawable = getResources().getDrawable(R.drawable.book_order_auto_def_long);
            if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
                autoBuyDrawable = getResources().getDrawable(R.drawable.book_order_auto_def_night_long);
            }
        }
        // The drawable's natural size is used unscaled. Its height also pushes the buy buttons
        // down.
        int autoBuyWidth = autoBuyDrawable.getMinimumWidth();
        int autoBuyHeight = autoBuyDrawable.getMinimumHeight();

        // The toggle row sits two intervals plus 25 dp below the price line, and the drawable is
        // raised by 25 dp from there.
        float autoBuyY = priceY + interval * 2 + AppUtils.dpToPx(10) + AppUtils.dpToPx(15);
        // Whole-book pages skip the toggle. The drawable is still loaded above, and onTouchEvent
        // hit-tests its bounds either way.
        if (!isWholeBook) {
            autoBuyDrawable.setBounds(lingX, (int) autoBuyY - AppUtils.dpToPx(25), lingX + autoBuyWidth,
                    (int) autoBuyY + autoBuyHeight - AppUtils.dpToPx(25));
            autoBuyDrawable.draw(canvas);

            brushPaint.setTextSize(AppUtils.dpToPx(13));
            setH1TextColor(brushPaint);
            canvas.drawText("自动购买下一章节", lingX + AppUtils.dpToPx(14), (float) autoBuyY, brushPaint);
            setH2TextColor(brushPaint);
            canvas.drawText("（可在阅读器设置里取消）", lingX + AppUtils.dpToPx(12)
                    + brushPaint.getTextSize() * 8 + AppUtils.dpToPx(5), (float) autoBuyY, brushPaint);
        }

        //圆角矩形
        brushPaint.setStyle(Paint.Style.STROKE);
        // Buttons start 15 dp below the bottom of the toggle drawable's row, at a fixed 44 dp
        // height, spanning the screen width minus both side margins.
        brushPaint.setStrokeWidth(2);
        float buyBtnY = (int) autoBuyY + autoBuyHeight - AppUtils.dpToPx(30) + AppUtils.dpToPx(15);
        float buyBtnH = AppUtils.dpToPx(44);
        float buyBtnW = AppUtils.getScreenWidth() - lingX * 2;
        // Font metrics are taken before any size change in the branches below. They are used to
        // centre the button labels vertically.
        Paint.FontMetricsInt fontMetricsInt = brushPaint.getFontMetricsInt();
        // Whole-book pages have a single full-width button whose label depends on whether a
        // recharge is needed.
        if (isWholeBook) {
            //整本购买
            buyButtonRect = new RectF(lingX, buyBtnY, buyBtnW + lingX, buyBtnH + buyBtnY);
            // Only the outline paint's size changes here. The label drawn with paint uses this 16
            // dp size, while the metrics come from brushPaint.
            paint.setTextSize(AppUtils.dpToPx(16));
            brushPaint.setStrokeWidth(2);
            setButtonColor(paint, isBuyPressed);
            canvas.drawRoundRect(buyButtonRect, AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);
            paint.setStyle(Paint.Style.FILL);
            // When getNeedRecharge is positive, the button reads "recharge and buy" and its colour
            // comes from the recharge palette through setButtonColor.
            if (buyChapter.getNeedRecharge() > 0) {
                canvas.drawText("充值并购买",
                        buyButtonRect.left + buyButtonRect.width() / 2f - interval * 2.5f,
                        buyButtonRect.top + buyButtonRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, paint);
            } else {
                canvas.drawText("购买本书",
                        buyButtonRect.left + buyButtonRect.width() / 2f - interval * 2,
                        buyButtonRect.top + buyButtonRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, paint);
            }
        } else {
            //不是全本购买
            brushPaint.setStrokeWidth(2);
            // For the last chapter the buy button takes the full width. Otherwise two buttons
            // share it with a lingX gap. For example, 1080 px screen and 60 px margin give 450 px
            // each: buy 60..510 and batch 570..1020.
            float buyBtnWidth = 0;
            if (buyChapter.getIsLastChapter() == 1) {
                buyBtnWidth = AppUtils.getScreenWidth() - lingX * 2;
            } else {
                buyBtnWidth = (AppUtils.getScreenWidth() - lingX * 3) / 2;
            }
            // buyButtonRect is rebuilt on every draw, so hit-testing always uses the layout that
            // was last drawn.
            buyButtonRect = new RectF(lingX, buyBtnY, lingX + buyBtnWidth, buyBtnH + buyBtnY);
            setButtonColor(paint, isBuyPressed);
            canvas.drawRoundRect(buyButtonRect, AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);

            brushPaint.setStrokeWidth(2);
            // The batch button exists only when this is not the last chapter. Otherwise
            // batchBuyRect keeps its value from an earlier draw.
            if (buyChapter.getIsLastChapter() != 1) {
                // The batch button is right-aligned at the screen edge minus the margin, with the
                // same width as the buy button.
                batchBuyRect = new RectF(AppUtils.getScreenWidth() - lingX - buyBtnWidth, buyBtnY,
                        AppUtils.getScreenWidth() - lingX, buyBtnH + buyBtnY);
                setGreenButtonColor(paint, isBatchBuyPressed);
                canvas.drawRoundRect(batchBuyRect, AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);
            }

            brushPaint.setTextSize(interval);
            brushPaint.setStyle(Paint.Style.FILL);
            // The buy label colour comes from the recharge palette or the green palette, in its
            // pressed or normal shade.
            if (buyChapter.getNeedRecharge() > 0) {
                setRechargeButtonColor(brushPaint, isBuyPressed);
                canvas.drawText("充值并购买",
                        buyButtonRect.left + buyButtonRect.width() / 2f - interval * 2.5f,
                        buyButtonRect.top + buyButtonRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, brushPaint);
            } else {
                setGreenButtonColor(brushPaint, isBuyPressed);
                canvas.drawText("购买本章",
                        buyButtonRect.left + buyButtonRect.width() / 2f - interval * 2,
                        buyButtonRect.top + buyButtonRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, brushPaint);
            }

            // The batch label and sale badge are drawn only when the batch button exists.
            if (buyChapter.getIsLastChapter() != 1) {
                setGreenButtonColor(brushPaint, isBatchBuyPressed);
                canvas.drawText("批量购买",
                        batchBuyRect.left + batchBuyRect.width() / 2f - interval * 2,
                        batchBuyRect.top + batchBuyRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, brushPaint);


                // The sale badge overlaps the batch button's top-right corner by 2 px in both
                // directions.
                Drawable saleDrawable = getResources().getDrawable(R.drawable.book_order_sale);
                if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
                    saleDrawable = getResources().getDrawable(R.drawable.book_order_sale_night);
                }
                int saleWidth = saleDrawable.getMinimumWidth();
                int saleHeight = saleDrawable.getMinimumHeight();
                // Bounds are the drawable's natural size shifted so its right edge sits 2 px past
                // the button and its top 2 px above it.
                saleDrawable.setBounds((int) batchBuyRect.right - saleWidth + 2, (int) batchBuyRect.top - 2,
                        (int) batchBuyRect.right + 2, (int) batchBuyRect.top + saleHeight - 2);
                saleDrawable.draw(canvas);
            }
        }
    }

    /**
     * Every colour helper treats night mode or theme 4 as the dark palette, and all other themes
     * as the light one.
     */
    private void setH1TextColor(Paint paint) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_h1_color));
        } else {
            paint.setColor(getResources().getColor(R.color.comm_text_h1_color));
        }
    }

    /**
     * Secondary text colour, used for the struck-out price, the small notes and the balance hint.
     */
    private void setH2TextColor(Paint paint) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_h2_color));
        } else {
            paint.setColor(getResources().getColor(R.color.book_order_h2_color));
        }
    }

    /**
     * Recharge colour when a recharge is needed for buyChapter, otherwise green. buyChapter must
     * have been set by drawBuyPage first.
     */
    private void setButtonColor(Paint paint, boolean isPressed) {
        if (buyChapter.getNeedRecharge() > 0) {
            setRechargeButtonColor(paint, isPressed);
        } else {
            setGreenButtonColor(paint, isPressed);
        }
    }

    /**
     * Sets the normal shade first, then overrides it when pressed.
     */
    private void setGreenButtonColor(Paint paint, boolean isPressed) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_grean_def_color));
            if (isPressed) {
                paint.setColor(getResources().getColor(R.color.book_night_grean_press_color));
            }
        } else {
            paint.setColor(getResources().getColor(R.color.book_order_green_color));
            if (isPressed) {
                paint.setColor(getResources().getColor(R.color.book_order_green_press_color));
            }
        }
    }

    /**
     * Same pattern as the green helper, using the recharge palette.
     */
    private void setRechargeButtonColor(Paint paint, boolean isPressed) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_recharge_def_color));
            if (isPressed) {
                paint.setColor(getResources().getColor(R.color.book_night_recharge_press_color));
            }
        } else {
            paint.setColor(getResources().getColor(R.color.recharge_lack_button_def));
            if (isPressed) {
                paint.setColor(getResources().getColor(R.color.recharge_lack_button_disable));
            }
        }
    }

    /**
     * Price colour for the current light or dark palette.
     */
    private void setPriceColor(Paint paint) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_price_color));
        } else {
            paint.setColor(getResources().getColor(R.color.book_order_price));
        }
    }

    /**
     * In the dark palette the pressed state is ignored. In the light palette, pressed gives green
     * and unpressed gives the recharge default colour.
     */
    private void setBuyTextColor(Paint paint, boolean isPressed) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_h1_color));
        } else {
            if (isPressed) {
                paint.setColor(getResources().getColor(R.color.book_order_green_color));
            } else {
                paint.setColor(getResources().getColor(R.color.recharge_lack_button_def));
            }
        }
    }

    /**
     * White text in the light palette, the dark palette's main text colour otherwise.
     */
    private void setWhiteTextColor(Paint paint) {
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_h1_color));
        } else {
            paint.setColor(getResources().getColor(R.color.white));
        }
    }

    /** 重新加载无网数据 */
    RectF nonetRefreshRect;
    /**
     * Retry state for the no-network page. nonetRefreshRect is recorded when that page is drawn,
     * nonetChapter is the chapter reopened on retry, and the flag tracks the pressed look.
     */
    boolean isNonetRefreshPressed;
    ChapterInfo nonetChapter;
    /**
     * Draws a centred message and a green retry button at fixed positions, 220 dp from the top.
     * The page title, footer and bookmark are not drawn here.
     */
    private void drawNoNetPage(Canvas canvas, ChapterPage2 page) {
        nonetChapter = page.getChapterInfo();
        int topX = AppUtils.dpToPx(220);
        int refreshBtnW = AppUtils.dpToPx(125);
        int refreshBtnH = AppUtils.dpToPx(44);
        String nonetText = AppUtils.getStringRes(R.string.book_nonet_toptext);
        // A copy of the renderer's text paint is used so the bold and size changes do not leak
        // into the shared paint.
        Paint paint = new Paint(activity.getRenderer().textPaint);
        paint.setAntiAlias(true);
        paint.setTextSize(AppUtils.dpToPx(16));
        paint.setFakeBoldText(true);
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_text_color));
        } else {
            paint.setColor(getResources().getColor(R.color.comm_text_h1_color));
        }
        // The message is centred by assuming every character is one text size wide.
        canvas.drawText(nonetText, AppUtils.getScreenWidth() / 2 - nonetText.length() * paint.getTextSize() / 2, topX, paint);

        // The same paint is reused for the button fill, switched to the green shade for the
        // current pressed state.
        setGreenButtonColor(paint, isNonetRefreshPressed);
        int refreshY = topX + (int) paint.getTextSize() + AppUtils.dpToPx(20);
        int refreshX = AppUtils.getScreenWidth() / 2 - refreshBtnW / 2;
        // The button is 125 x 44 dp, horizontally centred, 20 dp below the message baseline.
        nonetRefreshRect = new RectF(refreshX, refreshY, refreshX + refreshBtnW, refreshY + refreshBtnH);
        canvas.drawRoundRect(nonetRefreshRect, AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);
        paint.setTextSize(AppUtils.dpToPx(15));
        paint.setColor(getResources().getColor(R.color.white));
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // The label is placed one text size left of centre, which centres it only if it is about
        // two text sizes wide.
        canvas.drawText(AppUtils.getStringRes(R.string.comment_refresh_label), AppUtils.getScreenWidth() / 2 - paint.getTextSize(),
                nonetRefreshRect.top + nonetRefreshRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, paint);
    }

    /** 手动刷新 */
    RectF refreshRect;
    /**
     * Manual refresh state. refreshRect is the button hit area and bookmarkChapter is the chapter
     * captured on ACTION_DOWN, which the UP handler refreshes.
     */
    boolean isRefreshPressed;
    ChapterInfo bookmarkChapter;
    /**
     * Draws the refresh button just below the screen's vertical middle, centred horizontally, and
     * records its rectangle for onTouchEvent.
     */
    private void drawRefreshButton(Canvas canvas, ChapterPage2 page) {
        // Position uses the screen height, not the renderer's page height, so it can differ from
        // the page centre.
        int centerY = AppUtils.getScreenHeight() / 2;
        int buttonW = AppUtils.dpToPx(125);
        int buttonH = AppUtils.dpToPx(44);
        Paint paint = new Paint(activity.getRenderer().textPaint);
        paint.setAntiAlias(true);
        if (activity.getSettingInfo().isNightMode() || activity.getSettingInfo().getTheme() == 4) {
            paint.setColor(getResources().getColor(R.color.book_night_text_color));
        } else {
            paint.setColor(getResources().getColor(R.color.comm_text_h1_color));
        }
        // The text colour chosen above is immediately replaced by the green button colour.
        setGreenButtonColor(paint, isRefreshPressed);
        // The button top is the screen middle plus one text size plus 20 dp.
        int topY = centerY + (int) paint.getTextSize() + AppUtils.dpToPx(20);
        int bottomX = AppUtils.getScreenWidth() / 2 - buttonW / 2;
        refreshRect = new RectF(bottomX, topY, bottomX + buttonW, topY + buttonH);
        canvas.drawRoundRect(refreshRect, AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);
        paint.setTextSize(AppUtils.dpToPx(15));
        paint.setColor(getResources().getColor(R.color.white));
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // The label is centred vertically with the font metrics and placed one text size left of
        // centre.
        canvas.drawText(AppUtils.getStringRes(R.string.comment_refresh_label), AppUtils.getScreenWidth() / 2 - paint.getTextSize(),
                refreshRect.top + refreshRect.height() / 2f - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, paint);
    }

    /**
     * 绘制书签
     * @param canvas 画布
     * @param page   书页
     */
    private void drawBookmark(Canvas canvas, ChapterPage2 page) {
        // The bookmark is drawn 13 dp from the right edge at the top of the page. isBookmarkTap
        // tests the same rectangle, so both must change together.
        try {
            if (page.hasBookmark()) {
                // The icon is skipped only when the chapter offset is 0 and the chapter type is
                // -1. Any other combination draws it if the page has a bookmark.
                if (page.getChapterInfo().getChapterOffset() != 0 || -1 != page.getChapterInfo().getChapterType()) {
                    // A null bookmark, for example before refreshPageSettings or after
                    // recycleBookmark, throws here; the exception is caught and the page is drawn
                    // without it.
                    canvas.drawBitmap(bookmark, activity.getRenderer().pageWidth - bookmark.getWidth() - AppUtils.dpToPx(13), 0, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** 根据章节名计算正文起始高度 */
    public void layoutChapterTitle(ChapterInfo chapterInfo){
        // Computes contentBottom for a chapter without drawing, from the title length, the title
        // paint size and the line spacing. It uses the same line rules as drawChapterTitle but a
        // 2.5 line-spacing gap under the title instead of 3.62.
        String chapterTitle = chapterInfo.getChapterName();
        // Characters per title line: usable width divided by the title text size. For example,
        // (1080 - 2 x 60) / 60 = 16.
        int titleLineCount = (int)((activity.getRenderer().pageWidth - activity.getRenderer().marginLeft * 2) / activity.getRenderer().titlePaint.getTextSize());
        // The title block starts below the top margin and the small header text, plus 3.24 line
        // spacings.
        float topTitle = (float) ((activity.getRenderer().marginTop + activity.getRenderer().smallTextSize) + activity.getRenderer().lineSpacing * 3.24);
        //如果章节标题只有一行
        float titleLineHeight = topTitle + activity.getRenderer().titlePaint.getTextSize() +  activity.getRenderer().lineSpacing * 1.30f;
        // Line count is the title length divided by characters per line, rounded up and capped at
        // 3. A 20-character title at 16 per line needs 2 lines.
        int lineCount = (int) Math.ceil(chapterTitle.length() * 1d / titleLineCount);
        if(lineCount > 3){
            lineCount = 3;
        }
        float [] lines = new float[3];
        // An empty title gives zero lines and keeps the single-line height computed above.
        if (lineCount != 0) {
            for (int i = 0; i < lineCount; i++) {
                if (i == 0) {
                    lines[i] = topTitle + activity.getRenderer().titlePaint.getTextSize();
                } else {
                    lines[i] = lines[i - 1] + (activity.getRenderer().titlePaint.getTextSize() + activity.getRenderer().lineSpacing);
                }
            }
            //计算标题区域高度
            titleLineHeight = lines[lineCount - 1] + activity.getRenderer().lineSpacing * 1.3f;
        }
        //内容距离顶部多高, 正文行间距的2.5倍
        contentBottom = titleLineHeight + activity.getRenderer().lineSpacing * 2.5f;
    }

    /**
     * 绘制章节标题
     * @param canvas 画布
     * @param page 书页
     */
    public void drawChapterTitle(Canvas canvas, ChapterPage2 page) {
        // Draws the chapter title block, divider and contentBottom only on a chapter's first page
        // (offset 0, type 0) or on a buy page (type 2). The small header with the chapter name is
        // drawn on every page.
        String chapterName = page.getChapterInfo().getChapterName();
        String title = chapterName;
        int lineCount;
        // Errors in the title block are printed and skipped, so the header below is still drawn.
        try {
            //章节首页或购买页：绘制章节标题及分割线
            if ((page.getChapterInfo().getChapterOffset() == 0 && page.getChapterInfo().getChapterType()==0)||page.getChapterInfo().getChapterType()==2) {
                //合并连续空格
                while (title.contains("  ")) {
                    // Repeats until no double space remains, so any run of spaces collapses to
                    // one.
                    title = title.replaceAll("  ", " ");
                }
                // Normal pages use the renderer's line spacing. Buy pages replace it and enlarge
                // the title paint below.
                float lineHeight = activity.getRenderer().lineSpacing;

                // The buy page changes the shared title paint's size, and in the dark palette its
                // colour too. These changes stay on the renderer's paint after this call.
                if (page.getChapterInfo().getChapterType() == 2) {
                    //购买页的章节标题尺寸
                    activity.getRenderer().titlePaint.setTextSize(AppUtils.dpToPx(20) * 1.3f);
                    if (activity.getSettings().isNightMode() || activity.getSettings().getTheme() == 4) {
                        activity.getRenderer().titlePaint.setColor(getResources().getColor(R.color.book_night_h1_color));
                    }
                    // Buy-page line height is 0.7 of 20 dp, truncated to whole pixels.
                    lineHeight = (int) (AppUtils.dpToPx(20) * 0.7);
                }


                // The title is converted to full-width form before splitting, so each character is
                // counted as one text size wide.
                title = AppUtils.toFullWidth(title);
                ArrayList<String> titleArray = new ArrayList<String>();

                // Characters per line use the possibly just enlarged title size, so buy pages fit
                // fewer characters per line.
                int charPerLine = (int) ((activity.getRenderer().pageWidth - activity.getRenderer().marginLeft * 2) / activity.getRenderer().titlePaint.getTextSize());
                float topTitle = (float) ((activity.getRenderer().marginTop + activity.getRenderer().smallTextSize) + lineHeight * 3.24);
                float textSize = activity.getRenderer().titlePaint.getTextSize();
                float titleHeight;
                // The line count is capped at 3, matching the three-line split below.
                lineCount = (int) Math.ceil(title.length() * 1d / charPerLine);
                if(lineCount > 3){
                    lineCount = 3;
                }
                float[] lines = new float[3];
                // Baselines: the first sits one text size below topTitle, and each next one is one
                // text size plus one line height lower.
                if (lineCount != 0) {
                    for (int i = 0; i < lineCount; i++) {
                        if (i == 0) {
                            lines[i] = textSize;
                        } else {
                            lines[i] = lines[i - 1] + (textSize + lineHeight);
                        }
                    }

                    // 计算标题区域高度
                    titleHeight = lines[lineCount - 1] + topTitle + lineHeight * 1.3f;
                } else {
                    // 如果章节标题只有一行
                    titleHeight = textSize + topTitle + lineHeight * 1.3f;
                }
                // 分割标题
                for (int i = 0; i < 3; i++) {
                    // The first two lines take charPerLine characters each. The third takes what
                    // is left, cut to charPerLine - 1 characters plus an ellipsis if still too
                    // long.
                    if ((title.length() > charPerLine) && (i < 2)) {
                        titleArray.add(title.substring(0, charPerLine));
                        title = title.substring(charPerLine);
                    } else {
                        if (title.length() > charPerLine) {
                            title = title.substring(0, charPerLine - 1) + "...";
                        }
                        titleArray.add(title);
                        break;
                    }
                }
                // 绘制标题
                for (int i = 0; i < titleArray.size(); i++) {
                    // Each line is drawn at its precomputed baseline offset from topTitle,
                    // left-aligned at the left margin.
                    canvas.drawText(titleArray.get(i), activity.getRenderer().marginLeft,
                            lines[i] + topTitle, activity.getRenderer().titlePaint);
                }
                // 绘制分割线
                activity.getRenderer().titlePaint.setStrokeWidth((int) AppUtils.dpToPx(1));
                // The divider runs between the left and right margins at titleHeight, 1.3 line
                // heights below the last baseline.
                canvas.drawLine(activity.getRenderer().marginLeft, titleHeight,
                        activity.getRenderer().pageWidth - activity.getRenderer().marginRight,titleHeight,
                        activity.getRenderer().titlePaint);
                //内容距离顶部多高
                contentBottom = titleHeight + lineHeight * 3.62f;
            }

            // This branch computes a shortened title that is not drawn or stored anywhere.
            if (title.length() > (activity.getRenderer().pageWidth - activity.getRenderer().tipHeight) / activity.getRenderer().smallTextSize) {
                String shortTitle = title.substring(0, (int) ((activity.getRenderer().pageWidth - activity.getRenderer().tipHeight) / activity.getRenderer().smallTextSize)) + "...";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // 绘制顶部章节信息
        String drawTitle = chapterName;
        // The header shows at most 20 characters of the raw chapter name followed by an ellipsis.
        // An empty or null name is passed through unchanged.
        if (!TextUtils.isEmpty(chapterName)) {
            if (chapterName.length() > 20) {
                drawTitle = chapterName.substring(0, 20) + "...";
            }
        }
        activity.getRenderer().headerPaint.setTextAlign(Paint.Align.LEFT);
        // The header baseline is headerGap below the top margin, raised by 2 dp.
        canvas.drawText(drawTitle, activity.getRenderer().marginLeft, activity.getRenderer().marginTop + activity.getRenderer().headerGap -
                AppUtils.dpToPx(2), activity.getRenderer().headerPaint);
    }

    /**
     * 绘制页尾
     * @param canvas 画布
     * @param page 书页
     */
    private void drawPageFooter(Canvas canvas, ChapterPage2 page) {
        // 显示页码
        activity.getRenderer().footerPaint.setTextAlign(Paint.Align.LEFT);
        // Buy pages always show "1/1" as their page number. Other pages show their index over the
        // chapter's page count.
        if (page.getChapterInfo().getChapterType() == 2) {
            //购买页
            canvas.drawText("1/1", activity.getRenderer().marginLeft,
                    activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap,
                    activity.getRenderer().footerPaint);
        } else {
            // Page number on the left and time on the right share one baseline, footerGap above
            // the bottom margin.
            canvas.drawText(page.pageIndex + "/" + page.pageCount, activity.getRenderer().marginLeft,
                    activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap,
                    activity.getRenderer().footerPaint);
        }
        // 显示时间
        activity.getRenderer().footerPaint.setTextAlign(Paint.Align.RIGHT);
        // The time comes from the device clock at draw time, so a cached page bitmap shows the
        // time it was drawn.
        canvas.drawText(timeFormat.format(new Date()), activity.getRenderer().pageWidth - activity.getRenderer().marginRight,
                activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap,
                activity.getRenderer().footerPaint);
        // 显示电池
        int batteryW = AppUtils.dpToPx(16);
        // The battery icon is 16 x 8 dp with its right edge 52 dp inside the right margin, left of
        // the time text.
        int batteryH = AppUtils.dpToPx(8);
        // batteryL and batteryT are the icon's top-left corner; the icon shares the footer
        // baseline by ending footerGap above the bottom margin.
        int batteryL = (int) (activity.getRenderer().pageWidth - activity.getRenderer().marginRight - AppUtils.dpToPx(52));
        int batteryT = (int) (activity.getRenderer().pageHeight - activity.getRenderer().marginTop) - batteryH
                - activity.getRenderer().footerGap;
        int batteryHeadW = AppUtils.dpToPx(2);
        int batteryHeadH = AppUtils.dpToPx(3);
        int batteryPadding = AppUtils.dpToPx(1);
        // 绘制电池框
        activity.getRenderer().footerPaint.setStrokeWidth(1);
        // The outline is drawn in stroke mode, then the paint switches to fill for the level bar
        // and tip, and stays in fill mode afterwards.
        activity.getRenderer().footerPaint.setAntiAlias(true);
        activity.getRenderer().footerPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(new Rect(batteryL, batteryT, batteryL + batteryW, batteryT + batteryH),
                activity.getRenderer().footerPaint);
        // 计算电量
        float batteryLeft = BookActivity.batteryLevel / 100f;

        // 绘制电量
        activity.getRenderer().footerPaint.setStyle(Paint.Style.FILL);
        // Zero level draws no bar. Otherwise the bar width is the full width times the level,
        // minus two paddings: at 50%, 48 px width and 3 px padding, it spans from L + 3 to L + 21.
        if (batteryLeft != 0f) {
            // The level comes from the static BookActivity.batteryLevel, read as a percentage from
            // 0 to 100.
            canvas.drawRect(new Rect(batteryL + batteryPadding, batteryT + batteryPadding,
                            batteryL + batteryPadding - batteryPadding * 2 + (int) (batteryW * batteryLeft),
                            batteryT + batteryPadding + batteryH - batteryPadding * 2),
                    activity.getRenderer().footerPaint);
        }
        // 绘制电池头
        canvas.drawRect(new Rect(batteryL + batteryW, batteryT + batteryH / 2 - batteryHeadH / 2,
                batteryHeadW + batteryL + batteryW, batteryT + batteryH / 2 - batteryHeadH / 2 + batteryHeadH),
                activity.getRenderer().footerPaint);
    }



    /**
     * 是否点击屏幕中间区域
     * @param me 触摸事件
     * @return 是否位于九宫格中心
     */
    public boolean isCenterTap(MotionEvent me) {
        // The page is split into a 3 x 3 grid by scaling the touch point; only cell (1, 1) counts
        // as the centre. For example, x 540 on a 1080 px page gives 1.5, truncated to 1.
        int screenX = (int) (me.getX() * 3 / activity.getRenderer().pageWidth);
        int screenY = (int) (me.getY() * 3 / activity.getRenderer().pageHeight);
        // Both axes must land in the middle third.
        return screenY == 1 && screenX == 1;
    }

    /**
     * 是否点击书签
     * @param me 触摸事件
     * @return 是否位于书签区域
     */
    public boolean isBookmarkTap(MotionEvent me) {
        // Only a page that has a bookmark can be tapped there. The hit area matches the rectangle
        // drawBookmark uses: 13 dp from the right edge, from the top down to the image height.
        if (activity.getReaderSession().getCurrentPage().hasBookmark()) {
            float x = me.getX();
            float y = me.getY();
            // bookmark must be set; a null image throws here and is caught by onTouchEvent.
            if (x > activity.getRenderer().pageWidth - bookmark.getWidth() - AppUtils.dpToPx(13)
                    && x < activity.getRenderer().pageWidth - AppUtils.dpToPx(13)
                    && y > 0 && y < bookmark.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the thread that created the view and reads a ResponseInfo from msg.obj. Status 100
     * shows the success message and hides the menu. Status 141 only hides the menu. Any other
     * status shows the response message.
     */
    private Handler purchaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a ResponseInfo; anything else throws a ClassCastException.
            ResponseInfo responseInfo = (ResponseInfo) msg.obj;
            int status = responseInfo.getStatus();
            if (status != 100) {
                if (status != 141) {
                    AppUtils.showToast(responseInfo.getMessage(), false);
                } else {
                    activity.hideMenu();
                }
            } else {
                AppUtils.showToast(AppUtils.getStringRes(R.string.serial_book_buy_sucess_message), false);
                activity.hideMenu();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The animation that receives the drawn bitmaps and the down, move and up points. The subclass
     * or activity must assign it before any touch or drawPages call.
     */
    public PageAnimation pageAnimation = null;

    /**
     * Set by prepareMenuHide when a menu popup exists, and consumed by dismissMenuDelayed.
     */
    public boolean isPopupPending = false;
    /**
     * Set from the constructor's context; all settings, session and renderer access goes through
     * it.
     */
    public BookActivity activity;

    /**
     * Every event is consumed, even on error. The early checks are ordered: adverts, then the
     * out-of-date overlay, an ongoing flip, the bookmark toggle, speech mode and an open menu each
     * end the event before the gesture switch below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Any exception inside is printed and the event is still reported as handled.
        try{
            //最后触摸事件
            lastEvent = me;
            // On ACTION_UP on an advert page, a touch that began inside the screen advert's
            // vertical band is forwarded to the advert view. Any other event triggers an async
            // advert render.
            if (activity.isAdvertAndScreen() ) {
                try{
                    // The band test uses downY from the earlier ACTION_DOWN, while the action test
                    // uses the current event.
                    if (downY > activity.getRenderer().contentTop &&
                            downY <= activity.getRenderer().contentTop + activity.getScreenAdvertView().getHeight()
                            && activity.getReaderSession() != null
                            && activity.getReaderSession().getCurrentPage() != null
                            && activity.getReaderSession().getCurrentPage().isAdvertPage()
                            && lastEvent.getAction() == MotionEvent.ACTION_UP) {//点击广告区域交给广告处理
                        return activity.getScreenAdvertView().onTouchEvent(me);
                    } else {
                        // Failures in the advert check are ignored, so touch handling continues
                        // normally.
                        activity.renderAdvertAsync();
                    }
                }catch (Exception e){

                }
            }
            // 免费结束页显示时不处理触摸
            if (activity.outOfDateView.getVisibility() == View.VISIBLE) {
                // While the out-of-date overlay is visible, page touches are swallowed.
                return true;
            }
            // 翻页中，返回
            if (isFlipping) {
                // Touches during a running flip are ignored so the animation can finish.
                return true;
            }
            // bookmarkToggled is set when a bookmark pull gesture ends and cleared in
            // prepareMenuHide.
            if (activity.bookmarkToggled) {
                return true;
            }
            // 如果正在朗读，返回
            if (activity.isSpeaking()) {
                // While reading aloud, a press shows the catalog menu when no menu is open and
                // hides the open menu otherwise. Nothing else runs.
                if (me.getAction() == MotionEvent.ACTION_DOWN && !activity.getMenuView().isAnyMenuShowing()) {
                    activity.getMenuView().showCatalogMenu();
                } else if (me.getAction() == MotionEvent.ACTION_DOWN && activity.getMenuView().isAnyMenuShowing()) {
                    activity.getMenuView().hideMenu(true);
                }
                return true;
            }

            // 菜单显示时
            if (activity.getMenuView().isAnyMenuShowing()) {
                // With a menu open, DOWN only records the start point and UP closes the menu, so
                // no page flips.
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = me.getX();
                    downY = me.getY();
                }

                // hideMenu(true) is called on every UP while a menu is showing, wherever the
                // finger is.
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    activity.getMenuView().hideMenu(true);
                }
                return true;
            }
            // From here the DOWN, UP and MOVE branches share the flag fields; flags set on DOWN
            // decide what UP and MOVE do.
            switch (me.getAction()) {
                // DOWN marks the touch, decides which button or area was hit from the chapter
                // type, and schedules the long-press action.
                case MotionEvent.ACTION_DOWN:
                    // 已经触摸界面，可滑动
                    isTouchDown = true;

                    //手动刷新
                    if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterStatus() == 1) {
                        // On a chapter with status 1, a press inside the refresh button captures
                        // the chapter and redraws with the pressed colour. This check does not
                        // return, so the chapter-type branch below still runs too.
                        if (refreshRect != null && refreshRect.contains(me.getX(), me.getY())) {
                            bookmarkChapter = activity.getReaderSession().getCurrentPage().getChapterInfo();
                            isRefreshPressed = true;
                            // drawPages(false) redraws without reloading the session, so only the
                            // button colour changes.
                            drawPages(false);
                        } else {
                            //如果点击位置是中间
                            if (isCenterTap(me)) {
                                isCenterTapped = true;
                            }

                            onTouchDown(me.getX(), me.getY());
                        }

                    }
                    // Type 0 pages treat the centre cell as a menu tap through isBookmarkTouched,
                    // and the bookmark icon as a bookmark toggle through isBookmarkAreaTouched.
                    if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                        // The preference is cleared on each type 0 press and set to true on a
                        // centre tap in the UP handler.
                        PrefUtil.putBoolean("isOFFBookMarkKey", false);
                        // Every branch calls onTouchDown, so drag and flip state is reset whatever
                        // was hit.
                        if (isCenterTap(me)) {
                            isBookmarkTouched = true;
                            onTouchDown(me.getX(), me.getY());
                        } else {
                            // isBookmarkTap is checked only outside the centre cell.
                            if (isBookmarkTap(me)) {
                                isBookmarkAreaTouched = true;
                                onTouchDown(me.getX(), me.getY());
                            } else {
                                onTouchDown(me.getX(), me.getY());
                            }
                        }
                    } else if (2 == activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType()) {
                        //购买页
                        if (buyButtonRect != null && buyButtonRect.contains(me.getX(), me.getY())) {
                            // On a buy page the first rectangle containing the point wins, in this
                            // order: buy, batch, whole-book, auto-buy. A redraw shows the pressed
                            // colour, except for auto-buy.
                            isBuyPressed = true;
                            drawPages(false);
                        } else if (batchBuyRect != null && batchBuyRect.contains(me.getX(), me.getY())) {
                            isBatchBuyPressed = true;
                            drawPages(false);
                        } else if (wholeBuyRect != null && wholeBuyRect.contains(me.getX(), me.getY())) {
                            isWholeBuyPressed = true;
                            drawPages(false);
                        } else if (autoBuyDrawable != null && autoBuyDrawable.getBounds().contains((int) me.getX(), (int) me.getY())) {
                            // The auto-buy press does not redraw, because the toggle has no
                            // pressed look.
                            isAutoBuyPressed = true;
                        } else {
                            //如果点击位置是中间
                            if (isCenterTap(me)) {
                                isCenterTapped = true;
                            }

                            onTouchDown(me.getX(), me.getY());
                        }
                    } else if (3 == activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType()) {
                        // The retry button on the no-network page works like the buy buttons:
                        // press on DOWN, action on UP.
                        if (nonetRefreshRect != null && nonetRefreshRect.contains(me.getX(), me.getY())) {
                            isNonetRefreshPressed = true;
                            drawPages(false);
                        } else {
                            //如果点击位置是中间
                            if (isCenterTap(me)) {
                                isCenterTapped = true;
                            }

                            onTouchDown(me.getX(), me.getY());
                        }
                    } else {
                        //如果点击位置是中间
                        if (isCenterTap(me)) {
                            isCenterTapped = true;
                        }

                        onTouchDown(me.getX(), me.getY());
                    }
                    // Any earlier long-press callback is removed before a new one is posted, so
                    // only one is pending per touch.
                    handler.removeCallbacks(longPressAction);
                    // The long-press action fires 1000 ms later unless MOVE or UP cancels it.
                    handler.postDelayed(longPressAction, longPressTimeout);
                    break;

                // UP first handles a pressed button and returns, then resolves taps, bookmark
                // toggles, menu pulls or flips. Each button case clears its flag and isTouchDown
                // and redraws.
                case MotionEvent.ACTION_UP:
                    // Lifting the finger always cancels the pending long press.
                    handler.removeCallbacks(longPressAction);

                    //购买按钮
                    if (isBuyPressed) {
                        //整本购买，非整本购买
                        if (buyChapter.getIsOnlyWhole() > 0) {
                            //需要充值时先弹出充值框
                            if (buyChapter.getNeedRecharge() > 0) {
                                // Any earlier purchase dialog is cancelled first, so only one is
                                // open at a time.
                                if (purchaseDialog != null) {
                                    purchaseDialog.cancel();
                                    purchaseDialog = null;
                                }
                                // The dialog's callback receives a Boolean. Only true starts the
                                // request; null or false does nothing.
                                purchaseDialog = new BuyDialog(activity, 1, new CallBackInterface() {
                                    @Override
                                    public Object callBack(Object data) {
                                        // A null result returns before the unboxing cast, which
                                        // would otherwise throw.
                                        if (data == null) return null;
                                        boolean canPurchase = (boolean) data;
                                        if (canPurchase) {
                                            // The whole-book request is sent with the book id and
                                            // purchaseHandler, which reads the ResponseInfo it
                                            // receives.
                                            new UserService().downloadBookCover(activity, buyChapter.getBookID(), purchaseHandler);
                                        }
                                        return null;
                                    }
                                });
                                purchaseDialog.show();
                            }
                            //直接购买整本
                            else {
                                // Without a recharge, the whole-book request is sent directly with
                                // no dialog.
                                new UserService().downloadBookCover(activity, buyChapter.getBookID(), purchaseHandler);
                            }

                        } else {
                            //非整本购买的充值
                            if (buyChapter.getNeedRecharge() > 0) {
                                // Per-chapter purchase that needs a recharge first opens the
                                // dialog, then subscribes the chapter if the dialog reports true.
                                EventTracker.track("Purchasechapter_singlechapter_recharge");
                                if (purchaseDialog != null) {
                                    purchaseDialog.cancel();
                                    purchaseDialog = null;
                                }
                                purchaseDialog = new BuyDialog(activity, 1, new CallBackInterface() {
                                    @Override
                                    public Object callBack(Object data) {
                                        if (data == null) return null;
                                        boolean canPurchase = (boolean) data;
                                        if (canPurchase) {
                                            // The auto-buy preference for the book is passed along
                                            // with the chapter subscription.
                                            new UserService().subscribeChapter(activity, buyChapter.getBookID(), buyChapter.getChapterId(), PrefUtil.isAutoBuy(buyChapter.getBookID()), false, true,
                                                    new CallBackInterface() {
                                                        @Override
                                                        public Object callBack(Object data) {
                                                            return null;
                                                        }
                                                    });
                                        }
                                        return null;
                                    }
                                });
                                purchaseDialog.show();
                            }
                            //购买本章
                            else {
                                EventTracker.track("Purchasechapter_singlechapter_buy");
                                // Without a recharge the chapter is subscribed at once, with a
                                // null callback.
                                new UserService().subscribeChapter(activity, buyChapter.getBookID(), buyChapter.getChapterId(), PrefUtil.isAutoBuy(buyChapter.getBookID()), false, true, null);
                            }
                        }

                        // The flag is cleared and the page redrawn right after starting the
                        // request, without waiting for its result.
                        isBuyPressed = false;
                        isTouchDown = false;
                        drawPages(false);
                        return true;
                    }

                    //批量购买
                    if (isBatchBuyPressed) {
                        // The batch dialog replaces any open one and is shown with the book and
                        // the current buy chapter.
                        EventTracker.track("Purchasechapter_chapters");
                        if (batchBuyDialog != null) {
                            batchBuyDialog.cancel();
                            batchBuyDialog = null;
                        }
                        batchBuyDialog = new BookBulkBuyDialog(activity, activity.getReaderSession().getBookInfo(), buyChapter, new CallBackInterface() {
                            @Override
                            public Object callBack(Object data) {
                                return null;
                            }
                        });
                        batchBuyDialog.show();

                        // After the dialog opens, the pressed state is cleared and the page
                        // redrawn.
                        isBatchBuyPressed = false;
                        isTouchDown = false;
                        drawPages(false);
                        return true;
                    }

                    //整本购买
                    if (isWholeBuyPressed) {
                        // The whole-book press only clears its state and redraws here.
                        isWholeBuyPressed = false;
                        isTouchDown = false;
                        drawPages(false);
                        return true;
                    }

                    //自动购买开关
                    if (isAutoBuyPressed) {
                        // Auto-buy flips the stored per-book preference. The redraw then shows the
                        // checked or unchecked drawable.
                        boolean isOpen = PrefUtil.isAutoBuy(activity.getReaderSession().getBookInfo().getBookId());
                        // The same preference is read again by the purchase calls above.
                        PrefUtil.setAutoBuy(activity.getReaderSession().getBookInfo().getBookId(), !isOpen);
                        isAutoBuyPressed = false;
                        isTouchDown = false;
                        drawPages(false);

                        // A toast confirms the change; the same message is shown for on and off.
                        String tip = AppUtils.getStringRes(R.string.book_order_autobuy_toast);
                        AppUtils.showToast(tip, false);
                        return true;
                    }

                    //无网页刷新
                    if (isNonetRefreshPressed) {
                        // Retry reopens the no-network chapter by number and id at offset 0.
                        activity.openChapterByNum(nonetChapter.getChapterNum(), nonetChapter.getChapterId(), 0, true, false);
                        isNonetRefreshPressed = false;
                        isTouchDown = false;
                        drawPages(false);
                        return true;
                    }

                    //手动刷新
                    if (isRefreshPressed) {
                        // The refresh only runs when needsRefresh allows it for this book and
                        // chapter. The pressed state is cleared either way.
                        if (ChapterUpdateManager.getInstance().needsRefresh(bookmarkChapter.getBookID(), bookmarkChapter.getChapterNum())) {
                            // A refresh records the chapter's time and updates its cache before
                            // reopening it at offset 0.
                            ChapterUpdateManager.getInstance().saveChapterTime(bookmarkChapter.getBookID(), bookmarkChapter.getChapterNum());
                            ChapterUpdateManager.getInstance().updateChapterCache(bookmarkChapter.getBookID(), bookmarkChapter.getChapterNum());
                            activity.openChapterByNum(bookmarkChapter.getChapterNum(), bookmarkChapter.getChapterId(), 0, false, false);
                        }
                        // The pressed state is cleared whether or not the refresh ran.
                        isRefreshPressed = false;
                        isTouchDown = false;
                        drawPages(false);
                        return true;
                    }

                    // Only a touch that began with DOWN in this view reaches tap and flip
                    // handling. Button paths above have already cleared the flag.
                    if (isTouchDown) {
                        isTouchDown = false;
                        // While text selection is showing, UP does nothing else. A null popup also
                        // drops the select view.
                        if (isSelectShowing()) {
                            // selectView can exist without a popup when it was built but had no
                            // selection.
                            if (selectPopup == null) {
                                selectView = null;
                            }
                            break;
                        }
                        // 点击中间区域，显示菜单
                        if (isBookmarkTouched) {
                            // A type 0 centre tap opens the main menu instead of flipping.
                            isBookmarkTouched = false;
                            if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                                activity.getMenuView().showMenu(false);
                            }
                        } else if (isBookmarkAreaTouched) {
                            // A bookmark icon tap toggles the bookmark and redraws so the icon
                            // appears or disappears.
                            isBookmarkAreaTouched = false;
                            if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                                activity.getReaderSession().toggleBookmark(true);
                                drawPages(false);
                            }
                        } else if (isMenuDragging) {
                            // Ending a bookmark pull passes the UP to the pull view and sets
                            // bookmarkToggled, which makes later touches return early until
                            // prepareMenuHide clears it.
                            isMenuDragging = false;
                            if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                                activity.bookmarkToggled = true;
                                // menuView is set by showMenu when the pull started, so it is
                                // present here.
                                menuView.handleTouch(me);
                            }
                        } else if (isPageDragging) {
                            // After a drag, the flip finishes from the lift point.
                            onTapEnd(me.getX(), me.getY());
                        } else {
                            // A plain tap first checks for a clickable block or link under the
                            // down point, then for a centre tap, and only then flips.
                            ChapterPage2 chapterPage = activity.getReaderSession().getCurrentPage();
                            // Set only by a centre tap; a handled link or clickable block returns
                            // from the method directly.
                            boolean linkClicked = false;
                            if (chapterPage != null) {
                                PageLine pageLine;
                                PageBlock pageBlock;

                                int lineCount = chapterPage.getLineCount();
                                for (int i = 0; i < lineCount; i++) {
                                    pageLine = chapterPage.getLine(i);
                                    // The line is found by downY within its top and height. The
                                    // first matching line ends the search, even if no block in it
                                    // matched.
                                    if ((downY >= pageLine.getTop())
                                            && (downY <= pageLine.getTop() + pageLine.getHeight())) {
                                        for (int j = 0; j < pageLine.getBlockCount(); j++) {
                                            pageBlock = pageLine.getBlock(j);
                                            // Within the line, the first block whose horizontal
                                            // span contains downX is the only one checked.
                                            if ((downX >= pageBlock.getX()) && (downX <= pageBlock.getX() + pageBlock.getWidth())) {

                                                // 处理可点击块
                                                if (pageBlock instanceof ClickableBlock) {
                                                    // A clickable block that returns false from onTouch
                                                    // falls through to the centre and flip checks.
                                                    if (((ClickableBlock) pageBlock).onTouch(me)) {
                                                        return true;
                                                    }
                                                } else if ((pageBlock.getLink() != null) && (pageBlock.getLink().length() > 0)) {
                                                    // 点击链接跳转由BookActivity处理
                                                    activity.openUrl(pageBlock.getLink());
                                                    return true;
                                                }
                                                // Break after the first matching block, so
                                                // overlapping blocks are not tested.
                                                break;
                                            }
                                        }
                                        // Break after the first matching line.
                                        break;
                                    }
                                }

                                // 中心点击
                                if (isCenterTapped) {
                                    // On pages other than type 0, a centre tap opens the menu and
                                    // sets the preference that DOWN clears on type 0 pages.
                                    isCenterTapped = false;
                                    // Stored as true here; a type 0 press stores false.
                                    PrefUtil.putBoolean("isOFFBookMarkKey", true);
                                    activity.getMenuView().showMenu(false);
                                    linkClicked = true;
                                }
                            }
                            // 如果已处理点击，不翻页
                            if (!linkClicked) {
                                // Any other tap flips from the down point. canFlip's tap-zone
                                // rules decide the direction.
                                onTapEnd(downX, downY);
                            }
                        }
                        // The drag flag is cleared after every resolved tap or drag.
                        isPageDragging = false;
                    }
                    break;


                // MOVE cancels a pressed button once the finger leaves it, then handles long
                // press, menu pull and page drag.
                case MotionEvent.ACTION_MOVE:
                    //购买按钮
                    if (isBuyPressed) {
                        // Leaving the button clears its pressed state and redraws. Staying inside
                        // does nothing, but the event is still consumed.
                        if (!buyButtonRect.contains(me.getX(), me.getY())) {
                            isBuyPressed = false;
                            drawPages(false);
                            isTouchDown = false;
                        }
                        // While a button is pressed, MOVE never starts a drag or a long press.
                        return true;
                    }
                    if (isBatchBuyPressed) {
                        if (!batchBuyRect.contains(me.getX(), me.getY())) {
                            isBatchBuyPressed = false;
                            drawPages(false);
                            isTouchDown = false;
                        }
                        return true;
                    }
                    if (isWholeBuyPressed) {
                        if (!wholeBuyRect.contains(me.getX(), me.getY())) {
                            isWholeBuyPressed = false;
                            drawPages(false);
                            isTouchDown = false;
                        }
                        return true;
                    }
                    if (isAutoBuyPressed) {
                        // The auto-buy toggle has no pressed look, so leaving it needs no redraw.
                        if (!autoBuyDrawable.getBounds().contains((int) me.getX(), (int) me.getY())) {
                            isAutoBuyPressed = false;
                            isTouchDown = false;
                        }
                        return true;
                    }

                    //无网页刷新
                    if (isNonetRefreshPressed) {
                        // The retry press checks its rectangle for null before testing it.
                        if (nonetRefreshRect != null && !nonetRefreshRect.contains(me.getX(), me.getY())) {
                            isNonetRefreshPressed = false;
                            drawPages(false);
                            isTouchDown = false;
                        }

                        return true;
                    }

                    //手动刷新
                    if (isRefreshPressed) {
                        if (!refreshRect.contains(me.getX(), me.getY())) {
                            isRefreshPressed = false;
                            drawPages(false);
                            isTouchDown = false;
                        }
                        return true;
                    }

                    // An open selection stops page dragging.
                    if (isSelectShowing()) {
                        break;
                    }
                    // 拖动距离
                    float dragX = (float) Math.hypot(me.getX() - downX, me.getY() - downY);
                    // 如果触摸位移超过最小阈值，移除长按回调
                    if (isPageDragging || dragX > touchSlop) {
                        // Movement past touchSlop, or any move during a drag, cancels the long
                        // press.
                        handler.removeCallbacks(longPressAction);
                    }

                    // 正在下拉书签菜单
                    if (isMenuDragging) {
                        // During a bookmark pull every MOVE goes to the pull view and nothing else
                        // happens.
                        menuView.handleTouch(me);
                        break;
                    }

                    // 开始显示选择文本菜单
                    if (!isPageDragging && dragX <= touchSlop && me.getEventTime() - me.getDownTime() > longPressTimeout) {
                        // If the posted long press has not fired yet, a still finger past 1000 ms
                        // opens the selection from MOVE instead. Only type 0 pages allow
                        // selection.
                        if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                            handler.removeCallbacks(longPressAction);
                            showSelectPopup();
                        }
                        break;
                    }

                    // Once the finger moves past touchSlop, a centre, bookmark or bookmark-area
                    // press is dropped, so the later UP flips instead. Until then MOVE does
                    // nothing.
                    if (isBookmarkTouched) {
                        if (dragX > touchSlop) {
                            isBookmarkTouched = false;
                        }
                        break;
                    }

                    if (isCenterTapped) {
                        if (dragX > touchSlop) {
                            isCenterTapped = false;
                        }
                        break;
                    }

                    if (isBookmarkAreaTouched) {
                        if (dragX > touchSlop) {
                            isBookmarkAreaTouched = false;
                        }
                        break;
                    }

                    // 如果已经触摸界面，可以进行拖动
                    if (isTouchDown) {
                        // dx is the absolute horizontal distance, while dy is signed, so only a
                        // downward pull counts.
                        float dx = Math.abs(me.getX() - downX);
                        // A pull down of at least touchSlop while sideways movement stays under
                        // touchSlop opens the bookmark pull menu on type 0 pages.
                        float dy = me.getY() - downY;

                        // 显示下拉菜单
                        if (!isPageDragging && dx < touchSlop && dy >= touchSlop) {
                            // Other chapter types ignore the pull but still stop here, so no drag
                            // starts.
                            if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                                isMenuDragging = true;
                                showMenu();
                                // The pull view gets a copy of the event turned into DOWN, so it
                                // starts its gesture from this point.
                                MotionEvent newMe = MotionEvent.obtain(me);
                                newMe.setAction(MotionEvent.ACTION_DOWN);
                                menuView.handleTouch(newMe);
                            }
                            break;
                        }

                        // Every flip model starts a drag once sideways movement exceeds touchSlop.
                        // After that, each MOVE goes straight to onTouchMove.
                        if (!isPageDragging) {
                            // All four cases are identical.
                            switch (activity.getSettings().getFlipPageModel()) {
                                case 2:
                                    if (dx > touchSlop) {
                                        isPageDragging = true;
                                        onTouchMove(me.getX(), me.getY());
                                    }
                                    break;
                                case 0: {
                                    if (dx > touchSlop) {
                                        isPageDragging = true;
                                        onTouchMove(me.getX(), me.getY());
                                    }
                                }
                                break;
                                case 1: {
                                    if (dx > touchSlop) {
                                        isPageDragging = true;
                                        onTouchMove(me.getX(), me.getY());
                                    }
                                }
                                break;
                                default: {
                                    if (dx > touchSlop) {
                                        isPageDragging = true;
                                        onTouchMove(me.getX(), me.getY());
                                    }
                                }

                            }
                        } else {
                            // Once dragging, every MOVE feeds the animation through onTouchMove.
                            onTouchMove(me.getX(), me.getY());
                        }

                    }
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            // Exceptions are printed only. The method still reports the event as handled.
            e.printStackTrace();
        }
        // true means this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * recycleCache and recycleAll release this bitmap.
     */
    public Bitmap cachedBitmap = null;
    public Bitmap[] pageBitmaps = new Bitmap[3];
    /**
     * Filtering and dithering paint for drawing the background and for the advert and media
     * blocks.
     */
    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Its colour is set to the background colour in createPageBitmaps, and it is passed to advert
     * drawing.
     */
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Implemented by subclasses to show the bitmaps handed to pageAnimation. forced is true after
     * a full redraw and false after an aborted flip.
     */
    public abstract void updatePageView(boolean forced);

    /**
     * Called at the end of refreshPageSettings, after the bitmaps are rebuilt.
     */
    public abstract void onSettingsChanged();

    /**
     * 按下时.
     */
    private boolean onTouchDown(float x, float y) {
        // A new touch resets the down point, direction lock and pending chapter jump, and passes
        // the point to the animation.
        isFlipping = false;
        downX = x;
        downY = y;
        isDirectionLocked = false;
        isFlipPending = false;
        // pageAnimation must be set, or this call throws.
        pageAnimation.onDown(x, y);
        return true;
    }

    /**
     * 移动时.
     */

    private boolean onTouchMove(float x, float y) {
        // The animation follows the finger only after canFlip has chosen a direction with a page
        // behind it and isFlipAllowed permits it. A pending chapter jump skips it.
        if (!isFlipPending && canFlip(x, y)) {
            if (isFlipAllowed()) {
                pageAnimation.onMove(x, y);
            }
        }

        return true;
    }

    /**
     * Blocks drag-flipping in one case: the activity reports a locked VIP chapter, hasNextChapter
     * is true, and the next chapter needs payment. Any exception counts as allowed.
     */
    private boolean isFlipAllowed() {
        try {
            //满足整章付费条件时不允许滑动翻页
            if (activity.isVipChapterWithLock() && hasNextChapter() && activity.isChapterNeedPay(activity.getReaderSession().getNextChapter())) {
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Replays the last lift point with the payment check off, so the flip finishes without asking
     * again.
     */
    public void refreshFlip() {
        startFlip(touchX, touchY, false);
    }

    /**
     * 用户抬起时(触发flip)
     */
    private boolean startFlip(float x, float y, boolean vipCheckAllowed) {
        // The point is stored so refreshFlip can repeat it.
        touchX = x;
        touchY = y;
        // A pending jump, or no page in the chosen direction, opens the neighbouring chapter
        // instead of animating.
        if (isFlipPending || !canFlip(x, y)) {
            // 无可翻页面，根据isNextPending跳转章节
            isFlipping = false;
            // isNextPending, set by flipTo, decides whether the next or previous chapter opens.
            jumpChapter(isNextPending);
        } else {
            // When the check is on and the next chapter needs payment, a payment tip is shown
            // instead of a normal flip.
            if (hasNextChapter() && vipCheckAllowed && activity.isChapterNeedPay(activity.getReaderSession().getNextChapter())) {
                activity.showChapterPayTip();
                // The page index tracking is reset before replaying the flip.
                resetPageIndex();
                // refreshFlip calls this method with the check off, so this recursion runs only
                // once.
                refreshFlip();
                return true;
            } else {
                // isFlipping stays true until something else clears it; touches are ignored while
                // it is set.
                isFlipping = true;
                pageAnimation.onUp(x, y);
            }
        }
        return true;
    }

    /**
     * Tracking state for shouldRefreshPage: -1 means nothing recorded. bookId is the book of the
     * recorded page.
     */
    private int lastPageIndex = -1;
    private boolean isPageChanged = false;
    private String bookId;

    /**
     * Decides whether enough pages were turned to warrant a refresh, in multiples of the
     * activity's pages per screen. The first call only records the page and book and returns
     * false. Any exception also gives false.
     */
    private boolean shouldRefreshPage() {
        try {
            ChapterPage2 chapter = activity.getReaderSession().getCurrentPage();
            int pageIndex = chapter.pageIndex;
            // A page index of 0 is recorded as 1.
            if (lastPageIndex == -1) {
                pageIndex = pageIndex == 0 ? 1 : pageIndex;
                lastPageIndex = pageIndex;
                // The book id comes from the chapter info, or from the page itself when that is
                // empty.
                bookId = TextUtils.isEmpty(chapter.getChapterInfo().getBookID()) ? chapter.getBookId() : chapter.getChapterInfo().getBookID();
                return false;
            } else if (!bookId.equals(chapter.getChapterInfo().getBookID())) {
                // A different book resets tracking, and the call returns false.
                bookId = chapter.getChapterInfo().getBookID();
                resetPageIndex();
                return false;
            }

            int newPageIndex = getPageIndex();
            // No page change since the last record gives false.
            if (!isPageChanged && lastPageIndex == newPageIndex) {
                return false;
            }

            // Moving backward into a different chapter resets tracking.
            if (!isNextPage && activity.getReaderSession().getChapterNum() != chapter.getChapterInfo().getChapterNum()) {
                resetPageIndex();
                return false;
            }

            // A refresh is signalled when the distance is a whole multiple of pages per screen.
            // For example, with 3 per screen, going from page 1 to 4 gives 3 and returns true; a
            // distance of 0 also satisfies this test.
            int diff = Math.abs(newPageIndex - lastPageIndex);
            if (diff % activity.getPagesPerScreen() == 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the index of the neighbouring page in the current flip direction. A null page
     * throws, which shouldRefreshPage's catch turns into false.
     */
    private int getPageIndex() {
        ChapterPage2 page;
        page = isNextPage ? activity.getReaderSession().getNextPage() : activity.getReaderSession().getPrevPage();
        return page.pageIndex;
    }

    /**
     * Clearing lastPageIndex makes the next shouldRefreshPage call record afresh.
     */
    public void resetPageIndex() {
        lastPageIndex = -1;
        isPageChanged = false;
    }

    /**
     * A tap or drag end always flips with the payment check on.
     */
    private boolean onTapEnd(float x, float y) {
        return startFlip(x, y, true);
    }

    /**
     * True only while flipping forward from the session's last page. Session errors give false.
     */
    public boolean hasNextChapter() {
        try {
            if (isNextPage && activity.getReaderSession().isLastPage()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True only while flipping backward and the session is not on its first page.
     */
    public boolean hasPrevChapter() {
        try {
            if (!isNextPage && !activity.getReaderSession().isFirstPage()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Chooses the flip direction from the touch and calls flipTo. It returns false only when
     * flipTo finds no page that way. Once a direction is locked, later calls return true at once.
     */
    private boolean canFlip(float x, float y) {
        try {
            if (isDirectionLocked) {
                return true;
            }
            float column;
            int screenSize;

            // Model 1 decides by drag direction first. Models 0 and others decide by which half of
            // the page the point is in first.
            switch (activity.getSettings().getFlipPageModel()) {
                case 1:
                    // Dragging right more than touchSlop goes to the previous page; dragging left
                    // goes to the next.
                    column = x - downX;
                    if (column > touchSlop) {
                        if (!flipTo(false)) {
                            return false;
                        }
                    } else if (column < -touchSlop) {
                        if (!flipTo(true)) {
                            return false;
                        }
                    } else {
                        // Within touchSlop, the point's half of the page decides: 0 for the left
                        // half, 1 for the right half.
                        screenSize = (int) (x * 2 / activity.getRenderer().pageWidth);
                        switch (screenSize) {
                            case 0: {
                                // The left half goes forward in left-flip mode, unless a key press
                                // forced it; otherwise it goes back.
                                if (activity.getSettings().isLeftFlipPageMode() && !isLeftFlipForced) {
                                    if (!flipTo(true)) {
                                        return false;
                                    }
                                } else {
                                    if (!flipTo(false)) {
                                        return false;
                                    }
                                }
                                break;
                            }
                            // The right half always goes forward.
                            case 1: {
                                if (!flipTo(true)) {
                                    return false;
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 0:
                    // The left half uses drag direction first and falls back to the left-flip
                    // setting. The right half always goes forward.
                    screenSize = (int) (2 * x / activity.getRenderer().pageWidth);

                    switch (screenSize) {
                        case 0: {
                            column = x - downX;
                            if (column > touchSlop) {
                                if (!flipTo(false)) {
                                    return false;
                                }
                            } else if (column < -touchSlop) {
                                if (!flipTo(true)) {
                                    return false;
                                }
                            } else {
                                if (activity.getSettings().isLeftFlipPageMode() && !isLeftFlipForced) {
                                    if (!flipTo(true)) {
                                        return false;
                                    }
                                } else {
                                    if (!flipTo(false)) {
                                        return false;
                                    }
                                }
                            }

                            break;
                        }
                        case 1: {
                            if (!flipTo(true)) {
                                return false;
                            }

                            break;
                        }
                    }
                    break;
                default: {
                    // Same rules as model 0, but the drag distance reuses the x parameter.
                    screenSize = (int) (2 * x / activity.getRenderer().pageWidth);

                    switch (screenSize) {
                        case 0: {
                            x = x - downX;
                            if (x > touchSlop) {
                                if (!flipTo(false)) {
                                    return false;
                                }
                            } else if (x < -touchSlop) {
                                if (!flipTo(true)) {
                                    return false;
                                }
                            } else {
                                if (activity.getSettings().isLeftFlipPageMode() && !isLeftFlipForced) {
                                    if (!flipTo(true)) {
                                        return false;
                                    }
                                } else {
                                    if (!flipTo(false)) {
                                        return false;
                                    }
                                }
                            }

                            break;
                        }
                        case 1: {
                            if (!flipTo(true)) {
                                return false;
                            }

                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed and the method returns true, as if a direction were chosen.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Records the direction, then either locks it and tells the animation, or, when that neighbour
     * bitmap is null, marks a pending chapter jump in that direction.
     */
    private boolean flipTo(boolean isNext) {
        isNextPage = isNext;
        if (isNextPage) {
            // 只要存在下一页，即可翻页
            if (null != nextPage) {
                // Locking makes later canFlip calls skip the zone checks for the rest of the
                // gesture.
                isDirectionLocked = true;
                pageAnimation.setDirection(isNext);
                return true;
            }
            // No next page bitmap: startFlip will open the next chapter instead.
            isNextPending = isNext;
            isFlipPending = true;
            isFlipping = false;
        } else {
            // 只要存在上一页，即可翻页
            if (null != prevPage) {
                isDirectionLocked = true;
                pageAnimation.setDirection(isNext);
                return true;
            }
            isNextPending = isNext;
            isFlipPending = true;
            isFlipping = false;
        }
        // false tells canFlip, and through it onTouchMove and startFlip, that there is no page to
        // animate.
        return false;
    }

    /**
     * 跳转章节
     * @param isNext true - 下一章
     *               false - 上一章
     */
    private void jumpChapter(boolean isNext) {
        // Opens a chapter in place of a flip. With no current page it reopens the session's
        // current chapter. Forward opens the next chapter or the rest of this one. Backward opens
        // the previous chapter number.
        ChapterPage2 page = activity.getReaderSession().getCurrentPage();
        // With no current page the index is 0, but it is only used in the branches where a page
        // exists.
        int chapterIndex = page == null ? 0 : page.getChapterInfo().getChapterNum();
        if (page == null) {
            ChapterInfo chapterInfo = activity.getReaderSession().getCurrentChapter();
            // The session chapter is reopened with arguments that depend on its type: type 0 keeps
            // its offset, type -1 starts at 0, and type 1 starts at 0 with the last flag set.
            // Other types open nothing.
            if (chapterInfo.getChapterType() == 0) {
                activity.openChapterByNum(chapterInfo.getChapterNum(), chapterInfo.getBookID(), chapterInfo.getChapterOffset(), true, false);
            } else if (-1 == chapterInfo.getChapterType()) {
                activity.openChapterByNum(chapterInfo.getChapterNum(), chapterInfo.getBookID(), 0, true, false);
            } else if (1 == chapterInfo.getChapterType()) {
                activity.openChapterByNum(chapterInfo.getChapterNum(), chapterInfo.getBookID(), 0, true, true);
            }
        } else if (isNext) {
            ChapterInfo chapterInfo = page.getChapterInfo();
            if (chapterInfo.getChapterType() == 0) {
                // Forward from a type 0 page opens the next chapter number when this is its last
                // page. Otherwise it reopens the same chapter just past this page's text.
                if (page.isLastPage()) {
                    activity.openChapterByNum(chapterIndex + 1, "", 0, true, false);
                } else {
                    // The new offset skips this page's characters plus one. For example, offset
                    // 1000 and 500 characters open at 1501.
                    activity.openChapterByNum(chapterInfo.getChapterNum(), chapterInfo.getBookID(), chapterInfo.getChapterOffset()
                            + page.getCharCount() + 1, true, false);
                }
            } else {
                // Forward from any other chapter type goes straight to the next chapter number.
                activity.openChapterByNum(chapterIndex + 1, "", 0, true, false);
            }
        } else {
            // Backward always opens the previous chapter number at offset 0, with the last two
            // flags reversed compared with a forward jump.
            activity.openChapterByNum(chapterIndex - 1, "", 0, false, true);
        }
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {

        // While the out-of-date overlay is showing, only the back key gets through; other keys are
        // logged and consumed.
        if (activity.outOfDateView.getVisibility() == View.VISIBLE && (keyCode != KeyEvent.KEYCODE_BACK)) {
            EventTracker.track("reader_freeend_back");
            return true;
        }

        // The return value is not used.
        activity.outOfDateView.getVisibility();
        try {
            // Keys are ignored while a finger is on the page, so key flips cannot mix with a touch
            // gesture.
            if (isTouchDown) {
                return true;
            }

            // Any key first closes an open text selection.
            if (isSelectShowing()) {
                dismissSelectPopup();
                return true;
            }

            // Back or menu during a flip aborts the animation and shows the current page.
            if (pageAnimation != null && isFlipping && (keyCode == KeyEvent.KEYCODE_BACK || keyCode ==
                    KeyEvent.KEYCODE_MENU)) {
                pageAnimation.abort();
                isFlipping = false;
                updatePageView(false);
                return true;
            }
            // DOWN only claims volume keys and records a back press. The actions run on UP.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // 消耗音量
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        // Volume DOWN is consumed only when volume flipping is on, so the system
                        // volume still works otherwise.
                        return activity.getSettings().isFilpVolume();
                    }

                    // 返回按钮
                    case KeyEvent.KEYCODE_BACK: {
                        // The flag pairs a back UP with its DOWN, so a stray UP does nothing.
                        backKeyPressed = true;
                        break;
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {

                switch (keyCode) {
                    // 功能按钮
                    case KeyEvent.KEYCODE_MENU: {
                        // Menu toggles the reader menu on type 0 pages, unless the settings popup
                        // is open. It always returns false.
                        if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                            // 如果菜单显示，隐藏，反之显示
                            if (!activity.getMenuView().isSettingPopupShowing()) {
                                if (activity.getMenuView().isAnyMenuShowing()) {
                                    activity.getMenuView().hideMenu(true);
                                } else if (activity.isSpeaking()) {
                                    activity.getMenuView().showCatalogMenu();
                                } else {
                                    activity.getMenuView().showMenu(false);
                                }
                            }
                        }
                        // false lets the menu key continue to other handlers.
                        return false;
                    }
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        if (activity.getSettings().isFilpVolume()) {
                            // Volume up turns back a page when volume flipping is on. It is
                            // ignored during a flip or while a menu or settings popup is open.
                            activity.renderAdvertAsync();
                            if (!isFlipping) {
                                if (activity.getMenuView().isAnyMenuShowing() || activity.getMenuView().isSettingPopupShowing()) {
                                    return true;
                                }
                                // A simulated tap near the left edge goes to the previous page.
                                flipByKey(false);
                            }
                            return true;
                        }
                        return false;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        if (activity.getSettings().isFilpVolume()) {
                            activity.renderAdvertAsync();
                            if (!isFlipping) {
                                if (activity.getMenuView().isAnyMenuShowing() || activity.getMenuView().isSettingPopupShowing()) {
                                    return true;
                                }
                                // Volume down first lets the activity reload a chapter advert. If
                                // that handles it, no flip happens.
                                if (activity.reloadChapterAdvert()) {
                                    return true;
                                }
                                // Otherwise a simulated tap near the right edge goes to the next
                                // page.
                                flipByKey(true);
                            }
                            return true;
                        }
                        return false;
                    }
                    case KeyEvent.KEYCODE_BACK: {
                        // Back is acted on only after its matching DOWN. It closes the settings
                        // popup, then an open menu, then asks before leaving a buy page, and
                        // otherwise leaves or asks to exit.
                        if (backKeyPressed) {
                            if (!activity.getMenuView().isSettingPopupShowing()) {
                                if (activity.getMenuView().isAnyMenuShowing()) {
                                    activity.getMenuView().hideMenu(true);
                                    return true;
                                }
                                //购买页返回时提示用户
                                try {
                                    // On a buy page, back shows a give-up dialog instead of
                                    // leaving.
                                    if (activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 2) {
                                        EventTracker.track("Purchasechapter_return");
                                        // Errors while reading the current page are ignored and
                                        // the exit path continues.
                                        AppDialogUtil.showGiveUpTaskDialog(activity, true);
                                        return true;
                                    }
                                } catch (Exception e) {

                                }
                                // A book on the shelf is left at once. With the overlay showing,
                                // the exit flag is cleared and the book is left. Otherwise an exit
                                // dialog is shown.
                                if (activity.isBookOnShelf()) {
                                    activity.leaveBook();
                                } else if (activity.outOfDateView.getVisibility() == View.VISIBLE) {
                                    // Clearing exitFlag before leaveBook is only done for the
                                    // overlay case.
                                    activity.readerMenuView.exitFlag = false;
                                    activity.leaveBook();
                                } else {
                                    activity.getMenuView().showExitDialog(activity);
                                }
                                // false leaves the back key unconsumed after the exit step.
                                return false;
                            } else {
                                // With the settings popup open, back applies the pending settings
                                // and closes the popup.
                                activity.applySettingChange();
                                activity.getMenuView().dismissSettingPopup();
                            }
                        }

                        // The flag resets after each back UP that did not return early.
                        backKeyPressed = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any other key, and any error, is reported as consumed.
        return true;
    }

    /**
     * 模拟按键翻页
     * @param isNext true - 下一页
     *               false - 上一页
     */
    public void flipByKey(boolean isNext) {
        // Simulates a tap at a fixed point: the lower right area for next, the lower left for
        // previous. For a 1080 px wide page and a 144 px margin, next taps x 792 and previous taps
        // x 288, both at the page height minus 144.
        try {
            float px = 0;
            float py = 0;
            // The forced flag makes a left-half tap in canFlip go backward even in left-flip mode.
            // The finally block clears it again.
            isLeftFlipForced = true;
            // All three flip-model cases choose the same points.
            switch (activity.getSettings().getFlipPageModel()) {
                case 1: {
                    if (isNext) {
                        px = activity.getRenderer().pageWidth - touchMargin * 2;
                        py = activity.getRenderer().pageHeight - touchMargin;
                    } else {
                        px = touchMargin * 2;
                        py = activity.getRenderer().pageHeight - touchMargin;
                    }
                    break;
                }
                case 0: {
                    if (isNext) {
                        px = activity.getRenderer().pageWidth - touchMargin * 2;
                        py = activity.getRenderer().pageHeight - touchMargin;
                    } else {
                        px = touchMargin * 2;
                        py = activity.getRenderer().pageHeight - touchMargin;
                    }
                    break;
                }
                default: {
                    if (isNext) {
                        px = activity.getRenderer().pageWidth - touchMargin * 2;
                        py = activity.getRenderer().pageHeight - touchMargin;
                    } else {
                        px = touchMargin * 2;
                        py = activity.getRenderer().pageHeight - touchMargin;
                    }
                }
            }

            // The simulated DOWN resets gesture state, and onTapEnd then runs the same flip path
            // as a real tap, including the payment check.
            onTouchDown(px, py);
            onTapEnd(px, py);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even when the flip throws, so real taps are not affected.
            isLeftFlipForced = false;
        }
    }

    /**
     * Main-thread handler for the long-press action and the delayed menu dismissal.
     */
    private Handler handler = new Handler();
    /**
     * Fires 1000 ms after DOWN unless cancelled. It opens text selection on type 0 pages while the
     * finger is still down and no selection is showing.
     */
    private Runnable longPressAction = new Runnable() {

        @Override
        public void run() {
            // isTouchDown being true means UP has not arrived.
            if (!isSelectShowing() && isTouchDown && activity.getReaderSession().getCurrentPage().getChapterInfo().getChapterType() == 0) {
                EventTracker.track("reader_holddown");
                showSelectPopup();
            }
        }
    };

    /**
     * Shows the bookmark pull view in a popup the size of the page, below the status bar, reducing
     * the height by 57 dp when the bottom advert shows. It does nothing while the popup is already
     * showing.
     */
    public void showMenu() {
        // A stale popup that is no longer showing is replaced with a new one over the same view.
        if (menuPopup == null || !menuPopup.isShowing()) {
            // The view is kept until dismissMenuDelayed clears it, so repeated pulls reuse it.
            if (menuView == null) {
                menuView = new BookmarkPullView(activity, this);
            }
            int height = (int) activity.getRenderer().pageHeight;
            if (activity.isBottomAdvertShowing()) {
                height = height - AppUtils.dpToPx(57);
            }
            menuPopup = new PopupWindow(menuView, (int) activity.getRenderer().pageWidth, height);
            // The popup is anchored to this view at the top-left, offset by the renderer's status
            // bar height.
            menuPopup.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, activity.getRenderer().statusBarHeight);
            // On SDK versions below 24 the popup is updated after showing.
            if (Build.VERSION.SDK_INT < 24) {
                menuPopup.update();
            }
            // Closing the popup frees the pull view's bitmaps. Errors there are printed only.
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        menuView.recycleBitmaps();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * True only while the pull menu popup exists and is showing.
     */
    public boolean isMenuShowing() {
        if (menuPopup != null && menuPopup.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Ends the pull state and clears bookmarkToggled so touches work again. It marks a pending
     * dismissal only if a popup exists.
     */
    public void prepareMenuHide() {
        isMenuDragging = false;
        activity.bookmarkToggled = false;
        if (menuPopup != null) {
            isPopupPending = true;
        } else {
            isPopupPending = false;
        }
    }

    /**
     * Dismisses the pull popup 100 ms later, only if prepareMenuHide marked it. Both references
     * are then cleared, so the next showMenu builds a fresh view.
     */
    public void dismissMenuDelayed() {
        if (isPopupPending) {
            isPopupPending = false;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (menuPopup != null) {
                            menuPopup.dismiss();
                        }
                        // The fields are cleared even if the popup was already null.
                        menuPopup = null;
                        menuView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }
    }

    /**
     * 调用TextSelectView接口，显示被选内容
     */
    public void showSelectPopup() {

        // No popup is created for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A new selection view is built on each call. Its update listener closes the popup.
        selectView = new TextSelectView(activity, this, new PageUpdateListener() {

            @Override
            public void onUpdate() {
                dismissSelectPopup();
            }
        });

        // With no initial selection, the view is kept but no popup is shown. isSelectShowing still
        // counts this as showing.
        if(!selectView.hasSelection){
            return;
        }

        // Like the pull menu, the popup leaves 57 dp for the bottom advert when it is visible.
        int height = (int) activity.getRenderer().pageHeight;
        if (activity.isBottomAdvertShowing()) {
            height = height - AppUtils.dpToPx(57);
        }

        // The popup covers the page from the top, centred horizontally.
        selectPopup = new PopupWindow(selectView, (int) activity.getRenderer().pageWidth, height);
        selectPopup.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        if (Build.VERSION.SDK_INT < 24) {
            selectPopup.update();
        }
        // Closing the popup frees the view's resources and drops the reference, which ends
        // isSelectShowing.
        selectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    selectView.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                selectView = null;
            }
        });

        // A failure while refreshing the selection is logged and the popup stays open.
        try {
            selectView.refreshSelection();
        } catch (Exception e) {
            Logger.e("Show select text up error, the message is: " + e.getMessage());
        }

    }

    /**
     * 选择文本框是否已展示
     *
     * @return true 已显示 false 未显示
     */
    public boolean isSelectShowing() {
        // && binds tighter than ||, so this is true when a view exists without a selection, or
        // when the popup is showing.
        if (selectView != null && !selectView.hasSelection
                || selectPopup != null && selectPopup.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * 解除选中文本框
     */
    public void dismissSelectPopup() {
        // Dismissing triggers the listener set in showSelectPopup, which clears selectView.
        if (selectPopup != null) {
            selectPopup.dismiss();
            selectPopup = null;
        }
    }

    /**
     * 回收bitmap
     */
    public void recycleBitmaps() {
        // Frees the bookmark, background, cache and page bitmaps in that order; errors are printed
        // only.
        try{
            recycleBookmark();
            recycleBackground();
            recycleCache();
            recycleAll();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Each recycle method checks for null and then nulls the field, so calling several of them in
     * a row recycles each bitmap only once.
     */
    public void recycleBackground() {
        if (background != null) {
            background.recycle();
            background = null;
        }
    }

    /**
     * Frees only the cached bitmap.
     */
    public void recycleCache() {
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /**
     * Recycles whichever bookmark image is currently selected, which is the same object as
     * bookmarkDay or bookmarkNight.
     */
    public void recycleBookmark() {
        if (bookmark != null) {
            bookmark.recycle();
            bookmark = null;
        }
    }

    /**
     * Frees the background, the three page bitmaps and the cache. After this, createPageBitmaps
     * must run again before any drawing.
     */
    public void recycleAll() {
        if (background != null) {
            background.recycle();
            background = null;
        }
        if (prevPage != null) {
            prevPage.recycle();
            prevPage = null;
        }
        if (nextPage != null) {
            nextPage.recycle();
            nextPage = null;
        }
        if (currentPage != null) {
            currentPage.recycle();
            currentPage = null;
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        // Requests a garbage collection after the bitmaps are released.
        System.gc();
    }

    /**
     * Stores the callback in the protected field for subclasses.
     */
    public void setCallBack(CallBackInterface cbi) {
        this.callBack = cbi;
    }

    /**
     * The open purchase and batch dialogs. They are kept so a new press can cancel the old one.
     */
    BuyDialog purchaseDialog;
    BookBulkBuyDialog batchBuyDialog;

    /**
     * Closes an open purchase dialog, resets the batch dialog, and reopens the last buy chapter at
     * offset 0 if one was drawn.
     */
    public void reloadCurrentChapter() {
        if (purchaseDialog != null) {
            purchaseDialog.cancel();
            purchaseDialog = null;
        }

        dismissBatchDialog();
        // Nothing is reopened if no buy page has been drawn yet.
        if (buyChapter != null) {
            activity.openChapterByNum(buyChapter.getChapterNum(), buyChapter.getChapterId(), 0, true, false);
        }
    }

    /**
     * Resets the batch dialog if one exists, without dismissing it.
     */
    public void dismissBatchDialog() {
        if (batchBuyDialog != null) {
            batchBuyDialog.reset();
        }
    }


    /**
     * When the surface goes away while the activity is still running, super.onResume() is called
     * before the normal teardown.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

        System.out.println("surfaceDestroyed");
        AppUtils.logTadu("surfaceDestroyed");
        // This resume call is skipped when the activity is finishing.
        if(!activity.isFinishing()){
            AppUtils.logTadu("GLSurfaceView onResume");
            super.onResume();
        }
        super.surfaceDestroyed(holder);
    }
    /**
     * Shows the current page with the selection highlight as the only bitmap in the animation,
     * with no neighbours, then forces a view update.
     */
    public void showHighlight(SelectionRange rangePosition) {
        Bitmap highBitmap = renderHighlight(activity.getReaderSession().getCurrentPage(), rangePosition);
        // With null neighbours the animation has nothing to flip to; a later drawPages restores
        // all three pages.
        pageAnimation.setPages(highBitmap, null, null);
        updatePageView(true);
    }

    /**
     * Scratch values for drawHighlight, reset on each call. highlightPadding extends every
     * rectangle 5 dp downward.
     */
    private Paint highlightPaint = null;

    private float highlightLeft = 0;
    private float highlightRight;
    private float highlightBottom;

    private float highlightTop=0;
    private float highlightHeight=0;

    private float highlightPadding = AppUtils.dpToPx(5);
    private float highlightTailHeight;

    /**
     * Shades whole lines from the first line to the last line of the range. The left edge comes
     * from the first block of the start line and the right edge from the last block of the end
     * line. Lines with paragraph spacing are trimmed by the gap between paragraph and normal line
     * heights.
     */
    private void drawHighlight(Canvas canvas,ChapterPage2 page, SelectionRange rangePosition) {
        // Both indices must be valid line indices with at least one block each, or getLine or
        // getBlock throws.
        int startIndex = rangePosition.getFirstLine();
        int endIndex = rangePosition.getEndLine();
        highlightPaint = new Paint();
        int theme= activity.getSettingInfo().getTheme();
        int pageIndex;
        // Night mode uses palette row 6, otherwise the theme's row; column 3 holds the highlight
        // colour.
        pageIndex = activity.getSettingInfo().isNightMode() ? 6 : theme;
        highlightPaint.setColor(ThemeColors.colors[pageIndex][3]);

        //首行
        PageLine pl = page.getLine(startIndex);
        // The start line's first block gives the top-left corner and the line gives the height.
        PageBlock pb = pl.getBlock(0);
        highlightLeft = pb.getX();
        highlightTop = pb.getY();
        highlightHeight=pl.getHeight();

        //行带有段落间距时，去掉多出的间距
        if (pl.hasParagraphSpacing()){
            // Paragraph spacing is removed from the top. For example, with paragraph height 90 and
            // line height 60, the top moves down 30 and the height shrinks by 30.
            highlightTop += activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight;
            highlightHeight -= activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight;
        }

        //末行，结束位置取最后一个块的末尾
        PageLine pe = page.getLine(endIndex);
        // The right edge is the end of the end line's last block.
        highlightRight = pe.getBlock(pe.getBlockCount()-1).getX() + pe.getBlock(pe.getBlockCount()-1).getWidth();
        // The bottom is the end line's top plus its height.
        highlightBottom = pe.getTop()+pe.getHeight();
        highlightTailHeight = pe.getHeight();
        // When the range spans lines, the bottom is pushed down by the spacing. The tail height is
        // always reduced by it.
        if (pe.hasParagraphSpacing()){
            // Only multi-line ranges move the bottom.
            if (startIndex!=endIndex){
                highlightBottom += activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight;
            }
            highlightTailHeight -= activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight;
        }

        //拿到头尾行
        PageLine startLine = page.getLine(startIndex);
        PageLine endLine = page.getLine(endIndex);

        //选择区域为同一行
        if (endIndex==startIndex){
            // A single-line range is one rectangle from the left edge to the right edge.
            canvas.drawRect(highlightLeft, highlightTop,//左上顶点
                    highlightRight, highlightBottom+highlightPadding,
                    highlightPaint);
        }else if (startIndex+1==endIndex){
            //选择区域横跨两行
            float startX = startLine.getBlock(startLine.getBlockCount()-1).getX() + startLine.getBlock(startLine.getBlockCount()-1).getWidth();
            // For two lines, the first rectangle ends at the start line's last block, and its top
            // is shifted by the spacing when present.
            float startY = startLine.hasParagraphSpacing()?
                    startLine.getBlock(0).getY()+(activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight):
                    startLine.getBlock(0).getY();
            canvas.drawRect(highlightLeft, highlightTop,//左上顶点
                    startX, startY+highlightHeight+highlightPadding,
                    highlightPaint);
            // The second rectangle starts at the end line's first block and ends at the right
            // edge.
            float endX = endLine.getBlock(0).getX();
            float endY = endLine.hasParagraphSpacing()?
                    endLine.getBlock(0).getY()+ (activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight):
                    endLine.getBlock(0).getY();
            canvas.drawRect(endX, endY, highlightRight, highlightBottom+highlightPadding,
                    highlightPaint);
        }else {  //开始一行，结束一行，中间跨行
            //开始一行的行尾位置
            float startX = startLine.getBlock(startLine.getBlockCount()-1).getX() + startLine.getBlock(startLine.getBlockCount()-1).getWidth();
            // For more than two lines, the first line is shaded like the two-line case.
            float startY = startLine.hasParagraphSpacing()?
                    startLine.getBlock(0).getY()+(activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight):
                    startLine.getBlock(0).getY();
            //第一行
            canvas.drawRect(highlightLeft, highlightTop,//左上顶点
                    startX, startY+highlightHeight+highlightPadding,
                    highlightPaint);

            // Middle lines are shaded from their first to their last block at the plain line
            // height.
            int i = startIndex;
            i++; //从第二行开始，到倒数第二行
            while (i<endIndex){
                PageLine pm = page.getLine(i);
                // Each middle line's top is shifted by the paragraph spacing when it has one.
                float pmY = pm.hasParagraphSpacing()?
                        pm.getBlock(0).getY()+(activity.getRenderer().paragraphLineHeight- activity.getRenderer().lineHeight):
                        pm.getBlock(0).getY();
                // The rectangle spans the middle line's blocks and one line height plus padding.
                canvas.drawRect(pm.getBlock(0).getX(), pmY ,//左上顶点
                        pm.getBlock(pm.getBlockCount()-1).getX() + pm.getBlock(pm.getBlockCount()-1).getWidth(),
                        pmY+activity.getRenderer().lineHeight+highlightPadding,
                        highlightPaint);
                i++;
            }
            //最后一行
            float esX = page.getLine(endIndex).getBlock(0).getX();
            // The last line runs from its first block to the right edge, with its top one tail
            // height above the bottom.
            canvas.drawRect(esX,highlightBottom-highlightTailHeight,//左上顶点
                    highlightRight, highlightBottom+highlightPadding,
                    highlightPaint);
        }
    }
}
