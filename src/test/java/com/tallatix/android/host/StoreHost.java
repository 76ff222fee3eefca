package com.tallatix.android.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** For the store's tests: the state the launch screen leaves, screens opened over the main screen, waiting. */
public final class StoreHost {

    private StoreHost() {
    }

    /** The permissions the launch screen obtains and a visitor's session from the server's stand-in. */
    public static void visitor() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AppHost.startServer();
        UserManager.getInstance().initUser();
        new UserService().checkLoginState((Activity) null, null);
        until(() -> !TextUtils.isEmpty(UserManager.getInstance().getSessionId()));
    }

    /** Signs in with the server's sample account (demo/demo123) as the login screen does. */
    public static void loginAsDemo(BaseActivity screen) {
        Object[] answer = new Object[1];
        new UserService().loginWithPassword(screen, "demo", "demo123", "false", result -> answer[0] = result);
        until(() -> answer[0] != null);
        if (!"demo".equals(UserManager.getInstance().getUserInfo().getUsername())) {
            throw new AssertionError("demo not signed in");
        }
    }

    /** Opens a screen over the main screen (a screen opened without it hands over to the main screen). */
    public static <T extends BaseActivity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type,
                intent.setClass(RuntimeEnvironment.getApplication(), type));
        screen.get().isCheckTDMainValid = false;
        return screen.setup().get();
    }

    /** Lets the main looper run until the condition holds (the server answers on other threads), at most 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap after the screens' 300 ms guard against double taps (timed by the wall clock). */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        view.performClick();
    }

    /** The text of the last toast (the app's toasts carry it in a custom view). */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_tv)).getText().toString();
    }

    /** Whether the screen shows a text containing the given one. */
    public static boolean shows(Activity screen, String text) {
        return AppHost.visibleTexts(screen).stream().anyMatch(t -> t.contains(text));
    }

    /** The shown text view that reads exactly the given text. */
    public static TextView text(Activity screen, String text) {
        return textIn(screen.getWindow().getDecorView(), text);
    }

    private static TextView textIn(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textIn(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the class under the screen's root. */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
