/*
 * Drives the in-app browsers, the app's own link scheme and the book search under Robolectric
 * against the local store host. Link tests pass URLs to UrlHandler.handleUrl or to a WebView's
 * client, then read the started activity back from the shadow and check its class and extras.
 * Browser screens are opened with intents built as their openers build them. The main looper is
 * then idled before the last loaded URL is read, so any posted load has run. Search results arrive
 * asynchronously, so the search tests poll with until until the expected titles render.
 */
package com.tallatix.android.view.browser;

import static com.tallatix.android.host.StoreHost.find;
import static com.tallatix.android.host.StoreHost.open;
import static com.tallatix.android.host.StoreHost.shows;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.bookstore.CategoryBookListActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.customControls.PullToRefreshBase;
import com.tallatix.android.view.browser.search.TagListAdapter;
import com.tallatix.android.view.listPage.MyDirMarkActivity;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The browser screens, the app's own links in web pages, and the book search. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Runs before each test, so every test starts from the state StoreHost.visitor sets up.
     */
    @Before
    public void visitor() {
        StoreHost.visitor();
    }

    @Test
    public void appLinksOpenTheirScreens() {
        // A bare BaseActivity serves as the context handleUrl starts screens from; the shadow
        // records each started intent instead of navigating.
        BaseActivity page = open(BaseActivity.class, new Intent());
        // The book id is the first segment after the host part, so the trailing x segment does not
        // reach the bookId extra, which stays "1002".
        assertTrue(UrlHandler.handleUrl(page, "tadu:bookinfo/1002/x", null));
        // getNextStartedActivity removes the intent it returns, so each later call reads the
        // activity started after it.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("bookId"));

        // Segments are category id 2, an encoded title, sub id 21 and an encoded sub title; the
        // asserts below expect the percent-encoded UTF-8 segments decoded before they become
        // extras.
        assertTrue(UrlHandler.handleUrl(page, "tadu:turntosubcategory/2/%E7%8E%84%E5%B9%BB/21/%E4%B8%9C%E6%96%B9", null));
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(CategoryBookListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("玄幻", next.getStringExtra("mTitle"));
        assertEquals("21", next.getStringExtra("subId"));
        assertEquals("东方", next.getStringExtra("mSubTitle"));

        // The chapter number reaches the reader as an int inside a bundle under "BookActivity",
        // not as a string extra, so getInt returns 2 here.
        assertTrue(UrlHandler.handleUrl(page, "tadu:readchapter/1003/2/1003002", null));
        Bundle reading = shadowOf(page).getNextStartedActivity().getBundleExtra("BookActivity");
        assertEquals("1003", reading.getString("bookId"));
        assertEquals(2, reading.getInt("chapterNum"));
        assertEquals("1003002", reading.getString("chapterID"));

        // A directory link with only a book id, no name.
        assertTrue(UrlHandler.handleUrl(page, "tadu:bookdirectory/1002", null));
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(MyDirMarkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("bookId"));

        // An ordinary http URL is not an app link, so handleUrl returns false and leaves the URL
        // to its caller.
        assertFalse(UrlHandler.handleUrl(page, "http://127.0.0.1/android/book/info/", null));
    }

    @Test
    public void aPageThatPullsBothWaysShowsItsBottom() {
        BaseActivity page = open(BaseActivity.class, new Intent());
        // MODE_BOTH enables pulling at both ends; the overrides report the content as always ready
        // at either end, and the content is a plain View.
        PullToRefreshBase<View> view = new PullToRefreshBase<View>(page, PullToRefreshBase.MODE_BOTH) {
            @Override protected boolean isReadyForPullStart() { return true; }
            @Override protected boolean isReadyForPullEnd() { return true; }
            @Override protected View createContentView(Context context, AttributeSet attrs) { return new View(context); }
        };
        // Measured and laid out exactly at 360 by 640, the content's bottom must land on the full
        // 640, so nothing placed at the bottom for the end pull shortens it.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 640);
        assertEquals(640, view.getContentView().getBottom());
    }

    @Test
    public void popBrowserLoadsItsPageAndHandsAppLinksOn() {
        String url = "http://127.0.0.1:" + AppHost.SERVER_PORT + "/android/book/comment/?bookId=1001";
        BaseActivity opener = open(BaseActivity.class, new Intent());
        // openPopBrowser only records its intent here; opening PopBrowserActivity with that same
        // intent checks the extras the opener actually writes.
        opener.openPopBrowser(url);
        PopBrowserActivity screen = open(PopBrowserActivity.class, shadowOf(opener).getNextStartedActivity());
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        // Idling 600 ms of main-looper time lets a delayed or posted loadUrl run before the last
        // loaded URL is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client claims the app link (true) and starts the book screen from the pop browser
        // itself, so the intent is read from that screen's shadow.
        assertTrue(client.shouldOverrideUrlLoading(web, "tadu:bookinfo/1003"));
        assertEquals("1003", shadowOf(screen).getNextStartedActivity().getStringExtra("bookId"));
        String next = "http://127.0.0.1:" + AppHost.SERVER_PORT + "/android/book/comment/?bookId=1003";
        // A page on the app's own host also returns true, but the client loads it into the same
        // WebView, so the last loaded URL becomes the new one.
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theMainBrowserLoadsTheHandedPageOpensAppLinksAndClosesOnBack() {
        String url = "http://127.0.0.1:" + AppHost.SERVER_PORT + "/android/book/comment/?bookId=1002";
        Bundle args = new Bundle();
        // The main browser takes its URL from a bundle under KEY_URL, and that bundle travels as
        // an extra keyed by the activity's class name.
        args.putString(MainBrowserActivity.KEY_URL, url);
        // the intent the main screen's openBrowser sends
        MainBrowserActivity screen = open(MainBrowserActivity.class,
                new Intent().putExtra(MainBrowserActivity.class.getName(), args));
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tadu:bookinfo/1003"));
        assertEquals("1003", shadowOf(screen).getNextStartedActivity().getStringExtra("bookId"));
        // Back from the freshly opened main browser finishes the screen rather than leaving it
        // open.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBrowsersTellThePhoneNumberOnlyToTheAppsOwnPages() {
        String url = "http://127.0.0.1:" + AppHost.SERVER_PORT + "/android/recharge_type/";
        Bundle args = new Bundle();
        args.putString(MainBrowserActivity.KEY_URL, url);
        BaseActivity opener = open(BaseActivity.class, new Intent());
        opener.openPopBrowser(url);
        // Both browsers are checked the same way: the pop browser opened from the opener's
        // recorded intent, the main browser from the class-named bundle.
        for (BaseActivity screen : new BaseActivity[] {open(PopBrowserActivity.class, shadowOf(opener).getNextStartedActivity()),
                open(MainBrowserActivity.class, new Intent().putExtra(MainBrowserActivity.class.getName(), args))}) {
            // A line-1 number is set on the shadowed TelephonyManager so the bridge has a number
            // to report.
            shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setLine1Number("13800138000");
            WebView web = find(screen.getWindow().getDecorView(), WebView.class);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            // The bridge object is the one registered on the WebView under the JavaScript name
            // "TaduNative".
            TaduNativeInterface bridge = (TaduNativeInterface) shadowOf(web).getJavascriptInterface("TaduNative");
            assertEquals("13800138000", bridge.getPhoneNumber());
            // After the client is asked about a page on another host, the same bridge returns
            // null, so it checks the current page at call time.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
            assertNull(bridge.getPhoneNumber());
        }
    }

    @Test
    public void theGameBrowserGivesTheUserOnlyToTheAppsOwnPages() {
        // Gson's fromJson(String) parses leniently, so the unquoted keys and single quotes are
        // accepted; the model is saved as "user_info_tag" under DATA_DIR.
        FileUtil.saveObject(new Gson().fromJson("{userId:7,nickName:'阿青',userImage:'/files/head/7.png'}",
                UserInfoModel.class), AppPaths.DATA_DIR, "user_info_tag");
        String url = "http://127.0.0.1:" + AppHost.SERVER_PORT + "/android/game/center/";
        // The game browser reads its URL as a plain string extra under EXTRA_URL.
        GameBrowserActivity screen = open(GameBrowserActivity.class, new Intent().putExtra(GameBrowserActivity.EXTRA_URL, url));
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        TaduNativeInterface bridge = (TaduNativeInterface) shadowOf(web).getJavascriptInterface("TaduNative");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
        // getUserInfo answers by evaluating script in the page, so the looper is idled before
        // looking; on the foreign page nothing is evaluated.
        bridge.getUserInfo();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // Back on the app's own page, the evaluated script carries the saved nickname.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        bridge.getUserInfo();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("阿青"));
    }

    @Test
    public void searchSuggestsAndFindsTheAuthorsBooks() {
        SearchBookActiviy screen = open(SearchBookActiviy.class, new Intent());
        ((EditText) screen.findViewById(R.id.search_title_et)).setText("林晚");
        ListView tips = screen.findViewById(R.id.lv_search_tips);
        // Suggestions come from the host asynchronously, so the list is polled until it is shown
        // and has at least one row.
        until(() -> tips.isShown() && tips.getAdapter().getCount() > 0);
        assertEquals("林晚照", ((TagListAdapter) tips.getAdapter()).getTag(0).getName());
        // Passing a null convertView makes the adapter inflate a fresh row, whose type label is
        // then inspected.
        TextView type = tips.getAdapter().getView(0, null, tips).findViewById(R.id.tv_type);
        assertEquals("作者", type.getText().toString());
        assertEquals(Color.WHITE, type.getCurrentTextColor()); // on the label's coloured background
        // Picking the author suggestion switches the search to type 1 and lists that author's
        // books, which excludes the book checked below.
        tips.performItemClick(null, 0, 0);
        until(() -> screen.getSearchType() == 1 && shows(screen, "稻田守望者"));
        assertTrue(shows(screen, "青石村的春天"));
        assertFalse(shows(screen, "山河剑录"));
    }

    @Test
    public void aSearchWithoutHitsRecommendsPopularBooks() {
        // A query in the "search.tag" extra is searched on open; with no hits the popular books
        // are shown while the tdsv view stays hidden.
        SearchBookActiviy screen = open(SearchBookActiviy.class, new Intent().putExtra("search.tag", "不存在的书名"));
        until(() -> shows(screen, "山河剑录"));
        assertFalse(screen.findViewById(R.id.tdsv).isShown());
    }
}
