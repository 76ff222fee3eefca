package com.tallatix.android.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.j256.ormlite.dao.DaoManager;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each test as a new process of the app: Robolectric keeps one class loader for all tests, so the
 * app's database singletons and the screens a test left open would outlive it. Before a test the
 * database handles, the bookshelf and the event bus are let go; after it every screen it opened is
 * destroyed.
 */
public final class FreshApp extends ExternalResource {
    private final List<Activity> screens = new ArrayList<>();

    @Override
    protected void before() {
        ReflectionHelpers.setStaticField(com.tallatix.android.common.database.DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.tallatix.android.common.database.ormlite.DatabaseHelper.class, "instance", null);
        DaoManager.clearCache();
        ReflectionHelpers.setStaticField(BookShelfManager.class, "instance",
                ReflectionHelpers.callConstructor(BookShelfManager.class));
        ReflectionHelpers.setStaticField(com.tallatix.android.view.homepage.sync.BookShelfSync.class, "instance", null);
        // Screens an earlier test left open: a new process has neither them nor their subscriptions.
        TDMainActivity.activityDestroyed = true;
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
    }

    @Override
    protected void after() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screens.get(i));
            }
        }
    }

    /** Starts the app from its launcher and returns the main screen it reaches. */
    public TDMainActivity main() {
        List<Activity> started = mainScreens();
        return (TDMainActivity) started.get(started.size() - 1);
    }

    /** Starts the app from its launcher and returns the screens it showed. */
    public List<Activity> mainScreens() {
        List<Activity> started = AppHost.start();
        screens.addAll(started);
        // A new process first builds the shelf when the main screen opens, after the launch screen
        // has saved the preset books.
        BookShelfManager.getInstance().reload();
        settle();
        return started;
    }

    /** Lets the requests and posted work of the last step finish (three seconds of the app's time). */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Opens the screen the intent names, as Android would. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        screens.add(screen);
        return screen;
    }

    /** Lets posted and background work run until done, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Clicks the first view under root that shows the text. */
    public static void click(View root, String text) {
        View view = withText(root, text);
        assertFalse("no view shows " + text, view == null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
