/*
 * Static helpers that build and show the app's dialogs, send launch actions and push payloads to
 * the right screen, post system notifications, and run third-party login and push-alias binding.
 * Most dialog methods inflate a layout and hide or reveal reward rows by the amounts passed in.
 * They wire click listeners that dismiss the dialog and post EventBus strings, and some then size
 * the window after show(). Routing depends on the static TDMainActivity.activityDestroyed flag:
 * when the main screen is gone, the target becomes LoadingActivity carrying the action or URL. The
 * only shared static state in use is sNewUserDialog, which is reused across calls and cleared when
 * the dialog is canceled.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.update.LoginConfig;
import com.tallatix.android.component.log.behavior.BehaviorLogger;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChangePasswordInfo;
import com.tallatix.android.model.PushBookUpdateInfo;
import com.tallatix.android.model.PushInfo;
import com.tallatix.android.model.PushInfoList;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.model.json.result.CheckInGiftResult;
import com.tallatix.android.model.json.result.ExchangeGiftResult;
import com.tallatix.android.model.json.result.RankGrowthResultInfo;
import com.tallatix.android.model.json.result.TaskData;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.CommentActivity;
import com.tallatix.android.view.LoadingActivity;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.BoundPhoneActivity;
import com.tallatix.android.view.account.CheckInActivity;
import com.tallatix.android.view.account.CreditsActivity;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.account.LoginTipActivity;
import com.tallatix.android.view.account.RankActivity;
import com.tallatix.android.view.account.ReadLikeActivity;
import com.tallatix.android.view.account.RechargeMainActivity;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.account.UserProfileActivity;
import com.tallatix.android.view.account.UserSpaceActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.bookstore.yutang.YuTangActivity;
import com.tallatix.android.view.browser.PopBrowserActivity;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.android.view.dialog.RewardDialog;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import permissions.dispatcher.PermissionRequest;

/**
 * 任意Activity调用的Dialog
 */
public class AppDialogUtil {
    /**
     * 当前显示的dialog
     */
    private static BaseDialog sCurrentDialog;

    private static Dialog sPendingDialog;

    /**
     * Single new-user dialog kept across calls. Its cancel listener sets it back to null, so the
     * next showNewUserFreeReadingDialog call builds a fresh one against the caller's activity.
     */
    private static BaseDialog sNewUserDialog;

    /**
     * 任务说明dialog
     */
    public static void showTaskDesc(final TaskActivity activity, TaskData.Task task) {
        // Plain BaseDialog with no style argument. The finish condition is trimmed so leading or
        // trailing whitespace in the task data does not shift the text.
        final BaseDialog dialog = new BaseDialog(activity);
        View view = View.inflate(activity, R.layout.dialog_task_desc, null);
        TextView taskname = view.findViewById(R.id.tv_dialog_task_taskname);
        TextView desc = view.findViewById(R.id.tv_dialog_task_condition);
        taskname.setText(task.getTaskName());
        desc.setText(task.getFinishCondition().trim());
        ImageView cancle = view.findViewById(R.id.iv_dialog_task_cancel);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Back cancels the dialog and returns true, so the key is consumed and not also delivered
        // to the activity. Other keys fall through by returning false.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogINT, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogINT.cancel();
                    return true;
                }
                return false;
            }
        });
        dialog.setDialogView(view);
        dialog.show();
    }

    /**
     * 打开BookActivity
     *
     * @param activity         启动BookActivity的Activity
     * @param bookId           书籍Id
     * @param nowChapterNum    当前章节
     * @param nowChapterId     当前章节id
     * @param offset           阅读位置
     * @param totalChapterSize 总章节数
     * @param isFromDownErr
     */
    public static void openBookActivity(Activity activity, String bookId, int nowChapterNum, String nowChapterId,
                                        int offset, int totalChapterSize, boolean isFromDownErr) {
        // A shelf book that is flagged for serial download but has not finished downloading cannot
        // be opened: the method shows a toast and returns before touching any update state. A book
        // that is not on the shelf (null) skips this check.
        BookShelfDao dao = new BookShelfDao();
        BookInfo bookInfo = dao.getBookById(bookId);
        if (bookInfo != null && bookInfo.getSerialDownloadFlag() && !bookInfo.getDownloadFinishFlag()) {
            AppUtils.showToast(AppUtils.getStringRes(R.string.download_progressing), false);
            return;
        }

        // When the book has a pending update warning, its newer chapter total overrides the
        // caller's totalChapterSize. The warning is then cleared from both maps so the shelf stops
        // marking the book as updated. Example: the caller passes 120 and the pending info holds
        // 125, so 125 goes into the bundle.
        Map<String, BookInfo> updateBookInfo = ApplicationData.getUpdateWarnInfo().updateBookInfo;
        if (updateBookInfo != null && updateBookInfo.containsKey(bookId)) {
            BookInfo tempBookInfo = updateBookInfo.get(bookId);
            totalChapterSize = tempBookInfo.getChapterTotalSize();
            ApplicationData.getUpdateWarnInfo().isUpdateList.put(bookId, false);
            ApplicationData.getUpdateWarnInfo().updateBookInfo.remove(bookId);
        }
        // Cleared on every open that passes the download check, even when no update warning was
        // pending.
        PrefUtil.setBookUpdateFlag(bookId, false);
        // BookActivity reads these keys. Both the direct reopenFromBundle call and the "BookActivity"
        // intent extra carry this same bundle.
        Bundle bundle = new Bundle();
        bundle.putString("bookId", bookId);
        bundle.putInt("chapterNum", nowChapterNum);
        bundle.putString("chapterID", nowChapterId);
        bundle.putInt("offset", offset);
        bundle.putInt("chapterTotalSize", totalChapterSize);

        // Inside the reader, the existing BookActivity reloads from the bundle instead of stacking
        // a second reader on top of it.
        if (activity instanceof BookActivity) {
            BookActivity bookActivity = (BookActivity) activity;
            bookActivity.reopenFromBundle(bundle);
        } else {
            Intent intent = new Intent();
            intent.putExtra("BookActivity", bundle);
            intent.setClass(activity, BookActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * dialog是否正在显示
     */
    public static boolean isDialogShowing() {
        // True only when sCurrentDialog holds a dialog that is still on screen. A null field gives
        // false.
        if (sCurrentDialog != null && sCurrentDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * 重置成功
     */
    public static void showPasswordResetSuccess(final Activity activity, ChangePasswordInfo passwordInfo) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.reset_password_success_title);
        dialog.setMessage(R.string.reset_password_success_msg);
        // Left gravity keeps the multi-line success message aligned. The positive button leads to
        // phone binding and the negative button only closes the dialog.
        dialog.getMessageView().setGravity(Gravity.LEFT);
        dialog.setPositiveButton(R.string.reset_password_success_bunding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 绑定手机号
                Intent intent = new Intent(activity, BoundPhoneActivity.class);
                activity.startActivity(intent);
                // Starts the binding screen with the anim_popup_down_enter transition and no exit
                // animation, then closes this dialog.
                activity.overridePendingTransition(R.anim.anim_popup_down_enter, 0);
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.reset_password_success_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 未登录提醒
     */
    public static void showNotLoggedInDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle("风险提示！您还未登录墨阅账号");
        dialog.setMessage((CharSequence) "为避免您的信息和财产损失，建议先登录，登录后可享受更多特权和服务");
        // The title colour comes from an ARGB hex string and overrides the dialog's default title
        // colour.
        dialog.setTitleTextColor(Color.parseColor("#ffc83a44"));
        dialog.getMessageView().setGravity(Gravity.CENTER);
        dialog.setPositiveButton(R.string.login_im, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳到登陆界面
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                // The dialog is canceled right after the login screen starts, so it is not there
                // when the user returns from login.
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.reset_password_success_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 打开评论界面
     *
     * @param activity    当前Activity
     * @param bookId      书籍Id
     * @param callBackInt 评论界面的回调
     */
    public static void openCommentActivity(Activity activity, String bookId, CallBackInterface callBackInt) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("bookId", bookId);
        // Type 0 is used here, while openCommentReplyActivity uses type 2 and also adds
        // comment_id. The javadocs describe these as opening comments and replying to one.
        intent.putExtra("type", 0);
        // The callback object is stored in ApplicationData.callbackMap under the current time in
        // milliseconds, and only that long key goes into the intent as callbackkey. Two calls in
        // the same millisecond share a key, so the later callback replaces the earlier one.
        long key = System.currentTimeMillis();
        ApplicationData.instance.callbackMap.put(key, callBackInt);
        intent.putExtra("callbackkey", key);
        activity.startActivity(intent);
    }

    /**
     * 打开回复评论
     */
    public static void openCommentReplyActivity(Activity activity, String bookId, String commentID,
            CallBackInterface callBack) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("type", 2);
        // Uses the same callback storage as openCommentActivity, keyed by the current millisecond.
        long key = System.currentTimeMillis();
        ApplicationData.instance.callbackMap.put(key, callBack);
        intent.putExtra("callbackkey", key);
        intent.putExtra("comment_id", commentID);
        activity.startActivity(intent);
    }

    /**
     * 重置ApplicationData
     */
    public static void resetApplicationData(Activity activity) {
        // Delegates entirely to resetData on the shared ApplicationData instance.
        ApplicationData.instance.resetData();
    }

    /**
     * 输出系统菜单通知
     *
     * @param mcontext       上下文
     * @param pushInfoList   推送信息
     */
    public static void showPushNotifications(Context mcontext, PushInfoList pushInfoList) {

        // A holder whose inner list is null posts nothing.
        if (pushInfoList.getPushInfoList() == null)
            return;

        // Each entry becomes its own notification and uses 1001010 + i as both request code and
        // notification id, so the third entry (i = 2) uses 1001012. A later batch reuses the same
        // ids from index 0 and replaces the earlier notifications instead of adding to them.
        for (int i = 0; i < pushInfoList.getPushInfoList().size(); i++) {
            PushInfo pushInfo = (PushInfo) pushInfoList.getPushInfoList().get(i);
            // Entries with a null or empty push time are skipped, but i still advances, so each id
            // stays tied to the entry's position in the list.
            if (pushInfo.getPushTime() == null)
                continue;
            if (pushInfo.getPushTime().length() <= 0)
                continue;
            /* 获取NotificationManager实例 */
            NotificationManager mNotificationManager = (NotificationManager) mcontext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            /* 声明将要触发的Activity实例intent */
            Intent intent = new Intent(mcontext, LoadingActivity.class);
            // Default target when there is no URL: LoadingActivity with FLAG_ACTIVITY_CLEAR_TOP.
            // The URL branches below build new Intent objects, and those do not carry this flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundleService = new Bundle();

            String pushUrl = pushInfo.getPushUrl();
            if (pushUrl != null && pushUrl.length() > 0) {
                // While the main screen is alive, the URL opens directly in PopBrowserActivity as
                // the url extra. Otherwise LoadingActivity receives the OPEN_BROWSER action with
                // the URL as its data, so the app starts up before the page is shown.
                if (!TDMainActivity.activityDestroyed) {
                    // 跳转POP
                    intent = new Intent(mcontext, PopBrowserActivity.class);
                    Bundle bundlsUrl = new Bundle();
                    bundlsUrl.putString("url", pushUrl);
                    intent.putExtras(bundlsUrl);
                } else {
                    // 跳转LoadingActivity
                    intent = new Intent(mcontext, LoadingActivity.class);
                    intent.setAction("com.tallatix.android.OPEN_BROWSER");
                    intent.setData(Uri.parse(pushUrl));
                }
            }

            // The ServiceBundle extra is added to whichever intent was chosen and is always empty
            // here.
            intent.putExtra("ServiceBundle", bundleService);
            // Distinct request codes keep each entry's PendingIntent separate. FLAG_UPDATE_CURRENT
            // refreshes the extras when a later batch reuses the same code.
            PendingIntent contentIntent = PendingIntent.getActivity(mcontext, 1001010 + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String text = pushInfo.getPushInfo();
            String title = pushInfo.getPushTitle();
            /* 构建Notification对象 */
            Notification.Builder builder = new Notification.Builder(mcontext);
            // 在Android O上需要设置渠道，这里创建默认渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later need a channel for every notification. Creating a channel
                // whose id already exists does not make a second one, so repeating this for each
                // entry still leaves a single channel.
                NotificationChannel channel = new NotificationChannel("notifi_channel_id_1002",
                        mcontext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(mcontext.getString(R.string.app_name));
                // The channel's sound is turned off, while the notification itself asks for
                // DEFAULT_SOUND. On Android O and later the channel's settings take precedence.
                channel.setSound(null, null);
                mNotificationManager.createNotificationChannel(channel);
                builder.setChannelId("notifi_channel_id_1002");
            }
            // getNotification is the older build call on Notification.Builder. The defaults and
            // flags fields are then assigned directly, which replaces any values the builder had
            // set.
            Notification notify3 = builder.setTicker(mcontext.getString(R.string.app_name))//
                    .setTicker(mcontext.getString(R.string.app_name))//
                    .setSmallIcon(R.drawable.bg_ic_small)//
                    .setWhen(System.currentTimeMillis())//
                    .setContentTitle(title)//
                    .setContentText(text)//
                    .setContentIntent(contentIntent)//
                    .getNotification();
            notify3.defaults = Notification.DEFAULT_SOUND;
            notify3.flags = Notification.FLAG_AUTO_CANCEL;// 点击后自动取消
            /* 送出Notification */
            mNotificationManager.notify(1001010 + i, notify3);
        }
    }

    /**
     * 根据Action打开的界面, 如果TDMainActivity已经创建, 直接打开, 否则跳转至LoadingActivity
     *
     * @param context 上下文环境
     * @param action  需要打开的Action名字
     */
    public static void openFromAction(Context context, String action) {
        // Each known action opens its screen directly when TDMainActivity is alive. Otherwise
        // LoadingActivity starts with the same action so it can route after startup. Any other
        // non-empty string is treated as a URL.
        Intent intent;
        if ("com.tallatix.android.OPEN_CHECKIN".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, CheckInActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_CREDITS".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, CreditsActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_PROFILE".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                // Login state is read from the user data file at call time. If the file is missing
                // or the user is logged out, LoginActivity opens with the unlogin_open_profile
                // marker extra instead of the profile screen.
                UserInfoModel userInfoModel = (UserInfoModel) FileUtil
                        .readObject(AppPaths.userDataPath,
                                "user_info_tag", UserInfoModel.class);
                if (userInfoModel != null && userInfoModel.isLogin()) {
                    intent = new Intent(context, UserProfileActivity.class);
                } else {
                    intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("unlogin_open_profile", "unlogin_open_profile");
                }
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_RANK".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, RankActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_SPACE".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, UserSpaceActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_TASK".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, TaskActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_PREDILECTION".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, ReadLikeActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else if ("com.tallatix.android.OPEN_YUTANG".equals(action)) {
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, YuTangActivity.class);
                // The from = 1 extra is set the same way in the YuTang branch of
                // handleLaunchIntent.
                intent.putExtra("from", 1);
            } else {
                intent = new Intent(context, LoadingActivity.class);
                intent.setAction(action);
            }
        } else {
            // Fallback for any other action. A null or empty action still starts
            // PopBrowserActivity or LoadingActivity, just without a URL. With a web address and
            // the main screen alive, PopBrowserActivity gets it as the url extra; with the main
            // screen destroyed, LoadingActivity gets OPEN_POP with the address as data.
            if (!TDMainActivity.activityDestroyed) {
                intent = new Intent(context, PopBrowserActivity.class);
            } else {
                intent = new Intent(context, LoadingActivity.class);
            }
            if (action != null && action.length() > 0) {
                if (!TDMainActivity.activityDestroyed) {
                    Bundle bundlsUrl = new Bundle();
                    bundlsUrl.putString("url", action);
                    intent.putExtras(bundlsUrl);
                } else {
                    intent.setAction("com.tallatix.android.OPEN_POP");
                    intent.setData(Uri.parse(action));
                }
            }

        }
        // setFlags replaces any earlier flags, so NEW_TASK is the only flag on every path. It is
        // needed because context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 处理非LoadingActivity启动的intent
     *
     * @param activity
     * @param intent
     */
    public static void handleLaunchIntent(Activity activity, Intent intent) {
        // Mirrors the direct-screen branches of openFromAction without checking TDMainActivity,
        // except for ACTION_VIEW. Unknown actions, including null, do nothing.
        final String action = intent.getAction();
        if ("com.tallatix.android.OPEN_CHECKIN".equals(action)) {
            activity.startActivity(new Intent(activity, CheckInActivity.class));
        } else if ("com.tallatix.android.OPEN_CREDITS".equals(action)) {
            activity.startActivity(new Intent(activity, CreditsActivity.class));
        } else if ("com.tallatix.android.OPEN_PROFILE".equals(action)) {
            UserInfoModel userInfoModel = (UserInfoModel) FileUtil
                    .readObject(AppPaths.userDataPath,
                            "user_info_tag", UserInfoModel.class);
            Intent loadingIntent;
            if (userInfoModel != null && userInfoModel.isLogin()) {
                loadingIntent = new Intent(activity, UserProfileActivity.class);
            } else {
                loadingIntent = new Intent(activity, LoginActivity.class);
                loadingIntent.putExtra("unlogin_open_profile", "unlogin_open_profile");
            }
            activity.startActivity(loadingIntent);
        } else if ("com.tallatix.android.OPEN_RANK".equals(action)) {
            activity.startActivity(new Intent(activity, RankActivity.class));
        } else if ("com.tallatix.android.OPEN_SPACE".equals(action)) {
            activity.startActivity(new Intent(activity, UserSpaceActivity.class));
        } else if ("com.tallatix.android.OPEN_TASK".equals(action)) {
            activity.startActivity(new Intent(activity, TaskActivity.class));
        } else if ("com.tallatix.android.OPEN_PREDILECTION".equals(action)) {
            activity.startActivity(new Intent(activity, ReadLikeActivity.class));
        } else if ("com.tallatix.android.OPEN_YUTANG".equals(action)) {
            Intent loadingIntent = new Intent(activity, YuTangActivity.class);
            loadingIntent.putExtra("from", 1);
            activity.startActivity(loadingIntent);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // Opening a viewed file needs the main screen, so the intent is ignored once
            // TDMainActivity has been destroyed.
            if (TDMainActivity.activityDestroyed) {
                return;
            }
            File file;
            // Any exception while resolving the URI, whether from the content query or from
            // decoding, quietly abandons the open.
            try {
                file = resolveUriToFile(activity, intent.getData());
            } catch (Exception e) {
                return;
            }
            if (file != null && file.exists()) {

                // Any open reader leaves its current book before the new file is opened.
                if (BookActivity.getInstance() != null) {
                    BookActivity.getInstance().leaveBook();
                }
                // 在子线程中执行,不然卡顿
                ApplicationData.instance.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The shelf lookup and insert run on the app thread pool. A path already
                        // on the shelf opens with its stored BookInfo. Otherwise a BookInfo is
                        // built from the file, moved to the top of the shelf and opened.
                        BookShelfDao dao = new BookShelfDao();
                        // 首先先判断是否是一个已经保存到本地的文件
                        BookInfo bookInfo = dao.getBookByPath(file.getPath());

                        // 未保存过的文件先加入书架, 然后打开
                        if (bookInfo == null) {
                            BookInfo newBookInfo = BookShelfManager.createBookInfoFromFile(file);
                            BookShelfManager.getInstance().moveBookToTop(newBookInfo);
                            BookShelfManager.getInstance().openBook(activity, newBookInfo);
                        }

                        // 那么直接去阅读该书就可以了
                        else {
                            BookShelfManager.getInstance().openBook(activity, bookInfo);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns a file or content URI into a File, or returns null. For file URIs the scheme prefix is
     * removed and percent-escapes are decoded, so a URI ending in a%20b.txt gives a path ending in
     * a b.txt. Content URIs are resolved through the MediaStore DATA column of the first row. Any
     * other scheme is logged and gives null.
     */
    private static File resolveUriToFile(Activity activity, Uri uri) {

        boolean isFileUri = "file".equals(uri.getScheme());
        if (isFileUri) {
            String filePath = null;

            try {
                // The JVM always supports UTF-8, so the empty catch is never reached. An empty
                // decoded path returns null.
                filePath = URLDecoder.decode(uri.toString().replace("file://", ""), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }

            if (!TextUtils.isEmpty(filePath)) {
                return new File(filePath);
            } else {
                return null;
            }

        } else if ("content".equals(uri.getScheme())) {
            String filePath = null;
            String[] query = {MediaStore.Video.Media.DATA};
            // The Video DATA constant is the same column name MediaStore uses for every media
            // type, so this query reads the file path from any provider that exposes that column.
            Cursor cursor = activity.getContentResolver().query(uri, query, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    filePath = cursor.getString(columnIndex);
                }
            } finally {
                // The cursor is closed in finally, so it is released even when the column lookup
                // throws.
                cursor.close();
            }

            try {
                // The stored path is decoded the same way as a file URI before the File is built.
                filePath = URLDecoder.decode(filePath, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return new File(filePath);
        } else {
            AppUtils.logTadu("Uri Scheme:" + uri.getScheme());
            return null;
        }
    }

    /**
     * 书籍更新通知
     */
    public static void showUpdateNotification(Context context, UMessage uMessage) {

        // Parses the push's custom JSON into book updates and keeps only those that add chapters
        // to books already on the shelf. It then posts one notification naming the book whose
        // shelf timestamp is latest, with a title that reports how many updates matched.
        String nowTimeStamp = "";
        BookShelfDao mApplicationData = new BookShelfDao();
        List<BookInfo> bookInfoList = mApplicationData.getAllBooks();
        String customMessage = uMessage.custom;
        List<PushBookUpdateInfo> infoList = new ArrayList<>();
        Gson gson = new Gson();
        // 这里是解析友盟push中的自定义字段"custom"
        try {
            // Malformed JSON is reported to analytics along with the raw custom text, and the
            // method ends. Gson returns null for null or empty text, and the emptiness check below
            // catches that.
            infoList = gson.fromJson(customMessage, new TypeToken<List<PushBookUpdateInfo>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            MobclickAgent.reportError(ApplicationData.instance,
                    "ToolsLogic.showUmengPushCustomHandler()" + "\n" + customMessage);
            return;
        }
        if (AppUtils.isListEmpty(infoList)) {
            return;
        }

        List<PushBookUpdateInfo> realUpdateBookList = new ArrayList<>();
        // Nested scan over the shelf: an update counts only when its book id matches a shelf book
        // and its chapter total is greater than that book's current chapter number. Example: a
        // shelf book at chapter 40 with a pushed total of 42 is kept, while a total of 40 is
        // dropped. A book id listed twice in the push is counted twice.
        for (int i = 0; i < infoList.size(); i++) {
            String tempBookId = infoList.get(i).getBookId();
            int totalChapter = infoList.get(i).getChapterTotalSize();

            for (int j = 0; j < bookInfoList.size(); j++) {
                if (tempBookId.equals(bookInfoList.get(j).getBookId())
                        && totalChapter > bookInfoList.get(j).getChapterInfo().getChapterNum()) {
                    realUpdateBookList.add(infoList.get(i));
                }
            }
        }

        if (realUpdateBookList.size() <= 0)
            return;

        PushBookUpdateInfo resultInfo = null;
        BookInfo resultBookInfo = null;

        // 按照更新时间排序找到最新更新的那本书
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Picks the update whose shelf book has the latest timestamp, and the first entry seeds
        // the result. Only a strictly later time wins, so ties keep the earlier entry. A timestamp
        // that fails to parse leaves the current pick unchanged.
        for (int i = 0; i < realUpdateBookList.size(); i++) {
            PushBookUpdateInfo bookUpdateInfo = realUpdateBookList.get(i);
            BookInfo bookInfo = mApplicationData.getBookById(bookUpdateInfo.getBookId());
            nowTimeStamp = bookInfo.getTimeStamp();

            if (resultBookInfo == null || resultInfo == null) {
                resultBookInfo = bookInfo;
                resultInfo = bookUpdateInfo;
                continue;
            }

            try {
                long nowTime = simpleDateFormat.parse(nowTimeStamp).getTime();
                long willTime = simpleDateFormat.parse(resultBookInfo.getTimeStamp()).getTime();
                if (nowTime > willTime) {
                    resultInfo = bookUpdateInfo;
                    resultBookInfo = bookInfo;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        /* 声明将要触发的Activity实例intent */
        Intent intent = new Intent(context, LoadingActivity.class);
        // The notification only opens LoadingActivity and carries no book id, so tapping it does
        // not jump to the updated book.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and notification id 1001010 are fixed, so each update push replaces the
        // previous update notification. The first entry in showPushNotifications also uses id
        // 1001010, so the two kinds replace each other.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // 在Android O上需要设置渠道，这里创建默认渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses its own channel id, separate from showPushNotifications, and is silent at the
            // channel level in the same way.
            NotificationChannel notificationChannel = new NotificationChannel("notifi_channel_id_1003",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.app_name));
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(notificationChannel.getId());
        }

        builder.setSmallIcon(R.drawable.bg_ic_small).
                setTicker(context.getString(R.string.app_name)).//通知首次出现在通知栏，带上升动画效果的
                setWhen(System.currentTimeMillis()).
                setContentIntent(contentIntent);

        // 只显示最新更新的那本书, 通知ID固定为1001010
        if (resultInfo != null) {
            // Example: three matching updates give a title that starts with 3. The text shows the
            // chosen book's name between << and >>, followed by its chapter name.
            String notificationTitle = realUpdateBookList.size() + "本书有更新啦，快去看看吧~";
            String notificationContent = "<<" + resultInfo.getBookName() + ">> " + resultInfo.getChapterName();
            Notification notification = builder.
                    setContentTitle(notificationTitle).
                    setContentText(notificationContent).
                    getNotification();
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(1001010, notification);
        }
    }

    /**
     * 登录tips界面是否切换账号
     */
    public static void showSwitchAccountDialog(Activity activity, String message,
            final CallBackInterface callBackInterface) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage((CharSequence) message);
        // The positive button reports true to the callback and the negative button reports false.
        // Each then cancels the dialog.
        dialog.setPositiveButton("切换", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackInterface.callBack(true);
                dialog.cancel();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackInterface.callBack(false);
                dialog.cancel();
            }
        });
    }

    /**
     * 确认对话框, 结果通过回调返回
     */
    public static void showConfirmDialog(final Activity activity, String content, final String Left,
            final String Right, final CallBackInterface callBackInterface) {
        // Reuses dialog_exit_layout. The Right text goes on the confirm button and the Left text
        // on the cancel button.
        View mDialogView = View.inflate(activity, R.layout.dialog_exit_layout, null);
        Button buttonConfirm = mDialogView.findViewById(R.id.button_confirm);
        Button buttonCancel = mDialogView.findViewById(R.id.button_cancel);
        TextView contentView = mDialogView.findViewById(R.id.content);

        final PopupDialog dialog = new PopupDialog(activity, mDialogView, true, true, false);
        dialog.show();
        contentView.setText(content);
        buttonConfirm.setText(Right);
        buttonCancel.setText(Left);
        // The dismiss listener is empty, so a close that does not come from the two buttons
        // reports nothing to the callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // callBack runs before cancel, so the caller's handler runs while the dialog is
                // still open.
                callBackInterface.callBack(true);
                dialog.cancel();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callBackInterface.callBack(false);
                dialog.cancel();
            }
        });
    }

    /**
     * 客服电话dialog
     * @param activity
     */
    public static void showCustomerServiceDialog(final Activity activity) {
        final View mDialogView = View.inflate(activity, R.layout.dialog_codecancle_layout, null);
        final PopupDialog dialog = new PopupDialog(activity, mDialogView, true, true, false);
        dialog.show();
        // The back button only dismisses the dialog.
        mDialogView.findViewById(R.id.dialog_codecancel_back_btn).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        final TextView tv_phone = (TextView)mDialogView.findViewById(R.id.tv_phone);
        tv_phone.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The number is taken from the displayed text with its label prefix removed.
            // ACTION_DIAL then opens the dialer with the number filled in but does not place the
            // call, so no call permission is needed.
            String phone_number= tv_phone.getText().toString();
            phone_number = phone_number.replace("客服电话 ","");
            Uri uri = Uri.parse("tel:"+phone_number);
            Intent intent = new Intent(Intent.ACTION_DIAL,uri );
            activity.startActivity(intent);
            dialog.cancel();
          }
        });
    }

    /**
     * 弹出成长值道具对话框
     */
    public static void showGrowthRewardDialog(final Activity activity, RankGrowthResultInfo growthRewardInfo,
            List<BookInfo> books, String from) {
        // Each nullable amount is turned into 0 before it is unboxed into the int parameters.
        // Example: tadou null, point 5 and level 3 pass (0, 5, 3).
        Integer tadou = growthRewardInfo.getTadou();
        Integer tadouCount = (tadou == null) ? 0 : tadou;
        Integer point = growthRewardInfo.getPoint();
        Integer pointCount = (point == null) ? 0 : point;
        Integer growthLevel = growthRewardInfo.getGrowthLevel();
        Integer growthLevelCount = (growthLevel == null) ? 0 : growthLevel;
        showGrowthGiftDialog(activity, books, from, tadouCount, pointCount, growthLevelCount);
    }

    /**
     * 弹出成长值书籍对话框
     */
    public static void showGrowthGiftDialog(final Activity activity, List<BookInfo> books, String from, int tadouCount,
            int pointCount, int growthLevelCount) {
        // When there are books but no currency, a separate book dialog is shown and this method
        // stops. Example: tadou 0, point 0 and two books lead to showGrowthBookDialog with the
        // level in its title.
        boolean isBooksExist = !AppUtils.isListEmpty(books);
        if (tadouCount == 0 && pointCount == 0 && isBooksExist) {
            showGrowthBookDialog(activity, books, "恭喜您获得Lv." + growthLevelCount + "级礼包", from);
            return;
        }
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        View view = View.inflate(activity, R.layout.rank_fragment_growth_itemclick_dialog, null);

        TextView title = view.findViewById(R.id.rank_growth_gift_title);
        title.setText("恭喜您获得Lv." + growthLevelCount + "级礼包");

        LinearLayout ll_tadou = view.findViewById(R.id.rank_growth_gift_tadou);
        ImageView iv_tadou = view.findViewById(R.id.rank_growth_gift_tadou_iv);
        iv_tadou.setImageResource(R.drawable.checkin_checkfull_gift);
        View view_area = view.findViewById(R.id.rank_growth_gift_area);
        LinearLayout ll_integral = view.findViewById(R.id.rank_growth_gift_integral);
        LinearLayout ll_book = view.findViewById(R.id.rank_growth_gift_book_ll);
        View view_divider = view.findViewById(R.id.rank_growth_gift_divider);
        TextView tadouNum = view.findViewById(R.id.rank_growth_gift_tadouNum);
        TextView integralNum = view.findViewById(R.id.rank_growth_gift_integralNum);
        TextView book = view.findViewById(R.id.rank_growth_gift_book);
        Button goBookShelf = view.findViewById(R.id.rank_growth_gift_goBookShelf);

        // Every optional row starts hidden. A row is revealed only for a nonzero amount or a
        // non-empty book list.
        ll_tadou.setVisibility(View.GONE);
        ll_integral.setVisibility(View.GONE);
        view_area.setVisibility(View.GONE);
        view_divider.setVisibility(View.GONE);
        ll_book.setVisibility(View.GONE);

        if (tadouCount != 0) {
            ll_tadou.setVisibility(View.VISIBLE);
            // Posted as soon as a nonzero tadou amount is shown, so subscribers to
            // event_update_refresh_pensoncenter update before the user closes the dialog.
            EventBus.getDefault().post("event_update_refresh_pensoncenter");
        }

        if (pointCount != 0) {
            if (tadouCount != 0) {
                // The area separator appears only when there is both a tadou row and a points
                // amount.
                view_area.setVisibility(View.VISIBLE);
            }
            ll_integral.setVisibility(View.GONE);
        }
        if (isBooksExist) {
            view_divider.setVisibility(View.VISIBLE);
            ll_book.setVisibility(View.VISIBLE);
            // Books are imported into the shelf with the from tag while the dialog is being built,
            // not when its button is pressed.
            BookShelfManager.getInstance().importBooks(books, from);
        }
        tadouNum.setText(tadouCount + "塔券");
        integralNum.setText(pointCount + "积分");
        book.setText("神秘书包");

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The shelf button dismisses the dialog and finishes the current screen unless it is
        // TDMainActivity. It then posts EventMessage(65537, 0) on EventBus.
        goBookShelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("grade_lv_get_bookshelf");
                dialog.dismiss();
                if (!(activity instanceof TDMainActivity)) {
                    activity.finish();
                }
                EventBus.getDefault().post(new EventMessage(65537, 0));
            }
        });
        // The window's layout params are read and written after show().
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(view);
        dialog.show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = AppUtils.dpToPx(270.0F);

        // Height depends on the content: books plus any currency give 324dp, and no books give
        // 180dp. Books without currency returned earlier, so every path that gets here sets a
        // height. Width is fixed at 270dp.
        if (isBooksExist && (tadouCount != 0 || pointCount != 0)) {
            params.height = AppUtils.dpToPx(324.0F);
        } else if (!isBooksExist) {
            params.height = AppUtils.dpToPx(180.0F);
        }

        dialog.getWindow().setAttributes(params);
    }

    /**
     * 获得成长值书籍奖励
     */
    public static void showGrowthBookDialog(final Activity activity, List<BookInfo> books, String title, String from) {
        // Fixed-size book-only dialog, 270 by 243dp. The books are imported with the from tag as
        // soon as it is built, whether or not the button is pressed.
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        View view = View.inflate(activity, R.layout.rank_fragment_growth_itemclick_book_dialog, null);

        TextView titleText = view.findViewById(R.id.rank_growth_book_dialog_title);
        titleText.setText(title);
        TextView book = view.findViewById(R.id.rank_growth_book_dialog_book);
        book.setText("神秘书包");

        BookShelfManager.getInstance().importBooks(books, from);

        Button goBookShelf = view.findViewById(R.id.rank_growth_book_dialog_goBookShelf);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        goBookShelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("grade_lv_get_bookshelf");
                dialog.dismiss();
                if (!(activity instanceof TDMainActivity)) {
                    activity.finish();
                }
                EventBus.getDefault().post(new EventMessage(65537, 0));
            }
        });

        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(view);
        dialog.show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = AppUtils.dpToPx(270.0F);
        params.height = AppUtils.dpToPx(243.0F);
        dialog.getWindow().setAttributes(params);
    }

    /**
     * 领取成长值礼包失败
     */
    public static void showGetFailedDialog(final Activity activity) {
        // The close text only dismisses the dialog and offers no retry.
        final View view = View.inflate(activity, R.layout.rank_fragment_growth_gift_getfailed, null);
        final PopupDialog dialog = new PopupDialog(activity, view, true, true, false);

        final TextView close = view.findViewById(R.id.rank_fragment_growth_gift_getfailed_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 展示兑换成功后获得的礼品
     */
    public static void showExchangeGiftDialog(final Activity activity, ExchangeGiftResult exchangeGiftResult) {
        // Here null, not zero, marks a missing reward. A non-null books list counts as present
        // even when it is empty.
        Integer tadou = exchangeGiftResult.getTadou();
        Integer taquan = exchangeGiftResult.getTaquan();
        Integer score = exchangeGiftResult.getScore();
        List<BookInfo> books = exchangeGiftResult.getBooks();
        final String name = exchangeGiftResult.getName();

        // When there are books and nothing else, it hands over to the book dialog and uses the
        // gift name as the import source.
        if (tadou == null && score == null && taquan == null && books != null) {
            showGrowthBookDialog(activity, books, "礼包兑换成功", name);
            return;
        }

        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        View view = View.inflate(activity, R.layout.rank_fragment_growth_itemclick_dialog, null);

        TextView title = view.findViewById(R.id.rank_growth_gift_title);
        title.setText("礼包兑换成功");

        LinearLayout ll_tadou = view.findViewById(R.id.rank_growth_gift_tadou);
        LinearLayout ll_taquan = view.findViewById(R.id.rank_growth_gift_taquan);
        View area_taquan = view.findViewById(R.id.rank_growth_gift_area);
        LinearLayout ll_integral = view.findViewById(R.id.rank_growth_gift_integral);
        LinearLayout ll_book = view.findViewById(R.id.rank_growth_gift_book_ll);
        TextView tadouNum = view.findViewById(R.id.rank_growth_gift_tadouNum);
        TextView taquanNum = view.findViewById(R.id.rank_growth_gift_taquanNum);
        TextView integralNum = view.findViewById(R.id.rank_growth_gift_integralNum);
        TextView book = view.findViewById(R.id.rank_growth_gift_book);
        // dialog2 is the same object as dialog and is captured by the listeners below.
        final BaseDialog dialog2 = dialog;
        Button goBookShelf = view.findViewById(R.id.rank_growth_gift_goBookShelf);

        ll_tadou.setVisibility(View.GONE);
        ll_taquan.setVisibility(View.GONE);
        ll_integral.setVisibility(View.GONE);
        area_taquan.setVisibility(View.GONE);
        ll_book.setVisibility(View.GONE);

        if (tadou != null) {
            ll_tadou.setVisibility(View.VISIBLE);
        }

        if (taquan != null) {
            ll_taquan.setVisibility(View.VISIBLE);
        }

        // The refresh event is posted once if tadou or taquan, or both, is present.
        if (tadou != null || taquan != null) {
            EventBus.getDefault().post("event_update_refresh_pensoncenter");
        }

        if (score != null) {
            if (tadou != null) {
                area_taquan.setVisibility(View.VISIBLE);
            }
            ll_integral.setVisibility(View.GONE);
        }
        if (books != null) {
            ll_book.setVisibility(View.VISIBLE);
            BookShelfManager.getInstance().importBooks(books, name);
        }
        // The labels are filled even for null amounts, which makes them read null followed by the
        // unit, but those rows stay hidden.
        tadouNum.setText(tadou + "塔豆");
        taquanNum.setText(taquan + "塔券");
        integralNum.setText(score + "积分");
        book.setText("神秘书包");

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.dismiss();
            }
        });
        goBookShelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("grade_lv_get_bookshelf");
                // Unlike the growth dialog, only CreditsActivity is finished here, and other
                // screens stay open.
                if (activity instanceof CreditsActivity) {
                    activity.finish();
                }
                dialog2.dismiss();
                EventBus.getDefault().post(new EventMessage(65537, 0));
            }
        });
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(view);
        dialog.show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = AppUtils.dpToPx(270.0F);

        // Same sizing rule as the growth dialog, but with null tests: books plus any reward give
        // 324dp, and no books give 180dp. The books-only case returned earlier.
        if (books != null && (tadou != null || score != null || taquan != null)) {
            params.height = AppUtils.dpToPx(324.0F);
        } else if (books == null) {
            params.height = AppUtils.dpToPx(180.0F);
        }

        dialog.getWindow().setAttributes(params);
    }

    /**
     * 放弃任务
     *
     * @param finishReader true 则同时关闭阅读页
     *                     false 则不关闭阅读页
     */
    public static void showGiveUpTaskDialog(final Activity activity, final boolean finishReader) {
        EventBus.getDefault().post("event_upanddown_cancleauto");
        EventTracker.track("task_give_up_dialog");
        // The AtomicBoolean is a mutable flag shared by the anonymous dialog subclass and the
        // button listener. It decides whether a close is tracked as a plain close.
        final AtomicBoolean reportClose = new AtomicBoolean(true);
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle) {
            // Every close path passes through here, because cancel() on the close icon also calls
            // dismiss(). Closing always finishes the host activity, and also finishes the reader
            // when finishReader is true and a reader instance exists.
            @Override
            public void dismiss() {
                if (reportClose.get()) {
                    EventTracker.track("task_give_up_dialog_closed");
                }
                activity.finish();
                if (finishReader && BookActivity.getInstance() != null)
                    BookActivity.getInstance().finish();
                super.dismiss();
            }
        };
        View view = View.inflate(activity, R.layout.dialog_close_order, null);
        ImageView ivShut = view.findViewById(R.id.novice_gift_cancel);
        ivShut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        view.findViewById(R.id.btn_goto_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be cleared before dismiss(), so this exit is tracked as a help
                // click and not as a close. The task screen starts after the host activity has
                // been told to finish; a finishing activity can still start another one.
                reportClose.set(false);
                dialog.dismiss();
                EventTracker.track("task_give_up_dialog_help");
                activity.startActivity(new Intent(activity, TaskActivity.class));
            }
        });

        dialog.setDialogView(view);
        dialog.show();
    }

    /**
     * 用户弹窗
     *
     * @param activity 上下文
     * @param content  内容
     * @param Left     取消按钮文字
     * @param Right    确认按钮文字
     */
    public static void showLoginPromptDialog(final Activity activity, String content, final String Left,
            final String Right) {
        // Same layout and button text placement as showConfirmDialog, but with no callback.
        // Confirm dismisses the dialog and opens LoginActivity, and cancel only dismisses.
        View mDialogView = View.inflate(activity, R.layout.dialog_exit_layout, null);
        Button buttonConfirm = mDialogView.findViewById(R.id.button_confirm);
        Button buttonCancel = mDialogView.findViewById(R.id.button_cancel);
        TextView contentView = mDialogView.findViewById(R.id.content);

        final PopupDialog dialog = new PopupDialog(activity, mDialogView, true, true, false);
        dialog.show();

        contentView.setText(content);
        buttonConfirm.setText(Right);
        buttonCancel.setText(Left);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 任意充值奖
     */
    public static void showAnyRechargeDialog(Activity activity) {
        // Task type 3 is matched in the switch in TaskRewardListener and sent as the task id of
        // the claim request.
        String taskType = "3";
        String taskTitle = "任意充值";
        showOverFirstRechargeDialog(activity, taskType, taskTitle);
    }

    /**
     * 阅读30分钟奖
     */
    public static void showReadingRewardDialog(Activity activity) {
        // Tracked when the dialog appears. Type 6 also triggers a separate click event in
        // TaskRewardListener.
        EventTracker.track("reader_Reading30M_dialog");
        String taskType = "6";
        String taskTitle = "阅读30分钟";
        showOverFirstRechargeDialog(activity, taskType, taskTitle);
    }

    /**
     * 奖励礼包
     *
     * @param activity
     * @param tadou
     */
    public static void showCheckInCouponsDialog(Activity activity, int tadou, int score, int growup,
            List<BookInfo> books, String from) {

        // A null list and an empty list both count as no books.
        boolean isBooksExist = books != null && books.size() != 0;
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        View view = View.inflate(activity, R.layout.checkin_checkfull_gift_coupons_dialog, null);
        TextView title = view.findViewById(R.id.rank_growth_gift_title);
        title.setText("恭喜您获得奖励礼包");
        // The reward rows are found by position inside ll_topgift: child 0 is tadou, child 1 is
        // score and child 2 is growth. Inside each row, child 1 is the TextView that holds the
        // amount. Reordering the layout breaks this mapping.
        LinearLayout topgift = view.findViewById(R.id.ll_topgift);
        if (tadou == 0) {
            topgift.getChildAt(0).setVisibility(View.GONE);
        } else {
            LinearLayout ll_tadou = (LinearLayout) topgift.getChildAt(0);
            ll_tadou.setVisibility(View.VISIBLE);
            ((TextView) ll_tadou.getChildAt(1)).setText(tadou + "塔券");
            EventBus.getDefault().post("event_update_refresh_pensoncenter");
        }
        if (score == 0) {
            topgift.getChildAt(1).setVisibility(View.GONE);
        } else {
            LinearLayout ll_score = (LinearLayout) topgift.getChildAt(1);
            ll_score.setVisibility(View.GONE);
            ((TextView) ll_score.getChildAt(1)).setText(score + "积分");
        }
        if (growup == 0) {
            topgift.getChildAt(2).setVisibility(View.GONE);
        } else {
            LinearLayout ll_growup = (LinearLayout) topgift.getChildAt(2);
            ll_growup.setVisibility(View.VISIBLE);
            ((TextView) ll_growup.getChildAt(1)).setText(growup + "成长值");
        }

        LinearLayout ll_book = view.findViewById(R.id.rank_growth_gift_book_ll);
        View view_divider = view.findViewById(R.id.rank_growth_gift_divider);
        TextView book = view.findViewById(R.id.rank_growth_gift_book);
        view_divider.setVisibility(View.GONE);
        ll_book.setVisibility(View.GONE);
        // This refresh event is posted on every call, so a nonzero tadou makes it post twice.
        EventBus.getDefault().post("event_update_refresh_pensoncenter");

        if (isBooksExist) {
            // The divider separates the currency rows from the book row, so it stays hidden when
            // books are the only reward.
            if (tadou == 0 && score == 0 && growup == 0) {
                view_divider.setVisibility(View.GONE);
            } else {
                view_divider.setVisibility(View.VISIBLE);
            }
            ll_book.setVisibility(View.VISIBLE);
            BookShelfManager.getInstance().importBooks(books, from);
        }

        book.setText("神秘书包");

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(view);
        dialog.show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = AppUtils.dpToPx(270.0F);

        // Books plus any reward give 290dp, and no books give 180dp. Books with no other reward
        // keep the layout's own height. Width is 270dp.
        if (isBooksExist && (tadou != 0 || score != 0 || growup != 0)) {
            params.height = AppUtils.dpToPx(290.0F);
        } else if (!isBooksExist) {
            params.height = AppUtils.dpToPx(180.0F);
        }

        dialog.getWindow().setAttributes(params);
    }

    /**
     * 任意充值/阅读30分钟领取奖励框
     */
    private static void showOverFirstRechargeDialog(final Activity activity, final String taskType, final String title) {
        View view = View.inflate(activity, R.layout.dialog_over_first_rechange, null);
        // Inside the reader, the reader's status-bar setting is passed to RewardDialog; on any
        // other screen it stays false.
        boolean isStatusBarShown = false;
        if (activity != null && activity instanceof BookActivity) {
            BookActivity bookActivity = (BookActivity) activity;
            isStatusBarShown = bookActivity.getSettingInfo().isStatebar();
        }

        final RewardDialog dialog = new RewardDialog(activity, R.style.TANUNCStyle, isStatusBarShown);
        dialog.setDialogView(view);

        TextView over_task_title = view.findViewById(R.id.over_task_title);
        over_task_title.setText(title);
        final TextView tv_content = view.findViewById(R.id.tv_content);
        final TextView tv_message = view.findViewById(R.id.tv_message);
        final ProgressBar progressBar = view.findViewById(R.id.progress);
        Button btnGet = view.findViewById(R.id.bt_get);
        final View rl_get = view.findViewById(R.id.rl_get);
        final View getfaile = view.findViewById(R.id.tv_getfaile);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The listener receives every view it must update, plus the dialog and title.
        // TaskRewardCallback later changes these views according to the claim result.
        btnGet.setOnClickListener(new TaskRewardListener(
                taskType, tv_content, progressBar, rl_get, getfaile, tv_message, dialog, activity, title));

        dialog.show();
    }

    /**
     * 新手礼包
     *
     * @param activity
     * @param taci
     */
    public static void showNoviceGiftDialog(final Activity activity, CheckInGiftResult taci) {

        // Main-screen popups are blocked while this gift is showing, and the dismiss listener
        // below allows them again. cancel() also goes through dismiss, so each close path restores
        // the flag.
        TDMainActivity mainActivity = TDMainActivity.instance;
        TDMainActivity.mainPopupAllowed = false;

        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        // Not cancelable, so touching outside does not close it. Back still closes it because the
        // key listener calls cancel() itself.
        dialog.setCancelable(false);
        MobclickAgent.onEvent(ApplicationData.instance, "WelcomeBag_Dialog");
        BehaviorLogger.INSTANCE.appendLog("WelcomeBag_Dialog", false);

        View view = View.inflate(activity, R.layout.dialog_novice_gift, null);
        LinearLayout talwelfare = view.findViewById(R.id.ll_topgift);
        if (taci.getTaquan() == 0) {
            talwelfare.getChildAt(0).setVisibility(View.GONE);
        } else {
            LinearLayout ll_tadou = (LinearLayout) talwelfare.getChildAt(0);
            ll_tadou.setVisibility(View.VISIBLE);
            ((TextView) ll_tadou.getChildAt(1)).setText(taci.getTaquan() + "塔券");
        }
        // The score row is always hidden in this gift.
        talwelfare.getChildAt(1).setVisibility(View.GONE);
        if (taci.getGrowth() == 0) {
            talwelfare.getChildAt(2).setVisibility(View.GONE);
        } else {
            LinearLayout ll_growup = (LinearLayout) talwelfare.getChildAt(2);
            ll_growup.setVisibility(View.VISIBLE);
            ((TextView) ll_growup.getChildAt(1)).setText(taci.getGrowth() + "成长值");
        }

        Button btnAll = view.findViewById(R.id.noviceReceive);
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ApplicationData.instance, "WelcomeBag_GetRewards");
                BehaviorLogger.INSTANCE.appendLog("WelcomeBag_GetRewards", false);
                // The receive button makes no reward request; it only closes the dialog and opens
                // TaskActivity.
                dialog.cancel();

                Intent intent = new Intent(activity, TaskActivity.class);
                activity.startActivity(intent);
            }
        });
        ImageView ivShut = view.findViewById(R.id.novice_gift_cancel);
        ivShut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogINT, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogINT.cancel();
                    return true;
                }
                return false;
            }
        });
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(view);
        dialog.show();
        // Registered after show(). It still fires, because nothing can close the dialog before
        // this line runs on the same thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TDMainActivity mainActivity = TDMainActivity.instance;
                TDMainActivity.mainPopupAllowed = true;
            }
        });
    }

    /**
     * 任务类领取奖励奖励框
     */
    public static void showTaskRewardDialog(Activity activity, int tadou, int score, int growup, String taskTitle) {
        // Nothing is shown when the three amounts add up to zero. Example: (0, 0, 5) shows one
        // growth row, while (0, 0, 0) returns. Rows appear only for positive amounts.
        int num = tadou + score + growup;
        if (num == 0)
            return;
        View view = View.inflate(activity, R.layout.dialog_get_reward, null);
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        View ll_tadou = view.findViewById(R.id.task_growth_gift_tadou);
        View ll_integral = view.findViewById(R.id.task_growth_gift_integral);
        View ll_growup = view.findViewById(R.id.ll_task_growup);
        TextView title = (TextView) view.findViewById(R.id.rank_growth_gift_title);
        TextView growthgift_tadounum = (TextView) view.findViewById(R.id.task_growth_gift_tadouNum);
        TextView growthgift_jifennum = (TextView) view.findViewById(R.id.task_growth_gift_integralNum);
        TextView growthgift_grow = (TextView) view.findViewById(R.id.tv_task_growup);

        title.setText(taskTitle);
        if (tadou > 0) {
            ll_tadou.setVisibility(View.VISIBLE);
            growthgift_tadounum.setText(tadou + "塔券");
        }
        if (score > 0) {
            ll_integral.setVisibility(View.GONE);
            growthgift_jifennum.setText(score + "积分");
        }
        if (growup > 0) {
            ll_growup.setVisibility(View.VISIBLE);
            growthgift_grow.setText(growup + "成长值");
        }

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setDialogView(view);
        dialog.show();
    }

    /**
     * 断签补签dialog
     */
    public static void showBottomChargeDialog(final Activity activity, String rightText, String leftText,
            String downText, String from) {
        final View view = View.inflate(activity, R.layout.dialog_bottom_layout, null);

        // rightText may hold a title and a body joined by the literal marker tadu. Example: "Title
        // tadu Body" splits into "Title " and " Body"; the first part becomes the title and the
        // second the body, indented with two ideographic spaces. Trailing empty parts are dropped
        // by split, so "Title tadu" yields one part. With one part, the whole text becomes the
        // title and the body stays hidden. Any parts after the second are ignored.
        final String[] textContent = rightText.split("tadu");

        Button certainBtn = (Button) view.findViewById(R.id.dialog_bottom_certain_btn);
        Button concelBtn = (Button) view.findViewById(R.id.dialog_bottom_cancel_btn);
        final TextView mTitleTextView = view.findViewById(R.id.dialog_exit_layout_tv);
        mTitleTextView.setTextColor(Color.parseColor("#ff6a66"));
        final TextView mContentTextView = view.findViewById(R.id.dialog_exit_layout_cotent_txt);
        final PopupDialog dialog = new PopupDialog(activity, view, true, true, false);
        dialog.show();
        EventTracker.track("Signin-buqian_ChargeDialog");
        if (textContent.length >= 2) {
            mTitleTextView.setText(textContent[0]);
            mContentTextView.setVisibility(View.VISIBLE);
            mContentTextView.setText("\u3000\u3000" + textContent[1]);
        } else {
            mTitleTextView.setText(rightText);
        }
        // downText labels the recharge button and leftText labels the cancel button.
        certainBtn.setText(downText);
        concelBtn.setText(leftText);
        certainBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.track("Signin-buqian_ChargeDialog_Charge");
                activity.startActivity(new Intent(activity, RechargeMainActivity.class));
                dialog.dismiss();
            }
        });
        concelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 第三方登录
     */
    public static void showThirdPartyLoginDialog(final TaskActivity activity) {
        // Each provider button starts a login in bind mode and then closes the sheet. The login
        // result arrives later through the callbacks in the loginWith methods.
        View view = View.inflate(activity, R.layout.dialog_third_login, null);
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        view.findViewById(R.id.tv_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithWechat(activity, "bind");
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.tv_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithQQ(activity, "bind");
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.tv_xl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithWeibo(activity, "bind");
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setDialogView(view);
        dialog.show();
    }

    /**
     * QQ直接登录
     */
    public static void loginWithQQ(final Activity activity, final String from) {
        // A null result does nothing. Status 171 asks whether to switch accounts and, on yes,
        // repeats the login through loginWithThirdParty with ptype tecent_qq. Status 100 finishes
        // through onLoginSuccess, and any other status shows a failure toast.
        ApplicationData.instance.getThirdLoginHelper().loginQQ(activity, new CallBackInterface() {
            @Override
            public Object callBack(Object arg0) {
                RegisterLoginInfo registerInfo = (RegisterLoginInfo) arg0;
                if (registerInfo == null) {
                    return null;
                }
                int status = registerInfo.getResponseInfo().getStatus();
                switch (status) {
                case 171:
                    // 弹窗,处理切换的逻辑
                    showSwitchAccountDialog(activity, registerInfo.getResponseInfo().getMessage(),
                            new CallBackInterface() {
                                @Override
                                public Object callBack(Object obj) {
                                    // The switch dialog passes a Boolean, and this cast unboxes
                                    // it.
                                    boolean isSwitch = (boolean) obj;
                                    if (isSwitch) {
                                        loginWithThirdParty("tecent_qq", activity, from);
                                        EventTracker.track("login_QQ_continue");
                                    } else {
                                        EventTracker.track("login_QQ_cancel");
                                    }
                                    return null;
                                }
                            });
                    break;
                case 100:// 登录成功
                    // 刷新界面
                    onLoginSuccess(activity, from);
                    break;
                default:
                    AppUtils.showToast("登录失败，请重试", true);
                    break;
                }
                return null;
            }
        }, from);
    }

    /**
     * 新浪微博直接登录
     */
    public static void loginWithWeibo(final Activity activity, final String from) {
        // Same flow as loginWithQQ, using ptype sina_weibo and the microblog tracking events.
        ApplicationData.instance.getThirdLoginHelper().loginWeibo(activity, new CallBackInterface() {
            @Override
            public Object callBack(Object arg0) {
                RegisterLoginInfo registerInfo = (RegisterLoginInfo) arg0;
                if (registerInfo == null) {
                    return null;
                }
                int status = registerInfo.getResponseInfo().getStatus();
                switch (status) {
                case 171:
                    // 弹窗,处理切换的逻辑
                    showSwitchAccountDialog(activity, registerInfo.getResponseInfo().getMessage(),
                            new CallBackInterface() {
                                @Override
                                public Object callBack(Object obj) {
                                    boolean isSwitch = (boolean) obj;
                                    if (isSwitch) {
                                        loginWithThirdParty("sina_weibo", activity, from);
                                        EventTracker.track("login_microblog_continue");
                                    } else {
                                        EventTracker.track("login_microblog_cancel");
                                    }
                                    return null;
                                }
                            });
                    break;
                case 100:// 登录成功
                    // 刷新界面
                    onLoginSuccess(activity, from);
                    break;
                default:
                    AppUtils.showToast("登录失败，请重试", true);
                    break;
                }
                return null;
            }
        }, from);
    }

    /**
     * 微信直接登录
     */
    public static void loginWithWechat(final Activity activity, final String from) {
        // Same flow as loginWithQQ, using ptype tecent_wx and the wechat tracking events.
        ApplicationData.instance.getThirdLoginHelper().loginWechat(activity, new CallBackInterface() {
            @Override
            public Object callBack(Object arg0) {

                RegisterLoginInfo registerInfo = (RegisterLoginInfo) arg0;
                if (registerInfo == null) {
                    return null;
                }
                int status = registerInfo.getResponseInfo().getStatus();
                switch (status) {
                case 171:
                    // 弹窗,处理切换的逻辑
                    showSwitchAccountDialog(activity, registerInfo.getResponseInfo().getMessage(),
                            new CallBackInterface() {
                                @Override
                                public Object callBack(Object obj) {
                                    boolean isSwitch = (boolean) obj;
                                    if (isSwitch) {
                                        loginWithThirdParty("tecent_wx", activity, from);
                                        EventTracker.track("login_wechat_continue");
                                    } else {
                                        EventTracker.track("login_wechat_cancel");
                                    }
                                    return null;
                                }
                            });
                    break;
                case 100:// 登录成功
                    // 刷新界面
                    onLoginSuccess(activity, from);
                    break;
                default:
                    AppUtils.showToast("登录失败，请重试", true);
                    break;
                }
                return null;
            }
        }, from);
    }

    /**
     * 第三方登录接口
     */
    private static void loginWithThirdParty(String ptype, final Activity activity, final String from) {
        // Sends whatever identity values LoginConfig's static fields hold at this moment, so it
        // relies on the preceding provider login having stored them. Only status 100 counts as
        // success. Status 171 is not handled again here, so the switch prompt cannot repeat.
        UserService userService = new UserService();
        userService.weChatLogin(activity, ptype, LoginConfig.openId, LoginConfig.accessToken, LoginConfig.nickName,
                LoginConfig.avatarUrl, false, new CallBackInterface() {
                    @Override
                    public Object callBack(Object obj) {
                        RegisterLoginInfo registerInfo = (RegisterLoginInfo) obj;
                        if (registerInfo == null) {
                            return null;
                        }
                        int status = registerInfo.getResponseInfo().getStatus();
                        switch (status) {

                        case 100:// 登录成功
                            // 刷新界面
                            onLoginSuccess(activity, from);
                            break;
                        default:
                            AppUtils.showToast("登录失败，请重试", true);
                            break;
                        }
                        return null;
                    }
                }, from);
    }

    private static void onLoginSuccess(Activity activity, String from) {
        // A from value of bind selects the bind-success toast; anything else, including null, gets
        // the login toast.
        if ("bind".equals(from)) {
            AppUtils.showToast("绑定成功", true);
        } else {
            AppUtils.showToast("登录成功", true);
        }
        // Task screens are told to reload their data after login.
        if (activity instanceof TaskActivity || activity instanceof LoginTipActivity) {
            EventBus.getDefault().post("event_refresh_task_data");
        }
        // Both refresh posts are wrapped, so a NullPointerException from them is printed and the
        // rest of the login steps still run.
        try {
            EventBus.getDefault().post("event_td_main_refresh");
            EventBus.getDefault().post("event_reset_user_info_data");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The user manager is flagged for refresh, and then the login screens are closed.
        ApplicationData.instance.getUserManager().setNeedRefresh(true);
        // 登录成功后关闭登录界面
        if (activity instanceof LoginActivity || activity instanceof LoginTipActivity) {
            activity.finish();
        }
    }

    /**
     * Keeps the push alias equal to deviceToken. The Umeng alias changes only when the token
     * differs from the last saved name: the old alias is deleted unless it is the string null used
     * as the empty marker, and the new one is added. The saved name is updated only after the add
     * succeeds, so a failed add is retried on the next call. Example: saved null and token abc
     * only adds abc; a later call with abc skips Umeng. JPush gets the alias on every call with a
     * non-empty token.
     */
    public static void bindPushAlias(final String deviceToken) {
        PushAgent pushAgent = PushAgent.getInstance(ApplicationData.instance);
        String registrationID = pushAgent.getRegistrationId();
        if (!TextUtils.isEmpty(deviceToken) && !TextUtils.isEmpty(registrationID)) {
            final String lastPushAliasName = PrefUtil.getString("lastaliasname", "null"); // 上一次有没有绑定别名，如果有则要解除绑定

            if (!TextUtils.isEmpty(lastPushAliasName) && !lastPushAliasName.equals(deviceToken)) {
                if (!lastPushAliasName.equals("null")) {
                    pushAgent.deleteAlias(lastPushAliasName, "TADU_TDACCOUNT", new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean b, String s) {

                        }
                    });
                }
                pushAgent.addAlias(deviceToken, "TADU_TDACCOUNT", new UTrack.ICallBack() {
                    @Override
                    public void onMessage(boolean b, String s) {
                        if (b) {
                            // 绑定成功后才保存
                            PrefUtil.putString("lastaliasname", deviceToken);
                       }
                    }
                });
            }
        }
        if (!TextUtils.isEmpty(deviceToken)) {
            // The JPush alias call always uses sequence number 1.
            JPushInterface.setAlias(ApplicationData.instance, 1, deviceToken);
        }
    }

    /**
     * 未登录首次进入
     *
     * @param activity
     */
    public static void showNewUserFreeReadingDialog(final BaseActivity activity, int days) {
        // Shows at most once while ApplicationData's shown flag stays set. A null activity also
        // returns early.
        if (ApplicationData.instance.isNewUserDialogShown() || activity == null) {
            return;
        }
        EventTracker.track("NewUserFreeReading_popup");
        // An existing dialog is reused only until it is canceled, because its cancel listener
        // clears the field.
        if (sNewUserDialog == null) {
            sNewUserDialog = new BaseDialog(activity);
        }
        // Not cancelable, so only the close and give-up buttons or dismissNewUserDialog close it,
        // and each of these uses cancel().
        sNewUserDialog.setCancelable(false);
        View mNewUserView = LayoutInflater.from(activity).inflate(R.layout.dialog_newuserprelogin, null);
        ImageButton closeIb = (ImageButton) mNewUserView.findViewById(R.id.newuserprelogin_close_ib);
        Button giveUpBtn = (Button) mNewUserView.findViewById(R.id.newuserprelogin_giveup_btn);
        RelativeLayout qqRl = (RelativeLayout) mNewUserView.findViewById(R.id.newuserprelogin_qq_rl);
        RelativeLayout wechatRl = (RelativeLayout) mNewUserView.findViewById(R.id.newuserprelogin_wechat_rl);
        RelativeLayout sinaRl = (RelativeLayout) mNewUserView.findViewById(R.id.newuserprelogin_sina_rl);
        RelativeLayout phoneRl = (RelativeLayout) mNewUserView.findViewById(R.id.newuserprelogin_phone_rl);

        TextView mTextTv = (TextView) mNewUserView.findViewById(R.id.newuserprelogin_text_tv);
        mTextTv.setText(days + "天免费");
        closeIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("NewUserFreeReading_close");
                if (sNewUserDialog != null) {
                    sNewUserDialog.cancel();
                }
            }
        });

        giveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("NewUserFreeReading_PaidtoRead");
                if (sNewUserDialog != null) {
                    sNewUserDialog.cancel();
                }
            }
        });

        // The login buttons leave the dialog open, and onLoginSuccess does not close it either.
        qqRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("NewUserFreeReading_QQ");
                loginWithQQ(activity, "bind");
            }
        });

        wechatRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("NewUserFreeReading_wechat");
                loginWithWechat(activity, "bind");
            }
        });

        sinaRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("NewUserFreeReading_weibo");
                loginWithWeibo(activity, "bind");
            }
        });

        phoneRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("NewUserFreeReading_phonenum");
                Intent intent = new Intent(activity, BoundPhoneActivity.class);
                activity.startActivity(intent);
            }
        });

        // Clearing the static field on cancel lets a later call build a new dialog for a new
        // activity. Only cancel() triggers this listener, and every close path here uses cancel().
        sNewUserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sNewUserDialog = null;
            }
        });

        sNewUserDialog.setDialogView(mNewUserView);
        sNewUserDialog.show();
        // The flag is set after show(), so later calls return early even if this dialog was closed
        // straight away.
        ApplicationData.instance.setNewUserDialogShown(true);
    }

    /**
     * 是否正在显示新用户免费阅读弹框
     *
     * @return
     */
    public static boolean isNewUserDialogShowing() {
        // True only while the stored dialog exists and is on screen.
        if (sNewUserDialog != null && sNewUserDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * 关闭新用户免费阅读弹框
     */
    public static void dismissNewUserDialog() {
        if (sNewUserDialog != null) {
            // Uses cancel() so that the cancel listener clears sNewUserDialog.
            sNewUserDialog.cancel();
        }
    }

    /**
     * Single-button information dialog whose button only cancels. A null activity is ignored.
     */
    public static void showCenterDialog(final BaseActivity activity, String title, String content,
            String okTips) {
        if (activity == null) {
            return;
        }
        final BaseDialog mCenterDialog = new BaseDialog(activity);
        View mCenterView = LayoutInflater.from(activity).inflate(R.layout.dialog_center_layout, null);
        TextView dialogTitle = (TextView) mCenterView.findViewById(R.id.dialog_center_title_tv);
        TextView dialogCotent = (TextView) mCenterView.findViewById(R.id.dialog_center_content_txt);
        TextView dialogOk = (TextView) mCenterView.findViewById(R.id.dialog_center_ok_tv);

        dialogTitle.setText(title);
        dialogCotent.setText(content);
        dialogOk.setText(okTips);

        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCenterDialog.cancel();
            }
        });

        mCenterDialog.setDialogView(mCenterView);
        mCenterDialog.show();
    }

    public static void showBindPhoneDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage((CharSequence) "应监管部门要求，发表评论需要先进行实名认证，请绑定手机号码后再进行交流互动。成功绑定后还可以到每日任务中领取奖励哦！");
        dialog.setPositiveButton("立即绑定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Login state is read from the user data file when the button is pressed.
                // Logged-in users go to phone binding, and everyone else goes to login first.
                final UserInfoModel userInfo = (UserInfoModel) FileUtil
                        .readObject(AppPaths.userDataPath, "user_info_tag",
                                UserInfoModel.class);
                if (userInfo != null && userInfo.isLogin()) {
                    activity.startActivity(new Intent(activity, BoundPhoneActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                }
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    public static void showLevelNotEnoughDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage((CharSequence) "您的等级未达到4级，暂时无法发表评论，快去做任务升级吧。");
        dialog.setPositiveButton("去升级", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                activity.startActivity(new Intent(activity, TaskActivity.class));
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    public static void showLeaveCommentDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage((CharSequence) "离开后，未发布的内容将会丢失哦");
        dialog.setPositiveButton("继续评论", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button keeps the user on the current screen. The negative button
                // cancels and finishes the activity.
                dialog.cancel();
            }
        });

        dialog.setNegativeButton("确定离开", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                activity.finish();
            }
        });
    }

    public static void showBannedDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        // Back closes this dialog, but touching outside does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.connect_message);
        dialog.setMessage((CharSequence) "您已被禁言，如有疑问，请联系客服。");
        dialog.setPositiveButton("我知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 到权限设置页面的dialog
     *
     * @param activity
     * @param request
     * @param title
     * @param message
     * @param blocking
     */
    public static void showPermissionSettingsDialog(final Activity activity, final PermissionRequest request, String title,
            String message, boolean blocking) {
        final MessageDialog dialog = new MessageDialog(activity);
        // blocking is passed straight to setCanceledOnTouchOutside.
        dialog.setCanceledOnTouchOutside(blocking);
        dialog.setTitle(title);
        dialog.setMessage((CharSequence) message);
        dialog.setPositiveButton("前往开通", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent();

                // API 9 and later open the system app-details page for this package. Older
                // versions use the legacy InstalledAppDetails component with the package name as
                // an extra. The result comes back to the activity with request code 1.
                if (Build.VERSION.SDK_INT >= 9) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", AppUtils.getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= 8) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", AppUtils.getPackageName());
                }
                activity.startActivityForResult(intent, 1);
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // request.cancel() runs only on the cancel button, and only when a request was passed.
                if (request != null) {
                    request.cancel();
                }
            }
        });
    }

}
