package com.tallatix.android.host;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.server.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Android's part for the start: opens the manifest's launcher activity and follows the screens the app opens,
 * answering a permission request as a user who grants it.
 */
public final class AppHost {

    /** Where the server's stand-in listens (8080, the port the app's resources name, unless -Dserver.port says). */
    public static final int SERVER_PORT = Integer.getInteger("server.port", 8080);

    private AppHost() {
    }

    /** Starts the server's stand-in on this machine and points the app's host switch at it. */
    public static AppServer startServer() {
        // Each Robolectric sandbox (one per test configuration) loads its own AppServer class; a server that
        // another sandbox started holds the port, so it is stopped (through a JDK type both can see) first.
        String stopper = "app.server.stop." + SERVER_PORT;
        AppServer server;
        try {
            server = AppServer.start(SERVER_PORT);
        } catch (UncheckedIOException e) {
            if (!(System.getProperties().get(stopper) instanceof Runnable)) {
                throw e;
            }
            ((Runnable) System.getProperties().get(stopper)).run();
            server = AppServer.start(SERVER_PORT);
        }
        System.getProperties().put(stopper, (Runnable) server::stop);
        PrefUtil.putInt("app_server_type", 1);
        PrefUtil.putString("app_server_address", "http://127.0.0.1:" + SERVER_PORT);
        return server;
    }

    /**
     * Android's binding of FileDownloader's download service (fonts, the speech plug-in), run in this process, and
     * the network state permission of the manifest, which Android grants at install (the service checks it).
     */
    public static void bindDownloadService() {
        // A new process has no connection to the service of an earlier test.
        if (FileDownloadHelper.getAppContext() != null) {
            FileDownloader.getImpl().unBindService();
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get()
                .onBind(intent);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        // In its own process the service hands its messages to the app through the binder; here both share one
        // message flow, which the service just took over: the messages go straight to the app's side.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** The screens the app showed from the launcher on, in order. */
    public static List<Activity> start() {
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        ShadowActivity.PermissionsRequest answered = null;
        while (next != null && screens.size() < 10) {
            Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            screens.add(screen);
            next = null;
            for (int wait = 0; wait < 10 && next == null && !screen.isFinishing(); wait++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                ShadowActivity shadow = Shadows.shadowOf(screen);
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    int[] results = new int[request.requestedPermissions.length];
                    for (String permission : request.requestedPermissions) {
                        Shadows.shadowOf(screen.getApplication()).grantPermissions(permission);
                    }
                    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                }
                next = nextScreen(shadow);
            }
            if (next == null) {
                next = nextScreen(Shadows.shadowOf(screen));
            }
        }
        return screens;
    }

    private static Intent nextScreen(ShadowActivity shadow) {
        Intent intent;
        do {
            intent = shadow.getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the screen, one per line. */
    public static List<String> visibleTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void writePng(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
