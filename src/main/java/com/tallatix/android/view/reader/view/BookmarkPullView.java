/*
 * Shows a pull-down gesture for adding or removing a bookmark on the reader's current page.
 * setupPage draws the current page once onto pageBitmap. handleTouch turns finger travel into a
 * damped offset that slides the page, label and bookmark icon down and sets the fade and
 * arrow-rotation targets. onDraw paints the tiled background, arrow, label, shadow, page and icons
 * and steps those animations by one frame per redraw. After ACTION_UP, isReleased makes onDraw
 * call advanceAnimation, which slides everything back up and then posts
 * BookActivity.handleBookmarkClick on the main thread.
 */
package com.tallatix.android.view.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.advert.AdvertBlock;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.advert.ClickableBlock;
import com.tallatix.android.view.reader.advert.PageLine;
import com.tallatix.xiangcunread.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookmarkPullView extends View {
    /**
     * Gap in dp between the icon and the right edge, and between the label and the icon.
     */
    public static final int MARK_MARGIN_DP = 13;
    private BookActivity activity;

    private int viewHeight = 0;
    private int viewWidth;
    /**
     * Image of the current page with its text, chapter title and footer drawn on it; it moves down
     * by pullOffset while pulling.
     */
    private Bitmap pageBitmap;
    private float textSize = 0;
    private String label = "";
    /**
     * Tile that onDraw repeats over the whole view behind the page; setupPage picks the night-mode
     * or day-mode image.
     */
    private Bitmap addBackground = null;
    private Bitmap bookmarkIcon = null;
    private Bitmap deleteIcon = null;

    private Bitmap arrowIcon = null;
    private Paint iconPaint = null;
    /**
     * Alpha of iconPaint, 0 to 255: at 255 the bookmark icon covers the delete icon drawn under
     * it, and at 0 only the delete icon shows.
     */
    private int alpha = 0;
    /**
     * Fade target for onDraw: -1 steps alpha toward 0, 1 steps it toward 255, 0 means idle.
     */
    private int alphaDirection = 0;

    private Matrix arrowMatrix = null;
    private Matrix savedMatrix = null;
    /**
     * Arrow rotation in degrees, 0 or 180 at rest; angleDirection steers it the same way as
     * alphaDirection steers alpha.
     */
    private float arrowAngle = 0;
    private int angleDirection = 0;

    private boolean hasBookmark = false;
    private long lastRefreshTime;

    private Paint contentPaint = null;
    private Paint footerPaint = null;
    private Paint labelPaint = null;

    /**
     * How far the page image is drawn below the top, clamped to between 0 and maxPullOffset.
     */
    private float pullOffset = 0;
    private float originX = 0;
    private float pullOffsetStart = 0;
    private float topInset = 0;
    private float maxPullOffset = 0;
    private float bottomInset = 0;

    /**
     * The icon's top edge; with no bookmark it starts one icon height above the view and slides
     * down to maxIconY.
     */
    private float iconY = 0;
    private float iconX = 0;
    private float iconStartY = 0;
    private float spacing = 0;
    private float maxIconY = 0;
    private float baseHeight = 0;

    /**
     * Top of the label text, which starts one icon height above its resting place, labelOffset.
     */
    private float labelY = 0;
    private float labelX = 0;
    private float labelStartY = 0;
    private float labelBaseX = 0;
    private float labelOffset = 0;
    private float labelSpacing = 0;

    /**
     * Start of the gesture; -1 means not yet recorded, so the first ACTION_DOWN or ACTION_MOVE
     * sets it.
     */
    private float touchDownX = -1;
    private float touchDownY = -1;
    private float iconHeight = 0;
    /**
     * Damped travel past which a release adds or deletes the bookmark; setupPage sets it to the
     * icon height.
     */
    private float pullThreshold = 0;
    /**
     * Set on ACTION_UP; it switches onDraw to the release animation and onTouchEvent to default
     * View handling.
     */
    private boolean isReleased = false;
    private final int MODE_IDLE = 0;
    private final int MODE_RELEASE_ADD = 1;
    private final int MODE_RELEASE_DELETE = 2;
    private final int MODE_RESTORE = 3;
    /**
     * Mode is only read after release. MODE_IDLE and MODE_RELEASE_DELETE report true to
     * handleBookmarkClick. MODE_IDLE and MODE_RESTORE leave the icon in place while sliding back.
     */
    private int mode = MODE_IDLE;
    /**
     * Pixels per frame for the release animation; ACTION_UP raises it when the release is faster.
     */
    private float scrollSpeed = AppUtils.dpToPx(20);
    private Bitmap shadowBitmap = null;

    public BookmarkPullView(Context context) {
        super(context);
    }

    /**
     * 构造下拉书签视图，传入阅读器和页面视图
     */
    public BookmarkPullView(BookActivity activity, PageView pageView) {
        super(activity);
        this.activity = activity;
        // Needed because onDraw does all the painting; without it onDraw is not called.
        this.setWillNotDraw(false);
        setupPage(pageView);
    }

    /**
     * 初始化页面视图和相关状态
     */
    private void setupPage(PageView pageView) {
        try {
            bookmarkIcon = pageView.bookmark;

            // Steps are in one try block: if any of them throws, the rest are skipped, the error
            // is logged, and the fields keep their defaults.
            pageBitmap = Bitmap.createBitmap(pageView.background);

            contentPaint = new Paint(activity.getRenderer().textPaint);
            footerPaint = new Paint(activity.getRenderer().footerPaint);

            labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(0xFF8A8A8A);

            textSize = AppUtils.dpToPx(12);
            labelPaint.setTextSize(textSize);

            viewWidth = (int) activity.getRenderer().pageWidth;
            viewHeight = (int) activity.getRenderer().pageHeight;

            // Whether the page already has a bookmark fixes the mode of the whole gesture: delete
            // if true, add if false.
            hasBookmark = activity.getReaderSession().getCurrentPage().hasBookmark();
            if (activity.getSettings().isNightMode()) {
                addBackground = BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_add_bg_n);
            } else {
                addBackground = BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_add_bg);
            }
            deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_del_down);
            arrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_arraw_down);
            shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_add_mark_shadow);

            iconPaint = new Paint();

            if (hasBookmark) {
                alpha = 255;
                iconPaint.setAlpha(alpha);
                label = "下拉删除书签";
            } else {
                alpha = 0;
                iconPaint.setAlpha(alpha);
                label = "下拉添加书签";
            }

            arrowMatrix = new Matrix();

            arrowAngle = 0;
            iconHeight = bookmarkIcon.getHeight();
            // Example: an icon 60 px high gives a threshold of 60, which handleTouch reaches after
            // 180 px of finger travel, because travel is divided by 3.
            pullThreshold = iconHeight;
            pullOffset = 0;
            // Integer division, so an odd height rounds down.
            maxPullOffset = viewHeight / 3;

            pullOffsetStart = 0;
            maxIconY = 0;

            // Right-aligns the icon with a margin; the label is then placed to the left of the
            // icon, using the measured width of its text.
            iconX = viewWidth - bookmarkIcon.getWidth() - AppUtils.dpToPx(MARK_MARGIN_DP);
            // Offset that centres the text vertically on the icon. Example: icon height 60 and
            // text size 36 give labelOffset 12, so the label starts at 12 - 60 = -48.
            labelOffset = (iconHeight - textSize) / 2;

            labelY = labelOffset - iconHeight;
            labelStartY = labelY;
            labelX = iconX - labelPaint.measureText(label, 0, label.length()) - AppUtils.dpToPx(MARK_MARGIN_DP);

            // An existing bookmark is shown fully in place at once; a new one starts hidden above
            // the view.
            if (hasBookmark) {
                iconY = 0;
            } else {
                iconStartY = -iconHeight;
                iconY = iconStartY;
            }

            Canvas canvas = new Canvas(pageBitmap);

            ArrayList<PageLine> pl = activity.getReaderSession().getCurrentPage().getLines();
            // A page made of one line with a single ClickableBlock is drawn as full-page media,
            // with no chapter title and no footer.
            if (pl.size() == 1 && pl.get(0).getBlockCount() == 1 && pl.get(0).getBlock(0) instanceof ClickableBlock) {
                ClickableBlock block = (ClickableBlock) pl.get(0).getBlock(0);
                block.drawMedia(canvas, activity.getRenderer().pageWidth, activity.getRenderer().pageHeight);

                this.invalidateView();
                return;
            } else {
                drawPageContent(canvas, activity.getReaderSession().getCurrentPage(), pageView);
                activity.getBookView().drawChapterTitle(canvas, activity.getReaderSession().getCurrentPage());
                drawFooter(canvas, activity.getReaderSession().getCurrentPage());
                this.invalidateView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Before release, only move and up events are passed to the book view, and every event is
        // reported as handled.
        if (!isReleased) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        activity.getBookView().onTouchEvent(event);
                        break;

                    default:
                        break;
                }
                handled = true;
            } catch (Exception e) {
                e.printStackTrace();
                handled = true;
            }
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * 处理触摸事件，计算下拉偏移和状态切换
     */
    public boolean handleTouch(MotionEvent event) {
        boolean handled = true;
        try {
            float offset = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The sentinel check keeps the first recorded start point if a down event
                    // arrives after a move has already set it.
                    if (-1 == touchDownY) {
                        touchDownY = event.getY();
                        touchDownX = event.getX();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (-1 == touchDownY) {
                        touchDownY = event.getY();
                        touchDownX = event.getX();
                        break;
                    }

                    // Travel is divided by 3 so the page moves a third as far as the finger.
                    // Example: 240 px down gives 80.
                    offset = (event.getY() - touchDownY) / 3;
                    if (offset > 0) {
                        // Past the threshold, the targets switch to the release state: the arrow
                        // turns to 180, and the icon fades out to delete or in to add; below it
                        // they turn back.
                        if (offset > pullThreshold) {
                            if (hasBookmark) {
                                alphaDirection = -1;
                                angleDirection = 1;
                                label = "松开删除书签";
                            } else {
                                alphaDirection = 1;
                                angleDirection = 1;
                                label = "松开添加书签";
                            }

                        } else {
                            if (hasBookmark) {
                                alphaDirection = 1;
                                angleDirection = -1;
                                label = "下拉删除书签";
                            } else {
                                alphaDirection = -1;
                                angleDirection = -1;
                                label = "下拉添加书签";
                            }
                        }

                        // An existing bookmark stays fixed at the top, so only a new one slides
                        // down with the finger.
                        if (!hasBookmark) {
                            iconY = iconStartY + offset;
                            if (iconY > maxIconY) {
                                iconY = maxIconY;
                            }
                        }

                        // Each position moves by the same offset from its start and then stops at
                        // its own limit, so the label stops at labelOffset while the page keeps
                        // moving down to maxPullOffset.
                        labelY = labelStartY + offset;
                        if (labelY > labelOffset) {
                            labelY = labelOffset;
                        }

                        pullOffset = pullOffsetStart + offset;
                        if (pullOffset > maxPullOffset) {
                            pullOffset = maxPullOffset;
                        }

                    } else {
                        // An upward or zero drag puts the icon, label and page back at their start
                        // positions.
                        iconY = iconStartY;
                        labelY = labelStartY;
                        pullOffset = pullOffsetStart;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    offset = (event.getY() - touchDownY) / 3;
                    isReleased = true;
                    // Release speed is the damped travel divided by 5. Example: 300 px of damped
                    // travel gives 60 px per frame, which replaces the 20 dp default only if it is
                    // larger.
                    float speed = offset / 5;
                    if (speed > scrollSpeed) {
                        scrollSpeed = speed;
                    }
                    // Release picks the mode and jumps the alpha and arrow straight to their final
                    // values, cancelling any fade or rotation still in progress.
                    if (hasBookmark) {
                        if (offset > pullThreshold) {
                            mode = MODE_RELEASE_DELETE;
                            angleDirection = 0;
                            arrowAngle = 180;
                            alphaDirection = 0;
                            alpha = 0;
                            iconPaint.setAlpha(alpha);

                        } else {
                            mode = MODE_RESTORE;
                            angleDirection = 0;
                            arrowAngle = 0;
                            alphaDirection = 0;
                            alpha = 255;
                            iconPaint.setAlpha(alpha);
                        }

                    } else {
                        if (offset > pullThreshold) {
                            mode = MODE_IDLE;
                            angleDirection = 0;
                            arrowAngle = 180;
                            alphaDirection = 0;
                            alpha = 255;
                            iconPaint.setAlpha(alpha);

                        } else {
                            mode = MODE_RELEASE_ADD;
                            angleDirection = 0;
                            arrowAngle = 0;
                            alphaDirection = 0;
                            alpha = 0;
                            iconPaint.setAlpha(alpha);
                        }
                    }
                    break;
            }

            invalidateView();
        } catch (Exception e) {
            e.printStackTrace();
            handled = true;
            invalidateView();
        }
        return handled;
    }

    /**
     * 绘制下拉书页及图标
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            float y = 0;
            // Tiles the background from the top-left corner, and the last row and column may run
            // past the view edges.
            while (y < viewHeight) {
                float x = 0;
                while (x < viewWidth) {
                    canvas.drawBitmap(addBackground, x, y, null);
                    x += addBackground.getWidth();
                }

                y += addBackground.getHeight();
            }

            // The canvas matrix is saved once, on the first draw, and restored after drawing the
            // rotated arrow, so the label and page are drawn unrotated.
            if (savedMatrix == null) {
                savedMatrix = canvas.getMatrix();
            }
            // The rotation pivot is the centre of the arrow image, which is drawn 4 dp left of the
            // label and lowered by 1.5 dp to line up with the text.
            arrowMatrix.setRotate(arrowAngle, labelX - arrowIcon.getWidth() / 2 - AppUtils.dpToPx(4), labelY + textSize / 2 + AppUtils.dpToPx(1.5f));
            canvas.setMatrix(arrowMatrix);
            canvas.drawBitmap(arrowIcon, labelX - arrowIcon.getWidth() - AppUtils.dpToPx(4), labelY + (textSize - arrowIcon.getHeight()) / 2 + AppUtils.dpToPx(1.5f), null);
            canvas.setMatrix(savedMatrix);

            // drawText takes a baseline, so adding textSize puts the text just below labelY.
            canvas.drawText(label, labelX, labelY + textSize, labelPaint);

            // Repeats the shadow strip along the top edge of the page, directly above pullOffset.
            if (shadowBitmap != null) {
                float x = originX;
                while (x < viewWidth) {
                    canvas.drawBitmap(shadowBitmap, x, pullOffset - shadowBitmap.getHeight(), null);
                    x += shadowBitmap.getWidth();
                }
            }

            canvas.drawBitmap(pageBitmap, originX, pullOffset, null);
            // The delete icon is always drawn, and the bookmark icon is drawn over it using
            // iconPaint's alpha, so the alpha decides which one shows.
            canvas.drawBitmap(deleteIcon, iconX, iconY, null);
            canvas.drawBitmap(bookmarkIcon, iconX, iconY, iconPaint);

            if (isReleased) {
                advanceAnimation();
            } else {
                boolean shouldInvalidate = false;
                // Steps alpha by 50 per frame and clamps it. Example: from 255 it goes 205, 155,
                // 105, 55, 5 and then 0, which is six frames.
                if (-1 == alphaDirection) {
                    if (0 != alpha) {
                        alpha -= 50;
                        if (alpha <= 0) {
                            alpha = 0;
                            alphaDirection = 0;
                        }

                        iconPaint.setAlpha(alpha);
                        shouldInvalidate = true;

                    } else {
                        alphaDirection = 0;
                    }

                } else if (1 == alphaDirection) {
                    if (255 != alpha) {
                        alpha += 50;
                        if (alpha >= 255) {
                            alpha = 255;
                            alphaDirection = 0;
                        }

                        iconPaint.setAlpha(alpha);
                        shouldInvalidate = true;

                    } else {
                        alphaDirection = 0;
                    }
                }
                // Steps the arrow by 36 degrees per frame, so a full 0 to 180 turn takes five
                // frames.
                if (-1 == angleDirection) {
                    if (0 != arrowAngle) {
                        arrowAngle -= 36;
                        if (arrowAngle <= 0) {
                            arrowAngle = 0;
                            angleDirection = 0;
                        }
                        shouldInvalidate = true;
                    } else {
                        angleDirection = 0;
                    }

                } else if (1 == angleDirection) {
                    if (180 != arrowAngle) {
                        arrowAngle += 36;
                        if (arrowAngle >= 180) {
                            arrowAngle = 180;
                            angleDirection = 0;
                        }
                        shouldInvalidate = true;
                    } else {
                        angleDirection = 0;
                    }
                }
                // Asks for another frame only while a fade or rotation is still in progress, so
                // the view stops redrawing when it is idle.
                if (shouldInvalidate) {
                    this.invalidateView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 推进释放动画，完成收起与回调
     */
    private void advanceAnimation() {
        // Once the page is back at the top, the result is reported; a redraw within 300 ms of the
        // last report returns early and posts nothing.
        if (pullOffset <= 0) {
            long currentTime = AppUtils.getCurrentTimeMillis();
            // lastRefreshTime starts at 0, so the first report always goes through.
            if (currentTime - lastRefreshTime < 300) {
                return;
            } else {
                lastRefreshTime = currentTime;
            }

            // Reported as true for MODE_IDLE, which is a pull past the threshold with no bookmark,
            // and for MODE_RELEASE_DELETE.
            final boolean visible = (mode == MODE_IDLE || mode == MODE_RELEASE_DELETE);
            // Posting runs the activity callback on its main looper after the current draw pass,
            // not inside onDraw.
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.handleBookmarkClick(visible);
                }
            });

        } else {
            // Moves up by scrollSpeed each frame and clamps at 0. Example: pullOffset 200 at 60
            // per frame goes 140, 80, 20, 0, and the report is posted on the frame after that.
            switch (mode) {
                case MODE_IDLE:
                case MODE_RESTORE:
                    labelY -= scrollSpeed;
                    pullOffset -= scrollSpeed;
                    if (pullOffset < 0) {
                        pullOffset = 0;
                    }
                    break;

                // These modes also slide the icon up and out along with the page.
                case MODE_RELEASE_ADD:
                case MODE_RELEASE_DELETE:
                    iconY -= scrollSpeed;
                    labelY -= scrollSpeed;
                    pullOffset -= scrollSpeed;
                    if (pullOffset < 0) {
                        pullOffset = 0;
                    }
                    break;
            }
            this.invalidateView();
        }
    }

    /**
     * 绘制页面内容（含广告与普通内容）
     */
    private void drawPageContent(Canvas canvas, ChapterPage2 page, PageView pageView) {
        try {
            int linesCount = page.getLineCount();

            for (int i = 0; i < linesCount; i++) {
                PageLine line = page.getLine(i);
                int blocksCount = line.getBlockCount();

                for (int j = 0; j < blocksCount; j++) {
                    // Lines whose first block is an AdvertBlock are drawn by drawAdvert with the
                    // page view's paints; other lines draw each block with contentPaint.
                    if (line.getBlocks().get(0) instanceof AdvertBlock) {
                        AdvertBlock advertBlock = (AdvertBlock) line.getBlocks().get(0);
                        advertBlock.drawAdvert(canvas, pageView.bitmapPaint, pageView.textPaint, activity, page);
                    } else {
                        line.getBlock(j).draw(canvas, contentPaint);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawChapterTitle(Canvas canvas, ChapterPage2 page) {
        String title = (page.getChapterInfo()).getChapterName();

        // 首页显示大标题
        if ((page.getChapterInfo()).getChapterOffset() == 0) {
            // The number of characters per line is the usable width divided by the title text
            // size, which treats every character as one text-size wide.
            int lineTextCount = (int) ((activity.getRenderer().pageWidth - activity.getRenderer().marginLeft * 2) / (activity.getRenderer().titlePaint.getTextSize()));

            ArrayList<String> lines = new ArrayList<String>();
            int lineCount = 0;
            // Wraps the title onto at most three lines. Example with 10 characters per line: a
            // 25-character title gives 10, 10 and 5; a 35-character title gives 10, 10, and then
            // the first 9 of the remaining 15 plus "...".
            while (lineCount < 3) {
                if (title.length() > lineTextCount && lineCount < 2) {
                    lines.add(title.substring(0, lineTextCount));
                    title = title.substring(lineTextCount);
                    ++lineCount;
                } else {
                    if (title.length() > lineTextCount) {
                        title = title.substring(0, lineTextCount - 1) + "...";
                    }
                    lines.add(title);

                    break;
                }
            }

            // Draws the lines in reverse, starting from the last one: the last line sits on the
            // lowest baseline, and each earlier line is drawn a quarter of the first line's height
            // higher.
            for (int i = 0; i < lines.size(); i++) {
                canvas.drawText(lines.get(lines.size() - i - 1), activity.getRenderer().marginLeft, activity.getRenderer().marginTop + page.getLine(0).getHeight() * 3f / 4f - i * (page.getLine(0).getHeight() / 4f), activity.getRenderer().titlePaint);
            }

            activity.getRenderer().titlePaint.setStrokeWidth(AppUtils.dpToPx(2));
            canvas.drawLine(activity.getRenderer().marginLeft, activity.getRenderer().marginTop + activity.getRenderer().titleBottom + page.getLine(0).getHeight() * 3f / 4f, activity.getRenderer().pageWidth - activity.getRenderer().marginRight, activity.getRenderer().marginTop + activity.getRenderer().titleBottom + page.getLine(0).getHeight() * 3f / 4f, activity.getRenderer().titlePaint);
        }

        // The header title is cut to (pageWidth - tipHeight) / smallTextSize characters, plus
        // "...".
        String headerTitle = (page.getChapterInfo()).getChapterName();
        if (headerTitle.length() > (activity.getRenderer().pageWidth - activity.getRenderer().tipHeight) / activity.getRenderer().smallTextSize) {
            headerTitle = headerTitle.substring(0, (int) ((activity.getRenderer().pageWidth - activity.getRenderer().tipHeight) / activity.getRenderer().smallTextSize)) + "...";
        }

        activity.getRenderer().headerPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(headerTitle, activity.getRenderer().marginLeft, activity.getRenderer().marginTop + activity.getRenderer().headerGap, activity.getRenderer().headerPaint);
    }

    /**
     * 绘制页脚信息（页码、时间、电量等）
     */
    private void drawFooter(Canvas canvas, ChapterPage2 page) {
        // Changes the renderer's shared footerPaint in place; it is left right-aligned, in FILL
        // style, with stroke width 1 and anti-aliasing on.
        activity.getRenderer().footerPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(page.pageIndex + "/" + page.pageCount, activity.getRenderer().marginLeft, activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap, activity.getRenderer().footerPaint);

        activity.getRenderer().footerPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(new SimpleDateFormat("HH:mm").format(new Date()), activity.getRenderer().pageWidth - activity.getRenderer().marginRight, activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap, activity.getRenderer().footerPaint);

        // The battery icon is 16 by 8 dp, placed 52 dp left of the right margin, with its bottom
        // on the same line as the footer text.
        int BATTERY_WIDTH = AppUtils.dpToPx(16);
        int BATTERY_HEIGHT = AppUtils.dpToPx(8);
        int x = (int) (activity.getRenderer().pageWidth - activity.getRenderer().marginRight - AppUtils.dpToPx(52));
        int y = (int) (activity.getRenderer().pageHeight - activity.getRenderer().marginTop) - BATTERY_HEIGHT - activity.getRenderer().footerGap;

        int POLE_WIDTH = AppUtils.dpToPx(2);
        int POLE_HEIGHT = AppUtils.dpToPx(3);
        int PADDING = AppUtils.dpToPx(1);

        activity.getRenderer().footerPaint.setStrokeWidth(1);
        activity.getRenderer().footerPaint.setAntiAlias(true);
        activity.getRenderer().footerPaint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(new Rect(x, y, x + BATTERY_WIDTH, y + BATTERY_HEIGHT), activity.getRenderer().footerPaint);
        // batteryLevel is taken as a percentage; 0 draws only the outline.
        float level = BookActivity.batteryLevel / 100f;
        activity.getRenderer().footerPaint.setStyle(Paint.Style.FILL);
        if (0 != level) {
            // The fill is inset by the padding, and its right edge is x - padding + width × level.
            // Example at 1 px per dp and level 0.5: the fill runs from x+1 to x+7 inside an
            // outline 16 wide.
            canvas.drawRect(new Rect(x + PADDING, y + PADDING, x + PADDING - 2 * PADDING + (int) (BATTERY_WIDTH * level), y + PADDING + BATTERY_HEIGHT - 2 * PADDING), activity.getRenderer().footerPaint);
        }
        // The terminal is a 2 by 3 dp block centred vertically on the right side of the outline.
        canvas.drawRect(new Rect(x + BATTERY_WIDTH, y + BATTERY_HEIGHT / 2 - POLE_HEIGHT / 2, x + BATTERY_WIDTH + POLE_WIDTH, y + POLE_HEIGHT + BATTERY_HEIGHT / 2 - POLE_HEIGHT / 2), activity.getRenderer().footerPaint);
    }

    public void invalidateView() {
        this.postInvalidate();
    }

    /**
     * Recycles only the three bitmaps this view decoded itself and sets them to null; a later
     * onDraw that reaches them throws, and the exception is caught and logged.
     */
    public void recycleBitmaps() {
        if (addBackground != null) {
            addBackground.recycle();
            addBackground = null;
        }
        if (deleteIcon != null) {
            deleteIcon.recycle();
            deleteIcon = null;
        }
        if (arrowIcon != null) {
            arrowIcon.recycle();
            arrowIcon = null;
        }
    }
}
