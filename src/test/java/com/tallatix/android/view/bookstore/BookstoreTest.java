/*
 * Robolectric tests that drive the bookstore screens and the web bridge through the StoreHost
 * helpers, starting every test as a visitor. Most tests open an activity with a book id extra,
 * wait with until for content loaded from the local server, and then assert on visible text, a
 * toast, the next started intent or the shelf database. Book ids 1001 to 1004 name the served
 * books. Id 9999 is the one whose loading fails. Browser and routing checks compare URLs built
 * from AppHost.SERVER_PORT on loopback.
 */
package com.tallatix.android.view.bookstore;

import static com.tallatix.android.host.StoreHost.find;
import static com.tallatix.android.host.StoreHost.open;
import static com.tallatix.android.host.StoreHost.shows;
import static com.tallatix.android.host.StoreHost.tap;
import static com.tallatix.android.host.StoreHost.toast;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.bookstore.yutang.YuTangSearchActivity;
import com.tallatix.android.view.browser.PopBrowserActivity;
import com.tallatix.android.view.dialog.BuyDialog;
import com.tallatix.android.view.setting.WebworkDebugActivity;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The bookstore: a book's page and the shelf, comments, categories, rankings, the whole-book purchase, the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class BookstoreTest {

    @Before
    public void visitor() {
        // This runs before each test, so every test starts as a visitor. Tests that need an
        // account log in through commentAsDemo.
        StoreHost.visitor();
    }

    /**
     * Native graphics and a fixed 360x640dp screen give views real measured sizes, which the
     * visibility check at the end depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public void bookPageShowsTheBookItsCommentsAndItsBottomBarOnTheScreen() {
        BookInfoActivity screen = open(BookInfoActivity.class, new Intent().putExtra("bookId", "1002"));
        TextView name = screen.findViewById(R.id.book_info_name);
        until(() -> name.getText().length() > 0);
        assertEquals("山河剑录", name.getText().toString());
        assertTrue(shows(screen, "沈北辰"));
        assertTrue(shows(screen, "山河入梦这一招什么时候能看到全貌？催更催更！"));
        Rect seen = new Rect();
        for (int id : new int[] {R.id.book_info_detail_tv, R.id.book_info_add_bookstore}) {
            View view = screen.findViewById(id);
            // getGlobalVisibleRect fills seen with the part of the view that is on screen.
            // Requiring its height and width to equal the view's own means the detail text and the
            // add button are not clipped by the window.
            until(() -> view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight() && seen.width() == view.getWidth());
        }
    }

    @Test
    public void aBookThatFailsToLoadOffersARetry() throws Exception {
        BookInfoActivity screen = open(BookInfoActivity.class, new Intent().putExtra("bookId", "9999"));
        View status = screen.findViewById(R.id.book_info_status_view);
        TextView statusText = find(status, TextView.class);
        // contentEquals compares against the CharSequence the TextView holds, which need not be a
        // String.
        until(() -> "加载失败，点击重试".contentEquals(statusText.getText()));
        tap(status);
        // This is checked right after the tap with no wait, so tapping the failed status view must
        // switch it to the loading text at once.
        assertEquals("加载中...", statusText.getText().toString());
    }

    @Test
    public void theDirectoryOfABookThatFailedToLoadOpensNothing() throws Exception {
        BookInfoActivity screen = open(BookInfoActivity.class, new Intent().putExtra("bookId", "9999"));
        TextView statusText = find(screen.findViewById(R.id.book_info_status_view), TextView.class);
        until(() -> "加载失败，点击重试".contentEquals(statusText.getText()));
        tap(screen.findViewById(R.id.book_info_dir_ll));
        // A null next intent shows that tapping the directory row of a book that never loaded
        // started no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void addingToTheShelfKeepsTheBookOnce() throws Exception {
        BookInfo shelved = new BookInfo();
        shelved.setBookId("1004");
        // A BookInfo carrying only the id is enough to delete book 1004, so the button starts as
        // 加入书架 whatever the shelf held before.
        BookShelfManager.getInstance().deleteBooks(new ArrayList<BookInfo>(Collections.singletonList(shelved)));
        BookInfoActivity screen = open(BookInfoActivity.class, new Intent().putExtra("bookId", "1004"));
        TextView add = screen.findViewById(R.id.book_info_add_bookstore);
        assertEquals("加入书架", add.getText().toString());
        tap(add);
        until(() -> "已在书架".contentEquals(add.getText()));
        assertNotNull(new BookShelfDao().getBookById("1004"));
        // The second tap on a shelved book must not add it again; it only shows the repeat-add
        // toast.
        tap(add);
        assertEquals(screen.getString(R.string.book_add_bookshelf_repeat), toast());
    }

    /**
     * Opens the comment screen for a book, logs in as demo and checks that the send menu is shown
     * and the hint is laid out. It then shows that the two-character text 好看 leaves send disabled
     * while the given content enables it, and taps send. The screen is returned so callers can
     * wait for it to finish or read back the text.
     */
    private static AddCommentActivity commentAsDemo(String bookId, String content) throws Exception {
        AddCommentActivity screen = open(AddCommentActivity.class, new Intent().putExtra("bookId", bookId));
        StoreHost.loginAsDemo(screen);
        EditText text = screen.findViewById(R.id.add_comment_content);
        assertTrue(screen.findViewById(R.id.toolbar_menu).isShown() && screen.findViewById(R.id.hint2).getWidth() > 0);
        text.setText("好看");
        assertFalse(screen.findViewById(R.id.toolbar_menu).isEnabled());
        text.setText(content);
        assertTrue(screen.findViewById(R.id.toolbar_menu).isEnabled());
        tap(screen.findViewById(R.id.toolbar_menu));
        return screen;
    }

    @Test
    public void aPostedCommentShowsOnTheBookPage() throws Exception {
        AddCommentActivity screen = commentAsDemo("1003", "信箱的设定很妙，期待后续");
        // A successful post finishes the screen and toasts. The comment must then appear on a
        // fresh load of the same book page.
        until(screen::isFinishing);
        assertEquals("发表成功", toast());
        BookInfoActivity book = open(BookInfoActivity.class, new Intent().putExtra("bookId", "1003"));
        until(() -> shows(book, "信箱的设定很妙，期待后续"));
    }

    @Test
    public void wordsNotAllowedComeBackMasked() throws Exception {
        AddCommentActivity screen = commentAsDemo("1001", "写成这样，垃圾作者");
        EditText text = screen.findViewById(R.id.add_comment_content);
        // The masked reply is awaited by watching for an asterisk. Each of the four characters
        // 垃圾作者 becomes one *, giving "****", and the screen stays open so the text can be edited.
        until(() -> text.getText().toString().contains("*"));
        assertEquals("写成这样，****", text.getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void categoryListsItsOwnBooks() {
        // id and subId pick the category and its subcategory, and mSubTitle is the heading the
        // screen shows.
        CategoryBookListActivity screen = open(CategoryBookListActivity.class,
                new Intent().putExtra("id", "1").putExtra("mTitle", "乡村").putExtra("subId", "21").putExtra("mSubTitle", "东方玄幻"));
        until(() -> shows(screen, "山河剑录"));
        assertTrue(shows(screen, "东方玄幻"));
        // A book from outside this subcategory must not appear.
        assertFalse(shows(screen, "青石村的春天"));
    }

    @Test
    public void theCategoryPageLeadsThroughAListToABooksPage() throws Exception {
        String base = "http://127.0.0.1:" + AppHost.SERVER_PORT;
        CategoryActivity screen = open(CategoryActivity.class, new Intent());
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        // This waits until the WebView has loaded the category page for type 0 from the local
        // server.
        until(() -> (base + "/android/category/?type=0").equals(shadowOf(web).getLastLoadedUrl()));
        // A true result means the page's client handled the tadu: link itself rather than loading
        // it. Handling it starts the category list for id 2, and that intent is opened on the next
        // line.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tadu:turntocategory/2/%E7%8E%84%E5%B9%BB"));
        CategoryBookListActivity list = open(CategoryBookListActivity.class, shadowOf(screen).getNextStartedActivity());
        until(() -> shows(list, "山河剑录"));
        assertTrue(shows(list, "玄幻"));
        ListView books = list.findViewById(R.id.category_details_listview);
        // Clicking row 0 with a null view goes through the list's item listener. It must open
        // PopBrowserActivity on the book page URL built from the base and book id 1002.
        books.performItemClick(null, 0, 0);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(PopBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(base + "/android/book/info/?type=1&bookId=1002", page.getStringExtra("url"));
    }

    @Test
    public void rankingListsTheChannelsBooksByPopularity() {
        RankingListActivity screen = open(RankingListActivity.class, new Intent());
        // The "1. " prefix is used as the sign that the first ranked entry has loaded.
        until(() -> shows(screen, "1. "));
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.indexOf("1. 山河剑录") >= 0);
        // Order in the visible-text list stands for rank order. The first assertion rules out a
        // missing entry, whose indexOf of -1 would otherwise pass this comparison.
        assertTrue(texts.indexOf("2. 青石村的春天") > texts.indexOf("1. 山河剑录"));
        assertFalse(shows(screen, "梧桐巷的来信"));
        // the list draws its own arrows: the default group indicator would cover the titles
        assertNull(ReflectionHelpers.getField(screen.findViewById(R.id.elv), "mGroupIndicator"));
    }

    @Test
    public void wholeBookPurchaseAsksForARechargeWhenTheBalanceIsShort() throws Exception {
        // Book 1003 is opened as a visitor, whose balance is shown as 0塔豆+0塔券.
        WholeBookBuyActivity screen = open(WholeBookBuyActivity.class, new Intent().putExtra("wholebookbuy_id", "1003"));
        until(() -> shows(screen, "梧桐巷的来信"));
        assertTrue(shows(screen, "0塔豆+0塔券"));
        int[] price = new int[2], unit = new int[2];
        screen.findViewById(R.id.wholebookbuy_price_tv).getLocationInWindow(price);
        screen.findViewById(R.id.wholebookbuy_tadou_tv).getLocationInWindow(unit);
        // Index 1 of each window location is the top edge, so equal values put the price and its
        // unit on the same line.
        assertEquals("the price's unit follows it on its line", price[1], unit[1]);
        tap(screen.findViewById(R.id.wholebookbuy_done_btn));
        // getLatestDialog returns the most recent dialog. Cancelling the BuyDialog must leave the
        // buy screen open and book 1003 off the shelf.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyDialog && dialog.isShowing());
        dialog.cancel();
        assertFalse(screen.isFinishing());
        assertNull(new BookShelfDao().getBookById("1003"));
    }

    @Test
    public void aBookAlreadyReadableOffersReadingInsteadOfBuying() throws Exception {
        WholeBookBuyActivity screen = open(WholeBookBuyActivity.class, new Intent().putExtra("wholebookbuy_id", "1001"));
        // Book 1001 is already readable, so the repeat notice appears instead of the purchase
        // form.
        until(() -> screen.findViewById(R.id.wholebookbuy_repeat).isShown());
        // a finger on 开始阅读 reaches it (no status view lies over it) and opens the book
        View read = screen.findViewById(R.id.wholebookbuy_read_btn);
        int[] at = new int[2];
        read.getLocationInWindow(at);
        Thread.sleep(350);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Events are dispatched to the decor view at the button's centre in window
            // coordinates, so hit testing picks the receiving view. performClick would skip hit
            // testing.
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + read.getWidth() / 2f, at[1] + read.getHeight() / 2f, 0));
        }
        // peekNextStartedActivity leaves the intent in the queue.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    @Test
    public void communitySearchFindsComments() throws Exception {
        YuTangSearchActivity screen = open(YuTangSearchActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.yutang_search_title_et)).setText("香菜");
        // The search is started by clicking the button after the query is typed. The result is a
        // comment matched from the server.
        screen.findViewById(R.id.yutang_search_button).performClick();
        until(() -> shows(screen, "最后那碗多放香菜的馄饨，太温柔了。"));
    }

    @Test
    public void webPagesOpenScreensThroughTheBridge() {
        BaseActivity page = open(BaseActivity.class, new Intent());
        // The bridge is built on the opened page, so every screen it starts is recorded on that
        // page's shadow.
        TaduNativeInterface bridge = new TaduNativeInterface(page) {
        };
        // The tdrouter link's book_details path must route to BookInfoActivity. Its bookId query
        // value must reach the activity's bookId field, as the open below confirms.
        bridge.routerTo("tdrouter://activity/book_details?bookId=1002");
        Intent routed = shadowOf(page).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("1002", open(BookInfoActivity.class, routed).bookId);

        bridge.openWholeBookBuyActivity("1003");
        // Each getNextStartedActivity consumes one intent, so every check must follow its own
        // bridge call in order.
        assertEquals("1003", shadowOf(page).getNextStartedActivity().getStringExtra(WholeBookBuyActivity.EXTRA_BOOK_ID));
        bridge.openAndSearch("林晚照");
        assertEquals("林晚照", shadowOf(page).getNextStartedActivity().getStringExtra("search.tag"));

        // The bookrack check returns -1 before the import and 1 after. showImportBooks receives
        // the book and first-chapter fields as one JSON string.
        assertEquals(-1, bridge.verifyBookInBookrack("1002"));
        bridge.showImportBooks("{\"bookId\":1002,\"bookName\":\"山河剑录\",\"bookAuthor\":\"沈北辰\",\"bookTotalSize\":865,"
                + "\"bookDetailUrl\":\"/android/book/info/?bookId=1002\",\"bookCoverUrl\":\"/files/cover/1002.png\","
                + "\"serial\":true,\"categoryName\":\"玄幻\",\"chapterTotalSize\":4,\"chapterName\":\"第一章 断剑\","
                + "\"chapterId\":\"1002001\",\"size\":100,\"bookOffset\":0,\"chapterNum\":1}");
        assertEquals(1, bridge.verifyBookInBookrack("1002"));
    }

    @Test
    public void aPageOpensByNameOnlyTheScreensTheAppsLinksOpen() {
        BaseActivity page = open(BaseActivity.class, new Intent());
        TaduNativeInterface bridge = new TaduNativeInterface(page) {
        };
        // Opening by class name starts the category screen. The debug screen, asked for with an
        // empty extra, starts nothing.
        bridge.openActivity(CategoryActivity.class.getName());
        assertEquals(CategoryActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        bridge.openActivity(WebworkDebugActivity.class.getName(), "");
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
