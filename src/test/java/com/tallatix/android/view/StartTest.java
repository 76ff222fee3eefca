/*
 * Launches the app from the launcher through AppHost.start and checks the whole start path in one
 * test. Each screen passed through is printed with its visible texts, and the last screen is saved
 * as a PNG under target, so a run that ends elsewhere shows where. The asserts then need
 * LoadingActivity first and TDMainActivity last. The main screen must be on pager page 0, with the
 * bookshelf fragment visible and the 去书城 text showing.
 */
package com.tallatix.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tallatix.android.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The start: from the launcher the app reaches the main screen with its bookshelf tab showing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest {

    @Test
    public void launcherReachesTheBookshelf() throws Exception {
        List<Activity> screens = AppHost.start();
        for (Activity screen : screens) {
            System.out.println("== " + screen.getClass().getSimpleName());
            for (String text : AppHost.visibleTexts(screen)) {
                System.out.println("   " + text);
            }
        }
        Activity last = screens.get(screens.size() - 1);
        // The image is written before the asserts, so it exists even when an assert fails.
        AppHost.writePng(last, new File("target/start.png"));

        assertTrue(screens.get(0) instanceof LoadingActivity);
        assertTrue("reached " + last, last instanceof TDMainActivity);
        TDMainActivity main = (TDMainActivity) last;
        // Page 0 of rootViewPager holds the bookshelf.
        assertEquals(0, main.rootViewPager.getCurrentItem());
        assertTrue(main.getBookshelfFragment().isVisible());
        assertTrue("the shelf's way to the bookstore says so", AppHost.visibleTexts(main).contains("去书城"));
    }
}
