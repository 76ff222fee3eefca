/*
 * Exercises the launch screen, the main screen's tabs and the bookshelf under Robolectric, each
 * test on a fresh app from the FreshApp rule and most starting from app.main(). The permission
 * test refuses every permission, follows the guide dialog into the system settings, grants the
 * permissions on return and waits for TDMainActivity to start. The shelf tests change the shelf
 * through HomeBookShelfPresenter and BookShelfManager, then call reload to check that the change
 * was stored and not only drawn. Other tests cover importing a text file, deleting into the
 * pre-delete table, the cloud backup, the upgrade check posted on EventBus, the banner and the
 * story tab's page.
 */
package com.tallatix.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.database.ormlite.dao.PreDeleteBookDao;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.view.bookshelf.fileExplore.SearchActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.browser.PopBrowserActivity;
import com.tallatix.android.view.homepage.bookshelf2.BookStoreBrowserFragment;
import com.tallatix.android.view.homepage.bookshelf3.HomeBookShelfPresenter;
import com.tallatix.xiangcunread.R;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/** Home: the launch screen's permission branches, the main screen's tabs, the bookshelf. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class HomeTest {

    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void refusedPermissionsShowTheGuideAndComingBackFromTheSettingsGoesOn() throws Exception {
        // The local server is started before the launch screen is opened by hand, so the screen's
        // requests have a server to reach.
        AppHost.startServer();
        Application application = RuntimeEnvironment.getApplication();
        LoadingActivity loading = app.open(LoadingActivity.class,
                application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        // The permissions the launch screen actually asked for are reused, so the test keeps no
        // list of its own.
        String[] asked = shadowOf(loading).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every permission asked for comes back
        // refused.
        Arrays.fill(refused, -1);
        loading.onRequestPermissionsResult(1, asked, refused);

        View guide = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(FreshApp.withText(guide, "权限申请"));
        FreshApp.click(guide, "去设置");
        // The settings page is started for a result. Its intent is kept so that the same request
        // can be answered below.
        Intent settings = shadowOf(loading).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // The permissions are granted before the result arrives, so the screen finds them held
        // when it comes back from the settings.
        shadowOf(application).grantPermissions(asked);
        shadowOf(loading).receiveResult(settings, Activity.RESULT_OK, null);
        AtomicBoolean mainOpened = new AtomicBoolean();
        FreshApp.waitFor("main screen opened", () -> {
            // Every started intent is drained on each poll. compareAndSet only turns false into
            // true, so once TDMainActivity has been seen, later intents cannot clear the flag.
            for (Intent next; (next = shadowOf(loading).getNextStartedActivity()) != null; ) {
                mainOpened.compareAndSet(false, next.getComponent() != null
                        && TDMainActivity.class.getName().equals(next.getComponent().getClassName()));
            }
            return mainOpened.get();
        });
    }

    @Test
    public void tabsSwitchThePageAndTheToolbar() {
        TDMainActivity main = app.main();
        TextView title = main.findViewById(R.id.toolbar_title);
        // Tab 2 is page 1 of rootViewPager. Idling the main looper runs the posted page and
        // toolbar updates before the asserts.
        main.findViewById(R.id.main_tab_2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, main.rootViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_search_hint).getVisibility());
        assertEquals("", title.getText().toString());

        main.findViewById(R.id.main_tab_1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.rootViewPager.getCurrentItem());
        // The shelf tab has a titled toolbar and hides the search hint, the opposite of tab 2.
        assertEquals("书架", title.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_search_hint).getVisibility());

        // what an open shelf folder lays over the screen: the toolbar only, so the folder's sheet below takes its taps
        main.setFloatLayerVisible(true);
        ShadowLooper.idleMainLooper();
        View layer = main.findViewById(R.id.float_layer);
        int[] top = new int[2], page = new int[2];
        layer.getLocationInWindow(top);
        main.rootViewPager.getLocationInWindow(page);
        // The layer must have some height and end at or above the pager's top. For example, a
        // layer at y=24 with height 56 ends at 80, which passes when the pager starts at y=80 or
        // lower.
        assertTrue(layer.getHeight() > 0 && top[1] + layer.getHeight() <= page[1]);
    }

    @Test
    public void theShelfStartsWithTheServersPresetBooksOnce() {
        TDMainActivity main = app.main();
        // The flag shows the first-run shelf fill ran. The TreeSet fails on a book stored twice
        // and sorts the ids for the string compare.
        assertTrue(PrefUtil.getBoolean("isInitBookShelf", false));
        TreeSet<String> ids = new TreeSet<>();
        for (BookInfo book : new BookShelfDao().getAllBooks()) {
            assertTrue("twice: " + book.getBookId(), ids.add(book.getBookId()));
        }
        assertEquals("[1001, 1002]", ids.toString());
        // The presenter shows both preset books as separate items, with no folder.
        assertEquals(2, main.getBookShelfPresenter().getItems().size());
    }

    @Test
    public void aLocalBookChosenInTheImportScreenGoesOnTheShelfAndOpens() throws Exception {
        TDMainActivity main = app.main();
        // A small UTF-8 text file under external storage gives the import screen exactly one file
        // to find.
        File book = new File(Environment.getExternalStorageDirectory(), "books/田间小记.txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("第一章 春耕\n田里的水刚放满。".getBytes(StandardCharsets.UTF_8));
        }
        main.onMoreMenuSelected(12288);
        // The import screen is built from the intent that the menu choice started.
        SearchActivity search = app.open(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        View importButton = FreshApp.withText(search.getWindow().getDecorView(), "加入书架");
        // The file list is located by position: it is the third child of the import button's
        // parent.
        ListView list = (ListView) ((ViewGroup) importButton.getParent()).getChildAt(2);
        // The scan fills the list later, so the test waits for the single entry before picking it.
        FreshApp.waitFor("file found", () -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Once one file is picked, the button's label carries the count, so it is found as
        // 加入书架(1).
        FreshApp.click(search.getWindow().getDecorView(), "加入书架(1)");
        FreshApp.waitFor("import done", search::isFinishing);

        // reload re-reads the stored shelf, so position 0 shows where the import put the book. Its
        // path must be the file written above.
        BookShelfManager.getInstance().reload();
        BookInfo first = (BookInfo) main.getBookShelfPresenter().getItems().get(0);
        assertEquals("田间小记.txt", first.getBookName());
        assertEquals(book.getPath(), first.getBookPath());
        // Tapping the imported book starts the FBReader activity.
        main.getBookShelfPresenter().onBookClick(0);
        assertEquals(FBReader.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectedBooksGoIntoANewFolderThatOutlivesAReload() {
        TDMainActivity main = app.main();
        HomeBookShelfPresenter shelf = main.getBookShelfPresenter();
        // In edit mode, book clicks select books instead of opening them, so the two clicks select
        // items 0 and 1.
        main.getBookshelfFragment().enterEditMode();
        shelf.onBookClick(0);
        shelf.onBookClick(1);
        assertEquals(2, shelf.getBooks().size());
        // createFolderFromSelection works on the selection made in edit mode above.
        BookShelfManager.getInstance().createFolderFromSelection("乡土");
        shelf.setEditMode(false);

        // After reload the shelf holds only the folder. This means both books left the top level
        // and were stored inside it.
        BookShelfManager.getInstance().reload();
        assertEquals(1, shelf.getItems().size());
        BookShelfFolderInfo folder = (BookShelfFolderInfo) shelf.getItems().get(0);
        assertEquals("乡土", folder.getFolderName());
        assertEquals(2, folder.getBookInfos().size());
        assertTrue(BookShelfManager.getInstance().hasFolderNamed("乡土"));
    }

    @Test
    public void aBookInsertedAtTheFrontKeepsItsPlaceAfterAReload() {
        HomeBookShelfPresenter shelf = app.main().getBookShelfPresenter();
        BookInfo second = (BookInfo) shelf.getItems().get(1);
        // The second item is moved to the front, and the reload checks that this order was stored.
        BookShelfManager.getInstance().insertBookAt(second, 0);
        BookShelfManager.getInstance().reload();
        assertEquals(second.getBookId(), ((BookInfo) shelf.getItems().get(0)).getBookId());
    }

    @Test
    public void booksMovedIntoANewFolderFromEditModeShowInAFolderCellWithTheirCovers() throws Exception {
        TDMainActivity main = app.main();
        HomeBookShelfPresenter shelf = main.getBookShelfPresenter();
        main.getBookshelfFragment().enterEditMode();
        shelf.onBookClick(0);
        shelf.onBookClick(1);
        // Goes through the edit-mode popup: 移动到 opens a dialog with 新建文件夹, and the dialog after
        // that takes the folder name.
        FreshApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "移动到");
        FreshApp.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新建文件夹");
        View create = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) create.findViewById(R.id.edit_book_name)).setText("乡土");
        FreshApp.click(create, "确定");
        FreshApp.settle();

        // The folder cell is the parent of the label showing the folder's name.
        View cell = (View) FreshApp.withText(main.getWindow().getDecorView(), "乡土").getParent();
        ViewGroup covers = cell.findViewById(R.id.folder_layout);
        // A folder cell has four cover slots, and with two books only slots 0 and 1 may show a
        // picture. For i = 2, i < 2 is false, so that slot must be hidden or empty.
        for (int i = 0; i < 4; i++) {
            ImageView cover = (ImageView) covers.getChildAt(i);
            assertEquals(i < 2, cover.isShown() && cover.getDrawable() != null);
        }
        // tapped, the folder opens as a sheet across the screen
        cell.performClick();
        FreshApp.settle();
        View sheet = ((ViewGroup) main.findViewById(R.id.bookshelf_bottom_popup_layout)).getChildAt(0);
        // An open folder's sheet is as wide as the window's decor view.
        assertEquals(main.getWindow().getDecorView().getWidth(), sheet.getWidth());
    }

    @Test
    public void deletingTheSelectedBookTakesItOffTheShelfAndKeepsItForTheReport() throws Exception {
        TDMainActivity main = app.main();
        // Signed in: for a guest, a session check that brings a new session refreshes every page, which ends edit mode.
        AtomicBoolean signedIn = new AtomicBoolean();
        // The callback only marks that the login answered. The wait also needs the shelf loaded,
        // so that index 0 holds a book.
        new UserService().loginWithPassword(main, "demo", "demo123", "1", result -> signedIn.set(true));
        HomeBookShelfPresenter shelf = main.getBookShelfPresenter();
        FreshApp.waitFor("signed in, shelf loaded", () -> signedIn.get() && !shelf.getItems().isEmpty());
        FreshApp.settle();
        BookInfo book = (BookInfo) shelf.getItems().get(0);
        main.getBookshelfFragment().enterEditMode();
        shelf.onBookClick(0);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // 删除(1) counts the one selected book. Confirming deletes it, and the wait holds until the
        // shelf leaves edit mode.
        FreshApp.click(menu, "删除(1)");
        FreshApp.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        FreshApp.waitFor("left edit mode", () -> !shelf.isEditing());

        // The book must be gone from the presenter and from the shelf table, and be the first row
        // of the batch that observeBatch emits from the pre-delete table.
        assertFalse(shelf.getItems().contains(book));
        assertNull(new BookShelfDao().getBookById(book.getBookId()));
        assertEquals(book.getBookId(), new PreDeleteBookDao().observeBatch().blockingFirst().get(0).getBookId());
    }

    @Test
    public void theCloudShelfMenuBacksTheShelfUpOnTheServer() throws Exception {
        TDMainActivity main = app.main();
        // The backup mark is kept per user, under the username followed by cloudBookShelf. It is
        // cleared first, so a non-empty value can only come from this backup.
        String key = ApplicationData.instance.getUserManager().getUserInfo().getUsername() + "cloudBookShelf";
        PrefUtil.putString(key, "");
        main.onMoreMenuSelected(4096);
        FreshApp.waitFor("backup accepted", () -> !PrefUtil.getString(key).isEmpty());
        // Once the backup is accepted, the app starts PopBrowserActivity.
        assertEquals(PopBrowserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpgradedSignedInUserIsSignedInAgainAndTheAccountCardRefreshed() throws Exception {
        StoreHost.loginAsDemo(app.main());
        // An older stored version makes the check take its upgrade path. The wait ends once the
        // stored version is rewritten to the running label.
        PrefUtil.putString("versionName", "0.9.0");
        // What the shelf's first-run guide posts when it is done.
        org.greenrobot.eventbus.EventBus.getDefault().post("execute_check_old_user_method");
        FreshApp.waitFor("upgrade handled", () -> AppUtils.getVersionLabel().equals(PrefUtil.getString("versionName")));
        FreshApp.settle();
        // The user is still demo afterwards, so the upgrade's sign-in kept the same account.
        assertEquals("demo", ApplicationData.instance.getUserManager().getUserInfo().getUsername());
    }

    @Test
    public void theShelfBannerHoldsOneAdViewAfterAReload() {
        TDMainActivity main = app.main();
        BookShelfManager.getInstance().reload();
        FreshApp.settle();
        // Exactly one child after a reload shows that reloading did not add a second ad view to
        // the banner.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.book_shelf_advert)).getChildCount());
    }

    @Test
    public void anUpgradeFromAVersionWithOneDotIsHandled() throws Exception {
        app.main();
        // 5.75 has a single dot, unlike a three-part version. The test passes if the check still
        // completes and stores the current label.
        PrefUtil.putString("versionName", "5.75");
        org.greenrobot.eventbus.EventBus.getDefault().post("execute_check_old_user_method");
        FreshApp.waitFor("upgrade handled", () -> AppUtils.getVersionLabel().equals(PrefUtil.getString("versionName")));
    }

    @Test
    public void theStoryTabFromTheServersConfigShowsTheServersStoryPage() throws Exception {
        TDMainActivity main = app.main();
        // The story tab depends on config fetched from the server, so the test waits for the flag
        // and then idles the looper before looking at the tab.
        FreshApp.waitFor("config from the server", () -> ApplicationData.instance.getUserManager().isStoryEnabled());
        ShadowLooper.idleMainLooper();
        View tab = main.findViewById(R.id.main_tab_3);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        FreshApp.settle();
        WebView page = StoreHost.find(BookStoreBrowserFragment.getInstance().getView(), WebView.class);
        // The page the WebView loaded last must be the local server's story path on
        // AppHost.SERVER_PORT.
        assertEquals("http://127.0.0.1:" + AppHost.SERVER_PORT + "/android/story/", shadowOf(page).getLastLoadedUrl());
    }
}
