/*
 * Shows book text as a vertically scrolling expandable list in which chapter numbers serve as
 * group positions and each attached child view carries one text Line, and turns pages by tap
 * zones, volume keys, edge drags and a timed auto-scroll. After scrolls and taps, refreshLines
 * rebuilds the shared lines list from the attached children, and updateEdgeState reads it to set
 * edgeState to TOP, CENTER or BOTTOM, expanding a neighbouring chapter or leaving the ReaderHost
 * to jump chapters. Auto-scroll is one long fling started by autoFlipTask; touches, the speed
 * popup, the hold-down overlay and flipPending hold it back, and scheduleAutoFlip restarts it when
 * scrolling goes idle. A long press posts holdDownTask, which hides the list behind a selection
 * overlay added to the parent until a key press or dismissHoldDown removes it.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.OverScroller;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.advert.SelectionRange;
import com.tallatix.android.view.reader.view.animation.upanddown.TextSelectionView.SelectionFactory;
import com.tallatix.android.view.reader.view.animation.upanddown.UpAndDownView.ReaderHost;
import com.tallatix.xiangcunread.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 上下翻页的ExpandableListView
 */

public class UpAndDownExpandableListView extends ExpandableListView
        implements AbsListView.OnScrollListener {
    /**
     * Long-press delay in milliseconds before holdDownTask may show the selection overlay.
     */
    private static final int HOLD_DELAY_MS = 1000;
    /**
     * Position of the last ACTION_DOWN; performClick uses it for tap zones, showHoldDownView
     * anchors the overlay at it, and updateEdgeState compares it with movePoint to get the drag
     * direction.
     */
    Point downPoint = new Point(0, 0);
    Point movePoint = new Point(0, 0);
    /**
     * Rebuilt by refreshLines in child order, so index 0 is the top-most attached line and the
     * last index the bottom-most.
     */
    ArrayList<Line> lines;
    /**
     * Last result of updateEdgeState; chapter jumps on release, taps and idle scroll, and the
     * listener callback in refreshPosition, all read it.
     */
    ScrollEdge edgeState;
    ChapterListAdapter chapterAdapter;
    ReaderHost readerController;
    ChapterSelectListener chapterListener;
    private TextSelectionView holdDownView;          // 长按浮动层
    ScrollStopper scrollStopper;
    /**
     * Runnables built once in the constructor; because the same instances are posted and removed,
     * each removeCallbacks call cancels a pending delay.
     */
    Runnable holdDownTask;
    Runnable autoFlipTask;
    Runnable stopScrollTask;
    TextView speedToast;
    Runnable hideToastTask;
    private int touchSlop;              //如果是大于这个滑动距离，则为滑动，小于则为点击
    /**
     * Set by startFling and passed as the second, duration, argument of the fling call.
     */
    private int scrollDistance;
    private double touchDistance;
    /**
     * Last chapter of type 2 or 3 passed to scrollToChapter, or null; while it is set, the next
     * normal-chapter call without keepLast collapses the neighbouring groups first.
     */
    private ChapterInfo lastAutoChapter;
    /**
     * While true, isFlipAllowed fails, so auto-scroll stays halted and edge drags are ignored;
     * only setPendingFlip sets it.
     */
    private boolean flipPending;
    private PopupWindow speedPopup;
    /**
     * True from ACTION_DOWN to ACTION_UP or CANCEL; autoFlipTask does not start a fling while it
     * is set.
     */
    private boolean pressing;
    private boolean autoFlipping;
    /**
     * Stays true only while the finger has moved less than touchSlop from downPoint and the long
     * press has not fired; on release it turns the gesture into performClick.
     */
    private boolean clickPending;
    /**
     * First and last line views found by refreshLines, or null when no line view is attached.
     */
    private BaseView firstView;
    private BaseView lastView;
    private boolean scrollEnabled;
    /**
     * Auto-scroll speed bounds; the seek bar, the plus and minus buttons and the volume keys keep
     * currentSpeed inside them.
     */
    private int maxSpeed;
    private int minSpeed;
    private int currentSpeed;
    /**
     * Handed back to restoreToCurrentPayMode when auto-scroll is switched off.
     */
    private int autoFlipMode;
    /**
     * Set true when auto-scroll starts; setAutoFlipState(false) leaves it as it was, and only
     * pauseAutoFlip and the popup's exit button clear it.
     */
    private boolean autoFlipActive;
    /**
     * Fling distance in pixels, recomputed by every startFling call.
     */
    int flingDistance;
    /**
     * Framework members reached by reflection: interpolatorField below API 16,
     * smoothScrollByMethod from API 16, and the fling runnable pair looked up lazily by
     * initFlingReflection; each stays null when its lookup fails.
     */
    private Field interpolatorField;
    private Method smoothScrollByMethod;
    private Field flingRunnableField;
    private Method endFlingMethod;

    public UpAndDownExpandableListView(Context context) {
        this(context, null);
    }

    /**
     * Only matters during auto-scroll; otherwise the flag is reset to false. True halts the
     * running fling with a zero-length scroll, false restarts it through scheduleAutoFlip.
     */
    public void setPendingFlip(boolean flag) {
        if (!autoFlipping) {
            flipPending = false;
            return;
        }
        flipPending = flag;
        if (flag)
            smoothScrollBy(0, 0);//停止滑动
        else
            scheduleAutoFlip();
    }

    public void setChapterListener(ChapterSelectListener listener) {
        chapterListener = listener;
    }

    public UpAndDownExpandableListView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public void setReaderController(ReaderHost hosts) {
        readerController = hosts;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean flag) {
        scrollEnabled = flag;
    }

    /**
     * Rebuilds lines, firstView and lastView from the children attached right now, so the result
     * changes with every scroll.
     */
    private void refreshLines() {
        lines.clear();
        firstView = null;
        boolean firstLine = true;
        lastView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only these three view kinds are cast to BaseView and carry a Line; any other child
            // is skipped.
            if (child instanceof ChapterListAdapter.ChapterLineView || child instanceof OrderView || child instanceof NoNetView) {
                BaseView lineView = (BaseView) child;
                if (firstLine) {
                    firstView = lineView;
                    firstLine = false;
                }
                lastView = lineView;
                Line line = lineView.getLine();
                // The child's top is copied into its Line on each pass because children move as
                // the list scrolls.
                line.setTop(child.getTop());
                lines.add(line);
            }
        }
        if (scrollEnabled)
            expandNextGroup();
    }

    /**
     * Expands the chapter after the bottom-most attached line so the text keeps going; for example
     * a last line in chapter 4 expands group 5 when it is collapsed and available.
     */
    private void expandNextGroup() {
        if (!AppUtils.isListEmpty(lines)) {
            Line line = lines.get(lines.size() - 1);
            if (line != null) {
                int group = line.getChapter().getChapterNum();
                // A negative chapter number is skipped, so no expand is tried for group 0 from it.
                if (group >= 0
                        && !isGroupExpanded(group + 1)
                        && isChapterAvailable(group + 1))
                    expandGroup(group + 1);
            }
        }
    }

    /**
     * Splits touches into taps, long presses and drags; drags that end at the first or last edge
     * ask the ReaderHost to jump to the neighbouring chapter.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean possessedTouchEvent;
        switch (event.getAction()) {
            default:
                break;

            case MotionEvent.ACTION_DOWN:
                removeCallbacks(autoFlipTask);
                removeCallbacks(holdDownTask);
                // The long press is armed only while scrolling is enabled and no line of type 6 or
                // 8 is attached.
                if (scrollEnabled && !hasSpecialLine())
                    postDelayed(holdDownTask, HOLD_DELAY_MS);
                downPoint.x = (int) event.getX();
                downPoint.y = (int) event.getY();
                pressing = true;
                clickPending = true;
                // 继续按 ACTION_MOVE 处理，记录当前位置

            case MotionEvent.ACTION_MOVE:
                // ACTION_DOWN falls through to here too, so touchDistance starts at 0 and the down
                // event never clears clickPending.
                movePoint.x = (int) event.getX();
                movePoint.y = (int) event.getY();
                // Euclidean drag distance: down at (100, 200) and move to (103, 204) give 5, which
                // stays a tap when touchSlop is larger.
                touchDistance = Math.sqrt(Math.abs((downPoint.x - movePoint.x) * (downPoint.x - movePoint.x) + (downPoint.y - movePoint.y) * (downPoint.y - movePoint.y)));
                if (touchDistance >= touchSlop) {
                    clickPending = false;
                    removeCallbacks(holdDownTask);
                }
                // Returning true without calling super keeps the list from scrolling at all while
                // flipping is blocked, such as during the overlay, the speed popup or a chapter
                // advert.
                if (!canAutoFlip()) {
                    possessedTouchEvent = true;
                    return possessedTouchEvent;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(holdDownTask);
                pressing = false;
                // A release with no real movement is a tap; the break still passes the event on to
                // super.
                if (clickPending) {
                    clickPending = false;
                    performClick();
                    break;
                }

                // Edge state is refreshed from the drag first, so an upward drag at a chapter with
                // no available previous chapter can report BOTTOM.
                if (canAutoFlip()) {
                    updateEdgeState();
                    switch (edgeState) {
                        case TOP:
                            if (firstView != null
                                    && firstView.getLine() != null
                                    && firstView.getLine().getChapter() != null) {
                                int chapterNum = firstView.getLine().getChapter().getChapterNum();
                                // Chapter 0 has nothing before it, so a toast is shown instead of
                                // a jump.
                                if (chapterNum == 0)
                                    AppUtils.showToast("第一页", false);
                                else
                                    readerController.jumpToChapter(chapterNum - 1, "", 0, false, true);
                            }
                            possessedTouchEvent = super.onTouchEvent(event);
                            return possessedTouchEvent;

                        case BOTTOM:
                            if (lastView != null
                                    && lastView.getLine() != null
                                    && lastView.getLine().getChapter() != null) {
                                int chapterNum = lastView.getLine().getChapter().getChapterNum();
                                readerController.jumpToChapter(chapterNum + 1, "", 0, true, false);
                            }
                            possessedTouchEvent = super.onTouchEvent(event);
                            return possessedTouchEvent;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Gate for every page turn and auto-scroll step; adds to isFlipAllowed that no chapter advert
     * is shown.
     */
    public boolean canAutoFlip() {
        return isFlipAllowed() && !readerController.isChapterAdvertShown();
    }

    /**
     * False while flipPending is set, scrolling is disabled, the hold-down overlay exists, the
     * host is flipping or the speed popup is open.
     */
    private boolean isFlipAllowed() {
        return !flipPending
                && scrollEnabled
                && holdDownView == null
                && !readerController.isFlipping()
                && !isSpeedPopupShowing();
    }

    /**
     * During auto-scroll a tap toggles the speed popup unless a screen advert is shown; otherwise
     * the view is split into horizontal thirds for back, menu and forward, and when flipping is
     * blocked any tap toggles the menu.
     */
    @Override
    public boolean performClick() {
        int height;
        if (autoFlipping) {
            if (!readerController.isScreenAdvertShown())
                showSpeedPopup();
        } else if (canAutoFlip()) {
            height = getHeight();
            // With height 1800, y below 600 scrolls back, y between 600 and 1200 opens the menu,
            // and y of exactly 600 or 1200 and above scrolls forward.
            if (downPoint.y * 3 < height)
                scrollPage(false);
            else if (downPoint.y * 3 > height && downPoint.y * 3 < height * 2)
                readerController.toggleMenu();
            else {
                scrollPage(true);
                refreshPosition();
                // A forward tap that lands on the bottom edge also jumps to the next chapter.
                if (edgeState == ScrollEdge.BOTTOM && lastView != null && lastView.getLine() != null) {
                    int chapterNum = lastView.getLine().getChapter().getChapterNum();
                    readerController.jumpToChapter(chapterNum + 1, "", 0, true, false);
                }
            }
        } else {
            readerController.toggleMenu();
        }
        return super.performClick();
    }

    /**
     * Same back and forward handling as performClick with only two zones: the top third scrolls
     * back, the rest scrolls forward.
     */
    public void handleTopTap() {
        int height = getHeight();
        if (downPoint.y * 3 < height) {
            scrollPage(false);
        } else {
            scrollPage(true);
            refreshPosition();
            if (edgeState == ScrollEdge.BOTTOM) {
                if (lastView != null && lastView.getLine() != null) {
                    int chapterNum = lastView.getLine().getChapter().getChapterNum();
                    readerController.jumpToChapter(chapterNum + 1, "", 0, true, false);
                }
            }
        }
    }

    /**
     * Toggles: a second call while showing closes the popup, which also restarts auto-scroll
     * through hideSpeedPopup.
     */
    private void showSpeedPopup() {
        if (isSpeedPopupShowing())
            hideSpeedPopup();
        else {
            final View container = LayoutInflater.from(getContext())
                    .inflate(R.layout.speed_contrl_popwindow, this, false);
            speedPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // While the popup shows, isFlipAllowed fails, so autoFlipTask will not start a new
            // fling.
            speedPopup.showAtLocation((View) getParent(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            if (getContext() != null && getContext() instanceof Activity) {
                AppUtils.applySystemUiVisibility(((Activity) getContext()).getWindow(), true);
            }
            if (Build.VERSION.SDK_INT < 24)
                speedPopup.update();
            // When the popup closes, the status bar goes back to what the book settings say.
            speedPopup.setOnDismissListener(this::restoreStatusBar);
            container.findViewById(R.id.speed_contrl_exit).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Exit turns auto-scroll off fully and also clears autoFlipActive, which
                    // setAutoFlipState(false) alone does not.
                    setAutoFlipState(false);
                    autoFlipActive = false;
                    AppUtils.showToast("已退出自动翻页", false);
                    hideSpeedPopup();
                    return;
                }
            });

            final SeekBar seekBar = container.findViewById(R.id.speedcontrl_seekbar);
            // The seek bar is zero-based: speed 70 with minSpeed 1 shows progress 69 out of a max
            // of 99.
            seekBar.setProgress(currentSpeed - minSpeed);
            seekBar.setMax(maxSpeed - minSpeed);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The new speed is saved by showSpeedToast; it takes effect at the next
                    // startFling.
                    currentSpeed = progress + minSpeed;
                    EventTracker.track("reader_menu_autoflip_speed");
                    showSpeedToast();
                    return;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            container.findViewById(R.id.speedcontrl_tv_add).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Each tap moves the speed by one within the bounds and keeps the seek bar in
                    // step.
                    if (currentSpeed < maxSpeed)
                        ++currentSpeed;
                    showSpeedToast();
                    seekBar.setProgress(currentSpeed - minSpeed);
                }
            });

            container.findViewById(R.id.speedcontrl_tv_lessen).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (currentSpeed > minSpeed) {
                        --currentSpeed;
                    }
                    showSpeedToast();
                    seekBar.setProgress(currentSpeed - minSpeed);
                }
            });
        }
    }

    /**
     * Needs an Activity context and settings from readerController; otherwise nothing changes.
     */
    private void restoreStatusBar() {
        if (getContext() != null && getContext() instanceof Activity && readerController != null && readerController.getSettingInfo() != null) {
            AppUtils.applySystemUiVisibility(((Activity) getContext()).getWindow(), readerController.getSettingInfo().isStatebar());
        }
    }

    public boolean isSpeedPopupShowing() {
        return speedPopup != null && speedPopup.isShowing();
    }

    /**
     * Always restarts auto-scroll through scheduleAutoFlip, which posts nothing unless auto-scroll
     * is on.
     */
    private void hideSpeedPopup() {
        if (isSpeedPopupShowing()) {
            speedPopup.dismiss();
        }
        speedPopup = null;
        scheduleAutoFlip();
    }

    boolean isAutoFlipOn() {
        return autoFlipping;
    }

    /**
     * Every scroll frame rebuilds lines and recomputes the edge state.
     */
    public void onScroll(AbsListView absListView, int i, int j, int k) {
        refreshPosition();
    }

    /**
     * Work runs only once scrolling comes to rest.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            return;
        }
        expandNextGroup();
        refreshPosition();
        scheduleAutoFlip();
        readerController.onLinesChanged(getVisibleLines());
        // Reposting cancels an earlier pending call, so stopScroll runs once, 10 ms after the last
        // idle event.
        if (scrollStopper != null) {
            removeCallbacks(stopScrollTask);
            postDelayed(stopScrollTask, 10L);
        }
        // At the bottom edge auto-scroll moves on to the next chapter, while manual reading just
        // reports the last line to the listener.
        if (edgeState == ScrollEdge.BOTTOM)
            if (autoFlipping) {
                if (lastView != null) {
                    int chapterNum = lastView.getLine().getChapter().getChapterNum();
                    readerController.jumpToChapter(chapterNum + 1, "", 0, true, false);
                }
            } else {
                if (chapterListener != null && lastView != null) {
                    chapterListener.onLineSelected(lastView.getLine(), null);
                }
            }
    }

    /**
     * A 5 ms delay lets the current event finish before the fling starts; removing first avoids
     * two pending starts.
     */
    public void scheduleAutoFlip() {
        if (autoFlipping) {
            removeCallbacks(autoFlipTask);
            postDelayed(autoFlipTask, 5L);
        }
    }

    public void startAutoFlip(boolean autoFlip, int type) {
        autoFlipMode = type;
        setAutoFlipState(autoFlip);
    }

    /**
     * Speed is reloaded from settings each time, and the screen keep-on time is 0 while running or
     * the configured minutes otherwise.
     */
    public void setAutoFlipState(boolean autoFlip) {
        if (autoFlip) {
            autoFlipActive = autoFlip;
        }
        currentSpeed = readerController.getSettingInfo().getAutoSpeed();
        autoFlipping = autoFlip;
        String action;
        if (autoFlipping) {
            // The hint about volume keys is shown once, guarded by a stored preference.
            if (!PrefUtil.getBoolean("autoscroll.firstuse", false)) {
                AppUtils.showToast("音量键也能调节速度哦", false);
                PrefUtil.putBoolean("autoscroll.firstuse", true);
            }
            scheduleAutoFlip();
            action = "reader_menu_autoflip";
            readerController.setKeepScreenOnTime(0);
        } else {
            cancelAutoFlip();
            action = "reader_menu_autoflip_exit";
            readerController.restoreToCurrentPayMode(autoFlipMode);
            // Minutes to milliseconds: 5 becomes 300000.
            readerController.setKeepScreenOnTime(readerController.getSettingInfo().getKeepScreenOnTime() * 60 * 1000);
        }
        EventTracker.track(action);
    }

    /**
     * Halts scrolling without clearing autoFlipping, so a later scheduleAutoFlip can resume it.
     */
    public void pauseAutoFlip(boolean autoFlip) {
        autoFlipActive = autoFlip;
        cancelAutoFlip();
    }

    /**
     * hideSpeedPopup reposts autoFlipTask, so removeCallbacks must come after it or the fling
     * would restart; the zero-length scroll then halts any fling in progress.
     */
    private void cancelAutoFlip() {   //暂停自动翻页
        hideSpeedPopup();
        removeCallbacks(autoFlipTask);
        smoothScrollBy(0, 0);
    }

    /**
     * Auto-scroll is one very long fling: the distance is 1000 view heights and the duration falls
     * as speed rises, so higher speed means faster movement.
     */
    private void startFling() {
        flingDistance = 1000 * getHeight();
        // Height 1800 and speed 70 give 1,800,000 px over 1,000,000 × (100 + 1 − 70) = 31,000,000
        // ms; speed 100 shortens it to 1,000,000 ms.
        scrollDistance = 1000 * 1000 * (maxSpeed + minSpeed - currentSpeed);

        // Below API 16 the fling's scroller gets a LinearInterpolator by reflection before the
        // public smoothScrollBy runs, keeping the speed even.
        if (Build.VERSION.SDK_INT < 16) {
            try {
                Field mFlingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
                mFlingRunnableField.setAccessible(true);
                Object mFlingRunnable = mFlingRunnableField.get(this);
                Class<?> flingClass = Class.forName("android.widget.AbsListView$FlingRunnable");
                if (mFlingRunnable == null) {
                    Constructor<?> flingConstructor = flingClass.getDeclaredConstructor(AbsListView.class);
                    flingConstructor.setAccessible(true);
                    mFlingRunnable = flingConstructor.newInstance(this);
                    mFlingRunnableField.set(this, mFlingRunnable);
                }

                Field scrollerField = flingClass.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);

                Object mScroller = scrollerField.get(mFlingRunnable);
                interpolatorField.set(mScroller, new LinearInterpolator());
            } catch (Exception e) {
                e.printStackTrace();
            }
            smoothScrollBy(flingDistance, scrollDistance);
        } else {
            try {
                // Above API 25 the hidden overload takes a second extra boolean, so the argument
                // list follows the signature resolved in the constructor.
                if (Build.VERSION.SDK_INT > 25) {
                    smoothScrollByMethod.invoke(this, flingDistance, scrollDistance, true, false);

                } else {
                    smoothScrollByMethod.invoke(this, flingDistance, scrollDistance, true);

                }
            } catch (Exception e) {
            }
        }
    }

    public void setScrollStopper(ScrollStopper im) {
        scrollStopper = im;
    }

    /**
     * Runs after every scroll frame and tap: rebuilds lines, reports the top line and updates the
     * edge state; any exception is only printed.
     */
    private void refreshPosition() {
        try {
            refreshLines();
            if (!AppUtils.isListEmpty(lines)) {
                // Types 2 and 3 are not passed to checkChapterRedPaper.
                if (lines.get(0).getChapter().getChapterType() != 2 && lines.get(0).getChapter().getChapterType() != 3)
                    readerController.checkChapterRedPaper(lines.get(0).getChapter().getChapterNum());
            }
            if (chapterListener != null) {
                Line topLine = null;
                if (!AppUtils.isListEmpty(lines))
                    topLine = lines.get(0);
                // updateEdgeState runs after this, so the listener sees the edge state from the
                // previous pass.
                if (edgeState == ScrollEdge.BOTTOM)
                    chapterListener.onLineSelected(topLine, findFirstPaidChapter());
                else
                    chapterListener.onLineSelected(topLine, null);
            }
            updateEdgeState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides edgeState from the first and last visible positions; at an edge where a neighbouring
     * chapter is available it expands that chapter instead, leaving edgeState as it was.
     */
    private void updateEdgeState() {
        // The loop only serves as a break target: each break leaves edgeState unchanged, and a
        // full pass returns after one iteration.
        do {
            if (getFirstVisiblePosition() == 0) {
                // At position 0 the top edge counts only when the first line view sits flush at 0.
                if (firstView == null || firstView.getTop() != 0 || firstView.getLine() == null)
                    break;
                int chapterNum = firstView.getLine().getChapter().getChapterNum();
                if (chapterNum == 0) {
                    edgeState = ScrollEdge.TOP;
                    return;
                }
                // Expanding the previous chapter inserts rows above, so the current chapter is
                // selected again to keep the reading spot.
                if (isChapterAvailable(chapterNum - 1)) {
                    if (chapterNum > 0
                            && !isGroupExpanded(chapterNum - 1)) {
                        expandGroup(chapterNum - 1);
                        setSelectedChild(chapterNum, 0, true);
                    }
                } else {
                    // With no previous chapter, an upward drag longer than touchSlop counts as
                    // BOTTOM, anything else as TOP; for example down at y 500 and move to 400
                    // gives −100.
                    double d = movePoint.y - downPoint.y;
                    if (d < 0 && Math.abs(d) > touchSlop)
                        edgeState = ScrollEdge.BOTTOM;
                    else
                        edgeState = ScrollEdge.TOP;
                }
            } else if (getLastVisiblePosition() == getCount() - 1) {
                // The last line view must end inside the view, or the bottom is not reached yet.
                if (lastView == null || getHeight() < lastView.getBottom())
                    break;
                if (lastView.getLine() == null)
                    break;

                readerController.requestPreload();
                int chapterNum = lastView.getLine().getChapter().getChapterNum();
                if (isChapterAvailable(1 + chapterNum)) {
                    if (chapterNum >= 0 && !isGroupExpanded(1 + chapterNum))
                        expandGroup(1 + chapterNum);
                } else {
                    edgeState = ScrollEdge.BOTTOM;
                }
            } else {
                edgeState = ScrollEdge.CENTER;
            }
            return;
        } while (true);
    }

    /**
     * A book with a local file is checked by size: 20000 bytes gives ceil(20000 / 8192) = 3, so
     * chapters 0 to 2 count; otherwise the chapter must be downloaded.
     */
    private boolean isChapterAvailable(int i) {
        boolean isAvailable;
        if (!TextUtils.isEmpty(chapterAdapter.getBookInfo().getBookPath())) {
            long bookTotalSize = chapterAdapter.getBookInfo().getBookTotalSize();
            if (bookTotalSize == 0) {
                // A zero stored size is read from the file once and saved on the book info so
                // later calls skip the file.
                bookTotalSize = new File(chapterAdapter.getBookInfo().getBookPath()).length();
                chapterAdapter.getBookInfo().setBookTotalSize((int) bookTotalSize);
            }
            isAvailable = i < (int) Math.ceil(bookTotalSize / 8192.0F);
        } else if (ChapterDownloadUtils.isChapterDownloaded(chapterAdapter.getBookInfo().getBookId(), i)) {
            isAvailable = true;
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

    public void setReaderAdapter(ChapterListAdapter adapter) {
        chapterAdapter = adapter;
        super.setAdapter(adapter);
    }

    /**
     * Always makes the list visible again; returns true only when an overlay existed and was
     * removed, after which auto-scroll is rescheduled.
     */
    boolean dismissHoldDown() {
        setVisibility(View.VISIBLE);
        if (holdDownView != null) {
            holdDownView.release();
            ((ViewGroup) getParent()).removeView(holdDownView);
            holdDownView = null;
            scheduleAutoFlip();
            return true;
        }
        return false;
    }

    /**
     * Expands the target chapter and its neighbours, collapses other groups when scroll is true,
     * then selects the saved offset; synchronized on the view.
     */
    void scrollToChapter(ChapterInfo info, boolean scroll, boolean keepLast) {
        synchronized (this) {
            if (info != null) {
                int help = info.getChapterNum();
                int count = chapterAdapter.getGroupCount();

                // For target 5 with scroll true, groups 4, 5 and 6 are handled; without scroll
                // group 4 is left alone and no other group is collapsed.
                for (int j = 0; j < count; ++j) {
                    // if j == help, we need expand the chapter.
                    if ((help - 1 == j && scroll)
                            || help == j
                            || help + 1 == j)
                        if (info.getChapterType() == 2 || info.getChapterType() == 3)
                            if (help == j) {
                                expandGroup(j);     //展开当前章节
                            } else {
                                collapseGroup(j);   //隐藏除该章节外其它章节
                            }
                        else {
                            // A type 2 or 3 target shows only its own group; for a normal target,
                            // an earlier type 2 or 3 target causes a collapse first unless
                            // keepLast is set, then each group with available text is expanded.
                            if (lastAutoChapter != null && !keepLast)
                                collapseGroup(j);
                            if (isChapterAvailable(j))
                                expandGroup(j);
                        }
                    else if (isGroupExpanded(j) && scroll)
                        collapseGroup(j);
                }
                // Maps the chapter offset to a child row inside the group, which is selected only
                // when scroll is true.
                int offset = chapterAdapter.getChildPosition(help, info.getChapterOffset());
                if (scroll) {
                    setSelectedChild(help, offset, true);
                    readerController.checkChapterRedPaper(chapterAdapter.getLineOffset(help, offset));
                }
            }
            scheduleAutoFlip();
            // lastAutoChapter is updated after the loop so the loop still saw the previous target.
            if (info != null) {
                if (info.getChapterType() == 2 || info.getChapterType() == 3) {
                    lastAutoChapter = info;
                } else {
                    lastAutoChapter = null;
                }
                if (info.getChapterType() == 2) {
                    chapterAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies new settings to the adapter and redraws from the current top line; the flag is true
     * only when the font size in pixels differs from ReaderSettings.
     */
    void applyBookSettings(BookSettingInfo info) {
        if (chapterAdapter == null)
            return;
        // A true flag becomes scrollToChapter's scroll argument, so only a font change reselects
        // the line and collapses far groups.
        boolean flag = ReaderSettings.getInstance().fontSize != AppUtils.dpToPx((float) info.getFontSize());
        chapterAdapter.applySettings(info);
        reloadCurrentChapter(flag);
    }

    /**
     * Copies the top line's chapter fields and line offset into a fresh ChapterInfo so
     * scrollToChapter can return to the same spot.
     */
    private void reloadCurrentChapter(boolean flag) {
        ChapterInfo info = null;
        Line line = getTopVisibleLine();
        if (line != null) {//初始化章节信息
            info = new ChapterInfo();
            info.setChapterOffset(line.getOffset());
            info.setChapterId(line.getChapter().getChapterId());
            info.setChapterName(line.getChapter().getChapterName());
            info.setChapterNum(line.getChapter().getChapterNum());
            info.setChapterType(line.getChapter().getChapterType());
            info.setPrice(line.getChapter().getPrice());
            info.setAccountTadou(line.getChapter().getAccountTadou());
            info.setAccountTaquan(line.getChapter().getAccountTaquan());
            info.setNeedRecharge(line.getChapter().getNeedRecharge());
            info.setIsShowFreePeriodDialog(line.getChapter().getIsShowFreePeriodDialog());
            info.setShowVipFlag(line.getChapter().getShowVipFlag());
            info.setCostprice(line.getChapter().getCostprice());
            info.setIsLastChapter(line.getChapter().getIsLastChapter());
            info.setUserStatus(line.getChapter().getUserStatus());
            info.setIsOnlyWhole(line.getChapter().getIsOnlyWhole());
            info.setWholePrice(line.getChapter().getWholePrice());
            info.setVipPrice(line.getChapter().getVipPrice());
        }
        // With no lines, info stays null and scrollToChapter only reschedules auto-scroll.
        scrollToChapter(info, flag, true);
    }

    /**
     * Returns the first line of type 1 at once; otherwise the first line whose baseline minus
     * offsetY is not negative, the last line when none qualifies, or null for an empty list.
     */
    public Line getTopVisibleLine() {
        if (!AppUtils.isListEmpty(lines)) {
            int i = 1;
            Line line = lines.get(0);
            if (line.type == 1) {
                return line;
            }
            // i always points one past the current line, so the loop stops at the last line even
            // when every baseline is above.
            while ((line.getBaseline() - line.getOffsetY()) < 0
                    && i < lines.size()) {
                line = lines.get(i);
                i++;
            }
            return line;
        } else {
            return null;
        }
    }

    public Line getLine(int i) {
        return lines.get(i);
    }

    /**
     * Returns true to consume a key; while the overlay or the speed popup is open all keys are
     * consumed here and handled on key up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean possessedKeyEvent = true;
        if (holdDownView != null) {
            return possessedKeyEvent;
        }
        if (isSpeedPopupShowing()) {
            return possessedKeyEvent;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // During auto-scroll volume keys change the speed by one and restart the fling so
                // the change shows at once; at a bound the speed toast still appears.
                if (autoFlipping) {
                    if (currentSpeed > minSpeed) {
                        --currentSpeed;
                        startFling();
                    }
                    showSpeedToast();
                    return possessedKeyEvent;
                } else if (readerController.getSettingInfo().isFilpVolume()) {
                    return possessedKeyEvent;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (autoFlipping) {
                    if (currentSpeed < maxSpeed) {
                        ++currentSpeed;
                        startFling();
                    }
                    showSpeedToast();
                    return possessedKeyEvent;
                } else if (readerController.getSettingInfo().isFilpVolume()) {
                    return possessedKeyEvent;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                if (autoFlipping) {
                    return possessedKeyEvent;
                }
                // Outside auto-scroll, back halts any scroll and is then left to the rest of the
                // system.
                smoothScrollBy(0, 0);
                break;
        }
        possessedKeyEvent = false;
        return possessedKeyEvent;
    }

    /**
     * Key releases close the overlay or speed popup first, turn pages with volume keys, and end
     * auto-scroll with back.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean possessedKeyEvent = true;
        if (holdDownView != null) {
            dismissHoldDown();
            return possessedKeyEvent;
        }
        if (isSpeedPopupShowing()) {
            hideSpeedPopup();
            return possessedKeyEvent;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (autoFlipping) {
                    return possessedKeyEvent;
                } else if (readerController.getSettingInfo().isFilpVolume()) {
                    // Volume up scrolls back a page and volume down forward.
                    scrollPage(false);
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (autoFlipping) {
                    return possessedKeyEvent;
                } else if (readerController.getSettingInfo().isFilpVolume()) {
                    if (!autoFlipping) {
                        scrollPage(true);
                    }
                    return possessedKeyEvent;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back during auto-scroll switches it off and is consumed, so the screen stays
                // open.
                if (autoFlipping) {
                    setAutoFlipState(false);
                    AppUtils.showToast("已退出自动翻页", false);
                    return possessedKeyEvent;
                }
                break;
        }
        possessedKeyEvent = false;
        return possessedKeyEvent;
    }

    /**
     * Builds the toast lazily inside the parent, which must be a RelativeLayout; hideToastTask
     * removes it 2 s after the last call, and each call restarts that timer.
     */
    private void showSpeedToast() {
        if (speedToast == null) {
            View container = LayoutInflater.from(getContext()).inflate(R.layout.toast_layout, this, false);
            speedToast = (TextView) container.findViewById(R.id.toast_layout_tv);
            RelativeLayout parent = (RelativeLayout) getParent();
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.CENTER_IN_PARENT);
            parent.addView(container, layout);
        }

        speedToast.setText("当前速度：" + currentSpeed);
        removeCallbacks(hideToastTask);
        postDelayed(hideToastTask, 2000L);
        // Every speed change is written back to the book settings.
        readerController.getSettingInfo().setAutoSpeed(currentSpeed);
    }

    /**
     * Duration scales with distance: 900 px in an 1800 px view takes 500 ms. Ignored during
     * auto-scroll or for zero distance.
     */
    protected void scrollByDistance(int scrollDis) {
        if (scrollDis == 0 || autoFlipping) {
            return;
        }
        smoothScrollBy(scrollDis, Math.abs(scrollDis * 1000 / getHeight()));
    }

    /**
     * The factory may return null, in which case nothing is added and the list stays visible.
     */
    private void showHoldDownView() {
        EventTracker.track("reader_holddown");
        ViewGroup parent = (ViewGroup) getParent();
        holdDownView = SelectionFactory.create(getContext(), this, downPoint);
        if (holdDownView != null) {
            AbsListView.LayoutParams layout = new AbsListView.LayoutParams(parent.getWidth(), parent.getHeight());
            parent.addView(holdDownView, layout);
            // The list is hidden while the overlay covers the parent; dismissHoldDown restores it.
            setVisibility(View.GONE);
        }
    }

    /**
     * Hidden lines are skipped, and the walk stops at the first chapter-end line, which is left out
     * of the result.
     */
    public List<Line> getVisibleLines() {
        List<Line> visibleLines = new ArrayList<>();
        for (Line line : lines) {
            if (line.isHidden()) {
                continue;
            } else if (line.isChapterEnd()) {
                break;
            }
            visibleLines.add(line);
        }
        return visibleLines;
    }

    /**
     * true scrolls forward and false back, by the gap between the view height and the bottom of
     * the lower (forward) or upper (back) of the first and last visible lines.
     */
    public void scrollPage(boolean flag) {
        List<Line> lines = getVisibleLines();

        if (AppUtils.isListEmpty(lines)) {
            return;
        }

        int scrollDis;
        Line line = lines.get(lines.size() - 1);//line为该页最后一行文字
        if (flag) {
            if (lines.get(0).getBottom() > line.getBottom()) {//如果该页第一行底部大于该页最后一行底部
                line = lines.get(0);//line为该页第一行文字
            }
            // Height 1800 with a chosen bottom of 100 scrolls forward 1700 px.
            scrollDis = getHeight() - line.bottom;
        } else {
            if (lines.get(0).getBottom() < line.getBottom()) {
                line = lines.get(0);
            }
            scrollDis = -(getHeight() - line.bottom);
        }
        scrollByDistance(scrollDis);
    }

    public boolean isAutoFlipActive() {
        return autoFlipActive;
    }

    /**
     * Reloads the adapter's chapters, then jumps to the chapter of the first type-6 line if one is
     * attached.
     */
    public void requestNextChapter() {
        if (chapterAdapter != null) {
            chapterAdapter.reloadChapters();
        }
        if (null != findFirstPaidChapter()) {
            readerController.jumpToChapter(findFirstPaidChapter().getChapterNum(), findFirstPaidChapter().getChapterId(), 0, true, false);
        }
    }

    public void refreshAdapter() {
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when any attached line has type 6 or 8; such lines turn off the long press.
     */
    private boolean hasSpecialLine() {
        for(Line line : this.lines) {
            if(line.type == 6 || line.type == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chapter of the first attached line of type 6, or null.
     */
    protected Chapter findFirstPaidChapter() {
        for(Line line : this.lines) {
            if(line.type == 6) {
                return line.getChapter();
            }
        }
        return null;
    }

    /**
     * Sets highlightTheme on attached line views whose position falls in range and redraws them;
     * others get −1.
     */
    public void markVisibleLines(SelectionRange range) {
        List<Line> visibleLines = getVisibleLines();
        int i;
        // Walking backwards lets remove(i) drop lines of type 1 or 2 and empty lines without
        // skipping the next one, so range indexes refer to text lines only.
        for(i = visibleLines.size() - 1; i >= 0; --i) {
            Line line = visibleLines.get(i);
            if(line.type == 1 || line.type == 2 || line.getTextLength() == 0) {
                visibleLines.remove(i);
            }
        }

        // Counts line views of types 5, 1 and 2 passed so far, so i − subNumber counts only the
        // other line views.
        int subNumber = 0;
        for(i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if(child instanceof ChapterListAdapter.ChapterLineView) {
                Line line = ((ChapterListAdapter.ChapterLineView)child).getLine();
                int index = visibleLines.indexOf(line);
                // Past the range end, the first paragraph-end line outside the filtered list stops
                // the walk.
                if (index == -1 && i > range.getEndLine() && line.isParagraphEnd())
                    break;
                if(line.type == 5 || line.type == 1 || line.type == 2) {
                    subNumber ++;
                    continue;
                }
                if (range != null && ((index >= range.getFirstLine() && index <= range.getEndLine())
                        || (i-subNumber > range.getEndLine() && range.isLastPara() && !line.isParagraphEnd()))) {
                    // Night mode always uses theme 6; otherwise the current reading theme is used.
                    if(readerController.getSettingInfo().isNightMode()) {
                        line.highlightTheme = 6;
                    } else {
                        line.highlightTheme = readerController.getSettingInfo().getTheme();
                    }
                } else {
                    line.highlightTheme = -1;
                }
                child.invalidate();
            }
        }
    }

    /**
     * Ends a running fling through the hidden endFling method; when lookup fails nothing happens,
     * and the lookup is tried again on the next call.
     */
    public void stopFlingAnimation() {
        if (endFlingMethod == null) {
            initFlingReflection();
        }
        if (endFlingMethod != null) {
            try {
                Object flingRunnable = flingRunnableField.get(this);
                endFlingMethod.invoke(flingRunnable);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A failed lookup leaves endFlingMethod null, which stopFlingAnimation treats as unavailable.
     */
    private void initFlingReflection() {
        if (endFlingMethod == null) {
            try {
                flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
                flingRunnableField.setAccessible(true);
                Class<?> flingRunnableClass = flingRunnableField.getType();
                endFlingMethod = flingRunnableClass.getDeclaredMethod("endFling");
                endFlingMethod.setAccessible(true);
            } catch (Exception e) {
                endFlingMethod = null;
            }
        }
    }

    /**
     * All constructors end here, so the tasks, speed defaults, reflection handles and list styling
     * are set for every instance.
     */
    public UpAndDownExpandableListView(Context context, AttributeSet set, int i) {
        super(context, set, i);
        // Clearing pressing and clickPending keeps the later release from counting as a tap; lines
        // are rebuilt so the overlay sees the current text.
        holdDownTask = new Runnable() {
            public void run() {
                pressing = false;
                clickPending = false;
                refreshLines();
                if (canAutoFlip()) {
                    showHoldDownView();
                }
                return;
            }
        };

        // Starts the fling only when the finger is up, auto-scroll is on and flipping is allowed;
        // otherwise nothing is scheduled again here.
        autoFlipTask = new Runnable() {
            public void run() {
                if (!pressing && autoFlipping) {
                    if (canAutoFlip())
                        startFling();
                    return;
                }
            }
        };

        lines = new ArrayList<>();
        edgeState = ScrollEdge.CENTER;
        scrollEnabled = true;

        // Speed runs from 1 to 100; the 70 here is replaced from settings by setAutoFlipState, and
        // flingDistance by startFling.
        maxSpeed = 100;
        minSpeed = 1;

        currentSpeed = 70;
        flingDistance = 5;
        autoFlipMode = 2;
        autoFlipActive = false;
        stopScrollTask = new Runnable() {
            public void run() {
                if (scrollStopper != null) {
                    scrollStopper.stopScroll();
                }
                return;
            }
        };

        // The members looked up differ by API level, matching the branches in startFling.
        if (Build.VERSION.SDK_INT < 16) {
            try {
                interpolatorField = OverScroller.class.getDeclaredField("mInterpolator");
                interpolatorField.setAccessible(true);
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT > 25) {
                    smoothScrollByMethod = AbsListView.class.getDeclaredMethod("smoothScrollBy", int.class, int.class, boolean.class, boolean.class);
                } else {
                    smoothScrollByMethod = AbsListView.class.getDeclaredMethod("smoothScrollBy", int.class, int.class, boolean.class);
                }
                smoothScrollByMethod.setAccessible(true);
            } catch (NoSuchMethodException e2) {
                e2.printStackTrace();
            }
        }

        // Removes the toast's inflated container from the parent and clears speedToast so the next
        // showSpeedToast builds it again.
        hideToastTask = new Runnable() {
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                parent.removeView((View) speedToast.getParent());
                speedToast = null;
            }
        };
        flingRunnableField = null;
        endFlingMethod = null;

        // Removes the group arrow, scroll bar, overscroll glow and dividers so chapters read as
        // one continuous page.
        setGroupIndicator(null);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setDivider(null);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The view is its own scroll listener, which drives refreshPosition and the idle-state
        // work.
        setOnScrollListener(this);
    }

    /**
     * Called 10 ms after the list stops scrolling, as set by setScrollStopper.
     */
    public interface ScrollStopper {
        void stopScroll();
    }

    /**
     * Receives the top attached line, or null, plus the chapter of the first type-6 line when at
     * the bottom edge, otherwise null.
     */
    public interface ChapterSelectListener {
        void onLineSelected(Line top, Chapter first);
    }

    /**
     * Edge state set by updateEdgeState and read by touch, tap and idle handling.
     */
    enum ScrollEdge {
        TOP,    //顶部
        CENTER, //居中
        BOTTOM  //底部
    }

}
