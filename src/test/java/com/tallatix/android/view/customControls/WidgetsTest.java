/*
 * Exercises shared widgets under Robolectric with native graphics on a 360 by 640 dp hdpi screen,
 * each test starting from a fresh app through the FreshApp rule. Gestures are built with
 * MotionEvent.obtain using one down time and rising event times, then dispatched straight to the
 * decor view or the pull frame. Outcomes are read from the header texts, the finishing flag, an
 * invalidation flag or pixels drawn into a bitmap. The pull tests first sign in the demo account
 * through signedInBookLists so the book-list page has rows.
 */
package com.tallatix.android.view.customControls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.bookshelf.fileExplore.SearchActivity;
import com.tallatix.android.view.customControls.daynight.DayNightView;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.listPage.MyBookListActivity;
import com.tallatix.xiangcunread.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


/** Shared widgets: swipe-back, pull-to-refresh, day/night. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class WidgetsTest {

    /**
     * Each test gets its own app; main() opens the main screen and returns it.
     */
    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void swipingAScreenOffToTheRightClosesIt() {
        // The main screen is opened first, so the search screen is not the only activity.
        app.main();
        SearchActivity screen = app.open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        View decor = screen.getWindow().getDecorView();
        int width = decor.getWidth();
        long down = SystemClock.uptimeMillis();
        // The touch starts 2 px from the left edge, where a swipe-back gesture begins.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 300, 0));
        // Moves go right in 20 px steps to 40 px past the width; at hdpi the 360 dp screen is 540
        // px wide, so the last move lands at 580.
        for (int x = 20; x <= width + 40; x += 20) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        // No ACTION_UP is sent; the screen must finish from the moves alone once posted work on
        // the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pullingTheListDownPastTheHeaderStartsARefresh() {
        MyBookListActivity screen = signedInBookLists();
        PtrFrameLayout frame = screen.findViewById(R.id.my_booklist_ptr);
        long down = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A 10 px pull already shows the pull hint in the header.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 100, 110, 0));
        assertNotNull(FreshApp.withText(frame, "下拉刷新"));
        // Moving to y 700 drags 600 px below the down point, far enough for the header to switch
        // to its release hint.
        for (int y = 120; y <= 700; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertNotNull(FreshApp.withText(frame, "释放立即刷新"));
        // Lifting at 700 starts the refresh, and the header shows its refreshing text at once.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        assertNotNull(FreshApp.withText(frame, "正在刷新..."));
    }

    @Test
    public void aSlowPullStillBringsTheHeaderDown() {
        PtrFrameLayout frame = signedInBookLists().findViewById(R.id.my_booklist_ptr);
        long down = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Each of the 300 moves is only 1 px, so the pull must add up small steps rather than need
        // one large jump.
        for (int y = 101; y <= 400; y++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertNotNull(FreshApp.withText(frame, "释放立即刷新"));
    }

    @Test
    @Config(qualifiers = "w480dp-h240dp-land-hdpi")
    public void pushingAPullBackUpScrollsTheList() {
        MyBookListActivity screen = signedInBookLists();
        PtrFrameLayout frame = screen.findViewById(R.id.my_booklist_ptr);
        ListView list = screen.findViewById(R.id.my_booklist_lv);
        long down = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 150, 0));
        // The first move pulls 40 px down, the rest go up in 20 px steps to y 10, past the start;
        // the list then scrolls, so its first child's top goes negative.
        for (int y = 190; y >= 10; y -= 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 200 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertTrue(list.getChildAt(0).getTop() < 0);
    }

    @Test
    public void anOptionGroupRedrawsWhenAnotherOptionIsPicked() {
        TDOptionRadioGroup group = new TDOptionRadioGroup(app.main());
        RadioButton other = new RadioButton(group.getContext());
        group.addView(new RadioButton(group.getContext()));
        group.addView(other);
        // The flag is cleared after the buttons are added, so only the redraw caused by the click
        // is measured.
        shadowOf(group).clearWasInvalidated();
        other.performClick();
        assertTrue(shadowOf(group).wasInvalidated());
    }

    @Test
    public void anOptionGroupHighlightsThePickedButtonThatHasNoId() {
        TDOptionRadioGroup group = new TDOptionRadioGroup(app.main());
        for (int i = 0; i < 3; i++) {
            group.addView(new RadioButton(group.getContext()));
        }
        ((RadioButton) group.getChildAt(2)).setChecked(true);
        group.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(bitmap));
        // Point (250, 198) lies in the right third of the 300 px width and 2 px above the bottom,
        // where the checked button's highlight is drawn.
        assertEquals(0xFFFD8200, bitmap.getPixel(250, 198));
    }

    @Test
    public void theNightSwitchDarkensTheScreens() {
        TDMainActivity main = app.main();
        BaseActivity other = app.open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // Tapping the day/night switch on the main screen stores night mode and changes the switch
        // label to the day option.
        main.findViewById(R.id.layout_day_night).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PrefUtil.isNightMode());
        assertEquals("日间", ((TextView) main.findViewById(R.id.text_day_night)).getText().toString());

        // The other open screen is not updated by itself; updateDayNight applies the mode to its
        // overlay view.
        other.updateDayNight();
        View layer = other.findViewById(BaseActivity.DAY_NIGHT_VIEW_ID);
        assertEquals(DayNightView.NIGHT_COLOR, ((ColorDrawable) layer.getBackground()).getColor());
    }

    /** The demo account's own book lists. */
    private MyBookListActivity signedInBookLists() {
        TDMainActivity main = app.main();
        // The login callback is ignored; FreshApp.settle lets the login finish before the list
        // screen opens and lets that screen load before it is returned.
        new UserService().loginWithPassword(main, "demo", "demo123", "1", result -> { });
        FreshApp.settle();
        MyBookListActivity screen = app.open(MyBookListActivity.class, new Intent(main, MyBookListActivity.class));
        FreshApp.settle();
        return screen;
    }
}
