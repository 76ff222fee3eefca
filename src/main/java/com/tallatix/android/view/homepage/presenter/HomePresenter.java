/*
 * Runs the home screen. It keeps the ordered list of browser fragments behind a ViewPager and
 * pauses or resumes them as pages change, and it runs the startup chores the activity calls. Those
 * chores are: detecting a version change from stored preferences, backing up unsynced reading
 * progress, queueing missing chapter files for the download service, fetching pop messages within
 * an hourly limit, reporting pending book deletions, and loading preset shelf books with a delayed
 * retry. Popups share one TaskHelper queue, and each Action reports back through onActionFinish so
 * the next one can be shown. The constructor needs an activity that is both a FragmentActivity and
 * a HomepageCallback.
 */
package com.tallatix.android.view.homepage.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.api.download.service.PopMessageApi;
import com.tallatix.android.common.api.download.service.PresetApi;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.database.ormlite.dao.PopMessageDao;
import com.tallatix.android.common.database.ormlite.dao.PreDeleteBookDao;
import com.tallatix.android.common.database.ormlite.table.PopMessageModel;
import com.tallatix.android.common.database.ormlite.table.PreDeleteBookModel;
import com.tallatix.android.common.update.DataInitializer;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.BackgroundTask;
import com.tallatix.android.common.util.DateUtil;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.TaskHelper;
import com.tallatix.android.component.guide.ApkGuideAction;
import com.tallatix.android.component.guide.PopMessagePopup;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.CloudBookShelf;
import com.tallatix.android.model.json.PopMassageListModel;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;
import com.tallatix.android.model.json.result.CheckInGiftResult;
import com.tallatix.android.model.json.result.PresetResult;
import com.tallatix.android.model.json.result.TaskTagResult;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.common.api.download.service.ReportApi;
import com.tallatix.android.service.DownloadServer;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.bookstore.adapter.BookstorePagerAdapter;
import com.tallatix.android.view.customControls.UserInfoCard;
import com.tallatix.android.view.homepage.bookshelf2.BaseBrowserFragment;
import com.tallatix.android.view.homepage.bookshelf2.BookStoreBrowserFragment;
import com.tallatix.android.view.homepage.bookshelf2.BookshelfFragment;
import com.tallatix.android.view.homepage.bookshelf2.ChannelBrowserFragment;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePresenter implements Action.OnActionFinishListener {

    /**
     * Built in initPages. Its inner class reads pages directly, so any change to that list must be
     * followed by notifyDataSetChanged.
     */
    HomePagerAdapter pagerAdapter;
    private FragmentActivity activity;
    private HomepageCallback callback;
    /**
     * Set together with previousPage only in setCurrentPage, which uses the pair to pause the old
     * fragment and resume the new one.
     */
    private BaseBrowserFragment currentPage;
    private BaseBrowserFragment previousPage;
    /**
     * Counts every call to loadPresetBooks, including the first. With MAX_RETRY_COUNT 2, the first
     * failure leaves the count at 1 and schedules a retry, which sets it to 2. A second failure
     * then schedules nothing.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Holds the popup Actions passed to showPopup, and onActionFinish moves this queue on.
     */
    private TaskHelper taskHelper;
    private UserInfoCard popupController;
    /**
     * Order matters: initPages puts the bookshelf at index 0 and the channel browser at index 1,
     * and addOptionalPage appends the bookstore page. saveBookInfos casts index 0 to
     * BookshelfFragment.
     */
    private List<BaseBrowserFragment> pages = new ArrayList<BaseBrowserFragment>();
    private PopMessageDao popMessageDao;
    /**
     * The pager index is used directly on pages, so the list must stay in step with what the
     * adapter reports.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pageIndex) {
            // The activity callback is told before the fragments are paused and resumed.
            callback.onPageChanged(pageIndex);
            setCurrentPage(pages.get(pageIndex));
        }

        @Override
        public void onPageScrolled(int pageIndex, float offset, int remainWidth) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * These three paths sit under the app root and are deleted by clearTempFiles after a version
     * change.
     */
    private String ttsTextPath;
    private String ttsMalePath;
    private String ttsFemalePath;
    /**
     * Created on first use inside reportLeastTimestamp and reused by its success handler.
     */
    private PreDeleteBookDao preDeleteBookDao;

    /**
     * Both casts throw ClassCastException if the activity does not match. initPages runs last
     * because it needs the activity's support fragment manager.
     */
    public HomePresenter(Activity activity, UserInfoCard popupController) {
        taskHelper = new TaskHelper();
        ttsTextPath = AppPaths.getRootPath() + "bd_etts_text.dat";
        ttsMalePath = AppPaths.getRootPath() + "bd_etts_speech_male.dat";
        ttsFemalePath = AppPaths.getRootPath() + "bd_etts_speech_female.dat";
        this.activity = (FragmentActivity) activity;
        this.callback = (HomepageCallback) activity;
        this.popupController = popupController;
        this.popMessageDao = new PopMessageDao();
        initPages();
    }

    /**
     * The old page is paused before the new one resumes, and each call happens only if that
     * fragment reports itself active. If the same fragment is passed twice, it is paused and then
     * resumed again.
     */
    public void setCurrentPage(BaseBrowserFragment currentPage) {
        previousPage = this.currentPage;
        this.currentPage = currentPage;
        if (previousPage != null && previousPage.isActive()) {
            previousPage.onPagePause();
        }
        if (this.currentPage != null && this.currentPage.isActive()) {
            this.currentPage.onPageResume();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the current page list.
     */
    public BaseBrowserFragment getPage(int index) {
        return pages.get(index);
    }

    /**
     * Each call appends another bookshelf and channel page and replaces pagerAdapter.
     */
    public void initPages() {
        BookshelfFragment bookshelf = new BookshelfFragment();
        ChannelBrowserFragment boutique = new ChannelBrowserFragment();
        pages.add(bookshelf);
        pages.add(boutique);
        pagerAdapter = new HomePagerAdapter(activity.getSupportFragmentManager());
    }

    /**
     * getInstance returns one shared fragment, so the contains check keeps it from being added
     * twice. Appending at the end leaves the indices of the fixed pages unchanged.
     */
    public void addOptionalPage() {
        BookStoreBrowserFragment storyPage = BookStoreBrowserFragment.getInstance();
        if (!pages.contains(storyPage)) {
            pages.add(storyPage);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing if the bookstore page is absent. Otherwise it removes the page and tells the
     * pager so its count drops.
     */
    public void removeOptionalPage() {
        BookStoreBrowserFragment storyPage = BookStoreBrowserFragment.getInstance();
        if (pages.contains(storyPage)) {
            pages.remove(storyPage);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list that the adapter and page listener index into.
     */
    public List<BaseBrowserFragment> getPages() {
        return pages;
    }

    public HomePagerAdapter getAdapter() {
        return pagerAdapter;
    }

    public void refreshPages() {
        for (int i = 0; i < pages.size(); i++) {
            BaseBrowserFragment page = pages.get(i);
            if (page != null) {
                page.refreshContent();
            }
        }
    }

    /**
     * The stored pager position; 0, the bookshelf, when no value has been saved.
     */
    public int getDefaultPosition() {
        return PrefUtil.getInt("themainposition", 0);
    }

    /**
     * A per-user preference, username plus "cloudBookShelf", holds the time of the last backup
     * that succeeded. Only books the DAO reports as unsynced since then are sent. The time
     * advances only when the server answers code 100, so after a failure the same books are sent
     * again next time.
     */
    public void backupCloudBookShelf() {
        // 备份至云端
        BookShelfDao dao = new BookShelfDao();
        final String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
        List<BookInfo> books = dao.getUnsyncedBooksSince(PrefUtil.getString(username + "cloudBookShelf"));
        if (books == null || books.size() == 0) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        final CloudBookShelf info = new CloudBookShelf();
        // Every entry carries this one timestamp, and the same value is stored on success, so the
        // next query starts exactly from it.
        final String backupTime = AppUtils.getNowSeconds();
        try {
            for (BookInfo book : books) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bookId", book.getBookId());
                jsonObject.put("backupTime", backupTime);
                // A chapter number of 0 is sent as part 1; chapter 5 is sent as 5.
                if (book.getChapterInfo().getChapterNum() == 0) {
                    jsonObject.put("readPartNum", 1);
                } else {
                    jsonObject.put("readPartNum", book.getChapterInfo().getChapterNum());
                }
                jsonObject.put("bookOffset", book.getChapterInfo().getBookOffset());
                jsonArray.put(jsonObject);
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("cloudBookShelfList", jsonArray);
            // The body has the form {"cloudBookShelfList":[{bookId, backupTime, readPartNum,
            // bookOffset}, ...]} and is stored as a single string.
            info.setCloudBookShelfList(jsonObj.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // If JSON building threw, the list string stays empty and no request is made.
        if (!TextUtils.isEmpty(info.getCloudBookShelfList())) {
            Log.e("zhangsan", ">>>备份");
            new UserService().requestBaseBeenWithRetry(new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    if (((CloudBookShelf) object).getCode() == 100) {
                        PrefUtil.putString(username + "cloudBookShelf", backupTime);
                    }
                    return null;
                }
            }, info, activity, "", false, true, true, false, true);
        }
    }

    /**
     * Compares the stored version with the running one. The "APPVersionName" key is read when
     * "versionName" is empty. The upgrade branch runs only when a previous version exists and
     * differs. A first install falls through to the login check and then stores the current
     * version.
     */
    public void checkVersionUpgrade() {
        String lastVersion = PrefUtil.getString("versionName");
        if (TextUtils.isEmpty(lastVersion)) {
            lastVersion = PrefUtil.getString("APPVersionName");
        }
        String curVersion = AppUtils.getVersionLabel();
        // 如果新版本号不等于旧版本号，则打印升级信息
        if (!curVersion.equals(lastVersion) && !TextUtils.isEmpty(lastVersion)) {
            System.out.println("TD老用户");
            // Worked example: lastVersion "3.8.6" gives the minor part 8 here. The part is
            // compared as a number, so 10 is not below 4. A non-numeric part skips the flag.
            String[] versionParts = lastVersion.split("\\.");
            try {
                if (versionParts.length > 1 && Integer.parseInt(versionParts[1]) < 4) {
                    PrefUtil.putBoolean("isShowBookBarGuideKey", true);
                }
            } catch (NumberFormatException ignored) {
            }
            // 升级之后重开推送系统弹窗
            PrefUtil.putBoolean("is_show_open_push_dialog", true);
            // 升级之后重新存值
            PrefUtil.put(PrefUtil.userKey("oldUser"), true);
            // 重新登陆，账户数据更新
            new UserService().reloginSavedUser(activity, new LoginCallback() {

                @Override
                public void onResult(Object result) {
                    // The result is cast to Boolean. When relogin fails, the login screen opens
                    // only if the preferences say the user was logged in.
                    boolean success = (Boolean) result;
                    if (success) {
                        ((TDMainActivity) activity).refreshUserInfo(); // the card is built after this presenter

                    } else {
                        if (PrefUtil.getBoolean("isLoginState", false)) {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.overridePendingTransition(R.anim.anim_popup_down_enter, R.anim.slide_out_left);
                        }
                    }
                }
            });
            // The new version is stored and committed before the cleanup steps run, so the next
            // launch compares against it.
            PrefUtil.putString("versionName", curVersion);
            PrefUtil.commit();
            migrateWeekTime();
            // 删除原版本遗留垃圾数据
            try {
                // ver joins the second and third version parts as text, so "2.3.5" gives 35, which
                // is below 386. A version with fewer than three parts throws, the exception is
                // swallowed and nothing is deleted.
                String[] tmp = lastVersion.replace(".", "@").split("@");
                int ver = Integer.parseInt(tmp[1] + tmp[2]);
                if (ver < 386) {
                    FileUtil.deleteFile(AppPaths.getOldDataPath());
                }
            } catch (Exception ignored) {
            }
            clearTempFiles();

        } else {
            System.out.println("TD新用户");
            // Runs when the version is unchanged or none was stored; it checks login state only
            // for a user who is not logged in.
            if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
                new UserService().checkLoginState((Activity) activity, (LoginCallback) null);
            }
        }
        // A first install has no stored version, so the current one is saved here for the next
        // comparison.
        if (TextUtils.isEmpty(lastVersion)) {
            PrefUtil.putString("versionName", curVersion);
        }
    }

    /**
     * Each of the three files is deleted only if it exists. The speaker table is then cleared.
     */
    private void clearTempFiles() {
        if (FileUtil.exists(ttsTextPath)) {
            FileUtil.deleteFile(ttsTextPath);
        }
        if (FileUtil.exists(ttsMalePath)) {
            FileUtil.deleteFile(ttsMalePath);
        }
        if (FileUtil.exists(ttsFemalePath)) {
            FileUtil.deleteFile(ttsFemalePath);
        }
        new SpeakerDao().clearAll();
    }

    /**
     * If the user-scoped "totalTimeWeek" already holds a value, nothing changes. If reading it
     * throws, the error is ignored and the migration continues. The migration stores the current
     * time under the user-scoped "totalTimeWeekNew" and removes the unscoped "totalTimeWeek" key.
     */
    private void migrateWeekTime() {
        // 新版迁移
        try {
            if (!TextUtils.isEmpty(PrefUtil.getString(PrefUtil.userKey("totalTimeWeek"), ""))) {
                return;
            }
        } catch (Exception ignored) {
        }
        long weekTime = AppUtils.getCurrentTimeMillis();
        PrefUtil.put(PrefUtil.userKey("totalTimeWeekNew"), weekTime);
        PrefUtil.remove("totalTimeWeek");
    }

    public void prefetchChapters() {
        // The Observable only moves the shelf scan onto an RxJava io thread. The emitter is never
        // signalled, so it carries no values.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> downloadShelfChapters(emitter)).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Shelf items are either folders or single books. Folder contents are expanded one level, and
     * every book reaches downloadChapters with the same ChapterDao.
     */
    private void downloadShelfChapters(ObservableEmitter emitter) throws Exception {
        BookShelfDao dao = new BookShelfDao();
        List<BookInfo> allShelfBooks = dao.getAllBooks();
        if (allShelfBooks != null && allShelfBooks.size() > 0) {
            ChapterDao chapterDao = new ChapterDao();
            for (BookShelfItemInfo item : allShelfBooks) {
                if (item instanceof BookShelfFolderInfo) {
                    BookShelfFolderInfo folder = (BookShelfFolderInfo) item;
                    for (BookInfo book : folder.getBookInfos()) {
                        downloadChapters(chapterDao, book);
                    }

                } else if (item instanceof BookInfo) {
                    BookInfo book = (BookInfo) item;
                    downloadChapters(chapterDao, book);
                }
            }
        }
    }

    /**
     * A chapter counts as downloaded when downloadPath/bookId/bookId_chapterNum.TDZ exists, e.g.
     * book 42 chapter 3 maps to 42/42_3.TDZ. Each missing chapter is copied into a batch entry.
     * The batch is written to downloadPath plus bookId_millis.data, and the service is started
     * with that file path.
     */
    private void downloadChapters(ChapterDao chapterDao, BookInfo book) {
        List<ChapterInfo> chapters = chapterDao.getChapters(book.getBookId());
        if (chapters != null && chapters.size() > 0) {
            List<BatchDownloadListResultInfo> validChapters = new ArrayList<BatchDownloadListResultInfo>();
            for (ChapterInfo chapter : chapters) {
                boolean bfile = FileUtil.exists(AppPaths.getDownloadPath() + book.getBookId()
                        + "/", book.getBookId() + "_" + chapter.getChapterNum()
                        + ".TDZ");
                if (!bfile) {
                    BatchDownloadListResultInfo list = new BatchDownloadListResultInfo();
                    list.setBookId(chapter.getBookID());
                    list.setChapterUrl(chapter.getChapterUrl());
                    list.setChapterNum(chapter.getChapterNum());
                    list.setResourceType(chapter.getResourceType());
                    list.setResourceUrl(chapter.getResourceUrl());
                    list.setMd5(chapter.getMd5());
                    validChapters.add(list);
                }
            }
            if (validChapters.size() > 0) {
                String tmpPath = AppPaths.getDownloadPath();
                // The millisecond suffix gives each batch its own list file, so two writes for the
                // same book do not overwrite each other.
                String listFileName = book.getBookId() + "_" + System.currentTimeMillis() + ".data";
                final String filePath = tmpPath + listFileName;
                FileUtil.writeBatchList(validChapters, tmpPath, listFileName);
                // This method runs on the io thread, so the service start is posted to the
                // activity's UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startDownloadService(filePath);
                    }
                });
            }
        }
    }

    private void startDownloadService(String tmpPath) {
        Intent intent = new Intent(activity, DownloadServer.class);
        intent.putExtra("tempPath", tmpPath);
        // An empty bookId is passed, so the service works from the list file given in tempPath.
        intent.putExtra("bookId", "");
        activity.startService(intent);
    }

    /**
     * timestamp and showTimes come from requestPopMessage. Success records the timestamp, merges
     * each message with its local copy and saves it, queues position 1 messages as popups and only
     * preloads images for position 0. Failure restores showTimes.
     */
    public void loadPopMessages(final long timestamp, final int showTimes) {
        final String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
        // Messages are stored per user, so nothing is fetched without a username.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        new SessionDialogHelper().buildRequest((BaseBeen) null).create(PopMessageApi.class).fetch()
                .enqueue(new ApiCallback<PopMassageListModel>() {

                    @Override
                    public void onSuccess(RetrofitResult<PopMassageListModel> r) {
                        PrefUtil.putLong("pop_message_last_update_time_stamp", timestamp);
                        PopMassageListModel result = r.getData();
                        List<PopMessageModel> popMessages = result.getTableScreens();
                        if (popMessages != null && !popMessages.isEmpty()) {
                            for (PopMessageModel pop : popMessages) {
                                // The unique id includes the user. A message already stored keeps
                                // its local shown count and last show date, so fetching it again
                                // does not reset those counters.
                                PopMessageModel local = popMessageDao.findByUniqueId(pop.getUniqueId(username));
                                boolean newPop = local == null;
                                pop.setLocalShownTimes(newPop ? 0 : local.getLocalShownTimes());
                                pop.setLocalLatestShowDate(newPop ? 0 : local.getLocalLatestShowDate());
                                popMessageDao.save(pop, username);
                                if (pop.getShowPosition() == 1) {// 弹窗显示
                                    showPopup(new PopMessagePopup(activity, pop));
                                } else if (pop.getShowPosition() == 0) {
                                    Glide.with(activity).load(pop.getPictureUrl())
                                            .into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {

                                                @Override
                                                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                                                            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
                                                    // 只预加载图片，不做处理
                                                }
                                            });
                                }
                            }
                        }
                        // 清除服务端已不再下发的位置的本地弹窗
                        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                            // Runs on an io thread after the loop. Stored messages for position 0
                            // or 1 are deleted for this user when the response no longer contains
                            // that position.
                            if (!result.containsPosition(1)) {
                                popMessageDao.deleteByPositionAndUser(1, username);
                            }
                            if (!result.containsPosition(0)) {
                                popMessageDao.deleteByPositionAndUser(0, username);
                            }
                        }).subscribeOn(Schedulers.io()).subscribe();
                    }

                    @Override
                    public void onError(Throwable t, Response<RetrofitResult<PopMassageListModel>> response) {
                        // 请求失败，回退显示次数
                        PrefUtil.putInt("pop_message_show_times_for_hour", showTimes);
                    }
                });
    }

    public void showDemoPopup() {
        ApkGuideAction.ApkGuideInfo info = new ApkGuideAction.ApkGuideInfo();
        info.imageUrl = "http://media.reader.example/2018/02/05/7/7/1/0/7710091fb7c049c1bb1a0ff0c2b98882.jpg";
        info.url = "http://media.reader.example/2018/02/05/7/7/1/0/7710091fb7c049c1bb1a0ff0c2b98882.jpg";
        showPopup(new ApkGuideAction(activity, info));
    }

    public void requestPopMessage() {
        long lastUpdateMillis = PrefUtil.getLong("pop_message_last_update_time_stamp", 0L);
        int showTimes = PrefUtil.getInt("pop_message_show_times_for_hour", 0);
        long now = System.currentTimeMillis();
        // Nothing happens unless AppUtils.isUpdateDue(1) allows it. The one-hour window is
        // measured from the last successful fetch, because only onSuccess writes that timestamp.
        if (AppUtils.isUpdateDue(1)) {
            if (now - lastUpdateMillis < 60 * 60 * 1000) {// 距离上次弹窗请求不超过1小时
                // With stored counts 0 and then 1, the first two calls in the window each request
                // and store 1 and 2. The third call sees 2 and falls back to a stored message.
                if (showTimes < 2) {// 小时内最多请求两次，并递增显示次数
                    PrefUtil.putInt("pop_message_show_times_for_hour", showTimes + 1);
                    // The pre-increment count is passed so onError can roll it back. With
                    // showTimes 1, this stores 2, and an error then stores 1.
                    loadPopMessages(now, showTimes);
                } else {// 小时内大于2次显示则不请求，显示一条历史弹窗
                    // Falls back to the stored position 1 message for this user and shows nothing
                    // if none is stored.
                    String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
                    PopMessageModel pop = popMessageDao.findByPositionAndUser(1, username);
                    if (pop != null) showPopup(new PopMessagePopup(activity, pop));
                }
            } else {// 距离上次请求超过1小时，则重置显示次数为1
                // Past the window, the count restarts at 1 while the old count is still passed on.
                // An error then restores that old count.
                PrefUtil.putInt("pop_message_show_times_for_hour", 1);
                loadPopMessages(now, showTimes);
            }
        }
    }

    /**
     * Reports pending book deletions at most once per calendar week and only when more than four
     * hours have passed. The stored book ids are joined, sent in one request, and on success the
     * pending rows are cleared and the time recorded. If the filter rejects, the chain completes
     * with no request.
     */
    public void reportLeastTimestamp() {
        long lastTimestamp = PrefUtil.getLong("least_report_timestamp", 0L);
        final long now = System.currentTimeMillis();
        // On the first run the stored time is 0, which falls in a different week and is more than
        // four hours old, so the report goes ahead.
        final boolean sameWeek = DateUtil.isSameWeek(lastTimestamp, now);
        Observable.just(Long.valueOf(now)).filter((Predicate<Long>) t -> {
            return !sameWeek && now - lastTimestamp > 4 * 60 * 60 * 1000;// 距离上次上报超过4小时
        }).flatMap(t -> {
            if (preDeleteBookDao == null) {
                preDeleteBookDao = new PreDeleteBookDao();
            }
            return preDeleteBookDao.observeBatch();
        }).flatMap((Function<List<PreDeleteBookModel>, ObservableSource<PreDeleteBookModel>>) Observable::fromIterable)
                .reduce("", (String t1, PreDeleteBookModel t2) -> {
            return t1 + t2.getBookId() + ",";
        }).filter((Predicate<String>) t -> {
            return !TextUtils.isEmpty(t);
        }).map(t -> {
            // Drops the trailing comma: ids 7 and 9 build "7,9," and this sends "7,9".
            return t.substring(0, t.length() - 1);
        }).flatMapObservable(t -> {
            return ApiClient.getInstance().create(ReportApi.class).report(t)
                    .compose(RxSchedulers.<TaskTagResult>ioToMain());
        }).subscribe(new ApiSubscriber<TaskTagResult>(activity) {

            @Override
            protected void onSuccess(TaskTagResult t) {
                // preDeleteBookDao is non-null here because the earlier flatMap created it before
                // the request was sent.
                preDeleteBookDao.deleteBatch();
                PrefUtil.putLong("least_report_timestamp", now);
            }
        });
    }

    /**
     * True when the master push switch is off, or when all four category switches are off. Any
     * unset switch takes its default from PrefUtil.
     */
    public boolean isPushDisabled() {
        boolean pushOn = PrefUtil.getBoolean("isPushOnKey",
                PrefUtil.defaultPushOn);
        boolean bookShelfPush = PrefUtil.getBoolean(
                "isPushBookShelfUpdateOnKey",
                PrefUtil.defaultBookShelfPush);
        boolean activityPush = PrefUtil.getBoolean(
                "isPushActivityOnKey",
                PrefUtil.defaultActivityPush);
        boolean checkInPush = PrefUtil.getBoolean(
                "isPushCheckInOnKey",
                PrefUtil.defaultCheckInPush);
        boolean taQuanPush = PrefUtil.getBoolean(
                "isPushTaQuanDueOnKey",
                PrefUtil.defaultTaQuanPush);
        return !pushOn || (!bookShelfPush && !activityPush && !checkInPush && !taQuanPush);
    }

    public void showPopup(Action action) {
        // The listener lets onActionFinish advance the queue, so popups show one at a time.
        action.setActionFinishListener(this);
        taskHelper.enqueue(action);
    }

    /**
     * The number of actions currently held by the popup queue.
     */
    public int getPopupCount() {
        return taskHelper.getCount();
    }

    @Override
    public void onActionFinish() {
        taskHelper.showNext();
    }

    /**
     * The counter is incremented before the request, so the first call already counts as one
     * attempt. On success the shelf is marked initialised, even when the response has no books.
     */
    public void loadPresetBooks() {
        retryCount++;
        ApiClient.getInstance().create(PresetApi.class).fetch()
                .compose(RxSchedulers.<PresetResult>asyncToMain()).subscribe(new ApiSubscriber<PresetResult>(activity) {

            @Override
            protected void onSuccess(PresetResult result) {
                PrefUtil.putBoolean("isInitBookShelf", true);
                if (result.getBooksInfo() != null && result.getBooksInfo().size() > 0) {
                    saveBookInfos(result.getBooksInfo());
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error, int errorCode, PresetResult result) {
                super.onFailure(throwable, error, errorCode, result);
                if (retryCount < MAX_RETRY_COUNT) {
                    // The Handler is created on the thread running onFailure and retries five
                    // minutes later. That thread must have a Looper.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadPresetBooks();
                        }
                    }, 5 * 60 * 1000);
                }
            }
        });
    }

    /**
     * Saves the books on a background thread through BackgroundTask, then reloads the shelf
     * presenter when the task finishes. doInBackground always returns true, so onSaveFinished runs
     * for an empty or null list too.
     */
    public void saveBookInfos(final List<BookInfo> books) {
        new BackgroundTask(activity) {

            @Override
            public void onPostExecute(Object result) {
                onSaveFinished((Boolean) result);
            }

            @Override
            public Object doInBackground() throws Exception {
                return saveShelfBooks();
            }

            public Boolean saveShelfBooks() throws Exception {
                if (books != null && books.size() > 0) {
                    DataInitializer.saveBookInfos(books);
                }
                return true;
            }

            public void onSaveFinished(Boolean result) {
                ((BookshelfFragment) pages.get(0)).getShelfPresenter().reload();
            }
        }.execute();
    }

    /**
     * The gift JSON is stored per user. When a gift exists and showing is allowed, the dialog
     * opens, the stored value is set to "", which later reads as empty, and false is returned.
     * Otherwise the argument comes back unchanged. For example, true with a stored gift returns
     * false, and true without one returns true.
     */
    public boolean checkCheckInGift(boolean showCheckInGift) {
        String gift = PrefUtil.getString("check_in_gift"
                + ApplicationData.instance.getUserManager().getUserInfo().getUsername(), null);
        if (!TextUtils.isEmpty(gift) && showCheckInGift) {
            CheckInGiftResult result = new Gson().fromJson(gift, CheckInGiftResult.class);
            AppDialogUtil.showNoviceGiftDialog(activity, result);
            showCheckInGift = false;
            PrefUtil.putString("check_in_gift"
                    + ApplicationData.instance.getUserManager().getUserInfo().getUsername(), "");
        }
        return showCheckInGift;
    }

    /**
     * Position and count come straight from pages, so the pager follows that list only after
     * notifyDataSetChanged.
     */
    public class HomePagerAdapter extends BookstorePagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int position) {
            return (Fragment) pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
