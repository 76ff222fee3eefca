/*
 * Tests the reading history, level, recharge and feedback pages against the local AppServer, which
 * AccountHost.freshStart returns before each test. The read helper saves a chapter position
 * through BookInfoDao, and row pulls one text line out of a list row built by the adapter. The
 * history test mixes a book that was only opened with two books that were read, then checks their
 * order and which book a tap opens. The recharge test hands Alipay and WeChat links to the page's
 * WebViewClient and checks the balance is unchanged. The feedback test answers the page's file
 * chooser once with a picture and once with a cancel.
 */
package com.tallatix.android.view.account;

import static com.tallatix.android.host.AccountHost.click;
import static com.tallatix.android.host.AccountHost.lastToast;
import static com.tallatix.android.host.AccountHost.newPhone;
import static com.tallatix.android.host.AccountHost.open;
import static com.tallatix.android.host.AccountHost.register;
import static com.tallatix.android.host.AccountHost.until;
import static com.tallatix.android.host.StoreHost.find;
import static com.tallatix.android.host.StoreHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.database.ormlite.dao.BookInfoDao;
import com.tallatix.android.host.AccountHost;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.api.TaskService;
import com.tallatix.android.network.api.UserApi;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.reader.session.ReaderSession;
import com.tallatix.android.view.setting.TaduSettingActivity;
import com.tallatix.server.AppServer;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Account pages over the server's stand-in: reading history, levels, recharge, feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    @Rule
    public final FreshApp app = new FreshApp();
    /**
     * Kept so that tests can register accounts on the same server that freshStart set up.
     */
    private AppServer server;

    @Before
    public void start() {
        server = AccountHost.freshStart();
    }

    /** Saves the reading position of the book's first chapter, as the reader does when it leaves a page. */
    private static void read(String bookId) throws Exception {
        // The book is fetched from the server, and the session carries it and its first chapter
        // into saveProgress.
        BookInfo book = ApiClient.getInstance().fetchBookInfo(bookId);
        ReaderSession session = new ReaderSession(null);
        session.setBookInfo(book);
        session.setCurrentChapter(book.getChapterInfo());
        new BookInfoDao().saveProgress(session);
        Thread.sleep(5); // the history orders by the read time in milliseconds
    }

    private static String row(ListView list, int position, int line) {
        // The row view is built fresh by the adapter instead of taken from the ListView's
        // children, so rows can be read without a layout pass. line picks a child TextView of the
        // row by its index.
        return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(line))
                .getText().toString();
    }

    @Test
    public void booksReadAreListedLatestFirstAfterBooksOnlyLookedAtAndOneOpens() throws Exception {
        AccountHost.visitor();
        app.open(BookInfoActivity.class, new Intent().putExtra(BookInfoActivity.BOOK_ID_KEY, "1002"));
        // The book page records the visit asynchronously, so the test waits until book 1002 has a
        // history row.
        until(() -> new BookInfoDao().getReadingHistory("1002") != null);
        read("1003");
        read("1004");
        ReadingHistoryActivity history = open(ReadingHistoryActivity.class).get();
        ListView list = find(history.getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(row(list, i, 0));
        }
        // The order is the two read books latest first, 1004 then 1003, then book 1002, which was
        // only looked at.
        assertEquals("[稻田守望者, 梧桐巷的来信, 山河剑录]", names.toString());
        // A read book's second line shows the author and the chapter reached. The looked-at book
        // in row 2 shows only its author.
        assertTrue(row(list, 0, 1).startsWith("林晚照  读到：第一章"));
        assertEquals("沈北辰", row(list, 2, 1));
        // Position 1 is book 1003, so its id must be what the started intent carries.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1003", next.getStringExtra(BookInfoActivity.BOOK_ID_KEY));
    }

    @Test
    public void levelsShowTheGrowthTheServerCountedAndTheVipPageItsLevel() throws Exception {
        register(server, newPhone());
        // A task reward is claimed straight through the API, so the rank page must then show a
        // growth value of 5.
        ApiClient.getInstance().create(TaskService.class).getReward("7", "0").blockingFirst();
        RankActivity rank = open(RankActivity.class).get();
        until(() -> shows(rank, "我的成长值：5"));
        ListView levels = rank.findViewById(R.id.rank_growth_lv);
        // Level row 0 is reached. Row 1 needs 50 growth, which 5 does not reach.
        assertTrue(row(levels, 0, 2).endsWith("已达成"));
        assertEquals("成长值50", row(levels, 1, 1));
        assertFalse(row(levels, 1, 2).contains("已达成"));
        // With EXTRA_ENTRY set to 1, the same activity shows the VIP view.
        RankActivity vip = open(RankActivity.class, new Intent().putExtra(RankActivity.EXTRA_ENTRY, 1)).get();
        until(() -> shows(vip, "当前等级：VIP0"));
    }

    private static String balance() {
        // The balance is read straight from the server's user info, so the check does not depend
        // on any screen.
        return ApiClient.getInstance().create(UserApi.class).getUserInfo().blockingFirst().getData().getTaDouAndTaQuan();
    }

    @Test
    public void aRechargeByAlipayOrWeChatStaysUnpaidAndTheBalanceUnchanged() throws Exception {
        register(server, newPhone());
        String before = balance();
        RechargeMainActivity recharge = open(RechargeMainActivity.class).get();
        WebView web = find(recharge.getWindow().getDecorView(), WebView.class);
        String page = "http://127.0.0.1:" + AppHost.SERVER_PORT + RechargeMainActivity.RECHARGE_PATH;
        // The check waits until the WebView has loaded the recharge page from the local server.
        until(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Links are handed to the client as the page would follow them. A return of true means the
        // app took the link instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tadu:alipay/total_amount%3D6/android~/recharge~/alipay~/success~/"));
        until(() -> "支付已取消".equals(lastToast()));
        assertTrue(client.shouldOverrideUrlLoading(web, "tadu:cupWeChatPayment/6/android~/pay~//javascript~/done"));
        until(() -> "暂不支持微信支付".equals(lastToast()));
        // The WebView is still on the recharge page, and the server's balance matches the one read
        // before.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(before, balance());
    }

    @Test
    public void feedbackOpensFromTheSettingsAndItsPageGetsTheChosenPictureOrNothingWhenCancelled() throws Exception {
        AccountHost.visitor();
        TaduSettingActivity settings = open(TaduSettingActivity.class).get();
        click(settings.findViewById(R.id.dialog_tadu_setting_layout_fm_feedback));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedBackTXActivity.class.getName(), next.getComponent().getClassName());
        FeedBackTXActivity feedback = app.open(FeedBackTXActivity.class, next);
        WebView web = feedback.findViewById(R.id.webView);
        File picture = new File(feedback.getCacheDir(), "screen.png");
        Object[] answer = {"none"};
        // The page's callback stores whatever it gets. The array starts at "none", so a null
        // answer can be told apart from no answer.
        ValueCallback<Uri[]> page = uris -> answer[0] = uris;

        // The chrome client returning true means it took over the file request and started a
        // chooser for a result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
        Intent chooser = shadowOf(feedback).getNextStartedActivityForResult().intent;
        // An OK result carrying a file Uri is passed to the page as a one-element Uri array.
        shadowOf(feedback).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Uri.fromFile(picture), ((Uri[]) answer[0])[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled chooser gives the page null.
        assertNull(answer[0]);
    }
}
