/*
 * Routes in-app "tadu:" URLs to native actions. handleUrl tests each prefix in turn, and the first
 * match opens an activity, posts an EventBus event, starts a purchase or re-login, or queues a
 * download, then returns true. Parameters travel as slash-separated path segments after the
 * prefix, located mainly through the first two slash positions computed once at the top. The
 * payment helpers split such a segment list; the Alipay path runs the blocking SDK call on a
 * worker thread and hands its result map to the static payHandler, which shows a toast, calls the
 * caller's callback and refreshes user info. Any exception thrown while parsing is caught and
 * reported as not handled.
 */
package com.tallatix.android.view.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.download.DownloadManager;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PayResult;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.QQPayResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.BoundPhoneActivity;
import com.tallatix.android.view.account.ChangePasswordActivity;
import com.tallatix.android.view.account.CreditsActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.account.RechargeMainActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.bookstore.CategoryActivity;
import com.tallatix.android.view.bookstore.CategoryBookListActivity;
import com.tallatix.android.view.bookstore.RankingListActivity;
import com.tallatix.android.view.bookstore.yutang.YuTangActivity;
import com.tallatix.android.view.listPage.MyDirMarkActivity;
import com.tallatix.android.view.listPage.ShareBookListActivity;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.cache.DirectoryCacheLoader;
import com.tallatix.android.view.reader.session.ReaderSession;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlHandler {

    /**
     * Message codes for payHandler; startAlipay sends SDK_PAY_FLAG, and SDK_CHECK_FLAG is only
     * read by the handler.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initializes this class. msg.obj must be the HashMap built in startAlipay, with
     * keys "result", "cb" and "successUrl".
     */
    private static Handler payHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            HashMap<String, Object> payResults = (HashMap<String, Object>) msg.obj;
            switch (msg.what) {
                case SDK_CHECK_FLAG: {
                    // Shows the raw "result" value of the map as text.
                    AppUtils.showToast("检查结果为：" + payResults.get("result"), false);
                    break;
                }
                case SDK_PAY_FLAG: {
                    // The SDK's result map is wrapped in PayResult, and only its status string
                    // decides which branch runs.
                    Map<String, String> map = (Map<String, String>) payResults.get("result");
                    PayResult payResult = new PayResult(map);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        AppUtils.showResToast(R.string.pay_success, false);

                        // The callback is optional; when present, the personal-center refresh
                        // event is posted first, then the callback gets the success page URL that
                        // startAlipay built.
                        CallBackInterface mCb = (CallBackInterface) payResults.get("cb");
                        if (mCb != null) {
                            EventBus.getDefault().post("event_update_refresh_pensoncenter");
                            mCb.callBack((String) payResults.get("successUrl"));
                        }

                        // Cached user info is refreshed after a successful payment only when a
                        // user manager exists.
                        if (ApplicationData.instance.getUserManager() != null) {
                            ApplicationData.instance.getUserManager().refreshUserInfo();
                        }
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            AppUtils.showResToast(R.string.pay_waitting, false);
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            AppUtils.showResToast(R.string.pay_user_cancel, false);
                        } else {
                            // 其他值判断为支付失败
                            AppUtils.showResToast(R.string.pay_failed, false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Returns true when the URL was consumed. It returns false when no prefix matches, when a
     * matched branch falls through without its own return (subscribeChapter with no open reader,
     * sessionFailRefresh from another activity type, downloaddApp without a slash), or when
     * parsing throws. ApplicationData gets the first chance to handle the URL. Prefixes are tested
     * in order with startsWith, so a new prefix that extends an existing one must be placed before
     * it.
     */
    public static boolean handleUrl(final BaseActivity activity, String url, final CallBackInterface callBack) {
        if (ApplicationData.instance.handleSpecialUrl(url)) {
            return true;
        }
        try {
            // Example: "tadu:bookinfo/123/abc" gives pos1 = 13 and pos2 = 17, so the first segment
            // is substring(14, 17) = "123". Either position is -1 when that slash is missing.
            int pos1 = url.indexOf("/");
            int pos2 = url.indexOf("/", pos1 + 1);
            // Filled only by the bookdirectory branch.
            Bundle mbundle = new Bundle();

            if (url.startsWith("tadu:myshelf")) {
                // Shelf navigation is handed to an event subscriber instead of an activity.
                EventBus.getDefault().post(new EventMessage(65537, 0));
                return true;

            } else if (url.startsWith("tadu:bookinfo")) {
                Intent intent = new Intent(activity, BookInfoActivity.class);
                if (pos1 != -1) {
                    // The book id is the segment between the first and second slash, or everything
                    // after the first slash when there is no second one.
                    intent.putExtra("bookId", pos2 != -1 ? url.substring(pos1 + 1, pos2) : url.substring(pos1 + 1));
                }
                activity.startActivity(intent);
                return true;

            } else if (url.startsWith("tadu:readbook")) {
                EventTracker.track("bookdetail_StartRead");
                if (pos1 != -1) {
                    // Unlike bookinfo, the id here is everything after the first slash, including
                    // any later slashes.
                    String bookId = url.substring(pos1 + 1);
                    // When called from inside the reader, the current position is saved before a
                    // book is opened. The flags passed depend on whether the requested book is the
                    // one already open and, if not, whether a chapter has loaded.
                    if (activity instanceof BookActivity) {
                        ReaderSession session = ((BookActivity) activity).getReaderSession();
                        if (session != null && session.getBookInfo() != null) {
                            if (bookId.equals(session.getBookInfo().getBookId())) {
                                ((BookActivity) activity).saveBookProgress(false, false, false, false, "");

                            } else {
                                if (((BookActivity) activity).isChapterLoaded()) {
                                    ((BookActivity) activity).saveBookProgress(true, false, true, false, "");
                                } else {
                                    ((BookActivity) activity).saveBookProgress(true, true, true, false, "");
                                }
                            }
                        }
                    }

                    // A book on the shelf reopens at its saved chapter number, id, offset and
                    // total size. Otherwise the book opens at chapter 0 with an empty chapter id,
                    // offset 0 and size -1.
                    BookInfo book = new BookShelfDao().getBookById(bookId);
                    if (book != null) {
                        AppDialogUtil.openBookActivity(activity, book.getBookId(), book.getChapterInfo().getChapterNum(), book.getChapterInfo().getChapterId(), book.getChapterInfo().getChapterOffset(), book.getChapterTotalSize(), false);
                    } else {
                        AppDialogUtil.openBookActivity(activity, bookId, 0, "", 0, -1, false);
                    }
                } else {
                    AppUtils.showToast("解析失败！", true);
                }
                return true;

            } else if (url.startsWith("tadu:readchapter")) {
                // Format is bookId/chapterNum/chapterId. Example: "tadu:readchapter/88/5/c9" gives
                // bookId "88", chapterNum 5 and chapterId "c9". A non-numeric chapter number or a
                // missing third slash makes valueOf or substring throw, which the outer catch
                // turns into false.
                if (pos1 != -1 && pos2 != -1) {
                    String bookId = url.substring(pos1 + 1, pos2);
                    int pos3 = url.indexOf("/", pos2 + 1);
                    int chapterNum = Integer.valueOf(url.substring(pos2 + 1, pos3));
                    String chapterId = url.substring(pos3 + 1);
                    AppDialogUtil.openBookActivity(activity, bookId, chapterNum, chapterId, 0, -1, false);
                } else {
                    AppUtils.showToast("解析失败！", true);
                }
                return true;

            } else if (url.startsWith("tadu:readhistory")) {
                // Reopens the most recently read shelf book at its saved position.
                BookInfo book = new BookShelfDao().getLatestReadBook();
                if (book != null) {
                    AppDialogUtil.openBookActivity(activity, book.getBookId(), book.getChapterInfo().getChapterNum(), book.getChapterInfo().getChapterId(), book.getChapterInfo().getChapterOffset(), book.getChapterTotalSize(), false);
                } else {
                    AppUtils.showToast(activity.getString(R.string.no_history), false);
                }
                return true;

            } else if (url.startsWith("tadu:addfavorites")) {
                EventTracker.track("bookdetail_AddShelf");
                if (pos1 != -1) {
                    // Everything after the first slash is passed as the book id; the callback goes
                    // on to the shelf helper.
                    AppUtils.addBookToShelf(activity, url.substring(pos1 + 1), callBack);
                } else {
                    AppUtils.showToast("解析失败！", true);
                }
                return true;

            } else if (url.startsWith("tadu:subscribeChapter")) {
                // Needs a live reader instance. Format is
                // bookId/chapterId/isLongArticle/…/autoBuy; the fourth segment, between spos2 and
                // spos3, is skipped. Boolean.valueOf yields true only for "true", ignoring case,
                // so any other text means false.
                if (BookActivity.getInstance() != null) {
                    if (pos1 != -1 && -1 != pos2) {
                        int spos1 = url.indexOf("/", pos2 + 1);
                        int spos2 = url.indexOf("/", spos1 + 1);
                        int spos3 = url.indexOf("/", spos2 + 1);

                        String bookId = url.substring(pos1 + 1, pos2);
                        String chapterId = url.substring(pos2 + 1, spos1);
                        boolean isLongArticle = Boolean.valueOf(url.substring(spos1 + 1, spos2));
                        boolean autoBuy = Boolean.valueOf(url.substring(spos3 + 1));
                        new UserService().subscribeChapter(activity, bookId, chapterId, autoBuy, false,
                                isLongArticle, callBack);
                    } else {
                        AppUtils.showToast("解析失败！", true);
                    }
                    return true;
                } else {
                    // Without a reader, the callback is told to close the pop-up browser, and
                    // control reaches the final return false.
                    callBack.callBack(new String("close_popBrower"));
                }

            } else if (url.startsWith("tadu:subscribeMonth")) {
                // Format is bookId/autoBuy.
                if (pos1 != -1 && -1 != pos2) {
                    String bookId = url.substring(pos1 + 1, pos2);
                    boolean autoBuy = Boolean.valueOf(url.substring(pos2 + 1));
                    boolean isWhole = false;
                    // Whole-book purchase is chosen only when the current reader chapter reports
                    // getIsOnlyWhole() above zero; outside the reader it stays false.
                    if (activity instanceof BookActivity) {
                        isWhole = ((BookActivity) activity).getReaderSession().getCurrentChapter().getIsOnlyWhole() > 0;
                    }
                    new UserService().purchaseChapter(activity, bookId, isWhole, autoBuy,
                            callBack);
                } else {
                    AppUtils.showToast("解析失败！", true);
                }
                return true;
            } else if (url.startsWith("tadu:bookdirectory")) {
                BookShelfDao bookShelfDao = new BookShelfDao();
                String bookId = "";
                String bookName = "";
                if (pos1 != -1) {
                    // The book name is optional. It is read URL-decoded from everything after the
                    // second slash, and a decoding failure leaves it empty.
                    bookId = pos2 != -1 ? url.substring(pos1 + 1, pos2) : url.substring(pos1 + 1);
                    // Directory loading starts asynchronously before the directory screen opens.
                    new DirectoryCacheLoader().loadDirectoryAsync(activity, bookId);
                    try {
                        bookName = pos2 != -1 ? URLDecoder.decode(url.substring(pos2 + 1, url.length()), "utf-8") : "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mbundle.putString("bookName", bookName);
                mbundle.putString("bookId", bookId);
                // chapterNum is added only when the shelf holds the book. A lookup that returns
                // null throws here, the exception is swallowed, and the extra is simply absent.
                try {
                    mbundle.putInt("chapterNum", bookShelfDao.getBookById(bookId)
                            .getChapterInfo().getChapterNum());
                } catch (Exception fe) {
                }
                mbundle.putBoolean("isFromBookActivity", false);

                Intent i = new Intent(activity, MyDirMarkActivity.class);
                i.putExtras(mbundle);
                activity.startActivity(i);

                return true;

            } else if (url.startsWith("tadu:sendcomment")) {
                if (pos1 != -1) {
                    AppDialogUtil.openCommentActivity(activity, url.substring(pos1 + 1), callBack);
                } else {
                    AppUtils.showToast("解析失败！", true);
                }
                return true;
            } else if (url.startsWith("tadu:addChildComment")) {
                if (pos1 != -1) {
                    // Format is two segments after the prefix. Without a second slash,
                    // substring(pos1 + 1, -1) throws, and the outer catch returns false.
                    AppDialogUtil.openCommentReplyActivity(activity, url.substring(pos1 + 1, pos2), url.substring(pos2 + 1), callBack);
                }
                return true;
            } else if (url.startsWith("tadu:invokebrowser")) {
                // The browser URL is everything after the first slash. With no slash, pos1 + 1 is
                // 0 and the whole string is passed.
                AppUtils.openUrlInBrowser(activity, url.substring(pos1 + 1));
                return true;
            } else if (url.startsWith("tadu:unicomRdoRecharge")) {
                String urlt = url.substring(pos1 + 1);
                new PopBrowser(activity, urlt);
                // The refresh event is posted right after the pop-up browser is created, not after
                // it closes.
                EventBus.getDefault().post("event_update_refresh_pensoncenter");
                return true;
            } else if (url.startsWith("tadu:finish")) {
                // While the main activity is alive, this acts as a back press. Once it is
                // destroyed, only the two browser activity types are finished; other activities
                // stay open. The callback is invoked with null in both cases, so it must not be
                // null here.
                if (!TDMainActivity.activityDestroyed) {
                    activity.onBackPressed();
                } else {
                    if (activity instanceof MainBrowserActivity || activity instanceof PopBrowserActivity) {
                        activity.finish();
                    }
                }
                callBack.callBack(null);
                return true;
            } else if (url.startsWith("tadu:flushPage")) {
                // The page-refresh callback runs even without a network; the toast is only a
                // warning.
                if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    AppUtils.showToast("网络异常，请检查网络！", false);
                }
                callBack.callBack(null);
                return true;
            } else if (url.startsWith("tadu:openDialogBrowser")) {
                String newUrl = "";
                // With a scheme, the leading slash is dropped. Without one it is kept, so
                // "tadu:openDialogBrowser/page" opens "/page".
                if (AppUtils.containsUrlScheme(url)) {
                    newUrl = url.substring(pos1 + 1);
                } else {
                    newUrl = url.substring(pos1);
                }
                activity.openPopBrowser(newUrl);
                return true;
            } else if (url.startsWith("tadu:changePassword")) {
                activity.startActivity(new Intent(activity, ChangePasswordActivity.class));
                return true;
            } else if (url.startsWith("tadu:switchUser")) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return true;
            } else if (url.startsWith("tadu:loginNow")) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return true;
            } else if (url.startsWith("tadu:sendSMS")) {
                // These prefixes are consumed without any action so that the browser does not load
                // them.
                return true;
            } else if (url.startsWith("tadu:sendBindPhoneNumSMS")) {
                activity.startActivity(new Intent(activity, BoundPhoneActivity.class));
                return true;
            } else if (url.startsWith("tadu:sendPaySMS2")) {
                return true;
            } else if (url.startsWith("tadu:sendLDYSPaySMS2")) {
                return true;
            } else if (url.startsWith("tadu:mmPayment")) {
                return true;
            } else if (url.startsWith("tadu:cupWeChatPayment")) {
                startCupWeChatPay(activity, url, pos1, pos2, callBack);
                return true;
            } else if (url.startsWith("tadu:alipay")) {
                // Alipay is offered only on API level 11 and above; older systems get a toast and
                // the URL still counts as handled.
                if (Build.VERSION.SDK_INT >= 11) {
                    startAlipay(activity, url, pos1, pos2, callBack);
                } else {
                    AppUtils.showToast("系统版本过低，无法支持此功能", false);
                }
                return true;
            } else if (url.startsWith("tadu:qqWalletPayment")) {

                startQQWalletPay(activity, url, pos1, pos2, callBack);

                return true;
            } else if (url.startsWith("tadu:sessionFailRefresh")) {
                // 会话失效时重新登录
                if (activity instanceof TDMainActivity) {
                    UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
                    new UserService().loginWithPassword(activity, userInfo.getUsername(), userInfo.getPassword(), "false",
                            new LoginCallback() {
                                @Override
                                public void onResult(Object obj) {
                                    RegisterLoginInfo Info = (RegisterLoginInfo) obj;
                                    if (Info != null && Info.getResponseInfo().getStatus() == 100) {
                                        AppUtils.showToast(activity.getString(R.string.login_successful), true);
                                        try {
                                            EventBus.getDefault().post("event_td_main_refresh");
                                        } catch (NullPointerException fe) {
                                            fe.printStackTrace();
                                        }
                                    } else {
                                        AppUtils.showToast(activity.getString(R.string.login_failed), true);
                                    }
                                }
                            });
                    return true;
                } else if (activity instanceof MainBrowserActivity) {
                    final String newUrl = url.substring(pos1 + 1);
                    UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
                    new UserService().loginWithPassword(activity, userInfo.getUsername(), userInfo.getPassword(), "false",
                            new LoginCallback() {
                                @Override
                                public void onResult(Object obj) {
                                    RegisterLoginInfo Info = (RegisterLoginInfo) obj;
                                    if (Info != null && Info.getResponseInfo().getStatus() == 100) {
                                        AppUtils.showToast(activity.getString(R.string.login_successful), true);
                                        // AppConstants.noRecord decides whether the callback
                                        // reloads the URL directly or the URL goes out as an
                                        // EventMessage.
                                        if (AppConstants.noRecord) {
                                            callBack.callBack(newUrl);
                                        } else {
                                            EventMessage eventMessage = new EventMessage(36865, newUrl);
                                            EventBus.getDefault().post(eventMessage);
                                        }
                                    } else {
                                        AppUtils.showToast(activity.getString(R.string.login_failed), true);
                                    }

                                }
                            });
                    return true;
                } else if (activity instanceof BookActivity) {
                    // In the reader, the callback receives the URL that follows the first slash
                    // once login succeeds.
                    final String newUrl = url.substring(pos1 + 1);
                    UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
                    new UserService().loginWithPassword(activity, userInfo.getUsername(), userInfo.getPassword(), "false",
                            new LoginCallback() {
                                @Override
                                public void onResult(Object obj) {
                                    RegisterLoginInfo Info = (RegisterLoginInfo) obj;
                                    if (Info != null && Info.getResponseInfo().getStatus() == 100) {
                                        AppUtils.showToast(activity.getString(R.string.login_successful), true);
                                        callBack.callBack(newUrl);
                                    } else {
                                        AppUtils.showToast(activity.getString(R.string.login_failed), true);
                                    }

                                }
                            });
                    return true;
                }
            } else if (url.startsWith("tadu:opentask")) {  //打开任务页面
                activity.startActivity(new Intent(activity, TaskActivity.class));
                return true;
            } else if (url.startsWith("tadu:openCredits")) {
                activity.startActivity(new Intent(activity, CreditsActivity.class));
                return true;
            } else if (url.startsWith("tadu:downloaddApp")) {
                if (pos1 != -1) {
                    // Example: "tadu:downloaddApp/a/b/app.apk" gives the download URL
                    // "a/b/app.apk" and the tag "app.apk", the text after the last slash.
                    int suffix = url.lastIndexOf("/");
                    downloadApp(activity, url.substring(pos1 + 1), url.substring(suffix + 1));
                    return true;
                }
            } else if (url.startsWith("tadu:turntocategory")) {
                if (pos1 != -1 && -1 != pos2) {
                    // Format is id/title, and the title is URL-decoded with UTF-8.
                    String mId = url.substring(pos1 + 1, pos2);
                    String mTitle = url.substring(pos2 + 1);
                    EventTracker.track("category_categorylist");
                    Intent i = new Intent(activity, CategoryBookListActivity.class);
                    i.putExtra("mTitle", URLDecoder.decode(mTitle, "UTF-8"));
                    i.putExtra("id", mId);
                    activity.startActivity(i);
                }
                return true;
            } else if (url.startsWith("tadu:yutang")) {
                Intent i = new Intent(activity, YuTangActivity.class);
                i.putExtra("from", 1);
                activity.startActivity(i);
                return true;
            } else if (url.startsWith("tadu:turntosubcategory")) {
                if (pos1 != -1 && -1 != pos2) {
                    // Splitting gives id/title[/subId[/subTitle]]. Example:
                    // "tadu:turntosubcategory/3/Fic/7" gives id "3", title "Fic", subId "7" and no
                    // subtitle. The titles are URL-decoded and the ids are passed as they stand.
                    String params = url.substring(pos1 + 1);
                    String[] subCategory = params.split("/");
                    EventTracker.track("category_categorylist");
                    Intent i = new Intent(activity, CategoryBookListActivity.class);
                    i.putExtra("id", subCategory[0]);
                    i.putExtra("mTitle", URLDecoder.decode(subCategory[1], "UTF-8"));
                    if (subCategory.length > 2) {
                        i.putExtra("subId", subCategory[2]);
                    }
                    if (subCategory.length > 3) {
                        String urldecode = URLDecoder.decode(subCategory[3], "UTF-8");
                        i.putExtra("mSubTitle", urldecode);
                    }
                    activity.startActivity(i);
                }
                return true;
            } else if (url.startsWith("tadu:categorybooks")) {
                activity.startActivity(new Intent(activity, CategoryActivity.class));
                return true;
            } else if (url.startsWith("tadu:rankingbooks")) {
                activity.startActivity(new Intent(activity, RankingListActivity.class));
                return true;
            } else if (url.startsWith("tadu:sharebooklist")) {
                activity.startActivity(new Intent(activity, ShareBookListActivity.class));
                return true;
            } else if (url.startsWith("tadu:rechargemain")) {
                activity.startActivity(new Intent(activity, RechargeMainActivity.class));
                return true;
            } else if (url.startsWith("tadu:titlebarwithoutmenu")) {
                String newUrl = url.substring(pos1 + 1);
                // Both pop-up variants pass everything after the first slash together with a
                // display mode value to openPopBrowser.
                activity.openPopBrowser(newUrl, 8);
                return true;

            } else if (url.startsWith("tadu:popbrowser_without_toolbar")) {
                String newUrl = url.substring(pos1 + 1);
                activity.openPopBrowser(newUrl, 4);
                return true;
            }
            return false;
        } catch (Exception fe) {
            fe.printStackTrace();
            return false;
        }
    }

    /**
     * 打开银联微信支付
     */
    private static void startCupWeChatPay(Activity activity, String url, int pos1, int pos2, CallBackInterface callBack) {
        // Format is money/payTypeId/callbackJs. "$$$[pwd]" is first replaced with the stored
        // password. "~/" is then swapped for a placeholder so that slashes inside a segment
        // survive the split and are restored after it. Example: "10/a~/b/c" becomes
        // "10/a%@%@%b/c", splits into "10", "a%@%@%b" and "c", and payTypeId is built from "a/b".
        if (pos1 != -1 && pos2 != -1) {
            // 用密码替换占位符
            String params = url.substring(pos1 + 1);
            params = params.replace("$$$[pwd]", ApplicationData.instance.getUserManager().getUserInfo().getPassword()).replace("~/", "%@%@%");
            String[] array = params.split("/");

            String money = array[0];
            // Both URL segments are decoded with the platform default charset and expanded by
            // AppUtils.toFullUrl.
            String payTypeId = AppUtils.toFullUrl(URLDecoder.decode(array[1].replaceAll("%@%@%", "/")));
            String callBackJavascript = AppUtils.toFullUrl(URLDecoder.decode(array[2].replaceAll("%@%@%", "/")));

            new UserService().payWithWeChatDefault(activity, money, "6004", payTypeId, callBackJavascript, callBack);
        } else {
            AppUtils.showToast("解析失败！", true);
        }
    }

    /**
     * QQ钱包支付
     */
    private static void startQQWalletPay(final Activity activity, String url, int pos1, int pos2, final CallBackInterface callBack) {
        // Uses the same three-segment format and placeholder handling as startCupWeChatPay. An
        // order is first requested for the amount, and the wallet payment starts only from that
        // request's callback.
        if (pos1 != -1 && pos2 != -1) {
            // 用密码替换占位符
            String params = url.substring(pos1 + 1);
            params = params.replace("$$$[pwd]", ApplicationData.instance.getUserManager().getUserInfo().getPassword()).replace("~/", "%@%@%");
            String[] array = params.split("/");

            final String money = array[0];
            final String payTypeId = AppUtils.toFullUrl(URLDecoder.decode(array[1]
                    .replaceAll("%@%@%", "/")));
            final String callBackJavascript = AppUtils.toFullUrl(URLDecoder.decode(array[2]
                    .replaceAll("%@%@%", "/")));
            QQPayResult qqPayResult = new QQPayResult();
            qqPayResult.setMoney(money);
            new UserService().requestBaseBeenWithRetry(new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    // Nothing happens unless the response is a QQPayResult with data and code 100.
                    if (!(object instanceof QQPayResult))
                        return null;
                    QQPayResult result = (QQPayResult) object;
                    if (result == null || result.getData() == null || result.getCode() != 100)
                        return null;
                    // The caller's callback, the pay type and the callback script are stored on
                    // the application-wide manager, overwriting earlier values, before pay()
                    // starts.
                    ApplicationData.instance.getQQPayManager().setCallBack(callBack);//储存参数
                    ApplicationData.instance.getQQPayManager().getPayClient().setPayTypeId(payTypeId);
                    ApplicationData.instance.getQQPayManager().getPayClient().setCallBackJavascript(callBackJavascript);
                    ApplicationData.instance.getQQPayManager().getPayClient().pay(activity, result.getData());
                    return null;
                }
            }, qqPayResult, activity, "处理中，请稍候...", true, true, false, false, true);
        } else {
            AppUtils.showToast("解析失败！", true);
        }
    }

    private static void startAlipay(final Activity activity, String url, int pos1, int pos2, final CallBackInterface callBack) {
        // Format is orderInfo/successUrl, with orderInfo URL-decoded as UTF-8. Unlike the other
        // payment paths, no password substitution happens. When either slash is missing, the
        // method does nothing and shows no toast.
        if (pos1 != -1 && pos2 != -1) {
            try {

                String params = url.substring(pos1 + 1);
                params = params.replace("~/", "%@%@%");
                String[] array = params.split("/");

                if (array != null) {
                    String orderInfo = URLDecoder.decode(array[0], "UTF-8"); // 订单信息
                    final String successUrl = AppUtils.toFullUrl(array[1].replaceAll("%@%@%", "/")); // 回调页面
                    // payV2 is called with true and blocks until the payment flow ends, so it runs
                    // on a new thread. Its result then reaches payHandler as an SDK_PAY_FLAG
                    // message carrying the map keys that the handler reads.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            com.alipay.sdk.app.PayTask alipay = new com.alipay.sdk.app.PayTask(activity);
                            Map<String, String> result = alipay.payV2(orderInfo,
                                    true);

                            HashMap<String, Object> map = new HashMap<>();
                            map.put("result", result);
                            map.put("cb", callBack);
                            map.put("successUrl", successUrl);
                            android.os.Message msg = new android.os.Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = map;
                            payHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据客户端参数下载应用
     */
    private static void downloadApp(Activity activity, String params, String name) {
        // The full remaining path becomes the download URL and the last segment becomes the tag.
        // The task is queued on the shared DownloadManager instance, which carries out the
        // download.
        DownloadTask task = new DownloadTask();
        task.setUrl(params);
        task.setTag(name);
        DownloadManager.getInstance().addTask(task);
    }
}
