/*
 * Wraps the app's account, bookshelf, update and reading requests around the shared ApiClient.
 * Each public method builds an anonymous RequestTask (or a Thread or AsyncTask): load() calls the
 * API off the UI thread, and onSuccess or onError hands the outcome to a callback, Handler, toast
 * or EventBus. Most requests treat status 100 as success. On status 152 they call
 * checkLoginOrThrow and then repeat the same API call once. State is shared through
 * ApplicationData's user manager, PrefUtil keys, the chapter, ad and shelf DAOs, and
 * BookActivity's static instance. The chapter loaders fall back across backup CDN hosts
 * recursively. Every server-supplied file name is checked with isInsideDir before it is written or
 * deleted.
 */
package com.tallatix.android.common.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.FileSaver;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.api.download.service.ReportApi;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.exception.ApiException;
import com.tallatix.android.common.exception.ChapterLoadException;
import com.tallatix.android.common.exception.ChapterReadException;
import com.tallatix.android.common.exception.ContentException;
import com.tallatix.android.common.exception.CdnUrlException;
import com.tallatix.android.common.exception.OfflineException;
import com.tallatix.android.common.update.UpdateManager;
import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.ADInfo;
import com.tallatix.android.model.BookCommentChildInfo;
import com.tallatix.android.model.BookCommentInfo;
import com.tallatix.android.model.BookDirectoryList;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookInfoList;
import com.tallatix.android.model.BoundPhoneInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChangePasswordInfo;
import com.tallatix.android.model.ChapterCanRead;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.GetTextInfo;
import com.tallatix.android.model.LoadingLogoInfos;
import com.tallatix.android.model.OperationBottom;
import com.tallatix.android.model.Promotions;
import com.tallatix.android.model.PushInfo;
import com.tallatix.android.model.PushInfoList;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.SpeakerInfo;
import com.tallatix.android.model.SpeakerResponseInfo;
import com.tallatix.android.model.SubscribeInfo;
import com.tallatix.android.model.TextResponseInfo;
import com.tallatix.android.model.UpdateInfo;
import com.tallatix.android.model.UpdateWarnInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.WeChatPayInfo;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.FileUploadBean;
import com.tallatix.android.model.json.UploadBookUpdateInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.service.Server;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.ChangePasswordActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.account.UserProfileActivity;
import com.tallatix.android.view.browser.customControls.TDWebView;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.cache.DirectoryCacheLoader;
import com.tallatix.android.component.cache.ChapterCacheManager;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.common.database.AdTableDao;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.font.AppPaths;
import com.tallatix.xiangcunread.R;
import com.tallatix.xiangcunread.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;

/**
 * Instances are cheap: each one holds the ApiClient singleton and an optional free-chapter task,
 * while bookAddedFlag is static and so is shared by every UserService.
 */
public class UserService {

    /**
     * Shared across all instances. A silent add sets it; the next non-silent add then skips its
     * named toast and clears it. This stops two success toasts for one shelf action.
     */
    private static boolean bookAddedFlag = false;

    /**
     * Holds the most recent loadFreeChapter task so cancelFreeChapterLoad can stop it. Each new
     * call overwrites it, so only the latest task can be cancelled.
     */
    private RequestTask<ChapterCanRead> freeChapterTask;
    /**
     * The same client object that every nested task's load() uses, and that RequestTask receives
     * in its constructor.
     */
    private ApiClient api;

    public UserService() {
        api = ApiClient.getInstance();
    }

    /**
     * Delegates to ApiClient; loadChapterReadable also calls this when its 3-second timer fires
     * first.
     */
    public void clearSession() {
        api.clearSession();
    }

    public boolean hasSession() {
        return api.hasSession();
    }

    /**
     * Password login. On status 100 the password is written into the returned UserInfo before it
     * is saved, which is what later lets reloginSavedUser send the stored password again.
     */
    public void loginWithPassword(final Activity activity, final String username, final String password,
                                  final String protocol, final LoginCallback callback) {
        new RequestTask<RegisterLoginInfo>(activity, api, "登录中，请稍候...", true, true, false) {
            @Override
            public void onSuccess(RegisterLoginInfo result) {
                callback.onResult(result);
            }

            @Override
            public RegisterLoginInfo load() throws Exception {
                // Runs on the task's worker inside load(), so all follow-up bookkeeping below also
                // happens before onSuccess runs.
                RegisterLoginInfo result = api.loginByPassword(username, password, protocol);
                // Only a 100 status triggers the side effects. Any other status is still returned,
                // and the callback must inspect it.
                if (result.getResponseInfo().getStatus() == 100) {
                    AppDialogUtil.bindPushAlias(result.getUserInfo().getUsername());
                    // LoginActivity.unloginOpenProfile is a static marker set elsewhere. When it
                    // matches, the profile screen opens straight after a successful login.
                    if ("unlogin_open_profile".equals(LoginActivity.unloginOpenProfile)) {
                        activity.startActivity(new Intent(activity, UserProfileActivity.class));
                    }
                    // Must come before applyLoginInfo, because applyLoginInfo persists this
                    // UserInfo object.
                    result.getUserInfo().setPassword(password);
                    applyLoginInfo(result);
                    // Reloads the shelf and starts Server only after the user is marked logged in,
                    // so both see the new account.
                    refreshBookshelf(activity);
                    // Broadcast string event; subscribers listening for this exact text refresh
                    // their bound-login views.
                    EventBus.getDefault().post("event_bind_login_refresh");
                }
                return result;
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
            }

        }.execute();
    }

    /**
     * Same flow as loginWithPassword but through loginByCredentials. No password is stored here,
     * so reloginSavedUser later sends whatever password the saved UserInfo already has.
     */
    public void loginWithCredentials(final Activity activity, final String type,
                                     final String credentials, final String userId, final String expiryTime, final String protocol, final LoginCallback callback) {
        new RequestTask<RegisterLoginInfo>(activity, api, "登录中，请稍候...", true, true, false) {
            @Override
            public void onSuccess(RegisterLoginInfo result) {
                callback.onResult(result);
            }

            @Override
            public RegisterLoginInfo load() throws Exception {
                RegisterLoginInfo result = api.loginByCredentials(type, credentials, userId, expiryTime, protocol);
                if (result.getResponseInfo().getStatus() == 100) {
                    AppDialogUtil.bindPushAlias(result.getUserInfo().getUsername());
                    if ("unlogin_open_profile".equals(LoginActivity.unloginOpenProfile)) {
                        activity.startActivity(new Intent(activity, UserProfileActivity.class));
                    }
                    applyLoginInfo(result);
                    refreshBookshelf(activity);
                    EventBus.getDefault().post("event_bind_login_refresh");
                }
                return result;
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
            }
        }.execute();
    }

    /**
     * Establishes an anonymous or restored session quietly. The callback receives true when a
     * session was saved, false when the server had no session or the call failed, and null when
     * the user was already logged in with a session id.
     */
    public void checkLoginState(Activity activity, LoginCallback callback) {
        new RequestTask<Boolean>(activity) {
            @Override
            public void onSuccess(Boolean result) {
                // The four refresh events are posted only for TRUE. Both null (already logged in)
                // and false skip them.
                if (Boolean.TRUE.equals(result)) {
                    EventBus.getDefault().post("event_td_main_refresh");
                    EventBus.getDefault().post("event_reset_user_info_data");
                    EventBus.getDefault().post("event_register_success_upload_readingprefandage");
                    EventBus.getDefault().post("event_td_main_get_pop_message");
                }
                // callback is optional here, unlike most methods in this class.
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            public Boolean load() throws Exception {
                // Short-circuit: an existing login with a non-empty session id means no network
                // call is made and load returns null.
                if (ApplicationData.instance.getUserManager().isLoggedIn()
                        && !TextUtils.isEmpty(ApplicationData.instance.getUserManager().getSessionId())) {
                    return null;
                } else {
                    // fetchSession is tried only when the user is not logged in or has no stored
                    // session id.
                    RegisterLoginInfo result = api.fetchSession();
                    if (result.getResponseInfo().getStatus() == 100) {
                        // Both ids empty means there is nothing to store, so the result is false
                        // rather than an error.
                        if (TextUtils.isEmpty(ApplicationData.instance.getUserManager().getSessionId())
                                && TextUtils.isEmpty(result.getUserInfo().getSessionId())) {
                            return false;
                        } else {
                            AppDialogUtil.bindPushAlias(result.getUserInfo().getUsername());
                            // Saved with isLogined false. The user info and session are kept, but
                            // the user manager still reports not logged in.
                            saveLoginInfo(result, false);
                            // Re-owns every shelf row under the username the server assigned, so
                            // existing books follow the session.
                            new BookShelfDao().updateUsername(result.getUserInfo().getUsername());
                            // Copies the device-wide reading preference and the gene preference
                            // into keys scoped to the current user by PrefUtil.userKey.
                            PrefUtil.putInt(PrefUtil.userKey("readLike"), PrefUtil.getInt("isReadingPreference"));
                            PrefUtil.putString(PrefUtil.userKey("gene"), PrefUtil.getString("isGenePreference"));
                            return true;
                        }
                    } else {
                        // A non-100 status becomes an ApiException, which the onError below turns
                        // into callback false.
                        throw new ApiException(result.getResponseInfo());
                    }
                }
            }

            // Every failure, including network errors, is reported as false and never shown to the
            // user.
            @Override
            public void onError(Exception ex) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        }.executeQuietly();
    }

    /**
     * Logs in again with the username and password saved in the user manager. It returns false
     * without a request when the user is not marked logged in.
     */
    public void reloginSavedUser(Activity activity, LoginCallback callback) {
        new RequestTask<Boolean>(activity) {
            @Override
            public void onSuccess(Boolean result) {
                if (null != callback) {
                    callback.onResult(result);
                }
            }

            @Override
            public Boolean load() throws Exception {
                if (ApplicationData.instance.getUserManager().isLoggedIn()) {
                    UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
                    // The protocol argument is the literal "false" here, while interactive logins
                    // pass the caller's value.
                    RegisterLoginInfo loginResult = api.loginByPassword(userInfo.getUsername(), userInfo.getPassword(), "false");
                    if (loginResult.getResponseInfo().getStatus() == 100) {
                        AppDialogUtil.bindPushAlias(loginResult.getUserInfo().getUsername());
                        // Copies the stored password into the new UserInfo so applyLoginInfo keeps
                        // it for the next relogin.
                        loginResult.getUserInfo().setPassword(userInfo.getPassword());
                        applyLoginInfo(loginResult);
                        return true;
                    } else {
                        // Failure statuses are thrown and end in callback false through onError.
                        throw new ApiException(loginResult.getResponseInfo());
                    }
                }
                return false;
            }

            @Override
            public void onError(Exception ex) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

        }.execute();
    }

    /**
     * Called after a 152 status before a request is repeated. When the user manager reports logged
     * in, it throws an ApiException carrying status -99, so the caller's load fails. Otherwise it
     * starts checkLoginState with no activity and no callback, and then returns.
     */
    public void checkLoginOrThrow() throws Exception {
        if (ApplicationData.instance.getUserManager().isLoggedIn()) {
            ResponseInfo info = new ResponseInfo();
            info.setStatus(-99);
            throw new ApiException(info);
        } else {
            // The Activity cast only chooses the overload. A null activity with a null callback is
            // allowed by checkLoginState.
            checkLoginState((Activity) null, null);
        }
    }

    /**
     * username is accepted but not sent, because the API call takes only the old and new
     * passwords. On success the stored UserInfo is updated with the new password.
     */
    public void changePassword(final Activity activity, String username, final String oldPassword, final String newPassword) {
        new RequestTask<ChangePasswordInfo>(activity, api, "", true, false, false) {
            @Override
            public void onSuccess(ChangePasswordInfo result) {
                // getIsBinding decides the ending: bound accounts just toast and close the
                // ChangePasswordActivity, and other accounts also get the reset-success dialog
                // built from the result.
                if (result.getIsBinding()) {
                    AppUtils.showToast(activity.getString(R.string.reset_passwrod_success), false);
                    if (activity instanceof ChangePasswordActivity) {
                        activity.finish();
                    }
                } else {
                    AppUtils.showToast(activity.getString(R.string.reset_passwrod_success), false);
                    AppDialogUtil.showPasswordResetSuccess(activity, result);
                }
            }

            @Override
            public ChangePasswordInfo load() throws Exception {
                // Follows the class-wide pattern of one retry after a 152 status and a login
                // check.
                ChangePasswordInfo result = api.changePassword(oldPassword, newPassword);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.changePassword(oldPassword, newPassword);
                }
                // The new password must be saved locally, otherwise reloginSavedUser would later
                // send the old one.
                if (result.getResponseInfo().getStatus() == 100) {
                    UserInfo info = ApplicationData.instance.getUserManager().getUserInfo();
                    info.setPassword(newPassword);
                    ApplicationData.instance.getUserManager().saveUserInfo(info);
                    return result;
                } else {
                    throw new ApiException(result.getResponseInfo());
                }
            }
        }.execute();
    }

    /**
     * Persists a login result with an explicit logged-in flag. checkLoginState passes false for
     * session-only users. Unlike applyLoginInfo it also sets isShowRegisterInfo.
     */
    public void saveLoginInfo(RegisterLoginInfo result, boolean isLogined) {
        ChapterDownloadUtils.saveTabInfo(result.getTabInfoList());
        // The flag goes in before saveUserInfo, so anything reacting to the saved user sees the
        // new state.
        ApplicationData.instance.getUserManager().setLoggedIn(isLogined);
        ApplicationData.instance.getUserManager().saveUserInfo(result.getUserInfo());
        EventBus.getDefault().post("event_show_newuserprivilege_resule_dialog");

        PrefUtil.putString("versionName", AppUtils.getVersionLabel());
        // Only this path writes isShowRegisterInfo. applyLoginInfo leaves it unchanged.
        PrefUtil.putBoolean("isShowRegisterInfo", true);
        PrefUtil.putBoolean("isRegister", true);
        TDWebView.refreshLoginState();
    }

    /**
     * Used by every interactive login and by relogin. It always marks the user logged in, saves
     * tab info and user info, and refreshes the web view's login state.
     */
    private void applyLoginInfo(RegisterLoginInfo result) {
        ChapterDownloadUtils.saveTabInfo(result.getTabInfoList());
        ApplicationData.instance.getUserManager().setLoggedIn(true);
        ApplicationData.instance.getUserManager().saveUserInfo(result.getUserInfo());
        EventBus.getDefault().post("event_show_newuserprivilege_resule_dialog");

        PrefUtil.putString("versionName", AppUtils.getVersionLabel());
        TDWebView.refreshLoginState();
        PrefUtil.putBoolean("isRegister", true);
    }

    /**
     * Shared tail of the interactive logins. It runs only after applyLoginInfo has stored the new
     * user.
     */
    private void refreshBookshelf(Activity activity) {
        BookShelfManager.getInstance().reload();
        Server.start(activity);
    }

    /**
     * 主界面启动时同步启动页logo、推送信息和朗读发音人
     */
    public void init(Activity activity) {
        fetchLoadingLogos();
        syncPushInfo(activity);
        syncSpeakers(activity);
    }

    /**
     * Runs on a plain Thread with no callback. It first deletes expired loading logos from disk,
     * then downloads missing ones and stores each logo's timing, link and id under keys prefixed
     * by the logo file name. Every failure, including a bad number in a time field, is only
     * logged, and the remaining logos are then skipped.
     */
    public void fetchLoadingLogos() {
        Thread thread = new Thread() {
            // Snapshot of the logo directory listing. It is kept current after deletions so
            // isLogoCached compares against files that still exist.
            private File[] logoFiles;
            private long nowMillis;
            @Override
            public void run() {
                try {
                    // The 152 retry happens before the status check, so a second failure falls
                    // through silently with no update.
                    LoadingLogoInfos result = api.fetchLoadingLogos();
                    if (result.getResponseInfo().getStatus() == 152) {
                        checkLoginOrThrow();
                        result = api.fetchLoadingLogos();
                    }
                    if (result.getResponseInfo().getStatus() == 100) {
                        // 删除过期logo
                        nowMillis = AppUtils.getCurrentTimeMillis();
                        // Expiry pass. A file whose stored stop time has passed is deleted
                        // together with its start, stop and display time keys.
                        File flloingFile = new File(AppPaths.getLoadingLogoPath());
                        if (flloingFile.exists()) {
                            logoFiles = flloingFile.listFiles();
                            if (logoFiles != null && logoFiles.length > 0) {
                                for (File file : logoFiles) {
                                    // The default is nowMillis, so a file with no stored stop time
                                    // compares now >= now and is deleted too. For example, a
                                    // leftover file the prefs never recorded is always removed.
                                    long logoName = PrefUtil.getLong(file.getName() + "loadingLogoStopTime",
                                            nowMillis);
                                    if (nowMillis >= logoName) {
                                        file.delete();
                                        PrefUtil.remove(file.getName() + "loadingLogoStartTime");
                                        PrefUtil.remove(file.getName() + "loadingLogoStopTime");
                                        PrefUtil.remove(file.getName() + "loadingLogoDisplayTime");
                                        // Re-lists the directory so logoFiles no longer names the
                                        // deleted file. The for-each keeps iterating the original
                                        // array, because reassigning the variable does not change
                                        // the loop source.
                                        logoFiles = flloingFile.listFiles();
                                    }
                                }
                            }
                        }
                        // 更新logo cache
                        for (LoadingLogoInfos.LoadingLogoInfo info : result.getInfos()) {
                            // Skips any server logo name whose resolved path would leave the logo
                            // directory, for example a name containing "../".
                            if (!isInsideDir(AppPaths.loadingLogoDir,
                                    new File(AppPaths.loadingLogoDir, info.getLogoName()))) {
                                continue;
                            }
                            // Downloads only names not found in the current listing, so a logo
                            // already on disk is not fetched again.
                            if (!isLogoCached(info)) {
                                ChapterDownloadUtils.downloadFile(info.getLogoUrl(), AppPaths.loadingLogoDir, info.getLogoName());
                            }
                            // Long.valueOf throws on a non-numeric time. That exception ends the
                            // whole run in the outer catch, leaving later logos unprocessed.
                            PrefUtil.putLong(info.getLogoName() + "loadingLogoStartTime",
                                    Long.valueOf(info.getLogoStartTime()).longValue());
                            PrefUtil.putLong(info.getLogoName() + "loadingLogoStopTime",
                                    Long.valueOf(info.getLogoStopTime()).longValue());
                            PrefUtil.putLong(info.getLogoName() + "loadingLogoDisplayTime",
                                    Long.valueOf(info.getLogoDisplayTime()).longValue());
                            PrefUtil.putString(info.getLogoName() + "loadingLogoVisitLink", info.getVisitLink());
                            PrefUtil.putString(info.getLogoName() + "loadingLogoId", info.getLogoId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns true when a still-existing file in the last listing has exactly the logo's
            // name. The hashCode comparison only short-cuts the equals check, so the result is the
            // same as equals alone.
            private boolean isLogoCached(LoadingLogoInfos.LoadingLogoInfo info) {
                String mLogoName = info.getLogoName();
                if (logoFiles != null && logoFiles.length > 0) {
                    String name;
                    for (File file2 : logoFiles) {
                        if (file2.exists()) {
                            name = file2.getName();
                            if (name.hashCode() == mLogoName.hashCode() && name.equals(mLogoName)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

        };
        // Fire-and-forget. Nothing joins or cancels this thread.
        thread.start();
    }

    @SuppressLint("NewApi")
    public void syncPushInfo(final Context context) {
        // Fetches push messages for the current username since the last seen public and private
        // push times. It saves the new times and interval, restarts Server when the interval
        // changes, and shows notifications on the UI thread only when a new time arrived.
        AsyncTask<String, Integer, PushInfoList> task = new AsyncTask<String, Integer, PushInfoList>() {
            @Override
            protected PushInfoList doInBackground(String... params) {
                // Stays 0 unless the server returned an interval. The finally block relies on
                // this, so early returns never restart Server.
                long spaceTime = 0;
                long oldspaceTime = 0;
                try {
                    // The previously stored interval in milliseconds, defaulting to 3600000 (one
                    // hour) when none was saved.
                    oldspaceTime = PrefUtil.getLong("pushTimeSpace", 3600000L);
                    String pushTimePublic = PrefUtil.getString("public");
                    String pushTimePrivate = PrefUtil.getString("private");
                    // The last public and private push times are sent back so the server can
                    // decide what is new.
                    PushInfoList result = api.fetchPushInfo(
                            ApplicationData.instance.getUserManager().getUserInfo().getUsername(),
                            pushTimePublic, pushTimePrivate);
                    // A null result or a non-100 status yields null, which handlePushInfo treats
                    // as nothing to show.
                    if (result == null) {
                        return null;
                    }
                    ResponseInfo info = result.getResponseInfo();
                    if (info.getStatus() == 152) {
                        checkLoginOrThrow();
                        info = result.getResponseInfo();
                    }
                    if (info.getStatus() != 100) {
                        return null;
                    }
                    String publicInfo = null;
                    String privateInfo = null;
                    // Only "public" and "private" entries update the saved times. Other push types
                    // are ignored, and empty times never overwrite a saved one.
                    for (int i = 0; i < result.getPushInfoList().size(); i++) {
                        PushInfo pushinfo = (PushInfo) result.getPushInfoList().get(i);
                        if (pushinfo.getPushType().equals("public")) {
                            publicInfo = pushinfo.getPushTime();
                            if (publicInfo != null && publicInfo.length() > 0) {
                                PrefUtil.putString("public", publicInfo);
                            }
                        } else if (pushinfo.getPushType().equals("private")) {
                            privateInfo = pushinfo.getPushTime();
                            if (privateInfo != null && privateInfo.length() > 0) {
                                PrefUtil.putString("private", privateInfo);
                            }
                        }
                    }
                    // 启动推送服务
                    spaceTime = result.getPushSpaceTime();
                    // A zero interval from the server leaves the stored interval as it was.
                    if (0 != spaceTime) {
                        PrefUtil.putLong("pushTimeSpace", spaceTime);
                    }
                    // The result is passed on only when at least one non-empty push time was
                    // received; otherwise null is returned.
                    if (publicInfo != null && publicInfo.length() > 0) {
                        return result;
                    }
                    if (privateInfo != null && privateInfo.length() > 0) {
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Restarts Server only when both intervals are known and differ. For example,
                    // stored 3600000 and received 1800000 gives Server.start(context, 1800000,
                    // 1800000), while receiving 3600000 again does nothing.
                    if (0 != spaceTime && 0 != oldspaceTime && spaceTime != oldspaceTime) {
                        // 推送时间间隔有变化时
                        Server.start(context, spaceTime, spaceTime);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(PushInfoList result) {
                // onPostExecute runs on the UI thread, so showing notifications there is allowed.
                handlePushInfo(result);
            }

            @Override
            protected void onPreExecute() {
            }

            protected void handlePushInfo(PushInfoList result) {
                if (result != null) {
                    try {
                        boolean isPushActivityOn = PrefUtil.getBoolean("isPushActivityOnKey",
                                PrefUtil.defaultPushActivityOn.booleanValue());
                        // Both the global push switch and the activity-push switch must be on.
                        // Each defaults to the matching PrefUtil constant.
                        if (PrefUtil.getBoolean("isPushOnKey", PrefUtil.defaultPushOn.booleanValue()) && isPushActivityOn) {
                            AppDialogUtil.showPushNotifications(context, result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Before Honeycomb, execute() is used. From Honeycomb on, the app's own executor is used,
        // because AsyncTask.execute runs tasks one at a time there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(ApplicationData.instance.getExecutor());
        }
    }

    /**
     * Shorthand for checkUpdateWithCallback with no callback.
     */
    public void checkUpdate(Activity activity, boolean isAutoCheck) {
        checkUpdateWithCallback(activity, isAutoCheck, null);
    }

    /**
     * Checks for a new app version. It decides between an install dialog and an update dialog,
     * queues a background download when needed, and on automatic checks limits dialogs to one per
     * day and three per version unless the update is forced.
     */
    public void checkUpdateWithCallback(final Activity activity, final boolean isAutoCheck, final CallBackInterface callback) {
        boolean bNeedShowProgress;
        // A null activity (background check) never asks for the progress display. Otherwise only
        // manual checks (isAutoCheck false) do.
        if (null == activity) {
            bNeedShowProgress = false;
        } else {
            bNeedShowProgress = !isAutoCheck;
        }
        new RequestTask<UpdateInfo>(activity, api,
                AppUtils.getStringRes(R.string.bgservice_check_version_update), bNeedShowProgress, true, false) {
            @Override
            public UpdateInfo load() throws Exception {
                // The last-update preferences are written only for a non-null response, whatever
                // its status.
                UpdateInfo info = api.fetchUpdateInfo();
                if (info != null) {
                    PrefUtil.putString("lastUpdateTime", AppUtils.getNowSeconds());
                    PrefUtil.putBoolean("lastUpdateIsForce", info.isForceUpdate());
                    PrefUtil.putString("lastUpdateInfo", info.getUpdateInfo());
                    PrefUtil.putString("lastUpdateVersion", AppUtils.getVersionLabel());
                }
                return info;
            }

            @Override
            public void onError(Exception ex) {
                // Errors are silent for automatic checks. Manual checks get the base RequestTask
                // error handling.
                if (!isAutoCheck) {
                    super.onError(ex);
                }
            }

            @Override
            public void onSuccess(UpdateInfo result) {
                // The callback always runs before any dialog logic, with null when no response was
                // received.
                if (result == null) {
                    if (null != callback) {
                        callback.callBack(null);
                    }
                    return;
                }

                if (null != callback) {
                    callback.callBack(result);
                }

                // Dialogs appear only for status 100 with a non-empty update version.
                if (result.getResponseInfo().getStatus() == 100 &&
                        result.getUpdateVersion() != null && result.getUpdateVersion().length() > 0) {
                    // Broadcasts the new version string under message code 0x3001 to EventBus
                    // subscribers.
                    EventMessage msg = new EventMessage(0x3001, result.getUpdateVersion());
                    EventBus.getDefault().post(msg);
                    boolean isAutoDownload = PrefUtil.getBoolean("isautodownload", true);
                    // The download source and MD5 come from UpdateInfo's static getters, not from
                    // the result instance.
                    DownloadTask downTask = new DownloadTask();
                    downTask.setUrl(UpdateInfo.getSrc());
                    downTask.setCancelled(true);
                    downTask.setMd5(UpdateInfo.getMD5());
                    // isValid picks the branch: when true, the install dialog is shown with the
                    // task's target file path; when false, the download is queued and the update
                    // dialog is shown.
                    if (downTask.isValid()) {
                        // Per-day flag: the key includes today's compact date, so it resets each
                        // day without any cleanup.
                        boolean bIsFirstToday = PrefUtil.getBoolean("installDialogshowtoday" + AppUtils.getTodayDateCompact(), false);
                        // Per-version install dialog counter. For example, version "2.1" reads the
                        // key "2.1installDialogTime".
                        int ShowTime = PrefUtil.getInt(result.getUpdateVersion() + "installDialogTime");
                        if (isAutoCheck) {
                            // Example: not forced, not yet shown today and ShowTime 2 gives a
                            // show, and the counter becomes 3. On later days 3 < 3 fails, so only
                            // a forced update shows it again.
                            if (result.isForceUpdate() || (!bIsFirstToday && ShowTime < 3)) {
                                // mainPopupAllowed is a static gate shared with the main activity,
                                // and it is cleared after each dialog so only one popup shows at a
                                // time.
                                if (TDMainActivity.mainPopupAllowed) {
                                    UpdateManager updateManager = new UpdateManager();
                                    updateManager.showInstallDialog(activity, result, downTask.getTargetFile().getAbsolutePath());

                                    // The today flag and counter are updated only when the dialog
                                    // was actually shown, so a blocked popup does not use up a
                                    // showing.
                                    PrefUtil.putBoolean("installDialogshowtoday" + AppUtils.getTodayDateCompact(), true);
                                    PrefUtil.putInt(result.getUpdateVersion() + "installDialogTime", ShowTime + 1);
                                    TDMainActivity.mainPopupAllowed = false;
                                }
                            }
                        } else if (null != activity) {
                            // Manual checks show the dialog every time and touch neither the daily
                            // flag nor the counter.
                            UpdateManager updateManager = new UpdateManager();
                            updateManager.showInstallDialog(activity, result, downTask.getTargetFile().getAbsolutePath());
                            TDMainActivity.mainPopupAllowed = false;
                        }
                    } else {
                        // The automatic download setting defaults to true, and the task is queued
                        // at priority 2 on the app event bus.
                        if (isAutoDownload) {
                            downTask.setPriority(2);
                            AppEventBus.getInstance().addTask(downTask);
                        }
                        // With no activity the download may still be queued, but no dialog can be
                        // shown.
                        if (null == activity)
                            return;
                        boolean bIsFirstToday = PrefUtil.getBoolean("updateDialogshowtoday" + AppUtils.getTodayDateCompact(), false);
                        // The update dialog's counter key is the bare version string, separate
                        // from the install dialog's key.
                        int ShowTime = PrefUtil.getInt(result.getUpdateVersion());
                        // Same limit as the install branch: forced, or not shown today and fewer
                        // than 3 showings.
                        if (isAutoCheck) {
                            if (result.isForceUpdate() || (!bIsFirstToday && ShowTime < 3)) {
                                if (TDMainActivity.mainPopupAllowed) {
                                    UpdateManager updateManager = new UpdateManager();
                                    updateManager.showUpdateDialog(activity, result);
                                    PrefUtil.putBoolean("updateDialogshowtoday" + AppUtils.getTodayDateCompact(), true);
                                    PrefUtil.putInt(result.getUpdateVersion(), ShowTime + 1);
                                    TDMainActivity.mainPopupAllowed = false;
                                }
                            }
                        } else {
                            // Manual check: shows the update dialog without any limit.
                            UpdateManager updateManager = new UpdateManager();
                            updateManager.showUpdateDialog(activity, result);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Quiet version of the update check. Any exception inside load is logged and yields null, and
     * the callback, if given, receives the UpdateInfo only for status 100 and null otherwise.
     */
    public void requestUpdateInfo(final Activity activity, final CallBackInterface callback) {
        new RequestTask<UpdateInfo>(activity) {
            @Override
            public UpdateInfo load() throws Exception {
                UpdateInfo result = null;
                // A null response makes the isForceUpdate call throw. That exception is caught
                // here, so the last-update prefs are left unchanged and null is returned.
                try {
                    result = api.fetchUpdateInfo();
                    PrefUtil.putString("lastUpdateTime", AppUtils.getNowSeconds());
                    PrefUtil.putBoolean("lastUpdateIsForce", result.isForceUpdate());
                    PrefUtil.putString("lastUpdateInfo", result.getUpdateInfo());
                    PrefUtil.putString("lastUpdateVersion", AppUtils.getVersionLabel());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onSuccess(UpdateInfo result) {
                if (null != callback) {
                    // callback is optional. Without one, the fetched result is just dropped.
                    if (result == null || result.getResponseInfo().getStatus() != 100) {
                        callback.callBack(null);
                    } else {
                        callback.callBack(result);
                    }
                }

            }
        }.execute();
    }

    /**
     * Looks up a book's cover page URL, stores it in the shelf table and passes it to the callback
     * as the result object.
     */
    public void fetchCoverUrl(final Activity activity, final String bookId, final LoginCallback callback) {
        new RequestTask<String>(activity, api, "正在获取封面页地址...", true, true, false) {
            @Override
            public String load() throws Exception {
                // Follows the one-retry pattern after a 152 status.
                BookInfo result = api.fetchBookInfo(bookId);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.fetchBookInfo(bookId);
                }
                String coverUrl = null;
                if (result.getResponseInfo().getStatus() == 100) {
                    coverUrl = result.getBookCoverPageUrl();
                }
                // The shelf row is updated even when the status was not 100, in which case its
                // cover page URL is set to null.
                new BookShelfDao().updateBookCoverPageUrl(bookId, coverUrl);
                return coverUrl;
            }

            @Override
            public void onSuccess(String result) {
                callback.onResult(result);
            }
        }.execute();
    }

    /**
     * Adds a book to the shelf on the server, downloads its cover, moves it to the top of the
     * local shelf, and toasts. isSilent is passed straight into the RequestTask constructor and
     * also chooses the toast below.
     */
    public void addBookToShelf(final Activity activity, String bookId, final boolean isSilent, final CallBackInterface callback) {
        String dialogText = AppUtils.getStringRes(R.string.book_add_bookshelf);
        new RequestTask<BookInfo>(activity, api, dialogText, isSilent, true, false) {
            @Override
            public BookInfo load() throws Exception {
                BookInfo bookInfo = api.addBookToShelf(bookId);
                if (bookInfo.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    bookInfo = api.addBookToShelf(bookId);
                }
                // Any non-100 status ends the task with an ApiException before the local shelf is
                // touched.
                if (bookInfo.getResponseInfo().getStatus() != 100) {
                    throw new ApiException(bookInfo.getResponseInfo());
                }
                if (bookInfo != null) {
                    try {
                        // Cover download and reordering are best-effort. Failures are logged and
                        // the book info is still returned.
                        String coverUrl = bookInfo.getBookCoverPicUrl();
                        String coverName = "";
                        // The file name is the text after the last "/", for example
                        // "a/b/cover.jpg" gives "cover.jpg".
                        String fileNmae = coverUrl.substring(coverUrl.lastIndexOf("/") + 1, coverUrl.length());
                        if (!TextUtils.isEmpty(fileNmae)) {
                            // Strips the extension only when the dot is not the first character.
                            // "cover.jpg" becomes "cover", while ".jpg" is kept whole.
                            if (fileNmae.indexOf(".") > 0) {
                                coverName = fileNmae.substring(0,
                                        fileNmae.lastIndexOf("."));
                            } else {
                                coverName = fileNmae;
                            }
                            try {
                                // Downloads only when the derived name stays inside the cover
                                // directory after path resolution.
                                if (isInsideDir(AppPaths.coverDir, new File(AppPaths.coverDir, coverName))) {
                                    ChapterDownloadUtils.downloadFile(coverUrl, AppPaths.coverDir, coverName);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Runs even when the cover name was empty, so the book is still moved to
                        // the top without a cover file.
                        BookShelfManager.getInstance().moveBookToTop(bookInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return bookInfo;
            }

            @Override
            public void onSuccess(BookInfo result) {
                try {
                    // Silent add: shows the short success toast and sets the static flag.
                    if (isSilent) {
                        bookAddedFlag = true;
                        AppUtils.showResToastShort(R.string.book_add_bookshelf_success, false);
                    } else {
                        // Named toast, for example "<book name>" followed by the add-success text,
                        // shown only when no silent add set the flag.
                        if (!bookAddedFlag) {
                            AppUtils.showToast("" + result.getBookName() + ""
                                            + activity.getString(R.string.book_shelf_add_success),
                                    false
                            );
                        }
                        // Always cleared after a non-silent add, so the suppression covers a
                        // single call.
                        bookAddedFlag = false;
                    }
                    if (callback != null) {
                        callback.callBack(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Calls the same add-to-shelf endpoint without touching local state, and its result is
     * discarded.
     */
    public void refreshBookInfo(final Activity activity, final String bookId) {
        new RequestTask<BookInfo>(activity, api, "", false, true, false) {

            @Override
            public BookInfo load() throws Exception {
                // Uses the one-retry pattern after 152. No status check follows, so other statuses
                // are not errors here.
                BookInfo bookInfo = api.addBookToShelf(bookId);
                if (bookInfo.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    bookInfo = api.addBookToShelf(bookId);
                }
                return bookInfo;
            }

            @Override
            public void onSuccess(BookInfo result) {
            }

        }.execute();
    }

    /**
     * Asks the server which shelf books have more chapters than the local copies. It records the
     * updates in the shared UpdateWarnInfo and in prefs, stores or clears the current promotion,
     * and reports the count and promotion through two callbacks.
     */
    @SuppressWarnings("unchecked")
    public void checkBookUpdates(final Activity activity, final CallBackInterface updateCallback,
                                 final CallBackInterface promCallback) {
        new RequestTask<Integer>(activity) {
            // Written in load() and read in onSuccess, so the promotion found by this run reaches
            // promCallback.
            Promotions promInfo = null;
            @Override
            public Integer load() {
                try {
                    BookShelfDao bookShelfDao = new BookShelfDao();
                    List<BookInfo> bookShelfs = bookShelfDao.getAllBooks();
                    // Book ids are joined with a trailing "|". For example, shelf books 12 and 34
                    // give "12|34|", and an empty shelf gives "".
                    StringBuffer bookList = new StringBuffer("");
                    if (bookShelfs != null && bookShelfs.size() > 0) {
                        for (int i = 0; i < bookShelfs.size(); i++) {
                            bookList.append(bookShelfs.get(i).getBookId()
                                    + "|");
                        }
                    }
                    // Uses the one-retry pattern after 152, checking getRespInfo rather than
                    // getResponseInfo.
                    BookInfoList bookInfoList = api.fetchBookUpdates(bookList.toString());
                    if (bookInfoList.getRespInfo().getStatus() == 152) {
                        checkLoginOrThrow();
                        bookInfoList = api.fetchBookUpdates(bookList.toString());
                    }
                    if (bookInfoList.getRespInfo().getStatus() == 100) {
                        // Only status 100 updates anything. Every other path returns 0.
                        List<BookInfo> Booklist = bookInfoList.getList();
                        // UpdateWarnInfo is a shared observable held by ApplicationData. Its maps
                        // are replaced on every run, so results never pile up across checks.
                        UpdateWarnInfo attached = ApplicationData.getUpdateWarnInfo();
                        // Synchronized maps, because observers notified from this worker thread
                        // may read them from other threads.
                        attached.isUpdateList = Collections
                                .synchronizedMap(new HashMap<String, Boolean>());
                        attached.updateBookInfo = Collections
                                .synchronizedMap(new HashMap<String, BookInfo>());
                        // Set to true before the matching loop. The break below stops scanning the
                        // local list for the current server book once isUpdate is false.
                        attached.isUpdate = true;
                        if (Booklist != null) {
                            // Fresh query for the comparison, independent of the list used to
                            // build the request.
                            List<BookInfo> allBook = bookShelfDao.getAllBooks();
                            for (int i = 0; i < Booklist.size(); i++) {
                                BookInfo singleInfo = Booklist.get(i);
                                String singleBookId = singleInfo.getBookId();
                                // Nested scan: every server book is compared with every local book
                                // by id.
                                for (int ii = 0; ii < allBook.size(); ii++) {
                                    BookInfo singleinfo2 = allBook.get(ii);
                                    if (singleBookId.equals(singleinfo2.getBookId())) {
                                        if (!attached.isUpdate)
                                            break;
                                        int totalSize = singleInfo.getChapterTotalSize();
                                        if (attached.isUpdateList != null) {
                                            // Every matched book gets an entry: true when the
                                            // server's chapter total is larger, false otherwise.
                                            attached.isUpdateList.put(
                                                    singleBookId,
                                                    totalSize > singleinfo2
                                                            .getChapterTotalSize());
                                            // Example: local total 100 and server total 105 gives
                                            // true, so observers receive the book id and the
                                            // updated info is stored.
                                            if (totalSize > singleinfo2
                                                    .getChapterTotalSize()) {
                                                attached.setChanged();
                                                attached.notifyObservers(singleinfo2
                                                        .getBookId());
                                                // Updates only the in-memory local BookInfo. No DAO
                                                // write happens here.
                                                singleinfo2.setBookTotalSize(singleInfo
                                                        .getChapterTotalSize());
                                                attached.updateBookInfo.put(
                                                        singleBookId, singleInfo);
                                                // Per-book pref flag so the shelf can mark the book
                                                // as updated later.
                                                PrefUtil.setBookUpdated(singleBookId,
                                                        true);
                                            }
                                        }
                                    }
                                }
                            }
                            // Verbose log of the whole update map under the "Update" tag.
                            Log.v("Update",
                                    "attached.isUpdateList=" + attached.isUpdateList);
                        }
                        // A present promotion overwrites the three promotion prefs. A missing one
                        // resets them to empty strings below.
                        promInfo = bookInfoList.getPromotions();
                        if (promInfo != null) {
                            HashMap<String, String> PromPrefsMapNew = new HashMap<String, String>();
                            PromPrefsMapNew.put("promotionsId", promInfo.getId());
                            PromPrefsMapNew.put("promotionsMessage",
                                    promInfo.getMessage());
                            PromPrefsMapNew.put("promotionsLink",
                                    promInfo.getPromotionsLink());
                            PrefUtil.putStrings(PromPrefsMapNew);
                        } else {
                            HashMap<String, String> PromPrefsMapNew = new HashMap<String, String>();
                            PromPrefsMapNew.put("promotionsId", "");
                            PromPrefsMapNew.put("promotionsMessage", "");
                            PromPrefsMapNew.put("promotionsLink", "");
                            PrefUtil.putStrings(PromPrefsMapNew);
                        }
                        // The return value is the number of books with more chapters on the
                        // server, so 0 means no updates.
                        return attached.updateBookInfo.size();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on any non-100 status or exception, so those cases look the same as no
                // updates.
                return 0;
            }

            @Override
            public void onSuccess(Integer result) {
                // updateCallback must be non-null whenever at least one book was updated.
                if (result > 0) {
                    // 成功返回
                    updateCallback.callBack(result);
                }
                // promCallback must be non-null whenever a promotion was returned.
                if(null != promInfo) {
                	// 公告成功返回
                	promCallback.callBack(promInfo);
                }
            }
        }.execute();
    }

    /**
     * Shorthand for loadBookDirectoryWithAd without a DirectoryCacheLoader.
     */
    public void loadBookDirectory(final Activity activity, boolean isSilent, final String bookId,
                                  final boolean isFixed, final LoginCallback callback) {
        loadBookDirectoryWithAd(activity, isSilent, bookId, isFixed, callback, null);
    }

    /**
     * Fetches a book's chapter list, hands it to an open BookActivity, and returns it through the
     * callback, with null for empty or failed results. When offline, a locally saved directory
     * file turns the error into a null result.
     */
    public void loadBookDirectoryWithAd(final Activity activity, boolean isSilent, final String bookId,
                                        final boolean isFixed, final LoginCallback callback, final DirectoryCacheLoader useAdInfo) {
        // The progress text is read from the activity only when one is given. Otherwise an empty
        // string is passed.
        RequestTask<BookDirectoryList> task = new RequestTask<BookDirectoryList>(activity, api,
                activity != null ? activity.getString(R.string.menu_book_directory_getting) : "", isSilent, true, false) {
            @Override
            public BookDirectoryList load() throws OfflineException {
                try {
                    // The second argument is whether the device has a network connection. The 152
                    // retry below passes hasSession() in that position.
                    BookDirectoryList result = api.fetchDirectory(bookId,
                            AppUtils.getNetworkInfo().isConnectToNetwork(), isFixed);
                    if (result.getRespInfo().getStatus() == 152) {
                        checkLoginOrThrow();
                        result = api.fetchDirectory(bookId, hasSession(), isFixed);
                    }
                    if (result.getRespInfo().getStatus() == 100) {
                        try {
                            // An empty or missing chapter list counts as no result, not as an
                            // error.
                            if (result.getList() == null || result.getList().size() <= 0) {
                                return null;
                            }
                            // Pushes the directory straight into the running reader, if one
                            // exists, before the callback runs.
                            if (BookActivity.getInstance() != null) {
                                BookActivity.getInstance().setDirectoryList(result);
                            }
                            return result;
                        } catch (NullPointerException ex) {
                            return null;
                        }
                    }
                } catch (OfflineException ex) {
                    // The offline error is rethrown only when the book folder has no saved
                    // directory file, whose name is the MD5 of "directorys". With that file
                    // present, load returns null and onSuccess gives the callback null.
                    if (!FileUtil.exists(AppPaths.getBookDir() + bookId + "/",
                            AppUtils.md5("directorys"))) {
                        throw ex;// 没有找到本地文件
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for non-100 statuses and for logged exceptions other than
                // OfflineException.
                return null;
            }

            // The callback hears null before the base error handling runs.
            @Override
            public void onError(Exception ex) {
                if (callback != null) {
                    callback.onResult(null);
                }
                super.onError(ex);
            }

            // onSuccess also receives null results, so both branches re-check the list.
            @Override
            public void onSuccess(BookDirectoryList result) {
                // The DirectoryCacheLoader refreshes only for a non-empty list.
                if (useAdInfo != null && result != null &&
                        result.getList() != null && result.getList().size() > 0) {
                    useAdInfo.refreshDirectory(bookId);
                }
                if (callback != null) {
                    // The callback receives either a non-empty directory list or null, never an
                    // empty list.
                    if (result != null && result.getList() != null && result.getList().size() > 0) {
                        callback.onResult(result);
                    } else {
                        callback.onResult(null);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * 对书籍评论
     */
    public void addComment(final Activity activity, final String bookId, final String content, final CallBackInterface callback) {
        // Posts a comment on a book. On success the callback receives null; on status 142 it
        // receives the returned BookCommentInfo, taken from the exception extra, after the server
        // message is toasted.
        new RequestTask<BookCommentInfo>(activity, api, activity.getString(R.string.menu_book_comment_ing2),
                true, true, false) {
            @Override
            public BookCommentInfo load() throws Exception {
                BookCommentInfo result = api.commentOnBook(bookId, content);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.commentOnBook(bookId, content);
                }
                // A non-100 result is thrown with the result object attached as the extra, so
                // onError can recover it.
                if (result.getResponseInfo().getStatus() == 100) {
                    return result;
                } else {
                    // The attached result is what onError casts back to BookCommentInfo for status
                    // 142.
                    throw new ApiException(result.getResponseInfo(), result);
                }
            }

            @Override
            public void onSuccess(BookCommentInfo result) {
                AppUtils.showToast(activity.getString(R.string.menu_book_comment_success), false);
                if (callback != null) {
                    callback.callBack(null);
                }
            }

            @Override
            public void onError(Exception ex) {
                // Only an ApiException with status 142 is handled here. Every other error goes to
                // RequestTask's default handling.
                if (ex instanceof ApiException) {
                    ApiException apiEx = (ApiException) ex;
                    // The server's message is shown with the second toast flag set to true, unlike
                    // the success toast.
                    if (142 == apiEx.getResponseInfo().getStatus()) {
                        AppUtils.showToast(apiEx.getResponseInfo().getMessage(), true);
                        // The cast is valid because load attaches the result itself as the extra.
                        BookCommentInfo result = (BookCommentInfo) apiEx.getExtra();
                        if (callback != null) {
                            callback.callBack(result);
                        }
                    } else {
                        super.onError(ex);
                    }
                } else {
                    super.onError(ex);
                }
            }
        }.execute();
    }

    public void replyComment(final Activity activity, final String bookId, final String tokenId,
                               final String content, final CallBackInterface callback) {
        new RequestTask<BookCommentChildInfo>(activity, api, activity.getString(R.string.menu_book_comment_ing2), true, true, false) {
            @Override
            public BookCommentChildInfo load() throws Exception {
                BookCommentChildInfo result = api.replyToComment(bookId, tokenId, content);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.replyToComment(bookId, tokenId, content);
                }
                if (result.getResponseInfo().getStatus() == 100) {
                    return result;
                } else {
                    throw new ApiException(result.getResponseInfo(), result);
                }
            }

            @Override
            public void onSuccess(BookCommentChildInfo result) {
                AppUtils.showToast(activity.getString(R.string.menu_book_comment_success), false);
                if (callback != null) {
                    callback.callBack(null);
                }
            }

            @Override
            public void onError(Exception ex) {
                if (ex instanceof ApiException) {
                    ApiException apiEx = (ApiException) ex;
                    if (142 == apiEx.getResponseInfo().getStatus()) {
                        AppUtils.showToast(apiEx.getResponseInfo().getMessage(), true);
                        if (callback != null) {
                            BookCommentChildInfo result = (BookCommentChildInfo) apiEx.getExtra();
                            callback.callBack(result);
                        }
                    } else {
                        super.onError(ex);
                    }
                } else {
                    super.onError(ex);
                }
            }
        }.execute();
    }

    /**
     * Merges the server's text-to-speech speaker list with the local table. Download state is
     * carried over, vanished speakers are removed unless downloaded, and the merged list is saved.
     * Errors are only logged.
     */
    public void syncSpeakers(final Activity activity) {
        new RequestTask<SpeakerResponseInfo>(activity, api, "", false, false, false) {
            @Override
            public SpeakerResponseInfo load() throws Exception {
                try {
                    SpeakerResponseInfo result = api.fetchSpeakers();
                    if (result.getResponseInfo().getStatus() == 152) {
                        checkLoginOrThrow();
                        result = api.fetchSpeakers();
                    }
                    // Only status 100 touches the table. Otherwise null is returned.
                    if (result.getResponseInfo().getStatus() == 100) {
                        SpeakerDao dao = new SpeakerDao();
                        List<SpeakerInfo> localInfos = dao.queryAll();
                        // With an empty local table the server list is saved unchanged.
                        if (null == localInfos || localInfos.size() == 0) {
                            dao.saveSpeakers(result.getSpeakerInfoList());
                        } else {
                            // The server list is edited in place and then saved as the merged
                            // result.
                            List<SpeakerInfo> newInfos = result.getSpeakerInfoList();
                            for (int i = 0; i < localInfos.size(); i++) {
                                SpeakerInfo localInfo = localInfos.get(i);
                                boolean isFound = false;
                                for (int ii = 0; ii < newInfos.size(); ii++) {
                                    SpeakerInfo newInfo = newInfos.get(ii);
                                    // Matching is by ID. Each local speaker matches at most one
                                    // server entry because of the break.
                                    if (localInfo.getID().equals(newInfo.getID())) {
                                        newInfo.setDownload(localInfo.isDownload());
                                        newInfo.setPercent(localInfo.getPercent());
                                        newInfos.set(ii, newInfo);
                                        isFound = true;
                                        break;
                                    }
                                }
                                // Example: local speakers A (downloaded) and B (not downloaded),
                                // server has only C. B is deleted, A is appended, and C plus A are
                                // saved.
                                if (!isFound) {
                                    // Keeping downloaded speakers that the server no longer lists
                                    // protects files already on the device.
                                    if (!localInfo.isDownload()) {
                                        dao.delete(localInfo.getID());
                                    } else {
                                        newInfos.add(localInfo);
                                    }
                                }
                            }
                            // Saved after the loop so the added local entries are included.
                            dao.saveSpeakers(newInfos);
                        }
                        return result;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public void onSuccess(SpeakerResponseInfo result) {
            }
        }.execute();
    }

    /**
     * Main chapter loader for the reader. It resolves neighbouring chapters from the local DB,
     * requests the chapter text, clears the book's cache when local ids disagree with the server,
     * downloads the text through the CDN fallback chain plus its ad files, updates the chapter and
     * ad records, and hands the response to the activity.
     */
    public void loadChapterText(final BookActivity activity, final BookInfo bookInfo,
                                final ChapterInfo chapterInfo, final boolean isFinishActivity, final boolean isNextChapter,
                                final boolean ishandPay, final boolean isFixed) {
        // isFinishActivity is passed as the last constructor argument.
        new RequestTask<TextResponseInfo>(activity, api,
                activity.getString(R.string.book_activity_readding), true, true, isFinishActivity) {
            @Override
            public TextResponseInfo load() throws Exception {
                // 设置线程的请求参数
                GetTextInfo textInfo = new GetTextInfo();
                // The request parameters are stored on the activity before any network call, so
                // subscribeChapter and purchaseChapter can later rebuild the same request from
                // getTextInfo().
                textInfo.setBookInfo(bookInfo);
                textInfo.setChapterInfo(chapterInfo);
                textInfo.setComposeDir(ishandPay);
                textInfo.setIsNextChapter(isNextChapter);
                textInfo.setIsFinishActivity(isFinishActivity);
                // Must happen first: later reloads read the book, chapter and flags from this
                // object.
                activity.setTextInfo(textInfo);
                // 获取相邻章节ID
                ChapterDao chapterDao = new ChapterDao();
                // Looks up chapters numbered one below, equal to and one above the requested
                // number in the local table. Any of them may be null.
                ChapterInfo preChapter = chapterDao.getChapter(bookInfo.getBookId(),
                        chapterInfo.getChapterNum() - 1);
                ChapterInfo currentChapter = chapterDao.getChapter(bookInfo.getBookId(),
                        chapterInfo.getChapterNum());
                ChapterInfo nextChapter = chapterDao.getChapter(bookInfo.getBookId(),
                        chapterInfo.getChapterNum() + 1);
                //补完chapterid
                if((chapterInfo.getChapterId() == null || chapterInfo.getChapterId().length() <= 0)
                        && currentChapter != null) {
                    // A missing chapter id is filled in from the local row with the same number,
                    // so the server receives an id when one is known.
                    chapterInfo.setChapterId(currentChapter.getChapterId());
                }
                // 前章节id 当前id 后章节id 都没有的时候默认是从第一章开始,设为空
                String prevID = "";
                // The neighbour sent to the server depends on direction. Reading forward sends the
                // previous chapter, and reading backward sends the next chapter. For example,
                // going back from chapter 5 sends chapter 6's id and the number 6. With no such
                // neighbour, "" and 0 are sent.
                int preTextID = 0;
                if (isNextChapter) {
                    if (null != preChapter) {
                        prevID = preChapter.getChapterId();
                        preTextID = preChapter.getChapterNum();
                    }
                } else {
                    if (null != nextChapter) {
                        prevID = nextChapter.getChapterId();
                        preTextID = nextChapter.getChapterNum();
                    }
                }
                // Ad id and counter come from the ad table for the book's two ad types. Both types
                // must be non-empty, otherwise "" and 0 are sent.
                String AdID = "";
                int Num = 0;
                if (null != bookInfo.getADType1() && bookInfo.getADType1().length() > 0 &&
                        null != bookInfo.getADType2() && bookInfo.getADType2().length() > 0) {
                    AdTableDao ad = new AdTableDao();
                    ADInfo Adinfo = ad.queryAd(bookInfo.getADType1(), bookInfo.getADType2());
                    if (null != Adinfo) {
                        AdID = Adinfo.getID();
                        Num = Adinfo.getNum();
                    }
                }
                // The same request is repeated once after a 152 status and a login check.
                TextResponseInfo textResult = api.fetchChapterText(bookInfo.getBookId(),
                        chapterInfo.getChapterNum(), chapterInfo.getChapterId(),
                        chapterInfo.getChapterOffset(), isNextChapter, preTextID, prevID, bookInfo.getADType1(),
                        bookInfo.getADType2(), Num, AdID, isFixed);
                if (textResult.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    textResult = api.fetchChapterText(bookInfo.getBookId(),
                            chapterInfo.getChapterNum(), chapterInfo.getChapterId(),
                            chapterInfo.getChapterOffset(), isNextChapter, preTextID, prevID, bookInfo.getADType1(),
                            bookInfo.getADType2(), Num, AdID, isFixed);
                }
                // Everything up to the status switch runs only for status 100.
                if (textResult.getResponseInfo().getStatus() == 100) {
                    boolean isDel = false;
                    // Chapter number 0 skips the consistency checks entirely.
                    if (0 != chapterInfo.getChapterNum()) {
                        // With a local row, a different chapter number from the server, or a
                        // different non-empty id for the same number, marks the cache stale.
                        if (null != currentChapter) {
                            String tempID = currentChapter.getChapterId();
                            // Example: local chapter 7 has id X and the server returns chapter 7
                            // with id Y, so isDel becomes true. A server answer for chapter 8 also
                            // sets it.
                            if (currentChapter.getChapterNum() == textResult.getChapterInfo()
                                    .getChapterNum()) {
                                if (null != tempID && tempID.length() > 0
                                        && !tempID.equals(textResult.getChapterInfo().getChapterId())) {
                                    isDel = true;
                                }
                            } else {
                                isDel = true;
                            }
                        } else {
                            // With no local row, the request's own chapter id and number are
                            // compared the same way.
                            String tempID = chapterInfo.getChapterId();
                            if (chapterInfo.getChapterNum() == textResult.getChapterInfo()
                                    .getChapterNum()) {
                                if (null != tempID && tempID.length() > 0
                                        && !tempID.equals(textResult.getChapterInfo().getChapterId())) {
                                    isDel = true;
                                }
                            } else {
                                isDel = true;
                            }
                        }
                        // The neighbour ids are compared only when the current chapter matched.
                        // Any non-empty local id that differs from the server's sets isDel.
                        if (!isDel && null != preChapter) {
                            String tempID = preChapter.getChapterId();
                            if (null != tempID && tempID.length() > 0
                                    && !tempID.equals(textResult.getPreChapterID())) {
                                isDel = true;
                            }
                        }
                        if (!isDel && null != nextChapter) {
                            String tempID = nextChapter.getChapterId();
                            if (null != tempID && tempID.length() > 0
                                    && !tempID.equals(textResult.getNextChapterID())) {
                                isDel = true;
                            }
                        }
                    }
                    // A stale cache drops the book's folders under both the SD and data roots, and
                    // then its chapter rows, before the new text is stored.
                    if (isDel) {// 删除本地缓存，继续加载
                        // The book id comes from the server's response, so each folder path is
                        // checked with isInsideDir before deletion.
                        String delBookId = textResult.getBookInfo().getBookId();
                        if (isInsideDir(AppPaths.sdRoot + AppPaths.bookDir,
                                new File(AppPaths.sdRoot + AppPaths.bookDir + delBookId))) {
                            FileUtil.deleteFile(AppPaths.sdRoot + AppPaths.bookDir + delBookId);
                        }
                        if (isInsideDir(AppPaths.dataRoot + AppPaths.bookDir,
                                new File(AppPaths.dataRoot + AppPaths.bookDir + delBookId))) {
                            FileUtil.deleteFile(AppPaths.dataRoot + AppPaths.bookDir + delBookId);
                        }
                        // Clears the chapter rows so the neighbour lookups on later loads start
                        // fresh.
                        chapterDao.deleteBook(textResult.getBookInfo().getBookId());
                    }
                    // 加载文件
                    String url = textResult.getChapterInfo().getChapterUrl();
                    // The CDN source carries the backup hosts for this URL. loadChapterFromCdn
                    // consumes them one at a time when downloads fail.
                    ChapterCacheManager.CdnSource cdnSource = ChapterCacheManager.getInstance().getCdnSource(url, activity);
                    // Any exception other than the three it rethrows ends in either a successful
                    // backup download or a ChapterLoadException, which aborts load.
                    loadChapterFromCdn(textResult, cdnSource, url);
                    // 加载书的开头广告
                    try {
                        // The chapter's leading ad file is saved as bookId_chapterNum_p.TDAZ in
                        // the book folder. Failures are logged and do not stop the chapter.
                        String lastChapterEnd = textResult.getChapterPreAdURL();
                        if (lastChapterEnd != null && lastChapterEnd.length() > 0
                                && isChapterPathValid(textResult)) {
                            ChapterDownloadUtils.downloadFile(lastChapterEnd, AppPaths.bookDir
                                            + textResult.getBookInfo().getBookId() + "/",
                                    textResult.getBookInfo().getBookId() + "_" + textResult.getChapterInfo()
                                            .getChapterNum() + "_p.TDAZ");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // 加载书的末尾广告
                    try {
                        // Same for the trailing ad, saved with the _e.TDAZ suffix.
                        String lastChapterEnd = textResult.getChapterEndAdURL();
                        if (lastChapterEnd != null && lastChapterEnd.length() > 0
                                && isChapterPathValid(textResult)) {
                            ChapterDownloadUtils.downloadFile(lastChapterEnd, AppPaths.bookDir
                                            + textResult.getBookInfo().getBookId() + "/",
                                    textResult.getBookInfo().getBookId() + "_" + textResult.getChapterInfo()
                                            .getChapterNum() + "_e.TDAZ");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // 保存章节缓存记录
                    ChapterDao chapterTableDao = new ChapterDao();
                    // Saves the server's version of this chapter to the local table so the next
                    // load's neighbour checks use it.
                    List<ChapterInfo> chapterList = new ArrayList<ChapterInfo>();
                    chapterList.add(textResult.getChapterInfo());
                    chapterTableDao.saveChapters(chapterList, true);
                    // 保存广告缓存记录
                    String ADType1 = textResult.getBookInfo().getADType1();
                    String ADType2 = textResult.getBookInfo().getADType2();
                    // The ad record is updated only when the response's book has both ad types.
                    if (null != ADType1 && ADType1.length() > 0 &&
                            null != ADType2 && ADType2.length() > 0) {
                        AdTableDao ad = new AdTableDao();
                        ADInfo adinfo = ad.queryAd(ADType1, ADType2);
                        // A missing record is created for this type pair with a count of 0 before
                        // the increment below.
                        if (null == adinfo) {
                            adinfo = new ADInfo();
                            adinfo.setType1(ADType1);
                            adinfo.setType2(ADType2);
                        }
                        // A non-empty ad id from the server replaces the stored id.
                        if (null != textResult.getAdID() && textResult.getAdID().length() > 0) {
                            adinfo.setID(textResult.getAdID());
                        }
                        // When the response says to clear ads, the counter returns to 0. Otherwise
                        // it grows by one per chapter loaded. This counter is sent as Num on the
                        // next request.
                        if (textResult.getIsCleanAD()) {
                            adinfo.setNum(0);
                        } else {
                            adinfo.setNum(adinfo.getNum() + 1);
                        }
                        ad.saveAd(adinfo);
                    }
                }
                // For statuses other than 100 and 149 the caller's book and chapter are put on the
                // response, so later handlers always have them.
                if (100 != textResult.getResponseInfo().getStatus() &&
                        149 != textResult.getResponseInfo().getStatus()) {// 保证异常中也有书籍信息
                    textResult.setBookInfo(bookInfo);
                    textResult.setChapterInfo(chapterInfo);
                }
                // Statuses 100, 104, 140, 120 and 121 are returned normally, and 149 is patched.
                // Every other status throws an ApiException.
                switch (textResult.getResponseInfo().getStatus()) {
                    case 100:
                    case 104:
                    case 140:
                    case 120:
                    case 121:
                        break;
                    // The position of default among the labels does not affect matching, so 149
                    // still reaches its own case.
                    default:
                        throw new ApiException(textResult.getResponseInfo());
                    // Status 149 rebuilds the response around the caller's BookInfo. The
                    // response's name and chapter total are used only where the caller's are
                    // missing.
                    case 149:
                        //重新组装章节信息
                        textInfo.setComposeDir(false);
                        // An empty book name is replaced by the server's.
                        if(TextUtils.isEmpty(bookInfo.getBookName())) {
                            bookInfo.setBookName(textResult.getBookInfo().getBookName());
                        }
                        // A total of zero or less is replaced by the server's total.
                        if(bookInfo.getChapterTotalSize() <= 0) {
                            bookInfo.setChapterTotalSize(textResult.getBookInfo().getChapterTotalSize());
                        }
                        textResult.setBookInfo(bookInfo);
                        textResult.getChapterInfo().setBookID(bookInfo.getBookId());
                        break;
                }

                // The folder id always comes from the caller's BookInfo, because the server's book
                // info does not carry it.
                textResult.getBookInfo().setFolderId(bookInfo.getFolderId());
                return textResult;
            }

            // The error path stops auto-scrolling and any speech, then either shows an offline
            // chapter, keeps the current page, or falls back to the default error handling.
            @Override
            public void onError(Exception ex) {
                // Broadcast string event that cancels automatic page flipping.
                EventBus.getDefault().post("event_upanddown_cancleauto");

                if(activity.isSpeaking()) {
                    activity.stopSpeech(true);
                }

                // Offline: a response with no status, the caller's book and chapter type 3 goes to
                // the activity, which renders the offline case.
                if (ex instanceof OfflineException) {
                    //离线模式处理
                    TextResponseInfo info = new TextResponseInfo();
                    info.setResponseInfo(null);
                    info.setBookInfo(bookInfo);
                    chapterInfo.setChapterType(3);
                    chapterInfo.setBookID(bookInfo.getBookId());
                    info.setChapterInfo(chapterInfo);
                    activity.handleChapterResponse(info, false);
                } else {
                    // When a chapter is already on screen, the page is redrawn with the same book
                    // instead of showing an error.
                    if (activity.isChapterLoaded()) {
                        //缓冲处理
                        activity.getReaderSession().setBookInfo(bookInfo);
                        activity.refreshPage(true);
                    } else {
                        // Only when nothing is loaded yet does RequestTask's default error
                        // handling run.
                        super.onError(ex);
                    }
                }
            }

            // A null result is ignored.
            @Override
            public void onSuccess(TextResponseInfo result) {
                if (result != null) {
                    // For chapter 0 the caller's ChapterInfo replaces the server's before handing
                    // it on.
                    if (chapterInfo.getChapterNum() == 0) {
                        result.setChapterInfo(chapterInfo);
                    }
                    // The second argument forwards the chapter's flip-advert flag, which
                    // subscribeChapter clears before a reload.
                    activity.handleChapterResponse(result, chapterInfo == null ? false : chapterInfo.isFlipAdvert());
                }
            }
        }.execute();
    }

    /**
     * Downloads the chapter file from url. When that fails with a generic exception, it reports
     * the failure and retries through the next backup CDN host, recursing until a download
     * succeeds or the backups run out.
     */
    private void loadChapterFromCdn(TextResponseInfo textResult, ChapterCacheManager.CdnSource cdnSource, String url) throws Exception {
        // ChapterReadException, OfflineException and ContentException are rethrown untouched and
        // never trigger a backup retry.
        try {
            saveChapterFile(textResult, url);
        } catch (ChapterReadException ex) {
            throw ex;
        } catch (OfflineException ex) {
            throw ex;
        } catch (ContentException ex) {
            throw ex;
        } catch (Exception ex) {
            // No usable backup: the failure is reported with code 1 and wrapped in a
            // ChapterLoadException, which aborts the caller's load.
            if (null == cdnSource.backups || cdnSource.backups.size() == 0 || null == cdnSource.backups.get(0)) {
                ex.printStackTrace();
                reportLoadError(textResult, ex, 1);
                throw new ChapterLoadException(ex);
            } else {
                // A backup exists: the failure is reported with code 0 and retried through the
                // next host.
                reportLoadError(textResult, ex, 0);
                // Each retry removes one backup, so the recursion is bounded by the number of
                // backups. When the last one fails, the no-backup branch above runs.
                retryWithBackupCdn(cdnSource, textResult, url);
            }
        }
    }

    /**
     * Reports a chapter download failure to analytics and to the server, but only when the chapter
     * was already cached. For errCode 1 that cached copy is also dropped. Every exception raised
     * while reporting is swallowed.
     */
    private void reportLoadError(TextResponseInfo textResult, Exception ex, int errCode) {
        // A CdnUrlException comes from retryWithBackupCdn failing to build a URL, and it is never
        // reported.
        if (ex instanceof CdnUrlException) {
            // backup cdn all failed
            return;
        }
        try {
            // A failure without a message is not reported.
            String exMsg = ex.getMessage();
            if (TextUtils.isEmpty(exMsg)) {
                return;
            }
            String bookId = textResult.getBookInfo().getBookId();
            String chapterId = textResult.getChapterInfo().getChapterId();
            // The cache key is bookId_chapterId, for example "12_345".
            boolean isCached = ChapterCacheManager.getInstance().isChapterCached(bookId + "_" + chapterId);
            // isCached is read before the removal, so an errCode 1 failure on a cached chapter
            // both removes the cache and is still reported below.
            if ((errCode == 1) && isCached) {
                // 已缓存则删除缓存
                ChapterCacheManager.getInstance().removeChapterCache(bookId + "_" + chapterId);
            }
            // The report includes the message, the error code and the current time in
            // milliseconds.
            if (isCached) {
                // 仅在已缓存时上报
                MobclickAgent.reportError(ApplicationData.instance, exMsg + ", status: " + errCode + ", time: "
                        + AppUtils.getCurrentTimeMillis());
                reportReadError(bookId, chapterId, exMsg, errCode);
            }
        } catch (Exception e) {
            // 忽略上报异常
        }
    }

    /**
     * Builds the next URL from the first backup host and calls loadChapterFromCdn again. Any
     * failure while building the URL becomes a CdnUrlException.
     */
    private void retryWithBackupCdn(ChapterCacheManager.CdnSource cdnSource, TextResponseInfo textResult, String url) throws Exception {
        String newUrl;
        try {
            String cdnPath = "";
            // Always the first backup. It is removed below, so the next retry takes the one after
            // it.
            CdnBackupModel cdnBackup = cdnSource.backups.get(0);
            // The first retry has no prefix, so the path is taken from the parsed URL. Later
            // retries strip the previous backup host's prefix by length.
            if (null == cdnSource.prefix) {
                cdnPath = Uri.parse(url).getPath();
            } else {
                // Example: prefix "H" (the last backup host) and url "H/x/1.txt" gives "/x/1.txt".
                cdnPath = url.substring(cdnSource.prefix.length(),url.length());
            }
            // New URL = backup host + path. The query string is dropped on the first retry,
            // because Uri.getPath returns only the path.
            newUrl = cdnBackup.getCdnUrl() + cdnPath;
            // Removing the backup shrinks cdnSource.backups, which is what ends the recursion in
            // loadChapterFromCdn.
            cdnSource.backups.remove(cdnBackup);
            // Stores this host as the prefix so the next retry can cut it off the URL it builds.
            cdnSource.prefix = cdnBackup.getCdnUrl();
        } catch (Exception e) {
            // Thrown for any failure while building the URL. reportLoadError ignores this type.
            CdnUrlException ex = new CdnUrlException();
            throw ex;
        }
        loadChapterFromCdn(textResult, cdnSource, newUrl);
    }

    /**
     * Returns true only when target's canonical path lies under baseDir's canonical path.
     * Canonical paths resolve ".." and symlinks, and an IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File target) {
        try {
            // Both paths are made canonical, so the relative base strings from AppPaths compare
            // correctly against resolved targets.
            String base = new File(baseDir).getCanonicalPath();
            String path = target.getCanonicalPath();
            // A separator is appended to the base before startsWith. Otherwise base "/a/b" would
            // accept the sibling "/a/bc". The base directory itself is not accepted as inside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks that bookDir/bookId/bookId_chapterNum stays inside AppPaths.bookDir. A book id
     * containing "../" would fail this check.
     */
    private static boolean isChapterPathValid(TextResponseInfo textResult) {
        String bookId = textResult.getBookInfo().getBookId();
        return isInsideDir(AppPaths.bookDir, new File(AppPaths.bookDir + bookId + "/",
                bookId + "_" + textResult.getChapterInfo().getChapterNum()));
    }

    /**
     * Downloads the chapter text to bookDir/bookId/ as bookId_chapterNum, with no extension. An
     * invalid path raises an IOException, which loadChapterFromCdn treats like a download failure.
     */
    private void saveChapterFile(TextResponseInfo textResult, String url) throws Exception {
        if (!isChapterPathValid(textResult)) {
            throw new IOException("invalid chapter path");
        }
        ChapterDownloadUtils.downloadFile(url, AppPaths.bookDir
                        + textResult.getBookInfo().getBookId() + "/",
                textResult.getBookInfo().getBookId() + "_" + textResult.getChapterInfo()
                        .getChapterNum() + "");
    }

    /**
     * Sends a chapter error report with the phone number, the network type, the error message as
     * title and the code. Responses and failures are both ignored.
     */
    private void reportReadError(String bookId, String chapterId, String title, int errCode) {
        String phoneNumber = AppUtils.getAppPhoneNumber();
        // Network type 1 is reported as "wifi", and every other type as "other".
        String network = AppUtils.getNetworkInfo().getType() == 1 ? "wifi" : "other";
        // enqueue runs the request asynchronously, so reporting never blocks the caller's load.
        new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(ReportApi.class)
                .reportChapterError(bookId, chapterId, phoneNumber, network, title, String.valueOf(errCode))
                .enqueue(new Callback<RetrofitResult<Object>>() {
                    @Override
                    public void onResponse(Call<RetrofitResult<Object>> call, Response<RetrofitResult<Object>> response) {
                    }

                    @Override
                    public void onFailure(Call<RetrofitResult<Object>> call, Throwable t) {
                    }
                });
    }

    /**
     * Asks the server whether a locally known free chapter is readable. When the chapter is not
     * yet in the local table, it schedules one retry 5 seconds later. The callback receives the
     * ChapterCanRead with its ChapterInfo attached, or null.
     */
    public void loadFreeChapter(final BookInfo bookInfo, final int chapterNum,
                                final Handler handler, final boolean isDelay, final CallBackInterface callback) {
        // Built without an activity and started with start(true) rather than execute. It is kept
        // in the field so it can be cancelled.
        freeChapterTask = new RequestTask<ChapterCanRead>() {
            @Override
            public ChapterCanRead load() throws Exception {
                // The chapter must already be saved locally. Neither existence nor free status is
                // fetched here.
                ChapterInfo chapterInfo = new ChapterDao().getChapter(bookInfo.getBookId(), chapterNum);
                // The retry is scheduled only on the first attempt (isDelay false) and only when a
                // handler is given, so at most one delayed retry happens.
                if (chapterInfo == null && handler != null && !isDelay) {
                    // After 5000 ms the retry calls loadFreeChapter with isDelay true, which
                    // replaces freeChapterTask with a new task.
                    handler.postDelayed(() -> retryFreeChapter(bookInfo, chapterNum, handler, callback), 5000);
                }
                // Non-free chapters are never sent to the server, and load returns null for them.
                if (chapterInfo != null && chapterInfo.isFree()) {
                    ChapterCanRead result = api.fetchFreeChapter(bookInfo, chapterInfo);
                    // A response without response info counts as no result.
                    if (result != null && result.getResponseInfo() != null) {
                        result.setChapterInfo(chapterInfo);
                        return result;
                    }
                }
                return null;
            }

            // Kept as a separate method so the delayed lambda re-enters through the public
            // loadFreeChapter.
            private void retryFreeChapter(final BookInfo bookInfo, final int chapterNum, final Handler handler,
                                          final CallBackInterface callback) {
                loadFreeChapter(bookInfo, chapterNum, handler, true, callback);
            }

            @Override
            public void onSuccess(ChapterCanRead result) {
                callback.callBack(result);
            }

        };
        // callback must be non-null, because onSuccess calls it directly, even for null results.
        freeChapterTask.start(true);
    }

    /**
     * Cancels only the most recently started free-chapter task.
     */
    public void cancelFreeChapterLoad() {
        if (freeChapterTask != null) {
            freeChapterTask.cancel();
        }
    }

    /**
     * Checks a chapter's free-read state with a 3-second limit. The callback receives either the
     * result or null, and the timer, onError and onSuccess each skip the callback once timedOut is
     * set. When the server reports a new free end time, the chapter row is updated.
     */
    public void loadChapterReadable(final BookActivity activity, final BookInfo bookInfo, final ChapterInfo chapterInfo, final Handler handler, final CallBackInterface callback) {
        RequestTask<ChapterCanRead> task = new RequestTask<ChapterCanRead>(activity, api,
                activity.getString(R.string.book_activity_readding), false, false, false) {

            // Set by whichever of the timer, onError or onSuccess calls the callback first. The
            // others check it and skip.
            boolean timedOut;

            @Override
            public ChapterCanRead load() throws Exception {
                // Started at the beginning of load. If no answer has arrived 3000 ms later, the
                // session is cleared and the callback gets null.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!timedOut) {
                            // expire session
                            clearSession();
                            callback.callBack(null);
                            timedOut = true;
                        }
                    }
                }, 3000);
                // Status 152 gets one retry after a login check. A null result or missing response
                // info returns null.
                ChapterCanRead result = api.fetchFreeChapter(bookInfo, chapterInfo);
                if (result != null && result.getResponseInfo() != null) {
                    if (result.getResponseInfo().getStatus() == 152) {
                        checkLoginOrThrow();
                        result = api.fetchFreeChapter(bookInfo, chapterInfo);
                    }
                    if (result.getResponseInfo().getStatus() == 100) {
                        // The chapter row is rewritten only when the free end time changed, for
                        // example when the server extends the free period.
                        if (result.getFreeEndTime() != chapterInfo.getFreeEndTime()) {
                            chapterInfo.setFreeEndTime(result.getFreeEndTime());
                            List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
                            chapters.add(chapterInfo);
                            new ChapterDao().saveChapters(chapters, true);
                        }
                        return result;
                    }
                }
                return null;
            }

            @Override
            public void onError(Exception ex) {
                // An error after the timeout does not call the callback again.
                if (!timedOut) {
                    callback.callBack(null);
                    timedOut = true;
                }
            }

            @Override
            public void onSuccess(ChapterCanRead result) {
                // A null result never reaches the callback from here. Only the timer or an error
                // produces null.
                if (result != null && !timedOut) {
                    callback.callBack(result);
                    timedOut = true;
                }
            }

        };
        task.execute();
    }

    /**
     * Background preview of a chapter that only returns the response's BookInfo to the callback on
     * status 100. It sends the previous chapter as the neighbour, no ad id and an ad count of 0,
     * and writes nothing locally. The task's own result is always null.
     */
    public void prefetchChapter(final BookActivity activity, final BookInfo bookInfo, final ChapterInfo chapterInfo, final CallBackInterface callback) {
        new RequestTask<TextResponseInfo>(activity, api,
                activity.getString(R.string.book_activity_readding), false, false, false) {
            @Override
            public TextResponseInfo load() {
                try {
                    // 获取相邻章节ID
                    ChapterDao chapterDao = new ChapterDao();
                    ChapterInfo preChapter = chapterDao.getChapter(bookInfo.getBookId(),
                            chapterInfo.getChapterNum() - 1);
                    ChapterInfo currentChapter = chapterDao.getChapter(bookInfo.getBookId(),
                            chapterInfo.getChapterNum());
                    if( (chapterInfo.getChapterId() == null || chapterInfo.getChapterId().length() <= 0)
                            && currentChapter != null ) {
                        chapterInfo.setChapterId(currentChapter.getChapterId());
                    }
                    // 前章节id 当前id 后章节id 都没有的时候默认是从第一章开始,设为空
                    String prevID = "";
                    int preTextID = 0;
                    // Unlike loadChapterText, the previous chapter is always used, whatever the
                    // reading direction.
                    if (null != preChapter) {
                        prevID = preChapter.getChapterId();
                        preTextID = preChapter.getChapterNum();
                    }

                    // The fixed-price flag is read from prefs per book rather than passed in.
                    boolean isFixedPrice = PrefUtil.isFixedPrice(bookInfo.getBookId());
                    // No 152 retry is made here, so a 152 status simply means no callback.
                    TextResponseInfo textResult = api.fetchChapterPreview(
                            bookInfo.getBookId(), chapterInfo.getChapterNum(),
                            chapterInfo.getChapterId(), chapterInfo.getChapterOffset(),
                            preTextID, prevID, bookInfo.getADType1(), bookInfo.getADType2(), 0, "",
                            isFixedPrice);
                    // The callback runs on the worker thread inside load, and only for status 100
                    // with a non-null callback.
                    if ( textResult.getResponseInfo().getStatus() == 100 && callback != null ) {
                        if (null != textResult) {
                            callback.callBack(textResult.getBookInfo());
                        } else {
                            callback.callBack(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // onSuccess is empty, so returning null loses nothing.
                return null;
            }

            @Override
            public void onSuccess(TextResponseInfo result) {
            }
        }.execute();
    }

    /**
     * Loads a chapter for reading through the preview endpoint. It downloads the text and ads only
     * when local neighbour ids agree with the server, updates the chapter and ad records, and
     * passes the book info (or null) to the callback from the worker thread.
     */
    public void loadChapterForReading(final BookActivity activity, final BookInfo bookInfo, final ChapterInfo chapterInfo, final CallBackInterface callback) {
        // Returns before any work when the reader is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new RequestTask<TextResponseInfo>(activity, api,
                activity.getString(R.string.book_activity_readding), false, false, false) {
            @Override
            public TextResponseInfo load() {
                try {
                    // 获取相邻章节ID
                    ChapterDao chapterDao = new ChapterDao();
                    ChapterInfo preChapter = chapterDao.getChapter(bookInfo.getBookId(),
                            chapterInfo.getChapterNum() - 1);
                    ChapterInfo currentChapter = chapterDao.getChapter(bookInfo.getBookId(),
                            chapterInfo.getChapterNum());
                    ChapterInfo nextChapter = chapterDao.getChapter(bookInfo.getBookId(),
                            chapterInfo.getChapterNum() + 1);
                    if((chapterInfo.getChapterId() == null || chapterInfo.getChapterId().length() <= 0)
                            && currentChapter != null) {
                        chapterInfo.setChapterId(currentChapter.getChapterId());
                    }
                    // 前章节id 当前id 后章节id 都没有的时候默认是从第一章开始,设为空
                    String prevID = "";
                    int preTextID = 0;
                    // Only the previous chapter is sent as the neighbour, as in prefetchChapter.
                    if (null != preChapter) {
                        prevID = preChapter.getChapterId();
                        preTextID = preChapter.getChapterNum();
                    }
                    // Ad id and counter are read from the ad table as in loadChapterText, so the
                    // server sees the same ad state.
                    String AdID = "";
                    int Num = 0;
                    if (null != bookInfo.getADType1() && bookInfo.getADType1().length() > 0 &&
                            null != bookInfo.getADType2() && bookInfo.getADType2().length() > 0) {
                        AdTableDao ad = new AdTableDao();
                        ADInfo Adinfo = ad.queryAd(bookInfo.getADType1(), bookInfo.getADType2());
                        if (null != Adinfo) {
                            AdID = Adinfo.getID();
                            Num = Adinfo.getNum();
                        }
                    }
                    boolean isFixedPrice = PrefUtil.isFixedPrice(bookInfo.getBookId());
                    // The fixed-price flag comes from prefs for this book, and one retry follows a
                    // 152 status.
                    TextResponseInfo textResult = api.fetchChapterPreview(bookInfo.getBookId(),
                            chapterInfo.getChapterNum(), chapterInfo.getChapterId(),
                            chapterInfo.getChapterOffset(), preTextID, prevID, bookInfo.getADType1(),
                            bookInfo.getADType2(), Num, AdID, isFixedPrice);
                    if (textResult.getResponseInfo().getStatus() == 152) {
                        checkLoginOrThrow();
                        textResult = api.fetchChapterPreview(bookInfo.getBookId(),
                                chapterInfo.getChapterNum(), chapterInfo.getChapterId(),
                                chapterInfo.getChapterOffset(), preTextID, prevID, bookInfo.getADType1(),
                                bookInfo.getADType2(), Num, AdID, isFixedPrice);
                    }
                    // The same stale-data checks as loadChapterText run here, except there is no
                    // chapter-0 exemption.
                    if (textResult.getResponseInfo().getStatus() == 100) {
                        boolean isDel = false;
                        if (null != currentChapter) {
                            String tempID = currentChapter.getChapterId();
                            if (currentChapter.getChapterNum() == textResult.getChapterInfo()
                                    .getChapterNum()) {
                                if (null != tempID && tempID.length() > 0
                                        && !tempID.equals(textResult.getChapterInfo().getChapterId())) {
                                    isDel = true;
                                }
                            } else {
                                isDel = true;
                            }
                        } else {
                            String tempID = chapterInfo.getChapterId();
                            if (chapterInfo.getChapterNum() == textResult.getChapterInfo()
                                    .getChapterNum()) {
                                if (null != tempID && tempID.length() > 0
                                        && !tempID.equals(textResult.getChapterInfo().getChapterId())) {
                                    isDel = true;
                                }
                            } else {
                                isDel = true;
                            }
                        }
                        if (!isDel && null != preChapter) {
                            String tempID = preChapter.getChapterId();
                            if (null != tempID && tempID.length() > 0
                                    && !tempID.equals(textResult.getPreChapterID())) {
                                isDel = true;
                            }
                        }
                        if (!isDel && null != nextChapter) {
                            String tempID = nextChapter.getChapterId();
                            if (null != tempID && tempID.length() > 0
                                    && !tempID.equals(textResult.getNextChapterID())) {
                                isDel = true;
                            }
                        }
                        // On any mismatch the response is discarded and the callback gets null.
                        // Unlike loadChapterText, no cached files are deleted here.
                        if (isDel) {
                            //丢掉原先得到得内容
                            textResult = null;
                        } else {
                            // 加载文件
                            String url = textResult.getChapterInfo().getChapterUrl();
                            // Download failures that loadChapterFromCdn throws fall into the outer
                            // catch, and the callback then gets null.
                            ChapterCacheManager.CdnSource cdnSource = ChapterCacheManager.getInstance().getCdnSource(url, activity);
                            loadChapterFromCdn(textResult, cdnSource, url);
                            // 加载书的开头广告
                            try {
                                String lastChapterEnd = textResult.getChapterPreAdURL();
                                if (lastChapterEnd != null && lastChapterEnd.length() > 0
                                        && isChapterPathValid(textResult)) {
                                    ChapterDownloadUtils.downloadFile(lastChapterEnd,
                                            AppPaths.bookDir
                                                    + textResult.getBookInfo()
                                                    .getBookId() + "/", textResult
                                                    .getBookInfo().getBookId()
                                                    + "_"
                                                    + textResult.getChapterInfo()
                                                    .getChapterNum() + "_p.TDAZ"
                                    );
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // 加载书的末尾广告
                            try {
                                String lastChapterEnd = textResult.getChapterEndAdURL();
                                if (lastChapterEnd != null && lastChapterEnd.length() > 0
                                        && isChapterPathValid(textResult)) {
                                    ChapterDownloadUtils.downloadFile(lastChapterEnd,
                                            AppPaths.bookDir
                                                    + textResult.getBookInfo()
                                                    .getBookId() + "/", textResult
                                                    .getBookInfo().getBookId()
                                                    + "_"
                                                    + textResult.getChapterInfo()
                                                    .getChapterNum() + "_e.TDAZ"
                                    );
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // 保存章节缓存记录
                            ChapterDao chapterTableDao = new ChapterDao();
                            List<ChapterInfo> chapterList = new ArrayList<ChapterInfo>();
                            chapterList.add(textResult.getChapterInfo());
                            chapterTableDao.saveChapters(chapterList, true);
                            //保存广告缓存记录
                            String ADType1 = textResult.getBookInfo().getADType1();
                            String ADType2 = textResult.getBookInfo().getADType2();
                            if (null != ADType1 && ADType1.length() > 0 &&
                                    null != ADType2 && ADType2.length() > 0) {
                                AdTableDao ad = new AdTableDao();
                                ADInfo adinfo = ad.queryAd(ADType1, ADType2);
                                if (null == adinfo) {
                                    adinfo = new ADInfo();
                                    adinfo.setType1(ADType1);
                                    adinfo.setType2(ADType2);
                                }
                                if (null != textResult.getAdID() && textResult.getAdID().length() > 0) {
                                    adinfo.setID(textResult.getAdID());
                                }
                                // The ad counter is also mirrored into the returned BookInfo, so
                                // the callback sees the same Num the ad table now stores.
                                if (textResult.getIsCleanAD()) {
                                    adinfo.setNum(0);
                                    // Reset to 0 when the server asks to clear ads. Otherwise both
                                    // counters grow by one.
                                    textResult.getBookInfo().setNum(0);
                                } else {
                                    adinfo.setNum(adinfo.getNum() + 1);
                                    textResult.getBookInfo().setNum(textResult.getBookInfo().getNum() + 1);
                                }
                                ad.saveAd(adinfo);
                            }
                        }
                    } else {
                        textResult = null;
                    }
                    // The callback always runs once when given: book info on success, null for
                    // non-100 statuses or mismatches.
                    if (callback != null) {
                        if (textResult != null) {
                            callback.callBack(textResult.getBookInfo());
                        } else {
                            callback.callBack(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a ChapterLoadException from the CDN chain, reaches
                    // the callback as null.
                    if (callback != null) {
                        callback.callBack(null);
                    }
                }
                // Results go only through the callback. The task's own result is always null.
                return null;
            }

            @Override
            public void onSuccess(TextResponseInfo result) {
            }
        }.execute();
    }

    /**
     * Subscribes to a chapter or switches the book's order mode. On failure the recharge URL
     * travels with the ApiException. On success it toasts, tells the caller to close its popup,
     * optionally reloads the current chapter, and saves the book if it is not on the shelf.
     */
    public void subscribeChapter(final Activity activity, final String bookId, final String chapterId, final boolean isOrderChapter, final boolean isFixedPrice, final boolean isNeedReload, final CallBackInterface callback) {
        new RequestTask<SubscribeInfo>(activity, api, "", true,
                true, isFixedPrice) {
            @Override
            public SubscribeInfo load() throws Exception {
                // Uses the one-retry pattern after 152.
                SubscribeInfo result = api.subscribeChapter(bookId, chapterId, isOrderChapter);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.subscribeChapter(bookId, chapterId,
                            isOrderChapter);
                }
                // Any non-100 status throws, carrying getRechargeUrl as the extra for the error
                // handling.
                if (result.getResponseInfo().getStatus() != 100) {
                    throw new ApiException(result.getResponseInfo(), result.getRechargeUrl());
                }
                // The order mode pref is saved only after a successful subscription.
                PrefUtil.putOrderMode(bookId, isOrderChapter);
                return result;
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
            }

            @Override
            public void onSuccess(SubscribeInfo result) {
                // The server's tip text is shown as the success toast.
                AppUtils.showToast(result.getTip(), false);
                if (null != callback) {
                    callback.callBack(new String("close_popBrower"));
                }
                // The reload reuses the GetTextInfo that loadChapterText stored on the activity,
                // so the chapter opens with its original flags.
                if (isNeedReload && BookActivity.getInstance() != null
                        && !BookActivity.getInstance().isFinishing()) {
                    BookActivity theActivity = BookActivity.getInstance();
                    // The flip-advert flag is cleared so the reloaded chapter is not treated as an
                    // ad flip.
                    theActivity.getTextInfo().getChapterInfo().setFlipAdvert(false);
                    loadChapterText(theActivity, theActivity.getTextInfo().getBookInfo(),
                            theActivity.getTextInfo().getChapterInfo(), theActivity.getTextInfo().getIsFinishActivity(),
                            theActivity.getTextInfo().getIsNextChapter(), theActivity.getTextInfo().getComposeDir(),
                            PrefUtil.isFixedPrice(bookId));
                }
                // A book read without being on the shelf gets its progress saved and the shelf is
                // told to refresh.
                if (BookActivity.getInstance() != null && !BookActivity.getInstance().isBookOnShelf()) {
                    BookActivity.getInstance().saveBookProgress(true, true, true, true, bookId);
                    BookShelfManager.getInstance().notifyShelfChanged();
                }
            }
        }.execute();
    }

    /**
     * Buys a whole book, then toasts, tells the caller to close its popup and optionally reloads
     * the current chapter. callback must be non-null, because it is called without a check.
     */
    public void purchaseChapter(final Activity activity, final String bookId, final boolean isFixedPrice, final boolean isNeedReload, final CallBackInterface callback) {
        new RequestTask<SubscribeInfo>(activity, api, "", true,
                true, isFixedPrice) {

            @Override
            public SubscribeInfo load() throws Exception {
                SubscribeInfo result = api.fetchPurchaseInfo(bookId);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.fetchPurchaseInfo(bookId);
                }
                // Non-100 statuses throw with the recharge URL attached, as in subscribeChapter.
                if (result.getResponseInfo().getStatus() != 100) {
                    throw new ApiException(result.getResponseInfo(), result.getRechargeUrl());
                }
                return result;
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
            }

            @Override
            public void onSuccess(SubscribeInfo result) {
                AppUtils.showToast(result.getTip(), false);
                // The caller receives the string "close_popBrower" as its signal.
                callback.callBack(new String("close_popBrower"));
                if (isNeedReload && BookActivity.getInstance() != null
                        && !BookActivity.getInstance().isFinishing()) {
                    BookActivity theActivity = BookActivity.getInstance();
                    // The fixed-price flag is read again for the book in the reader session, and
                    // defaults to false when no session or book exists.
                    boolean isNowfixedPrice = false;
                    if (null != theActivity.getReaderSession()) {
                        BookInfo bookInfo = theActivity.getReaderSession().getBookInfo();
                        if (null != bookInfo) {
                            isNowfixedPrice = PrefUtil.isFixedPrice(bookInfo.getBookId());
                        }
                    }
                    // Reloads with the stored text request and the fixed-price flag just computed.
                    loadChapterText(theActivity, theActivity.getTextInfo().getBookInfo(),
                            theActivity.getTextInfo().getChapterInfo(), theActivity.getTextInfo().getIsFinishActivity(),
                            theActivity.getTextInfo().getIsNextChapter(), theActivity.getTextInfo().getComposeDir(),
                            isNowfixedPrice);
                }
            }
        }.execute();
    }

    /**
     * Fetches a book's cover info, downloads the cover, moves the book to the top of the shelf and
     * starts the book download. The ResponseInfo is then sent to handler as Message.obj.
     */
    public void downloadBookCover(final Activity activity, final String bookId, final Handler handler) {
        new RequestTask<SubscribeInfo>(activity, api, "", true, true, false) {
            @Override
            public SubscribeInfo load() throws Exception {
                SubscribeInfo result = api.fetchCoverInfo(bookId);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.fetchCoverInfo(bookId);
                }
                // Only status 100 downloads anything. Other statuses still reach onSuccess and the
                // handler.
                if (100 == result.getResponseInfo().getStatus()) {
                    String coverUrl = result.getBookInfo().getBookCoverPicUrl();
                    String coverName = "";
                    // The cover name is built as in addBookToShelf: the last path segment without
                    // its extension, unless the dot is the first character.
                    String fileNmae = coverUrl.substring(coverUrl.lastIndexOf("/") + 1, coverUrl.length());
                    if (!TextUtils.isEmpty(fileNmae)) {
                        // Example: "cover.jpg" is saved as "cover".
                        if (fileNmae.indexOf(".") > 0) {
                            coverName = fileNmae.substring(0, fileNmae.lastIndexOf("."));
                        } else {
                            coverName = fileNmae;
                        }
                        try {
                            // The download is skipped when the name would resolve outside the
                            // cover directory.
                            if (isInsideDir(AppPaths.coverDir, new File(AppPaths.coverDir, coverName))) {
                                ChapterDownloadUtils.downloadFile(coverUrl, AppPaths.coverDir, coverName);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The shelf move and the book download run even when no cover name could be
                    // derived.
                    BookShelfManager.getInstance().moveBookToTop(result.getBookInfo());
                    AppUtils.downloadBook(activity, bookId);
                }
                return result;
            }

            @Override
            public void onSuccess(SubscribeInfo result) {
                // Nothing is sent when there is no result or no response info. handler must be
                // non-null otherwise.
                if (null == result || null == result.getResponseInfo()) {
                    return;
                }
                // Message.obtain reuses a pooled Message, and only obj is set.
                Message handlerMsg = Message.obtain();
                handlerMsg.obj = result.getResponseInfo();
                handler.sendMessage(handlerMsg);
            }
        }.execute();
    }

    /**
     * Shorthand for payWithWeChat with useOrderId false, so the price string becomes the order
     * value.
     */
    public void payWithWeChatDefault(final Activity activity, final String bookId, final String chapterId, final String chapterPrice, final String chapterNo, final CallBackInterface callback) {
        payWithWeChat(activity, bookId, chapterId, chapterPrice, chapterNo, callback,false);
    }

    /**
     * Creates a WeChat order on the server and starts payment through the app's WeChat pay
     * manager. The order value is either the server order id or the given price, and chapterNo
     * travels as the pay extra.
     */
    public void payWithWeChat(final Activity activity, final String bookId, final String chapterId, final String chapterPrice, final String chapterNo, final CallBackInterface callback, final boolean useOrderId) {
        new RequestTask<WeChatPayInfo>(activity, api, AppUtils.getStringRes(R.string.recharge_loading),
                true, true, false) {
            @Override
            public WeChatPayInfo load() throws Exception {
                WeChatPayInfo result = api.createWeChatOrder(bookId, chapterId);
                if (result.getResponseInfo().getStatus() == 152) {
                    checkLoginOrThrow();
                    result = api.createWeChatOrder(bookId, chapterId);
                }
                // Non-100 statuses throw and go to onError.
                if (result.getResponseInfo().getStatus() == 100) {
                    return result;
                } else {
                    throw new ApiException(result.getResponseInfo());
                }
            }

            @Override
            public void onError(Exception ex) {
                // When offline, a no-network toast replaces the usual error handling.
                if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    AppUtils.showResToastShort(R.string.book_nonet_toptext, false);
                } else {
                    super.onError(ex);
                }
            }

            @Override
            public void onSuccess(WeChatPayInfo result) {
                // The callback is registered before payment starts, so the pay manager can report
                // the outcome to it.
                ApplicationData.instance.getWeChatPayManager().setCallback(callback);
                // useOrderId picks the order value: the server's order id when true, the caller's
                // price string when false.
                if ( useOrderId ) {
                    ApplicationData.instance.getWeChatPayManager().getPayHandler().setOrderValue(result.getOrderid());
                } else {
                    ApplicationData.instance.getWeChatPayManager().getPayHandler().setOrderValue(chapterPrice);
                }
                // The chapter number is attached so the payment result can be tied back to a
                // chapter.
                ApplicationData.instance.getWeChatPayManager().getPayHandler().setPayExtra(chapterNo);
                ApplicationData.instance.getWeChatPayManager().getPayHandler().startPay(activity, result);
            }
        }.execute();
    }

    /**
     * WeChat login or binding. The server login result is applied like the other logins, and the
     * callback receives it. When started from WXEntryActivity, that activity is finished on
     * success.
     */
    public void weChatLogin(final Activity activity, final String code,
                            final String openId, final String unionId, final String nickname,
                            final String headimgurl, final boolean isRec, final CallBackInterface callback, final String logintype) {
        String loadingMsg = "登录中，请稍候...";
        // True only when the caller is the WeChat entry activity. It is also passed as the last
        // constructor argument.
        boolean isWXLogin = (activity instanceof WXEntryActivity) ? true : false;
        // logintype "bind" only changes the progress text. The request itself is the same.
        if("bind".equals(logintype)) {
            loadingMsg = "绑定中，请稍候...";
        }
        // loadingMsg is chosen above and passed as the progress text.
        new RequestTask<RegisterLoginInfo>(activity, api, loadingMsg, true, true, isWXLogin) {

            // Copies of openId and unionId held as fields of the task and sent unchanged.
            String openIdValue = openId;
            String unionIdValue = unionId;

            @Override
            public RegisterLoginInfo load() throws Exception {
                // On status 100 this follows the same steps as loginWithCredentials: push alias,
                // optional profile screen, applyLoginInfo, shelf refresh and login event.
                RegisterLoginInfo result = api.weChatLogin(code, openIdValue, unionIdValue, nickname, headimgurl, isRec, logintype);
                if (result.getResponseInfo().getStatus() == 100) {
                    AppDialogUtil.bindPushAlias(result.getUserInfo().getUsername());
                    // 进行打开个人中心的操作
                    if ("unlogin_open_profile".equals(LoginActivity.unloginOpenProfile)
                            ) {
                        activity.startActivity(new Intent(activity,
                                UserProfileActivity.class
                        ));
                    }

                    applyLoginInfo(result);
                    refreshBookshelf(activity);
                    EventBus.getDefault().post("event_bind_login_refresh");
                }
                return result;
            }

            @Override
            public void onError(Exception ex) {
                // A TLS handshake failure and a JSON parse failure get their own toasts.
                // Everything else uses RequestTask's default error handling.
                if (ex instanceof SSLHandshakeException) {
                    AppUtils.showToast("微信网站证书出错", false);
                } else if (ex instanceof JSONException) {
                    AppUtils.showToast("", true);
                } else {
                    super.onError(ex);
                }
            }

            @Override
            public void onSuccess(RegisterLoginInfo result) {
                // The WeChat entry activity is closed before the result is examined, whatever the
                // result is.
                if (isWXLogin)
                    activity.finish();
                if (result == null) {
                    if("bind".equals(logintype)) {
                        AppUtils.showToast("", true);
                    } else {
                        AppUtils.showToast("", true);
                    }
                } else {
                    if (callback != null) {
                        callback.callBack(result);
                    }
                }
            }
        }.execute();
    }

    /**
     * Shorthand for sendVerifyCode with isFixedPrice false.
     */
    public void sendVerifyCodeDefault(final CallBackInterface callback, final Activity activity, final String phone, final String field,
                                      final String apiCode) {
        sendVerifyCode(callback, activity, phone, field, apiCode, false);
    }

    /**
     * Requests a verification code for phone and field. The callback receives the ResponseInfo.
     * callback must be non-null.
     */
    public void sendVerifyCode(final CallBackInterface callback, final Activity activity, final String phone, final String field,
                               final String apiCode, final boolean isFixedPrice) {
        new RequestTask<ResponseInfo>(activity, api, "", false, false, false) {
            @Override
            public ResponseInfo load() {
                // Exceptions are handed to the base onError from inside load, and load then
                // returns null.
                ResponseInfo info = null;
                try {
                    // isFixedPrice is sent to the API as well as being available to the task.
                    info = api.sendVerifyCode(phone, field, apiCode, isFixedPrice);
                } catch (Exception e) {
                    super.onError(e);
                }
                return info;
            }

            @Override
            public void onSuccess(ResponseInfo result) {
                callback.callBack(result);
            }
        }.execute();
    }

    /**
     * Binds a phone number with its code and password, then passes the BoundPhoneInfo to the
     * optional callback. Exceptions go to the base onError and load returns null.
     */
    public void bindPhone(final CallBackInterface callback, final Activity activity, final String hint, final String phone,
                          final String vCode, final String password, final String apiCode) {
        new RequestTask<BoundPhoneInfo>(activity, api, hint, true, true, false) {
            @Override
            public BoundPhoneInfo load() {
                BoundPhoneInfo info = null;
                try {
                    // hint is used only as the progress text in the constructor above.
                    info = api.bindPhone(phone, vCode, password, apiCode);
                } catch (Exception e) {
                    super.onError(e);
                }
                return info;
            }

            @Override
            public void onSuccess(BoundPhoneInfo result) {
                if (null != callback) {
                    callback.callBack(result);
                }
            }
        }.execute();
    }

    /**
     * Requests a phone code. callback must be non-null. Failures follow the same pattern: base
     * onError, then a null return.
     */
    public void sendPhoneCode(final CallBackInterface callback, final Activity activity, final String phone) {
        new RequestTask<ResponseInfo>(activity, api, "", true, true, false) {
            @Override
            public ResponseInfo load() throws Exception {
                ResponseInfo info = null;
                try {
                    info = api.sendPhoneCode(phone);
                } catch (Exception e) {
                    super.onError(e);
                }
                return info;
            }

            @Override
            public void onSuccess(ResponseInfo result) {
                callback.callBack(result);
            }
        }.execute();
    }

    /**
     * Phone login. On status 100 it follows the same steps as loginWithPassword, including storing
     * the password for reloginSavedUser. callback must be non-null.
     */
    public void loginWithPhone(final CallBackInterface callback, final Activity activity, final String phone, final String password, final String apiCode) {
        new RequestTask<RegisterLoginInfo>(activity, api, "", true, true, false) {
            @Override
            public RegisterLoginInfo load() throws Exception {
                RegisterLoginInfo result = null;
                try {
                    result = api.loginByPhone(phone, password, apiCode);
                    if (result.getResponseInfo().getStatus() == 100) {
                        AppDialogUtil.bindPushAlias(result.getUserInfo().getUsername());
                        // 进行打开个人中心的操作
                        if ("unlogin_open_profile".equals(LoginActivity.unloginOpenProfile)
                                ) {
                            activity.startActivity(new Intent(activity,
                                    UserProfileActivity.class
                            ));
                        }
                        // Stored before applyLoginInfo persists the user, as in loginWithPassword.
                        result.getUserInfo().setPassword(password);
                        applyLoginInfo(result);
                        refreshBookshelf(activity);
                        EventBus.getDefault().post("event_bind_login_refresh");
                    }
                } catch (Exception e) {
                    super.onError(e);
                }
                return result;
            }

            @Override
            public void onSuccess(RegisterLoginInfo result) {
                callback.callBack(result);
            }
        }.execute();
    }


    /**
     * Fetches the bottom operation data without an activity. Any exception yields null, which the
     * non-null callback receives.
     */
    public void fetchOperationBottom(final String params,
                                     final CallBackInterface callback) {
        // Constructed without an activity, so this task works without a screen.
        new RequestTask<OperationBottom>(api, false, false) {
            @Override
            public OperationBottom load() throws Exception {
                OperationBottom operationBottom = null;
                try {
                    // Every exception is swallowed, so the callback cannot tell a failure from an
                    // empty answer.
                    operationBottom = api.fetchOperationBottom(params);
                } catch (Exception e) {
                    operationBottom = null;
                }
                return operationBottom;
            }

            @Override
            public void onSuccess(OperationBottom result) {
                callback.callBack(result);
            }

        }.execute();
    }

    /**
     * Shorthand for requestBaseBeenWithRetry with isRecall false, so exceptions propagate to
     * RequestTask's error handling.
     */
    public void requestBaseBeen(final CallBackInterface callback,
                                final BaseBeen msgBeen,
                                final Activity activity, final String DialogString, final boolean isShowProcess,
                                final boolean isTopToast, final boolean isFixedPrice, boolean usePost) {
        requestBaseBeenWithRetry(callback, msgBeen, activity, DialogString,
                isShowProcess, isTopToast, isFixedPrice, usePost, false);
    }

    /**
     * Sends a generic BaseBeen request as POST or GET and passes whatever BaseBeen comes back to
     * the optional callback. Code 148 writes a payload from the message to disk. isRecall makes
     * exceptions return a result instead of failing the task.
     */
    public void requestBaseBeenWithRetry(final CallBackInterface callback,
                                         final BaseBeen msgBeen,
                                         final Activity activity, final String DialogString, final boolean isShowProcess,
                                         final boolean isTopToast, final boolean isFixedPrice, final boolean usePost,
                                         final boolean isRecall) {
        new RequestTask<BaseBeen>(activity, api,
                DialogString, isShowProcess, isTopToast,
                isFixedPrice) {

            @Override
            public BaseBeen load() throws Exception {
                // Starts as an empty BaseBeen, so with isRecall a failure before the response
                // returns this empty object rather than null.
                BaseBeen resultBeen = new BaseBeen();
                try {
                    // usePost picks postBaseBeen or getBaseBeen. Both take the same BaseBeen.
                    if (usePost) {
                        resultBeen = api.postBaseBeen(msgBeen);
                    } else {
                        resultBeen = api.getBaseBeen(msgBeen);
                    }
                    // Code 148 carries an encoded payload in its message. A separate ApiClient
                    // decodes it, and non-empty bytes are written under AppPaths.dataRoot through
                    // FileSaver.
                    if (resultBeen.getCode() == 148) {
                        try {
                            // A fresh client rather than the singleton, so decoding does not touch
                            // the shared client's state.
                            ApiClient tmpClient = new ApiClient();
                            // Decoding and writing failures are logged only, and the BaseBeen is
                            // still returned to the caller.
                            byte[] outFileContent = tmpClient.decodeMessage(resultBeen.getMessage());
                            if (outFileContent != null && outFileContent.length > 0) {
                                FileSaver.write(AppPaths.dataRoot, "", outFileContent);
                            }
                            // After a 148 response, ApplicationData.cachedData is cleared whenever
                            // it holds data.
                            if (ApplicationData.cachedData != null && ApplicationData.cachedData.length > 0) {
                                ApplicationData.cachedData = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Every response code is returned to the caller, which must check getCode
                    // itself.
                    if (isRecall) {
                        return resultBeen;
                    }
                    if (resultBeen.getCode() == 100) {
                        return resultBeen;
                    } else {
                        return resultBeen;
                    }
                } catch (Exception e) {
                    // With isRecall, exceptions are absorbed and the empty or partial BaseBeen
                    // goes to onSuccess. Without it, the exception is rethrown.
                    if (isRecall) {
                        return resultBeen;
                    } else {
                        throw e;
                    }

                }
            }

            @Override
            public void onSuccess(BaseBeen result) {
                if (callback != null) {
                    callback.callBack(result);
                }
            }
        }.execute();
    }

    /**
     * Uploads a file, then asks StatisticsReporter to upload if due, and passes the BaseBeen, or
     * null on any exception, to the callback. callback must be non-null.
     */
    public void uploadFile(final CallBackInterface callback,
                           final FileUploadBean fileOBJ,
                           final Activity activity, final String DialogString, final boolean isShowProcess,
                           final boolean isTopToast, final boolean isFixedPrice) {
        new RequestTask<BaseBeen>(activity, api,
                DialogString, isShowProcess, isTopToast,
                isFixedPrice) {

            @Override
            public BaseBeen load() throws Exception {
                BaseBeen resultBeen = new BaseBeen();
                try {
                    // Any response code is returned unchanged.
                    resultBeen = api.uploadFile(fileOBJ);
                    // Runs only after the file upload returned without throwing.
                    StatisticsReporter.getInstance().uploadIfDue();
                    if (resultBeen.getCode() == 100) {
                        return resultBeen;
                    } else {
                        return resultBeen;
                    }
                } catch (Exception ex) {
                    // Exceptions become null, so onSuccess passes null on to the callback.
                    return null;
                }
            }

            @Override
            public void onSuccess(BaseBeen result) {
                callback.callBack(result);
            }

        }.execute();
    }

    /**
     * Polls the server for a file upload's result. The BaseBeen, or null on any exception, goes to
     * the non-null callback.
     */
    public void fetchUploadResult(final CallBackInterface callback,
                                  final FileUploadBean fileOBJ,
                                  final Activity activity, final String DialogString, final boolean isShowProcess,
                                  final boolean isTopToast, final boolean isFixedPrice) {
        new RequestTask<BaseBeen>(activity, api,
                DialogString, isShowProcess, isTopToast,
                isFixedPrice) {

            @Override
            public BaseBeen load() throws Exception {
                BaseBeen resultBeen = new BaseBeen();
                try {
                    // Returned as is. Callers read the code themselves.
                    resultBeen = api.fetchUploadResult(fileOBJ);
                    return resultBeen;
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public void onSuccess(BaseBeen result) {
                callback.callBack(result);
            }

        }.execute();
    }

    /**
     * 发送是否开启推送
     */
    public void uploadPushSettings(Activity activity) {
        // Sends the push notification switches to the server as 1/0 flags and records "success" or
        // "failed" under the uploadBookUpdateInfo pref. With the global push switch off, the
        // shelf-update, activity, attendance and voucher flags are all 0.
        boolean isUploadOn = PrefUtil.getBoolean("isPushOnKey", PrefUtil.defaultPushOn.booleanValue());
        UploadBookUpdateInfo info = new UploadBookUpdateInfo();
        // Each switch is read with its PrefUtil default, so switches the user never touched still
        // send the default values.
        if (isUploadOn) {
            boolean isActivityOn = PrefUtil.getBoolean("isPushActivityOnKey", PrefUtil.defaultPushActivityOn.booleanValue());
            boolean isUpdateOn = PrefUtil.getBoolean("isPushBookShelfUpdateOnKey", PrefUtil.defaultPushShelfUpdateOn.booleanValue());
            boolean isUpdateOn_8_10 = PrefUtil.getBoolean("isPushBookShelfUpdateOnKey_8_10", PrefUtil.defaultPushUpdate8To10.booleanValue());
            boolean isUpdateOn_12_14 = PrefUtil.getBoolean("isPushBookShelfUpdateOnKey_12_14", PrefUtil.defaultPushUpdate12To14.booleanValue());
            boolean isUpdateOn_18_20 = PrefUtil.getBoolean("isPushBookShelfUpdateOnKey_18_20", PrefUtil.defaultPushUpdate18To20.booleanValue());
            boolean isSigninOn = PrefUtil.getBoolean("isPushCheckInOnKey", PrefUtil.defaultPushCheckInOn.booleanValue());
            boolean isVoucherOn = PrefUtil.getBoolean("", PrefUtil.defaultPushVoucherOn.booleanValue());
            // Each boolean maps to a flag: true gives 1 and false gives 0.
            if (isUpdateOn) {
                info.setBookUpdateFlag(1);
            } else {
                info.setBookUpdateFlag(0);
            }
            if (isUpdateOn_8_10) {
                info.setSendAt8(1);
            } else {
                info.setSendAt8(0);
            }
            if (isUpdateOn_12_14) {
                info.setSendAt12(1);
            } else {
                info.setSendAt12(0);
            }
            if (isUpdateOn_18_20) {
                info.setSendAt18(1);
            } else {
                info.setSendAt18(0);
            }
            if (isActivityOn) {
                info.setActivityFlag(1);
            } else {
                info.setActivityFlag(0);
            }
            if (isSigninOn) {
                info.setAttendanceFlag(1);
            } else {
                info.setAttendanceFlag(0);
            }
            if (isVoucherOn) {
                info.setTaquanExpireFlag(1);
            } else {
                info.setTaquanExpireFlag(0);
            }
        } else {
            // With push off, the three time-slot flags are not set at all, only the four main
            // flags.
            info.setBookUpdateFlag(0);
            info.setActivityFlag(0);
            info.setAttendanceFlag(0);
            info.setTaquanExpireFlag(0);
        }
        // Sent as GET with no progress text and isRecall true, so network failures reach the
        // callback as an empty BaseBeen instead of an error dialog.
        requestBaseBeenWithRetry(new CallBackInterface() {

            @Override
            public Object callBack(Object result) {
                // Anything that is not an UploadBookUpdateInfo, such as the empty BaseBeen from a
                // failure, is recorded as "failed".
                if (!(result instanceof UploadBookUpdateInfo)) {
                    PrefUtil.putString("uploadBookUpdateInfo", "failed");
                    return null;
                }
                UploadBookUpdateInfo uploadBookUpdateInfo = (UploadBookUpdateInfo) result;
                // Only code 100 is recorded as "success".
                if (uploadBookUpdateInfo != null && uploadBookUpdateInfo.getCode() == 100) {
                    PrefUtil.putString("uploadBookUpdateInfo", "success");

                } else {
                    PrefUtil.putString("uploadBookUpdateInfo", "failed");
                }
                return null;
            }
        }, info, activity, null, false, false,
                false, false, true);

    }
}
