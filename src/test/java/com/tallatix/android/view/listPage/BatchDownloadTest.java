/*
 * Tests bulk chapter download against the local store host, from the batch screen through
 * DownloadServer to chapter files on disk and rows in ChapterDao. The screen, or a test doing what
 * the screen does, records the chosen chapters and starts DownloadServer. Robolectric only records
 * started services, so runDownloadService takes the started intent from the application's shadow
 * and runs the service's create and start itself. Downloads run on another thread, so each outcome
 * is awaited with until. onWifi fakes a connected Wi-Fi network because downloads are handed over
 * as Wi-Fi only.
 */
package com.tallatix.android.view.listPage;

import static com.tallatix.android.host.StoreHost.tap;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.json.result.BatchDownloadListResult;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.api.BatchDownloadService;
import com.tallatix.android.service.DownloadServer;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.listPage.adapter.BatchDownloadAdapter;
import com.tallatix.xiangcunread.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** Downloading a book's chapters in bulk: the chosen chapters come from the server as files the reader opens. */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {
    /**
     * Book whose chapters are downloaded free in these tests.
     */
    private static final String BOOK = "1001";

    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void freeChaptersAreSavedWhereTheReaderLooks() throws Exception {
        onWifi();
        StoreHost.visitor();
        // Deleting the book's files first means any file found afterwards was written by this run.
        ChapterDownloadUtils.deleteBookFiles(BOOK);
        BatchDownloadActivity screen = StoreHost.open(BatchDownloadActivity.class, new Intent().putExtra("bookId", BOOK));
        ExpandableListView list = screen.findViewById(R.id.batchdownload_elv);
        // The adapter is set only once the chapter list has loaded.
        until(() -> list.getExpandableListAdapter() != null);
        BatchDownloadAdapter chapters = (BatchDownloadAdapter) list.getExpandableListAdapter();
        TextView commit = screen.findViewById(R.id.tv_commit);
        // Until chapters are chosen the commit button is disabled and shows its prompt.
        assertFalse(commit.isEnabled());
        assertEquals("请选择要下载的章节", commit.getText().toString());

        // The toolbar menu picks the chapters; with only free ones picked the button offers a free
        // download.
        tap(screen.findViewById(R.id.toolbar_menu));
        until(() -> "免费下载".contentEquals(commit.getText()));
        tap(commit);

        // the screen hands the chosen chapters to the download service, which runs on its own thread
        runDownloadService();

        // Only group 0 is checked; its child count is the number of chapters expected on disk and
        // in ChapterDao.
        int count = chapters.getChildrenCount(0);
        until(() -> !chapters.isDownloading());
        for (int i = 0; i < count; i++) {
            BatchDownloadListResultInfo chapter = chapters.getChild(0, i);
            assertEquals(BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DONE, chapter.getStatus());
            // Chapter files are named bookDir + id + "/" + id + "_" + chapter number + ".TDZ", so
            // chapter 3 of this book is bookDir + "1001/1001_3.TDZ"; its MD5 must match the
            // server's.
            String path = ChapterDownloadUtils.getPathIfExists(AppPaths.bookDir + BOOK + "/" + BOOK + "_" + chapter.getChapterNum() + ".TDZ");
            assertEquals(chapter.getMd5(), ChapterDownloadUtils.getFileMd5(new File(path)));
        }
        assertEquals(count, new ChapterDao().getChapters(BOOK).size());
        // containsBook returns -1 for a missing book; the download also puts the book on the
        // shelf.
        until(() -> BookShelfManager.getInstance().containsBook(BOOK) != -1);
        // When done, the toolbar progress is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.toolbar_progress).getVisibility());
    }

    @Test
    public void paidChaptersShowTheirPriceAndAreNotDownloadedFree() throws Exception {
        StoreHost.visitor(); // no balance
        BatchDownloadActivity screen = StoreHost.open(BatchDownloadActivity.class, new Intent().putExtra("bookId", "1002"));
        ExpandableListView list = screen.findViewById(R.id.batchdownload_elv);
        until(() -> list.getExpandableListAdapter() != null);
        BatchDownloadAdapter chapters = (BatchDownloadAdapter) list.getExpandableListAdapter();
        // A null convertView inflates a fresh row for the third chapter; its third child is the
        // price label.
        View third = chapters.getChildView(0, 2, false, null, list);
        assertEquals("12塔豆", ((TextView) ((ViewGroup) third).getChildAt(2)).getText().toString());
        tap(screen.findViewById(R.id.toolbar_menu));
        TextView commit = screen.findViewById(R.id.tv_commit);
        // With paid chapters picked and no balance, the button offers to recharge and buy.
        until(() -> "充值并购买".contentEquals(commit.getText()));
    }

    @Test
    public void chaptersTheServerRefusesAreForgottenAndTheRestSaved() {
        onWifi();
        StoreHost.visitor();
        String book = "1002"; // chapters 1-2 free, 3-4 to be bought
        ChapterDownloadUtils.deleteBookFiles(book);
        // blockingFirst waits for the host's chapter list, so the test has it synchronously.
        BatchDownloadListResult list = ApiClient.getInstance().create(BatchDownloadService.class)
                .getBatchDownloadList(book).blockingFirst().getData();
        // handed over as the screen does: recorded, written to a list file, the service started with its path
        new ChapterDao().saveBatchDownloadList(list.getChapters(), true, book, list.getDomain());
        // nanoTime keeps the list file name unique, so a file from an earlier run is not picked
        // up.
        String name = book + "_" + System.nanoTime() + ".data";
        FileUtil.writeChapters(list.getChapters(), AppPaths.getTempPath(), name, list.getDomain());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadServer.class)
                .putExtra("tempPath", AppPaths.getTempPath() + name).putExtra("bookId", book).putExtra("isOnlyWifiToDown", true);
        // Flags 0 and start id 1 stand for a first normal start of the service.
        Robolectric.buildService(DownloadServer.class, intent).create().startCommand(0, 1);

        // Chapters the server refuses are removed from ChapterDao, so the two free ones are what
        // remain.
        until(() -> new ChapterDao().getChapters(book).size() == 2);
        for (int num = 1; num <= 4; num++) {
            assertEquals(num <= 2, ChapterDownloadUtils.isChapterDownloaded(book, num));
        }
    }

    @Test
    public void chaptersLeftUndownloadedAreFetchedWhenTheAppStarts() throws Exception {
        onWifi();
        StoreHost.visitor();
        ChapterDownloadUtils.deleteBookFiles(BOOK);
        BatchDownloadListResult list = ApiClient.getInstance().create(BatchDownloadService.class)
                .getBatchDownloadList(BOOK).blockingFirst().getData();
        // left as the batch screen leaves a download the app was closed during: recorded, the book on the shelf
        new ChapterDao().saveBatchDownloadList(list.getChapters(), true, BOOK, list.getDomain());
        // With the chapters still recorded and the book on the shelf, the app has pending work to
        // find at start.
        BookShelfManager.getInstance().moveBookToTop(list.getBookInfo());

        // Opening the main screen is what starts the service for the leftover chapters;
        // runDownloadService then runs it.
        app.main();
        runDownloadService();
        until(() -> list.getChapters().stream().allMatch(c -> ChapterDownloadUtils.isChapterDownloaded(BOOK, c.getChapterNum())));
    }

    /** Runs the download service the app started, as Android would. */
    private static void runDownloadService() {
        // A one-element array holds the found intent, since the lambda can only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        until(() -> {
            // getNextStartedService removes each intent it returns, so other services started
            // meanwhile are dropped while polling.
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && DownloadServer.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Robolectric.buildService(DownloadServer.class, started[0]).create().startCommand(0, 1);
    }

    private static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi network.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
