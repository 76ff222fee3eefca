/*
 * Hosts the up-and-down scrolling reader: it inflates the reading layout and wires a
 * ChapterListAdapter and an UpAndDownManager to the expandable list. loadBook stores the book and
 * chapter and asks the manager to load them. The resulting LoadEvent arrives on the main thread,
 * scrolls the list to the chapter and answers the caller's callback. As lines scroll into view,
 * the chapter listener updates the title and percentage, reports chapter changes and statistics,
 * and in auto-flip mode stops a fling for a screen advert once enough rows have passed. The
 * Context must implement ReaderHost, and onDestroy unregisters from EventBus.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.log.behavior.StatisticsParams;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.error.ReaderException;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.advert.ChapterSource;
import com.tallatix.android.view.reader.advert.PageLine;
import com.tallatix.xiangcunread.R;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpAndDownView extends RelativeLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_BUSY = 1;
    /**
     * Added to the host's pages-per-screen when updateProgress computes its row threshold.
     */
    private static final double PAGE_FACTOR = 1.0;
    /**
     * A line of this type shows 100.00%, is excluded from the stride-change test in updateProgress
     * and never triggers a chapter switch.
     */
    private static final int LAST_LINE_TYPE = 6;
    /**
     * Set to true after the guide is first shown on a successful load; later loads skip the guide
     * while it stays true.
     */
    public static final String GUIDE_KEY = "guide.upanddown";
    private static final int CUSTOM_THEME_INDEX = 5;
    /**
     * Theme indexes below CUSTOM_THEME_INDEX pick a drawable from here; night mode passes the last
     * entry to setBackgroundColor instead.
     */
    private static final int[] THEME_BACKGROUNDS =
            {R.drawable.book_theme_0, R.drawable.read_bg_y, R.drawable.read_bg_g_upanddown, R.drawable.read_bg_p_upanddown, R.drawable.book_theme_4, -282580952, -15198184};
    BookInfo book;
    ChapterInfo chapter;
    boolean openAtStart;
    boolean suppressGuide;
    ReaderHost host;
    CallBackInterface callback;
    /**
     * Book key from the last threshold computation; a different key forces updateProgress to
     * recompute.
     */
    String currentKey;
    View background;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * updateProgress state, with -1 meaning not yet computed; a negative threshold makes the first
     * call only record a baseline.
     */
    int lastMode = -1;
    double threshold = -1;
    int firstVisible = -1;
    int lastVisible = -1;
    int anchorChapter = -1;
    float lastProgress = -1;
    private TextView titleView;
    private TextView progressView;
    private UpAndDownExpandableListView listView;
    private UpAndDownManager pageManager;
    /**
     * The chapter id with its type appended, from the last chapter recorded by
     * recordReadingPosition; empty means the next chapter seen is tracked as the first.
     */
    private String currentChapterKey = "";
    private ChapterListAdapter adapter;
    /**
     * setAutoFlip(false) suppresses one automatic chapter change; updateChapter sets it back to
     * true each time it runs.
     */
    private boolean autoFlip = true;
    // 记录章节切换位置
    private int lastChapter;
    /**
     * Set only when onChapterChange succeeds. getChangedChapter returns it.
     */
    private int changedChapter;
    /**
     * Registers with EventBus before anything else so that onEventMainThread can receive
     * LoadEvents. A Context without ReaderHost makes construction throw. Each new UpAndDownManager
     * also installs itself as the default uncaught exception handler.
     */
    public UpAndDownView(Context context) {
        super(context);
        adapter = new ChapterListAdapter(context);
        EventBus.getDefault().register(this);

        LayoutInflater.from(context).inflate(R.layout.book_upanddown, this, true);
        background = findViewById(R.id.bg);

        BookSettingInfo settings = PrefUtil.loadSettings();
        titleView = (TextView) findViewById(R.id.tv1);
        progressView = (TextView) findViewById(R.id.tv3);
        applyTheme(settings);
        progressView.setText("");

        listView = (UpAndDownExpandableListView) findViewById(R.id.upAndDownExpandableListView);
        pageManager = new UpAndDownManager();
        adapter.setManager(pageManager);

        if (context instanceof ReaderHost) {
            host = (ReaderHost) context;
            listView.setReaderController(host);
        } else {
            throw new RuntimeException("构造UpAndDown的Context必须实现BookActivityBean");
        }

        /**
         * 监听位置更改
         */
        listView.setChapterListener(new UpAndDownExpandableListView.ChapterSelectListener() {
            // Remembered between callbacks so that the title, chapter bookkeeping and percentage
            // are refreshed only when their values change.
            String lastChapterName = "";
            DecimalFormat percentFormat = new DecimalFormat("#0.00%");
            String lastPercent = "";

            // Books without a path take the chapter branch: titles, percentages, statistics and
            // auto-flip handling. Books with a path are read as local files and only get a
            // file-name title and a whole-book percentage.
            @Override
            public void onLineSelected(Line line, Chapter visibleChapter) {
                if (book == null) {
                    return;
                }
                if (TextUtils.isEmpty(book.getBookPath())) {
                    // A missing line, an unnamed chapter or chapter number 0 hides the header,
                    // clears the remembered title, percentage and chapter key, and reports chapter
                    // 0 with false to the host.
                    if (line == null || line.getChapter().getChapterName() == null || line.getChapter().getChapterNum() == 0) {
                        lastChapterName = "";
                        lastPercent = "";
                        currentChapterKey = "";
                        titleView.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                        setChapterNumber(0);
                        return;
                    }
                    recordReadingPosition(line, visibleChapter);
                    findViewById(R.id.battery).setVisibility(View.VISIBLE);

                    // Only a change of chapter name shows the title, informs the host and runs
                    // updateChapter.
                    if (!line.getChapter().getChapterName().equals(lastChapterName)) {
                        titleView.setVisibility(View.VISIBLE);
                        lastChapterName = line.getChapter().getChapterName();
                        showTitle(lastChapterName);
                        setChapterNumber(line.getChapter().getChapterNum());
                        updateChapter(lastChapterName, line.getChapter().getChapterNum(), line.type);
                    }

                    // 到了最后则不进行进度计算
                    if (line.type == LAST_LINE_TYPE) {
                        progressView.setText("100.00%");
                        lastPercent = "";
                        return;
                    }
                    // Type 8 lines show no percentage and hide the battery view.
                    if (line.type == 8) {
                        progressView.setText("");
                        findViewById(R.id.battery).setVisibility(View.INVISIBLE);
                        return;
                    }

                    // 设置百分比数值
                    float progress = (float) line.getOffset() / line.getChapter().getSize();
                    // Offset over chapter size, capped at 1. Example: offset 1500 in a chapter of
                    // size 6000 gives 0.25, shown as 25.00%; the text is set only when it differs
                    // from the last one.
                    progress = progress > 1 ? 1 : progress;
                    String percent = percentFormat.format(progress);
                    if (!percent.equals(lastPercent)) {
                        progressView.setVisibility(View.VISIBLE);
                        lastPercent = percent;
                        progressView.setText(percent);
                    }

                    try {
                        // In auto-flip mode, a paid chapter in the list only refreshes the saved
                        // positions; otherwise updateProgress may stop the scroll for a screen
                        // advert. Host errors are ignored.
                        if (host.isAutoFlipEnabled()) {
                            if (listView.findFirstPaidChapter() != null) {
                                saveVisiblePositions();
                                return;
                            }
                            updateProgress(line, progress);
                        }
                    } catch (Exception e) {
                        // pass
                    }
                } else {
                    // 支持本地书籍的阅读进度
                    if (line != null) {
                        // The title is derived once from the file name: the text after the last
                        // slash, up to the last dot if that dot falls inside the name. Example:
                        // /sdcard/books/story.txt gives story, and /a.b/notes keeps notes whole.
                        if (TextUtils.isEmpty(lastChapterName)) {
                            int start;
                            int end = (start = 0) + book.getBookPath().length();
                            if (book.getBookPath().contains("/")) {
                                start = book.getBookPath().lastIndexOf("/") + 1;
                            }
                            if (book.getBookPath().lastIndexOf(".") >= start) {
                                end = book.getBookPath().lastIndexOf(".");
                            }
                            lastChapterName = book.getBookPath().substring(start, end);
                        }
                        showTitle(lastChapterName);
                        // Local progress is the offset over the whole book's length, not a
                        // chapter's size.
                        lastPercent = percentFormat.format((float) line.getOffset() / line.getBook().length);
                        progressView.setText(lastPercent);
                    } else {
                        titleView.setText("");
                        progressView.setText("");
                    }
                }
            }

            // The first call recomputes the baseline positions and row threshold, then returns. So
            // does a change of line stride (not on the last line), chapter or book key. Example: 2
            // pages per screen with positions 10 to 14 visible gives (2 + 1.0) × 4 = 12 rows.
            private void updateProgress(Line line, float progress) {
                // 第一次时或者章节/模式更改则重新计算滚动临界值
                if (threshold < 0.0
                        || (line != null && line.type != LAST_LINE_TYPE
                            && lastMode != ReaderSettings.getInstance().lineStride)
                        || line.getChapter().getChapterNum() != anchorChapter
                        || (!TextUtils.isEmpty(currentKey)
                            && !currentKey.equals(line.getBook().key))) {
                    anchorChapter = line.getChapter().getChapterNum();
                    lastMode = ReaderSettings.getInstance().lineStride;
                    firstVisible = listView.getFirstVisiblePosition();
                    lastVisible = listView.getLastVisiblePosition();
                    threshold = (host.getPagesPerScreen() + PAGE_FACTOR)
                            * Math.abs(listView.getLastVisiblePosition()
                            - listView.getFirstVisiblePosition());
                    lastProgress = progress;
                    currentKey = line.getBook().key;
                    return;
                }
                // 可见位置的变化量达到临界值时停止滚动并记录位置
                if (hasVisibleItems() && lastProgress != progress) {
                    // Forward moves are measured at the bottom edge against lastVisible, backward
                    // moves at the top edge against firstVisible. The baseline stays put here, so
                    // the distance grows until scrollIfNeeded resets it.
                    if (progress - lastProgress > 0) {
                        scrollIfNeeded(Math.abs(listView.getLastVisiblePosition()
                                - lastVisible));
                    } else {
                        scrollIfNeeded(Math.abs(listView.getFirstVisiblePosition()
                                - firstVisible));
                    }
                }
                lastProgress = progress;
            }

            // Example: threshold 12, lastVisible 14 and a last visible position of 26 give 12 rows
            // and trigger. Short-circuit order asks the host to show an advert only when none is
            // on screen; only a true answer stops the fling and resets the baseline.
            private void scrollIfNeeded(int lines) {
                if (lines >= threshold && !host.isScreenAdvertShown()
                        && host.showScreenAdvert()) {
                    listView.stopFlingAnimation();
                    saveVisiblePositions();
                }
            }

            // Chapter 0 is reported with false, any other number with true; host errors are
            // ignored.
            private void setChapterNumber(int chapterNumber) {
                boolean loading = chapterNumber == 0 ? false : true;
                try {
                    host.onScreenAdvertChanged(chapterNumber, loading);
                } catch (Exception e) {
                    // pass
                }
            }

            // Asks the host to switch only on a step forward by exactly one chapter, not into
            // chapter 1, with autoFlip on, a next chapter available and line type other than 6 or
            // 7. Example: 4 to 5 calls onChapterChange; 4 to 7 or 4 to 3 only records the number.
            // A true answer scrolls to the chapter and sets changedChapter.
            private void updateChapter(String chapterName, int chapterNumber, int lineType) {
                // 顺序进入下一章时，尝试翻到该章并滚动到对应位置
                try {
                    if (!host.hasNextChapter(chapterNumber)
                            || lastChapter >= chapterNumber
                            || !autoFlip || chapterNumber == 1
                            || Math.abs(chapterNumber - lastChapter) != 1
                            || lineType == 6 || lineType == 7) {
                        lastChapter = lastChapter;
                    } else {
                        if (host.onChapterChange(chapterName, chapterNumber)) {
                            scrollToCurrentChapter();
                            changedChapter = chapterNumber;
                        }
                    }
                    // Runs whether or not a switch happened, so lastChapter follows the visible
                    // chapter and one setAutoFlip(false) suppresses a single change.
                    lastChapter = chapterNumber;
                    autoFlip = true;
                } catch (Exception e) {
                    // pass
                }
            }

            /**
             * 记录阅读位置
             */
            private void recordReadingPosition(Line line, Chapter visibleChapter) {
                // A given visible chapter takes precedence over the line's chapter. The first
                // chapter seen, and each later change of id or type, sends read_bid_chapterid
                // unless the line is type 1 or the chapter type 2; a change also calls
                // uploadIfNewDay. The key is updated either way.
                try {
                    Chapter chapter = (visibleChapter == null ? line.getChapter() : visibleChapter);

                    // 记录书籍ID和章节ID
                    if (TextUtils.isEmpty(currentChapterKey)) {
                        currentChapterKey = chapter.getChapterId() + chapter.getChapterType();
                        if (line.type != 1 && chapter.getChapterType() != 2) {
                            EventTracker.track("read_bid_chapterid",
                                    StatisticsParams.instance.build(line.getBook().getBookId(), chapter.getChapterId()));
                        }
                    } else if (!(chapter.getChapterId() + chapter.getChapterType()).equals(currentChapterKey)) {
                        if (line.type != 1 && !TextUtils.isEmpty(currentChapterKey)
                                && chapter.getChapterType() != 2) {
                            EventTracker.track("read_bid_chapterid",
                                    StatisticsParams.instance.build(line.getBook().getBookId(), chapter.getChapterId()));
                            StatisticsReporter.getInstance().uploadIfNewDay();
                        }
                        currentChapterKey = chapter.getChapterId() + chapter.getChapterType();
                    }
                } catch (Exception e) {
                    Logger.e("Handler flip page error, the message is: " + e.getMessage());
                }
            }
        });
    }

    public void setAutoFlip(boolean autoFlip) {
        this.autoFlip = autoFlip;
    }

    public void setSuppressGuide(boolean suppressGuide) {
        this.suppressGuide = suppressGuide;
    }

    private void showGuide() {
        // The dialog style follows the full-screen flag; a tap anywhere on the guide dismisses it.
        final View guide = LayoutInflater.from(getContext()).inflate(R.layout.guide_upanddown, this, false);
        final BaseDialog dialog = new BaseDialog(getContext(), ApplicationData.fullScreen ? R.style.dialog_full_notitle : R.style.dialog_full_title);
        dialog.setDialogView(guide);
        guide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A cancel event stops any gesture in progress from carrying on after the list is moved
     * programmatically.
     */
    private void cancelTouch() {
        listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    /**
     * 滚动到当前对应的位置
     */
    public void scrollToCurrentChapter() {
        // The touch is cancelled and the list jumps before the baseline is reset, so
        // updateProgress does not count the jump as scrolled rows.
        cancelTouch();
        listView.setSelectedGroup(adapter.getGroupIndex());
        saveVisiblePositions();
    }

    public void stopScroll() {
        listView.handleTopTap();
    }

    public void saveVisiblePositions() {
        if (hasVisibleItems()) {
            firstVisible = listView.getFirstVisiblePosition();
            lastVisible = listView.getLastVisiblePosition();
        }
    }

    /**
     * Both positions must be above 0, so a list showing position 0 counts as having no visible
     * items and saveVisiblePositions keeps the old baseline.
     */
    private boolean hasVisibleItems() {
        return listView.getFirstVisiblePosition() > 0 && listView.getLastVisiblePosition() > 0;
    }

    /**
     * The outcome reaches callback later, from onEventMainThread, which is also the only place
     * that reads openAtStart.
     */
    public void loadBook(BookInfo book, ChapterInfo chapter, boolean openAtStart, CallBackInterface
            callback) {
        this.openAtStart = openAtStart;
        this.book = book;
        this.chapter = chapter;
        this.callback = callback;
        bindBook();
    }

    /**
     * Does nothing until both the manager and a book exist. A different book replaces the
     * adapter's book and settings, and if one was shown before, every expanded group is collapsed
     * before notifying. The adapter is attached only once; load errors are printed.
     */
    private void bindBook() {
        if (pageManager != null && book != null) {
            if (!book.equals(adapter.getBookInfo())) {
                BookInfo oldBook = adapter.getBookInfo();
                adapter.setBookInfo(book);
                adapter.applySettings(host.getSettingInfo());
                if (oldBook != null) {
                    int count = adapter.getGroupCount();
                    for (int i = 0; i < count; i++) {
                        if (listView.isGroupExpanded(i)) {
                            listView.collapseGroup(i);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            host.setBookInfo(book);
            if (listView.getExpandableListAdapter() == null) {
                listView.setReaderAdapter(adapter);
            }
            if (BookActivity.getInstance() != null) {
                BookActivity.getInstance().getReaderSession().setBookInfo(book);
            }
            try {
                // When book.isMaxChapter() holds and the chapter type is 2, the list's child views
                // are removed before loading.
                if (book != null && book.isMaxChapter() && chapter != null && chapter.getChapterType() == 2) {
                    listView.removeAllViewsInLayout();
                }
                pageManager.loadChapter(new Chapter(chapter));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCurrentChapterKey(String key) {
        currentChapterKey = key;
    }

    private void showTitle(String title) {
        // A 25-character title shows its first 20 characters followed by three dots.
        if (!TextUtils.isEmpty(title) && title.length() > 20) {
            titleView.setText(title.substring(0, 20) + "...");
        } else {
            titleView.setText(title);
        }
    }

    /**
     * Text always takes the font colour. Night mode uses the last array entry as a colour; themes
     * 0 to 4 use drawables; theme 5 or above uses the settings' background colour.
     */
    private void applyTheme(BookSettingInfo settings) {
        titleView.setTextColor(settings.getFontColor());
        progressView.setTextColor(settings.getFontColor());
        if (settings.isNightMode()) {
            background.setBackgroundColor(THEME_BACKGROUNDS[THEME_BACKGROUNDS.length - 1]);
        } else {
            int theme = settings.getTheme();
            if (theme < CUSTOM_THEME_INDEX) {
                background.setBackgroundResource(THEME_BACKGROUNDS[theme]);
            } else {
                background.setBackgroundColor(settings.getBgColor());
            }
        }
    }

    public boolean isScrolling() {
        return listView.dismissHoldDown();
    }

    public void startAutoScroll() {
        listView.scrollPage(true);
    }

    public boolean isRunning() {
        return listView.isAutoFlipActive();
    }

    public void updateSettings(BookSettingInfo settingInfo) {
        applyTheme(settingInfo);
        listView.applyBookSettings(settingInfo);
    }

    /**
     * toFirst returns the rows before currentLine, otherwise the rows after it without it; any
     * exception falls back to the rows the list shows.
     */
    public List<Line> getLines(Line currentLine, boolean toFirst) {
        try {
            if (!toFirst) {
                return pageManager.getNextLines(currentLine, false);
            }
            return pageManager.getPreviousLines(currentLine);
        } catch (Exception e) {
            e.printStackTrace();
            return listView.getVisibleLines();
        }
    }

    public int getChangedChapter() {
        return changedChapter;
    }

    public UpAndDownExpandableListView getListView() {
        return listView;
    }

    public void setScrollListener(UpAndDownExpandableListView.ScrollStopper callback) {
        listView.setScrollStopper(callback);
    }

    public void setAutoScroll(boolean autoScroll) {
        listView.setScrollEnabled(autoScroll);
    }

    public void loadLocalBook(String bookPath, int offset, String author, CallBackInterface callback) {
        BookInfo localBook = new BookInfo();
        localBook.setBookPath(bookPath);
        localBook.setBookAuthor(author);
        // Integer division picks the chapter: offset 20000 gives chapter 2, with the full offset
        // kept. openAtStart is always false here.
        ChapterInfo localChapter = new ChapterInfo();
        // 本地书籍按 8192 的偏移量划分章节
        localChapter.setChapterNum(offset / 8192);
        localChapter.setChapterOffset(offset);
        loadBook(localBook, localChapter, false, callback);
    }

    // 返回顶部可见行对应阅读进度的书籍信息
    public BookInfo getCurrentBook() {
        // Overwrites the book's chapter info with the top visible line's position; with no visible
        // line the book is returned unchanged.
        Line top = listView.getTopVisibleLine();
        if (top != null) {
            book.setChapterInfo(toChapterInfo(top));
        }
        return book;
    }

    // 顶部可见的行
    public Line getCurrentLine() {
        return listView.getTopVisibleLine();
    }

    /**
     * Returns null for an empty list. Lines of type 1 or 2, or without text, are skipped; type 3
     * lines become headings, and each word becomes one block. setCharCount receives the word
     * count. Chapter info comes from the first input line even if it was skipped.
     */
    public ChapterPage2 buildTextData(List<Line> lines) {
        if (AppUtils.isListEmpty(lines)) {
            return null;
        }
        int count = 0;
        ChapterPage2 page = new ChapterPage2(book.getBookId(), book.getBookName());
        for (Line line : lines) {
            if (line.type == 1 || line.type == 2 || line.getTextLength() == 0) {
                continue;
            }
            PageLine linkLine = new PageLine();
            linkLine.setHeading(line.type == 3);
            for (Word word : line.words) {
                ChapterSource source = new ChapterSource();
                source.setText(word.text);
                linkLine.addBlock(source);
                count++;
            }
            page.addLine(linkLine);
        }
        page.setCharCount(count);
        page.setChapterInfo(toChapterInfo(lines.get(0)));
        page.finish();
        return page;
    }

    /**
     * Copies the line's chapter fields and offset; the book id comes from this view's book, so a
     * book must be loaded.
     */
    private ChapterInfo toChapterInfo(Line line) {
        ChapterInfo chapterInfo = new ChapterInfo();
        chapterInfo.setBookID(book.getBookId());
        chapterInfo.setChapterOffset(line.getOffset());
        chapterInfo.setChapterId(line.getChapter().getChapterId());
        chapterInfo.setChapterName(line.getChapter().getChapterName());
        chapterInfo.setChapterNum(line.getChapter().getChapterNum());
        chapterInfo.setChapterType(line.getChapter().getChapterType());
        chapterInfo.setPrice(line.getChapter().getPrice());
        chapterInfo.setAccountTadou(line.getChapter().getAccountTadou());
        chapterInfo.setAccountTaquan(line.getChapter().getAccountTaquan());
        chapterInfo.setNeedRecharge(line.getChapter().getNeedRecharge());
        chapterInfo.setIsShowFreePeriodDialog(line.getChapter().getIsShowFreePeriodDialog());
        chapterInfo.setShowVipFlag(line.getChapter().getShowVipFlag());
        chapterInfo.setCostprice(line.getChapter().getCostprice());
        chapterInfo.setIsLastChapter(line.getChapter().getIsLastChapter());
        chapterInfo.setUserStatus(line.getChapter().getUserStatus());
        chapterInfo.setIsOnlyWhole(line.getChapter().getIsOnlyWhole());
        chapterInfo.setWholePrice(line.getChapter().getWholePrice());
        chapterInfo.setVipPrice(line.getChapter().getVipPrice());
        return chapterInfo;
    }

    public void onResume() {
        if (listView != null) {
            listView.requestNextChapter();
        }
    }

    public void onPause() {
        if (listView != null) {
            listView.refreshAdapter();
        }
    }

    public void onDestroy() {
        try {
            ((TimeAndBatteryView) findViewById(R.id.battery)).release();
            // A failure in either step skips the rest of the try block but does not stop the
            // EventBus unregistration below.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        System.gc();
    }

    @Subscribe
    public void cancleAuto(String event) {
        // Only this exact string turns auto flip off, and only while it is on; other String events
        // are ignored.
        if (TextUtils.equals("event_upanddown_cancleauto", event) && listView.isAutoFlipOn()) {
            listView.setAutoFlipState(false);
        }
    }

    /**
     * ChapterLoader posts from a background thread, and MAIN delivery runs this on the UI thread.
     * Status 0 scrolls and may show the guide, status 1 builds a ReaderException, and any other
     * status passes null as on success. With no callback the event is dropped entirely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadEvent event) {
        if (callback != null) {
            ReaderException exception = null;
            switch (event.status) {
                case 0:
                    // With openAtStart and a zero offset, the offset becomes the chapter's size
                    // before scrolling.
                    if (openAtStart && chapter.getChapterOffset() == 0) {
                        chapter.setChapterOffset(chapter.getSize());
                    }
                    listView.scrollToChapter(chapter, true, false);
                    if (!PrefUtil.getBoolean(GUIDE_KEY, false) && !suppressGuide) {
                        showGuide();
                        PrefUtil.putBoolean(GUIDE_KEY, true);
                    }
                    break;
                case 1:
                    exception = new ReaderException("打开失败");
                    break;
            }
            callback.callBack(exception);
        }
    }

    public boolean isListReady() {
        return listView != null && listView.isSpeedPopupShowing();
    }

    /**
     * Implemented by the hosting Context and also passed to the list view; this view calls nine of
     * its methods directly.
     */
    public interface ReaderHost {
        int getPagesPerScreen();

        BookSettingInfo getSettingInfo();

        void hideMenu();

        void toggleMenu();

        boolean isChapterLoaded();

        boolean isFlipping();

        boolean isSettingsOpen();

        boolean isAutoFlipEnabled();

        void setBookInfo(BookInfo mCurrentBook);

        /**
         * Returning true means an advert was shown; scrollIfNeeded then stops the fling and resets
         * the baseline.
         */
        boolean showScreenAdvert();

        boolean isScreenAdvertShown();

        void setKeepScreenOnTime(int timeInMillis);

        void onLinesChanged(List<Line> lines);

        void jumpToChapter(int chapterNum, String chapterId, int offset,
                           boolean showLoading, boolean showToast);

        void checkChapterRedPaper(int chapterNum);

        void onScreenAdvertChanged(int chapterNum, boolean showAdvert);

        boolean isVipChapter();

        boolean isChapterAdvertShown();

        void restoreToCurrentPayMode(int mode);

        void requestPreload();

        /**
         * Returning true makes the view scroll to the current chapter and record chapterNum as the
         * changed chapter.
         */
        boolean onChapterChange(String chapterName, int chapterNum);

        boolean hasNextChapter(int chapterNum);

        boolean isFlipPageMode();

        void onSpeechIntentResume();

        void enterAutoFlipMode();

        boolean isAdvertEnabled();

        void refreshReader();

        boolean isBottomAdvertShowing();
    }
}
