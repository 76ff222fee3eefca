/*
 * Receives JavaScript calls from web pages and turns them into native work: opening screens,
 * showing dialogs, toasts and share sheets, and changing the bookshelf through BookShelfManager.
 * Every action uses the BaseActivity given to the constructor as its context. Screen launches by
 * class name only go to the names in OPENABLE_ACTIVITIES, and router or action URLs only run with
 * their expected scheme prefix. Overloads fill in default arguments and then pass to the widest
 * form. Many bridge methods have empty bodies here; since the class is abstract, subclasses can
 * override them.
 */
package com.tallatix.android.view.bookstore;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.json.Bookbag;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.BoundPhoneActivity;
import com.tallatix.android.view.account.ChangePasswordActivity;
import com.tallatix.android.view.account.CreditsActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.account.RechargeMainActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.browser.SearchBookActiviy;
import com.tallatix.android.view.customControls.SharePopupWindow;
import com.tallatix.android.component.router.RouterDispatcher;
import com.tallatix.android.view.listPage.BatchDownloadActivity;
import com.tallatix.android.view.listPage.ShareBookListActivity;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Methods exposed to H5 pages through the WebView JavaScript bridge.
 */
public abstract class TaduNativeInterface {

    /**
     * Context for every intent and dialog; it is set once in the constructor.
     */
    BaseActivity activity;

    /**
     * The screens a page may open by class name: those the app's own links (UrlHandler) open with no extras.
     */
    private static final List<String> OPENABLE_ACTIVITIES = Arrays.asList(ChangePasswordActivity.class.getName(),
            LoginActivity.class.getName(), BoundPhoneActivity.class.getName(), TaskActivity.class.getName(),
            CreditsActivity.class.getName(), CategoryActivity.class.getName(), RankingListActivity.class.getName(),
            ShareBookListActivity.class.getName(), RechargeMainActivity.class.getName());

    public TaduNativeInterface(BaseActivity baseActivity) {
        activity = baseActivity;
    }

    /**
     * Whether the page the web view shows is on the app's own server (the hosts TDWebView.syncCookies gives the
     * session to). Bridge methods run off the UI thread, so the web view is asked for its page there.
     */
    protected boolean isAppPage(WebView webView) {
        // The task runs on the UI thread, and get() blocks the calling bridge thread until it
        // completes. When called from the UI thread itself, runOnUiThread runs the task at once.
        FutureTask<String> pageUrl = new FutureTask<>(webView::getUrl);
        activity.runOnUiThread(pageUrl);
        try {
            String host = AppUtils.getHostFromUrl(pageUrl.get());
            // The host must be non-empty and equal either getHost2() or the host of
            // getHttpAddress(). Any exception, from the wait or from parsing the URL, gives false.
            return !TextUtils.isEmpty(host) && (host.equals(AppUtils.getHost2())
                    || host.equals(AppUtils.getHostFromUrl(AppUtils.getHttpAddress())));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called after a chapter has been subscribed.
     *
     * @param bookId The book id
     * @param position  The chapter position, parsed as a number
     */
    @android.webkit.JavascriptInterface
    public void subscribeChapter(final String bookId, final String position) {
        // -1 as autoPay means the success toast is shown.
        subscribeChapter(bookId, position, -1);
    }

    @android.webkit.JavascriptInterface
    public void subscribeChapter(final String bookId, final String position, final int autoPay) {
        // Reopening the book and saving it to the shelf happen only while a BookActivity instance
        // exists. The toast below is shown either way.
        final BookActivity bookActivity = BookActivity.getInstance();
        if (bookActivity != null) {
            bookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Integer.valueOf needs a decimal integer string; other text throws
                    // NumberFormatException inside this runnable on the UI thread.
                    AppDialogUtil.openBookActivity(activity, bookId, Integer.valueOf(position), "", 0, -1, false);
                    // A book not yet on the shelf has its progress saved, and shelf listeners are
                    // then notified of the change.
                    if (!bookActivity.isBookOnShelf()) {
                        bookActivity.saveBookProgress(true, true, true, true, bookId);
                        BookShelfManager.getInstance().notifyShelfChanged();
                    }
                }
            });
        }
        // Any autoPay of 1 or more suppresses the toast; 0 and the -1 default show it.
        if (autoPay < 1) {
            AppUtils.showToast("章节订购成功", true);
        }
    }

    /**
     * 批量下载
     */
    @android.webkit.JavascriptInterface
    public void showBatchDownload(String bookId) {
        EventTracker.track("bookdetail_BatchDownload");
        Intent intent = new Intent(activity, BatchDownloadActivity.class);
        intent.putExtra("bookId", bookId);
        activity.startActivity(intent);
    }

    @android.webkit.JavascriptInterface
    public void showToast(final String redtext) {
        AppUtils.showToast(redtext, true);
    }

    /**
     * Show the first purchase dialog
     */
    @android.webkit.JavascriptInterface
    public void showFirstRechangeDialog() {
        AppDialogUtil.showAnyRechargeDialog(activity);
    }

    @android.webkit.JavascriptInterface
    public void showImportBooks(final String jsonString) {
        BookInfo bookInfo = new BookInfo();
        ChapterInfo chapterInfo = new ChapterInfo();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // bookId is read as a JSON integer and stored as its decimal string.
            bookInfo.setBookId(jsonObj.getInt("bookId") + "");
            bookInfo.setBookName(jsonObj.getString("bookName"));
            bookInfo.setBookAuthor(jsonObj.getString("bookAuthor"));
            bookInfo.setBookTotalSize(jsonObj.getInt("bookTotalSize"));
            bookInfo.setBookCoverPageUrl(AppUtils.toFullUrl(jsonObj.getString("bookDetailUrl")));//填写的是书籍细节页的url
            bookInfo.setBookCoverPicUrl(AppUtils.toFullUrl(jsonObj.getString("bookCoverUrl")));//填写书籍图片的url         bookCoverUrl就是图片的url
            bookInfo.setSerial(jsonObj.getBoolean("serial"));//是否是连载
            bookInfo.setClassify(jsonObj.getString("categoryName"));
            bookInfo.setChapterTotalSize(jsonObj.getInt("chapterTotalSize"));

            chapterInfo.setBookID(jsonObj.getInt("bookId") + "");
            chapterInfo.setChapterName(jsonObj.getString("chapterName"));
            chapterInfo.setChapterId(jsonObj.getString("chapterId"));
            chapterInfo.setSize(jsonObj.getInt("size"));
            chapterInfo.setBookOffset(jsonObj.getInt("bookOffset"));
            chapterInfo.setChapterNum(jsonObj.getInt("chapterNum"));
            bookInfo.setChapterInfo(chapterInfo);

            // Runs only after every field parsed. A missing or mistyped key throws first, so
            // nothing reaches the shelf and the failure toast is shown instead.
            BookShelfManager.getInstance().moveBookToTop(bookInfo);
            AppUtils.showResToastShort(R.string.bookshelf_import_succes, false);
        } catch (JSONException e) {
            AppUtils.showResToastShort(R.string.bookshelf_import_failure, false);
            e.printStackTrace();
        }
    }

    /**
     * Show the risk warning dialog
     */
    @android.webkit.JavascriptInterface
    public void showRiskDialog() {
        // The cached user object takes priority. The stored login flag is used only when no cached
        // object can be read, and it counts as logged out when absent.
        UserInfoModel userInfo = (UserInfoModel) FileUtil.readObject(AppPaths.cacheDir, "user_info_tag",
                UserInfoModel.class);
        if (userInfo != null) {
            if (!userInfo.isLogin()) {
                AppDialogUtil.showNotLoggedInDialog(activity);
            }
        } else {
            boolean isLoginState = PrefUtil.getBoolean("isLoginState", false);
            if (!isLoginState) {
                AppDialogUtil.showNotLoggedInDialog(activity);
            }
        }
    }

    /**
     * Show the share dialog
     *
     * @param title 标题
     * @param content 内容
     * @param tagetUrl 链接地址
     * @param paramsURL 封面
     * @param texts 分享的文字内容
     */
    @android.webkit.JavascriptInterface
    public void doShareBook(String title, String content, String tagetUrl, String paramsURL, String texts) {
        // The narrower overloads default goal to 0, bookId to -1 and authId to 0, then pass on to
        // the eight-argument form.
        doShareBook(title, content, tagetUrl, paramsURL, texts, 0, -1);
    }

    /**
     * Show the share dialog
     *
     * @param title 标题
     * @param content 内容
     * @param tagetUrl 链接地址
     * @param paramsURL 封面
     * @param texts 分享的文字内容
     * @param goal 分享到指定平台
     */
    @android.webkit.JavascriptInterface
    public void doShareBook(String title, String content, String tagetUrl, String paramsURL, String texts, int goal) {
        doShareBook(title, content, tagetUrl, paramsURL, texts, goal, -1);
    }

    @android.webkit.JavascriptInterface
    public void doShareBook(String title, String content, String tagetUrl, String paramsURL, String texts, int goal, int bookId) {
        doShareBook(title, content, tagetUrl, paramsURL, texts, goal, bookId, 0);
    }

    @android.webkit.JavascriptInterface
    public void doShareBook(String title, String content, String tagetUrl, String paramsURL, String texts, int goal, int bookId, int authId) {
        SharePopupWindow sharePopupWindow = new SharePopupWindow(activity, title, content, tagetUrl, paramsURL, texts,
                goal, bookId, authId);
        // Anchored to the window's decor view at the bottom of the screen, with no offset.
        sharePopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Import the book bag
     * @param json Json format string
     */
    @android.webkit.JavascriptInterface
    public void addBookBag(final String json) {
        try {
            AppUtils.logWithDefaultLevel("json", json + "");
            // Any exception, including malformed JSON, ends in the failure toast without reaching
            // the shelf.
            Bookbag bookbag = new Gson().fromJson(json, Bookbag.class);
            BookShelfManager.getInstance().importBooks(bookbag.getBooks(),bookbag.getName());
        } catch (Exception e) {
            AppUtils.showResToastShort(R.string.bookshelf_import_failure, false);
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    public void cancelBackDialog() {
    }

    @android.webkit.JavascriptInterface
    public void showBackDialog(String purl) {
    }

    /**
     * If the respective book in bookshelf
     * @param bookId The book id to be queried
     * @return 1 if the book is on the shelf, otherwise -1
     */
    @android.webkit.JavascriptInterface
    public int verifyBookInBookrack(String bookId) {
        int result = -1;
        try {
            // Any index other than -1 counts as found and gives 1. A missing book or any exception
            // gives -1.
            int shelfIndex = BookShelfManager.getInstance().containsBook(bookId);
            if (shelfIndex != -1) {
                result = 1;
            }
        } catch (Exception e) {
        }
        return result;
    }

    @android.webkit.JavascriptInterface
    public void doCopy(final String text) {
        AppUtils.copyToClipboard(text);
    }

    @android.webkit.JavascriptInterface
    public void openAndSearch(String notice, String urls) {
        // A null activity or an empty search text starts nothing. This overload also passes the
        // source URL as "search.from".
        if (activity != null && !TextUtils.isEmpty(notice)) {
            Intent intent = new Intent(activity, SearchBookActiviy.class);
            intent.putExtra("search.tag", notice);
            intent.putExtra("search.from", urls);
            activity.startActivity(intent);
        }
    }

    @android.webkit.JavascriptInterface
    public void openAndSearch(String notice) {
        if (activity != null && !TextUtils.isEmpty(notice)) {
            Intent intent = new Intent(activity, SearchBookActiviy.class);
            intent.putExtra("search.tag", notice);
            activity.startActivity(intent);
        }
    }

    /**
     * Open other activity
     * @param className The class name of the activity, one of OPENABLE_ACTIVITIES; others are not opened
     */
    @android.webkit.JavascriptInterface
    public void openActivity(String className) {
        try {
            // Only names in the list are launched, so a page cannot open an arbitrary screen.
            // Launch failures are caught and printed.
            if (activity != null && OPENABLE_ACTIVITIES.contains(className)) {
                Intent intent = new Intent();
                intent.setClassName(activity, className);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open other activity
     * @param className The class name of the activity, one of OPENABLE_ACTIVITIES; others are not opened
     */
    @android.webkit.JavascriptInterface
    public void openActivity(String className, String behavior) {
        try {
            if (activity != null && OPENABLE_ACTIVITIES.contains(className)) {
                Intent intent = new Intent();
                // Same as the one-argument form, with the behavior string added as the
                // "activity_behavior" extra.
                intent.putExtra("activity_behavior", behavior);
                intent.setClassName(activity, className);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    public int showNewUserPrivilegeDialog(int type) {
        // Returns 1 when the dialog is shown and -1 when the flag says it was shown before. This
        // method does not set that flag.
        if (!ApplicationData.instance.isNewUserPrivilegeShown()) {
            AppDialogUtil.showNewUserFreeReadingDialog(activity, type);
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Show the center dialog
     * @param content Message in the dialog
     */
    @android.webkit.JavascriptInterface
    public void showCenterTipDialog(String content) {
        AppDialogUtil.showCenterDialog(activity, AppUtils.getStringRes(R.string.center_tip_dialog_title), content, AppUtils.getStringRes(R.string.center_tip_dialog_oktext));
    }

    @android.webkit.JavascriptInterface
    public void openBookInfoPage(String bookId, String from) {
        if (activity != null) {
            Intent intent = new Intent(activity, BookInfoActivity.class);
            intent.putExtra("bookId", bookId);
            intent.putExtra("dadian", from);
            activity.startActivity(intent);
        }
    }

    @android.webkit.JavascriptInterface
    public void openBookInfoPage(String bookId) {
        // Opens the page with an empty "dadian" value.
        openBookInfoPage(bookId, "");
    }

    /**
     * Open the recharge main
     */
    @android.webkit.JavascriptInterface
    public void openRechargeMain() {
        // Unlike most launchers here, this does not check activity for null.
        activity.startActivity(new Intent(activity, RechargeMainActivity.class));
    }

    @android.webkit.JavascriptInterface
    public void rechargeFinishH5() {
        // Two separate string events are posted, so subscribers listening for either one are
        // notified.
        EventBus.getDefault().post("event_recharge_finish_h5");
        EventBus.getDefault().post("event_update_refresh_pensoncenter");// 事件通知个人中心刷新
    }

    @android.webkit.JavascriptInterface
    public void openWholeBookBuyActivity(String bookId) {
        Intent intent = new Intent(activity, WholeBookBuyActivity.class);
        intent.putExtra("wholebookbuy_id", bookId);
        activity.startActivity(intent);
    }

    /**
     * 路由url的执行
     */
    @android.webkit.JavascriptInterface
    public void routerTo(String url) {
        // Only URLs with the "tdrouter:" prefix reach the dispatcher; null, empty or other URLs
        // are ignored.
        if (!TextUtils.isEmpty(url) && url.startsWith("tdrouter:")) {
            RouterDispatcher.route(url, activity);
        }
    }

    /**
     * 事件url的执行
     */
    @android.webkit.JavascriptInterface
    public void doAction(String url) {
        // Only URLs with the "tdaction:" prefix are performed; anything else is ignored.
        if (!TextUtils.isEmpty(url) && url.startsWith("tdaction:")) {
            RouterDispatcher.performAction(url, activity);
        }
    }

    /**
     * 改变标题
     */
    @android.webkit.JavascriptInterface
    public void changeTitle(String title) {
    }

    /**
     * 关闭当前webview页面
     */
    @android.webkit.JavascriptInterface
    public void finishCurrentView() {
    }

    @android.webkit.JavascriptInterface
    public void openNewWebView(String Url) {
    }

    @android.webkit.JavascriptInterface
    public void callPhoneNumber(String jsonString) {
    }

    @android.webkit.JavascriptInterface
    public String getSms(String sender, String time,String body) {
        // Returns null here; a subclass may supply a value.
        return null;
    }

    @android.webkit.JavascriptInterface
    public String getPhoneNumber() {
        return null;
    }

    @android.webkit.JavascriptInterface
    public void listenForSms(String sender, String time,String callback) {
    }

    @android.webkit.JavascriptInterface
    public void doSendMessage(String sender, String time,int type) {
    }

    @android.webkit.JavascriptInterface
    public void showCodeCanotReceive() {
    }

    @android.webkit.JavascriptInterface
    public void lockTouchEvent() {
    }

    public void releaseTouchEvent() {
    }

    @android.webkit.JavascriptInterface
    public void isVerifyPage() {
    }

    /**
     * 游戏分享
     */
    @android.webkit.JavascriptInterface
    public void doShareGame(String json) {
    }

    @android.webkit.JavascriptInterface
    public void showNetworkAnomaly() {
    }

    @android.webkit.JavascriptInterface
    public void getUserInfo() {
    }

    /**
     * This and the remaining bridge methods have empty bodies in this class; they do something
     * only where a subclass overrides them.
     */
    @android.webkit.JavascriptInterface
    public void unicomRdoRecharge(String json) {
    }

    @android.webkit.JavascriptInterface
    public void showRewardComment(int rewardId, String content,String useAmount) {
    }

    @android.webkit.JavascriptInterface
    public void showRewardRecharge(String rewardId) {
    }

    @android.webkit.JavascriptInterface
    public void showLogin() {
    }
}
