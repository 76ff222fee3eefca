/*
 * Exercises the app's core helpers under Robolectric: open-screen tracking and exit, per-user
 * preferences, cached objects and book-path spellings, plugin unpacking, server addresses, the
 * guest session and shelf, behaviour log upload, push notifications and background tasks. Two
 * helpers run through the tests: one saves a user by name, the other advances the main looper
 * while polling a condition until it holds, failing on time-out. Tests that reach the network
 * start the local server first and then wait for callbacks that arrive on other threads. The shelf
 * test checks that deleting a book queues it as waiting to be reported, that adding it again from
 * the store removes it from that queue, and that a second add or a refused add leaves the shelf
 * unchanged and shows a toast.
 */
package com.tallatix.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.DatabaseManager;
import com.tallatix.android.common.database.ormlite.dao.PreDeleteBookDao;
import com.tallatix.android.common.database.ormlite.table.PreDeleteBookModel;
import com.tallatix.android.common.update.ReaderPreferences;
import com.tallatix.android.component.log.behavior.BehaviorLogger;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.PushInfoList;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.xiangcunread.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's core: its start, per-user settings, storage and files, server addresses, the shelf and behaviour log. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Saves a user whose only field is the username; the per-user lookups follow this name.
     */
    private static void user(String name) {
        UserManager.getInstance().saveUserInfo(new Gson().fromJson("{\"username\":\"" + name + "\"}", UserInfo.class));
    }

    /**
     * At most 200 rounds, each advancing the main looper by 100 ms and sleeping 50 ms (about 10 s
     * of real waiting), then fails with "timed out" if the condition still doesn't hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void theAppTracksItsOpenScreensAndExitClosesThemAll() {
        assertSame(RuntimeEnvironment.getApplication(), ApplicationData.instance);
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // Both plain activities were tracked on creation, so one exit finishes them both.
        AppExitUtil.exitApp();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void perUserSettingsFollowTheUserWhoIsSignedIn() {
        user("alice1");
        // The key is scoped to the current user, so this setting belongs to the first user only.
        PrefUtil.putInt(PrefUtil.userKey("readLike"), 2);
        assertEquals(2, ReaderPreferences.getInstance().getReadLike());
        user("bobby2");
        // The second user has no stored value and reads the default 0.
        assertEquals(0, ReaderPreferences.getInstance().getReadLike());
        PrefUtil.putInt(PrefUtil.userKey("readLike"), 1);
        user("alice1");
        // The second user's write to their own key leaves the first user's value of 2 untouched.
        assertEquals(2, ReaderPreferences.getInstance().getReadLike());
    }

    @Test
    public void cachedObjectsLiveUnderTheStorageRootUntilDropped() {
        FileUtil.saveObject(new Gson().fromJson("{\"nickname\":\"Nick\"}", UserInfo.class), AppPaths.DATA_DIR, "user_info_tag");
        assertTrue(new File(AppUtils.getStorageRoot() + AppPaths.DATA_DIR, "user_info_tag").isFile());
        // The read goes through the user data path and still finds the object written under the
        // data directory.
        assertEquals("Nick", FileUtil.readObject(AppPaths.USER_DATA_PATH, "user_info_tag", UserInfo.class).getNickname());
        // Saving null drops the cached object, so the read below returns null.
        FileUtil.saveObject(null, AppPaths.DATA_DIR, "user_info_tag");
        assertNull(FileUtil.readObject(AppPaths.DATA_DIR, "user_info_tag", UserInfo.class));

        // a book file is the same book under either spelling of the card's path
        String onCard = AppPaths.EXTERNAL_ROOT + "/books/a.txt";
        // The path under the card root and its "/sdcard" spelling each map to the other.
        assertEquals("/sdcard/books/a.txt", FileUtil.getAlternatePath(onCard));
        assertEquals(onCard, FileUtil.getAlternatePath("/sdcard/books/a.txt"));
    }

    @Test
    public void aPluginArchiveUnpacksInsideItsFolderOnly() throws Exception {
        File dir = new File(AppPaths.getPluginDir());
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plug.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("voice/a.dat"));
            out.write("voice".getBytes(StandardCharsets.UTF_8));
            // This entry's name climbs out of the target folder.
            out.putNextEntry(new ZipEntry("../escaped.dat"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // Unpacking reports success even with that entry in the archive.
        assertTrue(FileUtil.unzip(zip.getPath(), dir.getPath()));
        assertEquals("voice", new String(Files.readAllBytes(new File(dir, "voice/a.dat").toPath()), StandardCharsets.UTF_8));
        // Nothing lands in the plugin folder's parent.
        assertFalse(new File(dir.getParentFile(), "escaped.dat").exists());
    }

    @Test
    public void serverAddressesFollowTheHostSwitch() {
        // With no switch set, relative paths resolve against the default local address.
        assertEquals("http://127.0.0.1:8080/book/1", AppUtils.toFullUrl("/book/1"));
        // Server type 1 makes the stored custom address the base.
        PrefUtil.putInt("app_server_type", 1);
        PrefUtil.putString("app_server_address", "http://10.0.0.7:9000");
        assertEquals("http://10.0.0.7:9000", AppUtils.getHttpAddress());
        // Only the host is kept, without scheme or port.
        assertEquals("10.0.0.7", AppUtils.getHost2());
        assertEquals("http://10.0.0.7:9000/book/1", AppUtils.toFullUrl("/book/1"));
        // Absolute addresses pass through unchanged.
        assertEquals("https://cdn.example.com/a.png", AppUtils.toFullUrl("https://cdn.example.com/a.png"));
        // An empty custom address falls back to the default base.
        PrefUtil.putString("app_server_address", "");
        assertEquals("http://127.0.0.1:8080/book/1", AppUtils.toFullUrl("/book/1"));
    }

    @Test
    public void theGuestSessionTakesOverTheShelfAndAStoreBookIsShelvedOnce() throws Exception {
        AppHost.startServer();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BookInfo local = new BookInfo();
        local.setBookId("local_guide");
        local.setBookName("Local");
        // A shelf book stored before any session exists.
        new BookShelfDao().saveBooks(Arrays.asList(local), true);
        final Object[] session = {null};
        new UserService().checkLoginState(screen, result -> session[0] = result);
        waitFor(() -> session[0] != null);
        // The guest session answers TRUE once it is set up.
        assertEquals(Boolean.TRUE, session[0]);
        List<String> owners = new ArrayList<String>();
        for (BookInfo b : new BookShelfDao().getBooksOrderedByUser(DatabaseManager.getInstance().getReadableDatabase())) {
            if (b.getBookId().equals("local_guide")) {
                owners.add(b.getUserName());
            }
        }
        // The local book now has exactly one row, owned by the session's user id.
        assertEquals(Arrays.asList(UserManager.getInstance().getUserId()), owners);

        // a book taken off the shelf waits to be reported; adding it again from the store clears that
        BookInfo removed = new BookInfo();
        removed.setBookId("1004");
        // Removing a book from the shelf queues its id as waiting to be reported.
        BookShelfManager.getInstance().deleteBooks(new ArrayList<BookInfo>(Arrays.asList(removed)));
        assertTrue(waiting().contains("1004"));
        final Object[] added = {null};
        AppUtils.addBookToShelf(screen, "1004", value -> added[0] = value);
        waitFor(() -> added[0] != null);
        // The add answers "book_add_success" and stores the server's title and author.
        assertEquals("book_add_success", added[0]);
        BookInfo stored = new BookShelfDao().getBookById("1004");
        assertEquals("稻田守望者", stored.getBookName());
        assertEquals("林晚照", stored.getBookAuthor());
        // Shelving the book again takes it off the waiting queue.
        assertFalse(waiting().contains("1004"));

        // The book is already on the shelf, so a toast is shown and the callback is not called;
        // added keeps its earlier value.
        AppUtils.addBookToShelf(screen, "1004", value -> added[0] = "again");
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_tv);
        assertEquals("这本书已在书架中", toast.getText().toString());
        assertEquals("book_add_success", added[0]);

        // a book the server refuses is not shelved, and its refusal is shown instead of the success toast
        AppUtils.addBookToShelf(screen, "9999", value -> added[0] = "refused");
        // The server refuses this id; the wait ends when its refusal appears in the app's toast
        // view.
        waitFor(() -> "该书已下架".equals(((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_layout_tv)).getText().toString()));
        assertEquals("book_add_success", added[0]);
        // Neither the callback nor the shelf changes: containsBook returns -1.
        assertEquals(-1, BookShelfManager.getInstance().containsBook("9999"));
    }

    private static List<String> waiting() {
        List<String> ids = new ArrayList<String>();
        // Takes only the first batch the queue's observable emits, blocking until it arrives.
        for (PreDeleteBookModel m : new PreDeleteBookDao().observeBatch().blockingFirst()) {
            ids.add(m.getBookId());
        }
        return ids;
    }

    @Test
    public void behaviourIsLoggedPerUserAndUploadedToTheServer() throws Exception {
        AppHost.startServer();
        user("guest9");
        // Each log line carries the user and the event name in brackets, which the search below
        // matches.
        BehaviorLogger.INSTANCE.appendLog("reader_menu_chaptersliding", true);
        File log = null;
        for (File f : BehaviorLogger.INSTANCE.getBehaviorDir().listFiles()) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    .contains("[guest9] [reader_menu_chaptersliding]")) {
                log = f;
            }
        }
        assertTrue(log != null);
        StatisticsReporter.getInstance().upload();
        final File uploaded = log;
        // A successful upload deletes the log file, so its absence marks the end.
        waitFor(() -> !uploaded.exists());
        assertNotEquals(0L, (long) PrefUtil.getLong("behavior_last_upload_time", 0L));
    }

    @Test
    public void eachPushNotificationOpensItsOwnPage() {
        Context app = RuntimeEnvironment.getApplication();
        PushInfoList pushes = new Gson().fromJson("{\"pushInfoList\":["
                + "{\"pushTime\":\"1\",\"pushTitle\":\"A\",\"pushInfo\":\"a\",\"pushUrl\":\"http://127.0.0.1/a\"},"
                + "{\"pushTime\":\"1\",\"pushTitle\":\"B\",\"pushInfo\":\"b\",\"pushUrl\":\"http://127.0.0.1/b\"}]}", PushInfoList.class);
        // The flag is reset in the finally block so later tests still see the main screen as
        // closed.
        TDMainActivity.activityDestroyed = false; // the main screen is open
        try {
            AppDialogUtil.showPushNotifications(app, pushes);
        } finally {
            TDMainActivity.activityDestroyed = true;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The two pushes are posted under consecutive notification ids in list order, and each
        // content intent carries its own page address.
        assertEquals("http://127.0.0.1/a", Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1001010).contentIntent)
                .getSavedIntent().getStringExtra("url"));
        assertEquals("http://127.0.0.1/b", Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1001011).contentIntent)
                .getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void aBackgroundTaskThatFailsStillAnswersItsCaller() throws Exception {
        final Object[] answer = { "none" };
        new BackgroundTask(RuntimeEnvironment.getApplication()) {
            @Override
            public Object doInBackground() throws Exception {
                // The task fails before producing a result.
                throw new IOException("no network");
            }

            @Override
            public void onComplete(Object result) {
                answer[0] = result;
            }
        }.execute();
        // The sentinel is compared by reference, so any answer, null included, ends the wait.
        waitFor(() -> answer[0] != "none");
        // A failing task still calls onComplete, passing null.
        assertNull(answer[0]);
    }
}
