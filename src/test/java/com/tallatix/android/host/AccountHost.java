package com.tallatix.android.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.server.AppServer;
import com.tallatix.xiangcunread.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** For tests of screens that talk to the server's stand-in: users, screens, waiting, taps and toasts. */
public final class AccountHost {

    private AccountHost() {
    }

    /**
     * Starts the server with the launch screen's permissions granted and no user left from an earlier test
     * (the user manager is a singleton).
     */
    public static AppServer freshStart() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AppServer server = AppHost.startServer();
        UserManager.getInstance().initUser();
        return server;
    }

    /** A phone number no other test uses on the shared server. */
    public static String newPhone() {
        return "137" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    /** A visitor's session, kept as the app keeps it. */
    public static void visitor() throws Exception {
        new UserService().saveLoginInfo(ApiClient.getInstance().fetchSession(), false);
    }

    /** A new account registered with a phone's code and logged in; returns its name. */
    public static String register(AppServer server, String phone) throws Exception {
        ApiClient api = ApiClient.getInstance();
        api.sendVerifyCode(phone, null, "4", false);
        RegisterLoginInfo info = api.loginByCredentials(phone, server.verifyCode(phone), null, "4", "false");
        new UserService().saveLoginInfo(info, true);
        return info.getUserInfo().getUsername();
    }

    /** Opens a screen as from the main screen (screens opened with the main screen gone open it instead). */
    public static <T extends BaseActivity> ActivityController<T> open(Class<T> screen, Intent... intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.length > 0 ? intent[0] : null);
        controller.get().isCheckTDMainValid = false;
        return controller.setup();
    }

    /** Runs the main looper until the condition holds (answers come from other threads), at most 15 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap; screens drop taps within 300 ms of the last one by the wall clock. */
    public static void click(View view) {
        ShadowLooper.idleMainLooper();
        sleep(350);
        view.performClick();
    }

    /** The view showing this text (screens built in code have no ids). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T withText(Activity screen, String text) {
        return (T) find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the last toast (the app's toasts show it in their own view). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.toast_layout_tv)).getText().toString();
    }
}
