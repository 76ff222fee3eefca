/*
 * Shows a full-screen popup of share buttons and sends the chosen content through the Umeng
 * ShareAction API to one of five SHARE_MEDIA targets. The book constructor fills the book, cover
 * and link fields and sets hasBookInfo. The general constructor fills title, text, image, link and
 * shareMode. Both constructors end in initView, which inflates the layout, routes every button to
 * onClick and hides buttons by layoutType. onClick closes the popup, checks the network, then
 * either switches on shareType for book shares (some first wait for fetchShareParams) or hands off
 * to shareFromView. Every ShareAction reports to shareListener, whose success path calls
 * onShareFinished.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.api.download.request.ShareInfoRequest;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.callback.FailureCallback;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.GameShareInfo;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.RankGrowthReward;
import com.tallatix.android.model.json.ShareFinish;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.LoadingDialog;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.greenrobot.eventbus.EventBus;

/**
 * 分享弹出窗
 */
public class SharePopupWindow extends PopupWindow implements View.OnClickListener, FailureCallback {
    /**
     * 书籍信息
     */
    private BookInfo bookInfo;
    /**
     * 分享按钮所在布局
     */
    private View shareLayout;
    /**
     * 取消按钮
     */
    private FrameLayout otherLayout;
    /**
     * qq空间
     */
    private ImageView qqZoneButton;
    /**
     * qq好友
     */
    private ImageView qqFriendButton;
    /**
     * 新浪微博
     */
    private ImageView sinaButton;
    /**
     * 微信好友
     */
    private ImageView wxFriendButton;
    /**
     * 微信朋友圈
     */
    private ImageView wxCircleButton;
    /**
     * 整个微信好友的按钮
     */
    private RelativeLayout wxFriendLayout;
    /**
     * 整个新浪的按钮
     */
    private RelativeLayout sinaLayout;
    /**
     * 整个qq空间的按钮
     */
    private RelativeLayout qqZoneLayout;
    /**
     * 底部布局
     */
    private LinearLayout bottomLayout;
    /**
     * 空白占位视图
     */
    private View emptyView;

    /**
     * Host activity. It is the context for every UMImage, ShareAction and LoadingDialog, the
     * source of string resources, and the receiver of the outcome through shareFinish(1) on
     * success and shareFinish(0) on error or cancel.
     */
    private BaseActivity activity;
    /**
     * 显示等待dialog
     */
    private LoadingDialog loadingDialog;

    /**
     * 网络状态
     */
    private NetworkInfo networkInfo;
    /**
     * 显示样式
     * 0全部显示
     * 1隐藏qq好友和微信好友
     * 2隐藏qq好友、微信好友和微博
     * 3只显示朋友圈
     * 4隐藏qq好友，微博按钮改为qq好友
     */
    private int layoutType;
    /**
     * 下载地址
     */
    private String downloadUrl;
    /**
     * 书名，带<<>>
     */
    private String bookTitle;
    /**
     * 分享图片（书籍时是封面）
     */
    private UMImage shareImage;
    /**
     * 分享图片地址
     */
    private String imageUrl;
    /**
     * 分享的文案
     */
    private String shareText;
    /**
     * 分享的title
     */
    private String shareTitle;
    /**
     * 分享样式（0网页链接，1图片，2纯文字）
     */
    private int shareMode;
    /**
     * 分享后外链的地址前缀（书籍详情）
     */
    private String shareUrlPrefix;
    /**
     * 阅读器主题，6为夜间模式
     */
    private int theme = 0;
    /**
     * 分享文案后缀
     */
    private static final String slogan = "，只做懂你的小说";
    /**
     * 分享点击类型 -2：书架底部格外赚钱栏 -3：书籍详情中的分享 1：书架分享 2：应用下载地址分享 3：阅读器菜单分享 4：书摘分享
     */
    private int shareType;
    /**
     * 微信分享成功只处理一次
     */
    private boolean shareCompleted = false;
    /**
     * 是否有书籍信息
     */
    private boolean hasBookInfo = false;
    /**
     * 外链的前缀（规则和shareUrlPrefix一样）
     */
    private String fromUrlPrefix;
    /**
     * 活动类型，分享完成时上报
     */
    private String activityType;
    /**
     * 书摘的描述
     */
    private String description;
    /**
     * Platform keys appended after the from_ marker of a link prefix, so each shared link records
     * which button sent it. For example, a prefix ending in /?from_ plus wechatfriends gives
     * /?from_wechatfriends, and then &share= and the current millis are appended.
     */
    private final String qzoneKey = "qzone";
    private final String qqFriendsKey = "qqfriends";
    private final String wechatFriendsKey = "wechatfriends";
    private final String wechatCircleKey = "wechatcircle";
    private final String weiboKey = "weibo";

    /**
     * 显示书籍分享
     *
     * @param activity    activity
     * @param bookInfo    书籍信息
     * @param description 书摘的描述
     * @param shareType   分享点击类型
     */
    public SharePopupWindow(BaseActivity activity, BookInfo bookInfo, String description, int shareType) {
        // Book constructor. layoutType stays 0 here, so initView shows the full button set, and
        // shareType alone picks the branch taken in onClick.
        super(activity);
        this.activity = activity;
        this.bookInfo = bookInfo;
        this.description = description;
        this.shareType = shareType;
        // Download link used only by the shareType 2 branches in onClick.
        this.downloadUrl = this.activity.getString(R.string.download_app_url);
        // When bookInfo is null, shareImage, shareUrlPrefix and bookTitle all keep their null
        // defaults. fallbackImage later substitutes an icon only where withExtra is used.
        if (bookInfo != null) {
            // A missing cover URL falls back to the bundled default cover drawable, so book shares
            // normally carry a thumbnail.
            if (TextUtils.isEmpty(bookInfo.getBookCoverPicUrl())) {
                this.shareImage = new UMImage(activity, R.drawable.bookshelf_bookcover_def);
            } else {
                this.shareImage = new UMImage(activity, bookInfo.getBookCoverPicUrl());
            }
            // The prefix ends in from_ so a platform key can follow. For example, book id 123
            // gives the share_wapurl string + 123/?from_, then onClick adds a key such as qzone
            // and &share=<millis>.
            this.shareUrlPrefix = this.activity.getString(R.string.share_wapurl) + bookInfo.getBookId() + "/?from_";
            // bookTitle is used only in the excerpt titles for the circle and QZone shares and in
            // the excerpt text for SINA.
            this.bookTitle = "<<" + bookInfo.getBookName() + ">>";
        }
        // Set regardless of whether bookInfo was null, so every click on a popup from this
        // constructor goes through the shareType switch in onClick and never reaches
        // shareFromView.
        this.hasBookInfo = true;
        initView(activity);
    }

    /**
     * 显示其他分享
     *
     * @param activity
     * @param title       //分享标题
     * @param description //分享内容
     * @param url         //图片位置
     * @param webUrl 链接地址
     */
    public SharePopupWindow(BaseActivity activity, String title,
                            String description, String url, String webUrl, String activityType) {
        // Delegates with layoutType, shareType and shareMode all 0. That means every button is
        // shown, the share uses a web-link card, and analytics events use the H5 names.
        this(activity, title, description, url, webUrl, activityType, 0, 0, 0);
    }

    /**
     * 显示其他分享
     *
     * @param activity
     * @param title       //分享标题
     * @param description //分享内容
     * @param url         //图片位置
     * @param webUrl 链接地址
     */
    public SharePopupWindow(BaseActivity activity, String title,
                            String description, String url, String webUrl, String activityType, int layoutType) {
        // Same as the nine-argument form with shareType and shareMode both 0: a web-link card with
        // H5 event names, but with a chosen button layout.
        this(activity, title, description, url, webUrl, activityType, layoutType, 0, 0);
    }

    /**
     * 显示其他分享
     *
     * @param activity    activity
     * @param title       //分享标题
     * @param description //分享内容
     * @param url         //图片位置
     * @param webUrl 链接地址
     */
    public SharePopupWindow(BaseActivity activity, String title,
                            String description, String url, String webUrl, String activityType, int layoutType, int shareType, int shareMode) {
        super(activity);
        this.activity = activity;
        // An empty or null title falls back to the app name. An empty or null description becomes
        // "", so later length checks, substring calls and concatenation in shareFromView never
        // meet null text.
        this.shareTitle = TextUtils.isEmpty(title) ? AppUtils.getStringRes(R.string.app_name) : title;
        this.shareText = TextUtils.isEmpty(description) ? "" : description;
        this.imageUrl = url;
        this.layoutType = layoutType;
        this.shareType = shareType;
        this.shareMode = shareMode;

        // Builds fromUrlPrefix so the platform key becomes one more query parameter. For example,
        // page?id=1 gives page?id=1&from_, and page gives page?from_. If webUrl is empty or null,
        // fromUrlPrefix stays null.
        if (!TextUtils.isEmpty(webUrl)) {
            if (webUrl.contains("?")) {
                this.fromUrlPrefix = webUrl + "&from_";
            } else {
                this.fromUrlPrefix = webUrl + "?from_";
            }
        }
        // The literal "undefined" is treated the same as no image URL. When there is no image,
        // only shareType -3 gets the default book cover. Other callers leave shareImage null, and
        // fallbackImage stands in only where it is called.
        if (!TextUtils.isEmpty(this.imageUrl) && !this.imageUrl.equals("undefined")) {
            this.shareImage = new UMImage(activity, this.imageUrl);
        } else if (this.shareType == -3) {
            this.shareImage = new UMImage(activity, R.drawable.bookshelf_bookcover_def);
        }

        this.activityType = activityType;
        // Makes onClick route every button press of this popup through shareFromView, which
        // switches on shareMode instead of shareType.
        this.hasBookInfo = false;
        initView(activity);
        // 打点
        EventTracker.track("H5_share");
    }

    /**
     * Returns the given image unchanged, or a new UMImage of the bundled share icon when it is
     * null. Every withExtra call in this class passes its image through here.
     */
    private UMImage fallbackImage(UMImage image) {
        return image == null ? new UMImage(activity, R.drawable.share_zone_icon) : image;
    }

    /**
     * Builds the content view and applies layout and theme rules. It must run after the
     * constructor has set layoutType, because the visibility switch reads that field. The theme
     * check and the failure-callback registration also happen only here, once per construction.
     */
    private void initView(Context context) {
        // 允许弹窗超出屏幕边界
        this.setClippingEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom, null);

        // Each share button and the cancel area register this popup as their click listener.
        // onClick tells them apart only by view id, so the ids found here must match the cases in
        // onClick and shareFromView.
        qqFriendButton = (ImageView) view.findViewById(R.id.btn_share_qqfriend);
        qqFriendButton.setOnClickListener(this);

        qqZoneButton = (ImageView) view.findViewById(R.id.btn_share_qqzone);
        qqZoneButton.setOnClickListener(this);

        wxCircleButton = (ImageView) view
                .findViewById(R.id.btn_share_wxcircle);

        wxCircleButton.setOnClickListener(this);

        wxFriendButton = (ImageView) view
                .findViewById(R.id.btn_share_wxfriend);
        wxFriendButton.setOnClickListener(this);

        sinaButton = (ImageView) view.findViewById(R.id.btn_share_sina);
        sinaButton.setOnClickListener(this);

        shareLayout = view.findViewById(R.id.share_ll);
        wxFriendLayout = (RelativeLayout) view
                .findViewById(R.id.share_wxfriend_rl);
        sinaLayout = (RelativeLayout) view.findViewById(R.id.share_sina_rl);
        qqZoneLayout = (RelativeLayout) view.findViewById(R.id.share_qqzone_rl);
        bottomLayout = (LinearLayout) view
                .findViewById(R.id.share_custon_bottom_ll);
        emptyView = (View) view.findViewById(R.id.share_custom_empty_view);

        // 取消按钮
        otherLayout = (FrameLayout) view.findViewById(R.id.other_fl);
        // The cancel area also goes to onClick. Its id matches no share case, so pressing it only
        // dismisses the popup, plus the network toast when offline, because that check runs before
        // the id switch.
        otherLayout.setOnClickListener(this);
        this.setContentView(view);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setTouchable(true);
        // Hides buttons by layoutType. Every non-default case hides the bottom layout and shows
        // the empty spacer view instead. Only case 1 also hides the whole WeChat-friend container,
        // while cases 2 and 3 hide just its button.
        switch (layoutType) {
            // Case 1 keeps QQ zone, circle and SINA. It removes both friend buttons and the
            // WeChat-friend container.
            case 1:
                qqFriendButton.setVisibility(View.GONE);
                wxFriendButton.setVisibility(View.GONE);
                wxFriendLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            // Case 2 also drops the SINA button, which leaves QQ zone and circle.
            case 2:
                qqFriendButton.setVisibility(View.GONE);
                wxFriendButton.setVisibility(View.GONE);
                sinaButton.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            // Case 3 hides every button except the circle button.
            case 3:
                qqFriendButton.setVisibility(View.GONE);
                wxFriendButton.setVisibility(View.GONE);
                sinaButton.setVisibility(View.GONE);
                qqZoneButton.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            // Case 4 keeps the WeChat-friend button and shows the SINA slot with the QQ-friend
            // icon. shareFromView turns a press of that slot into a QQ-friend share by rewriting
            // the view id.
            case 4:
                qqFriendButton.setVisibility(View.GONE);
                sinaButton.setImageResource(R.drawable.share_qqfriend);
                bottomLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            // Any other value, including the 0 used by the book constructor and the six-argument
            // constructor, restores the friend buttons, both containers and the bottom layout, and
            // hides the spacer.
            default:
                qqFriendButton.setVisibility(View.VISIBLE);
                wxFriendButton.setVisibility(View.VISIBLE);
                wxFriendLayout.setVisibility(View.VISIBLE);
                sinaLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
        }

        // Only a BookActivity host supplies a reader theme. Night mode forces 6, and a stored
        // theme of 6 or higher is reset to 0, so after this block a value of 6 always means night
        // mode. Any other host leaves theme at 0.
        if (activity instanceof BookActivity && activity != null) {
            if (((BookActivity) activity).getSettings().isNightMode()) {
                theme = 6;
            } else {
                theme = ((BookActivity) activity).getSettings()
                        .getTheme();
                if (theme >= 6) {
                    theme = 0;
                }
            }
        }
        // 如果是夜间模式
        if (theme == 6) {
            // In night mode the share panel gets a dark background and all five buttons switch to
            // their night icons. This runs after the layoutType switch, so it replaces any icon
            // set there.
            shareLayout.setBackgroundColor(Color
                    .parseColor("#222222"));
            qqFriendButton.setImageResource(R.drawable.share_qqfriend_night);
            qqZoneButton.setImageResource(R.drawable.share_qqzone_night);
            wxCircleButton.setImageResource(R.drawable.share_wx_circle_night);
            wxFriendButton.setImageResource(R.drawable.share_wx_friend_night);
            sinaButton.setImageResource(R.drawable.share_sina_night);
        }

        // Registers this popup with the app-wide ApplicationData so that onFailure below can be
        // invoked from elsewhere. Each construction registers its own instance.
        ApplicationData.instance.registerFailureCallback(this);
    }

    /**
     * 统一的友盟分享监听
     */
    private UMShareListener shareListener = new UMShareListener() {
        // On success: closes the loading dialog, shows a toast, posts GameShareInfo(1) on the
        // default EventBus and tells the activity 1. For WEIXIN and WEIXIN_CIRCLE, the
        // shareCompleted flag lets onShareFinished run at most once per popup instance. Every
        // other platform runs it on each success.
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }
            AppUtils.showResToastShort(R.string.share_succeed, false);
            EventBus.getDefault().post(new GameShareInfo(1));
            activity.shareFinish(1);
            if (share_media == SHARE_MEDIA.WEIXIN || share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                if (!shareCompleted) {
                    shareCompleted = true;
                    onShareFinished();
                }
            } else {
                onShareFinished();
            }
        }

        // On error: tells the activity 0, shows the failure toast and posts GameShareInfo(2).
        // onShareFinished is not called, so no date is stored and no task request is sent.
        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            activity.shareFinish(0);
            AppUtils.showResToastShort(R.string.share_failure, false);
            EventBus.getDefault().post(new GameShareInfo(2));
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }
        }

        // On cancel: reports 0 like onError but posts no GameShareInfo event. It only closes the
        // dialog and shows the cancel toast.
        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            activity.shareFinish(0);
            AppUtils.showResToastShort(R.string.share_cancel, false);
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }
        }

        // Start is ignored. The loading dialog is created by the click handlers, not here.
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }
    };

    /**
     * Only delegates to PopupWindow. Callers position the popup as usual.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * onClick calls this first, so shareType -3 logs its return event on every button press as
     * well as on a plain close. It also closes any loading dialog, which is why onClick creates
     * its dialog only after dismissing. fetchShareParams failures call it again to clear that
     * dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (shareType == -3) {
            EventTracker.track("bookdetail_share_return");
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Reads the network state afresh on each press and closes the popup before any check. An
     * offline tap therefore still closes the popup and only shows a toast, with no dialog created
     * and nothing shared.
     */
    @Override
    public void onClick(final View view) {
        networkInfo = AppUtils.getNetworkInfo();
        dismiss();
        if (!networkInfo.isConnectToNetwork()) {
            AppUtils.showToast("网络异常，请检查网络", false);
            return;
        }
        // Popups from the general constructor leave here. The rest serves book popups: it switches
        // on the pressed button, then on shareType (1 bookshelf, 2 app download link, 3 reader
        // menu, 4 excerpt). Any other shareType value sends nothing but still leaves the new
        // loading dialog in place.
        if (!hasBookInfo) {
            shareFromView(view);
            return;
        }
        switch (view.getId()) {
            // Book share to WEIXIN friends. In the book flow layoutType is 0, so the SINA button
            // keeps its own case below.
            case R.id.btn_share_wxfriend:
                // dismiss has just set the field to null, so in practice a new dialog is built for
                // each press.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareType) {
                    // App download share. It uses a fixed title, the bundled icon as thumbnail,
                    // and the app name plus slogan as both card description and text, with no
                    // server call.
                    case 2:
                        // 分享应用下载地址
                        UMWeb bookmark = new UMWeb(downloadUrl);
                        bookmark.setTitle("只做懂你的小说");
                        bookmark.setThumb(new UMImage(activity, R.drawable.share_zone_icon));
                        bookmark.setDescription(activity.getString(R.string.app_name) + slogan);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
                                .setCallback(shareListener)
                                .withText(activity.getString(R.string.app_name) + slogan)
                                .withMedia(bookmark).share();
                        break;
                    // Logs a source-specific event. The actual share only starts inside the
                    // fetchShareParams callback, once the server text arrives. On any fetch
                    // failure the popup is dismissed and a retry toast is shown instead.
                    case 1:
                    case 3:
                        if (shareType == 1) {
                            EventTracker.track("bookshelf_holddown_share_wechatfriends");
                        } else {
                            EventTracker.track("reader_menu_share_wechatfriends");
                        }
                        fetchShareParams(new CallBackInterface() {
                            @Override
                            public Object callBack(@NonNull Object object) {
                                // The link is prefix + platform key + &share= + current millis,
                                // for example /?from_wechatfriends&share=12345. The time part
                                // makes each link differ per press.
                                UMWeb web = new UMWeb(shareUrlPrefix + wechatFriendsKey + "&share=" + AppUtils.getCurrentTimeMillis());
                                web.setTitle(bookInfo.getBookName());
                                web.setThumb(shareImage);
                                // The fetched message becomes both the card description and the
                                // share text.
                                web.setDescription(String.valueOf(object));
                                new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).withText(String.valueOf(object))
                                        .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                                return null;
                            }
                        });
                        break;
                    // Excerpt share. It needs no server call because the excerpt arrived through
                    // the constructor, and the card title is the excerpt prefix plus the book
                    // name.
                    case 4: {
                        EventTracker.track("reader_holddown_share_wechatfriends");
                        // 书摘分享
                        UMWeb web = new UMWeb(shareUrlPrefix + wechatFriendsKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle("分享书摘：" + bookInfo.getBookName());
                        web.setThumb(shareImage);
                        web.setDescription(description);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).withText(description)
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    }
                }
                break;
            // Book share to WEIXIN_CIRCLE. Same shareType split as the friend case, but with
            // different text rules.
            case R.id.btn_share_wxcircle:
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareType) {
                    // For the circle target, description and text are a single space rather than
                    // the slogan, so the card relies on its title.
                    case 2:
                        // 分享应用下载地址
                        UMWeb bookmark = new UMWeb(downloadUrl);
                        bookmark.setTitle("只做懂你的小说");
                        bookmark.setThumb(new UMImage(activity, R.drawable.share_zone_icon));
                        bookmark.setDescription(" ");
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                .setCallback(shareListener)
                                .withText(" ")
                                .withMedia(bookmark).share();
                        break;
                    case 1:
                    case 3:
                        if (shareType == 1) {
                            EventTracker.track("bookshelf_holddown_share_wechatcircle");
                        } else {
                            EventTracker.track("reader_menu_share_wechatcircle");
                        }
                        fetchShareParams(new CallBackInterface() {
                            @Override
                            public Object callBack(@NonNull Object object) {
                                // For the circle target only the book name is used as title. The
                                // fetched message is not placed in the card; its arrival only
                                // triggers the share.
                                String shareWxCircleTitle = bookInfo.getBookName();
                                UMWeb web = new UMWeb(shareUrlPrefix + wechatCircleKey + "&share=" + AppUtils.getCurrentTimeMillis());
                                web.setTitle(shareWxCircleTitle);
                                web.setThumb(shareImage);
                                web.setDescription(" ");
                                new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).withText(" ")
                                        .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                                return null;
                            }
                        });
                        break;
                    case 4: {
                        EventTracker.track("reader_holddown_share_wechatcircle");
                        // 书摘分享
                        UMWeb web = new UMWeb(shareUrlPrefix + wechatCircleKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        // The excerpt itself goes into the title after bookTitle (with its << >>
                        // marks), because description and text are a single space for this target.
                        web.setTitle("分享书摘：" + bookTitle + description);
                        web.setThumb(shareImage);
                        web.setDescription(" ");
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).withText(" ")
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    }
                }
                break;
            // Book share to QQ friends. This case is reached directly in the book flow, since the
            // SINA-to-QQ id rewrite exists only in shareFromView.
            case R.id.btn_share_qqfriend:
                if (loadingDialog == null) {
                    // This button uses a literal loading message instead of the R.string.init_mm
                    // resource used by the other buttons.
                    loadingDialog = new LoadingDialog(activity, "获取数据中，请稍后...", false, true);
                }
                switch (shareType) {
                    // The app link to QQ friends sends only the web card, with no withText call.
                    case 2:
                        // 分享应用下载地址
                        UMWeb bookmark = new UMWeb(downloadUrl);
                        bookmark.setTitle("只做懂你的小说");
                        bookmark.setThumb(new UMImage(activity, R.drawable.share_zone_icon));
                        bookmark.setDescription(activity.getString(R.string.app_name) + slogan);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ)
                                .setCallback(shareListener)
                                .withMedia(bookmark).share();
                        break;
                    case 1:
                    case 3:
                        if (shareType == 1) {
                            EventTracker.track("bookshelf_holddown_share_qqfriends");
                        } else {
                            EventTracker.track("reader_menu_share_qqfriends");
                        }
                        fetchShareParams(new CallBackInterface() {
                            @Override
                            public Object callBack(@NonNull Object object) {
                                UMWeb web = new UMWeb(shareUrlPrefix + qqFriendsKey + "&share=" + AppUtils.getCurrentTimeMillis());
                                web.setTitle(bookInfo.getBookName());
                                web.setThumb(shareImage);
                                web.setDescription(String.valueOf(object));
                                // The QQ friend share of a book passes only the web card, without
                                // withText or withExtra. The fetched message reaches the recipient
                                // only as the card description.
                                new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener)
                                        .withMedia(web).share();
                                return null;
                            }
                        });
                        break;
                    // The excerpt to QQ friends adds withExtra with the fallback image, but still
                    // sends no separate text.
                    case 4:
                        EventTracker.track("reader_holddown_share_qqfriends");
                        // 书摘分享
                        UMWeb web = new UMWeb(shareUrlPrefix + qqFriendsKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle("分享书摘：" + bookInfo.getBookName());
                        web.setThumb(shareImage);
                        web.setDescription(description);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).withExtra(fallbackImage(shareImage))
                                .withMedia(web).share();
                        break;
                }
                break;
            // Book share to QZONE.
            case R.id.btn_share_qqzone:
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareType) {
                    case 2:
                        // 分享应用下载地址
                        UMWeb bookmark = new UMWeb(downloadUrl);
                        bookmark.setTitle("只做懂你的小说");
                        bookmark.setThumb(new UMImage(activity, R.drawable.share_zone_icon));
                        bookmark.setDescription(activity.getString(R.string.app_name) + slogan);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                                .setCallback(shareListener)
                                .withText(activity.getString(R.string.app_name) + slogan)
                                .withMedia(bookmark).share();
                        break;
                    // Case 3 logs its reader-menu event and falls through into case 1. The
                    // shareType == 1 check there keeps the bookshelf event from also being logged
                    // for reader-menu shares.
                    case 3:
                        EventTracker.track("reader_menu_share_qzone");
                    case 1:
                        if (shareType == 1) {
                            EventTracker.track("bookshelf_holddown_share_qzone");
                        }

                        fetchShareParams(new CallBackInterface() {
                            @Override
                            public Object callBack(@NonNull Object object) {
                                // Same link pattern with the qzone key. The fetched message is
                                // used as both description and text.
                                UMWeb web = new UMWeb(shareUrlPrefix + qzoneKey + "&share=" + AppUtils.getCurrentTimeMillis());
                                web.setTitle(bookInfo.getBookName());
                                web.setThumb(shareImage);
                                web.setDescription(String.valueOf(object));
                                new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                                        .setCallback(shareListener)
                                        .withText(String.valueOf(object))
                                        .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                                return null;
                            }
                        });
                        break;
                    case 4:
                        EventTracker.track("reader_holddown_share_qzone");
                        // 书摘分享
                        UMWeb web = new UMWeb(shareUrlPrefix + qzoneKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        // The QZone excerpt title uses bookTitle with its << >> marks, whereas the
                        // friend excerpts use the bare book name.
                        web.setTitle("分享书摘：" + bookTitle);
                        web.setThumb(shareImage);
                        web.setDescription(description);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                                .setCallback(shareListener)
                                .withText(description)
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                }

                break;
            // Book share to SINA.
            case R.id.btn_share_sina:
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareType) {
                    case 2:
                        // 分享应用下载地址
                        UMWeb bookmark = new UMWeb(downloadUrl);
                        bookmark.setTitle(activity.getString(R.string.app_name) + slogan);
                        bookmark.setThumb(new UMImage(activity, R.drawable.share_zone_icon));
                        bookmark.setDescription(activity.getString(R.string.app_name) + slogan);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA)
                                .setCallback(shareListener)
                                .withText(activity.getString(R.string.app_name) + slogan)
                                .withMedia(bookmark).share();
                        break;
                    // Same fall-through as the QZone case: reader-menu shares log only their own
                    // event before continuing into the shared case 1 code.
                    case 3:
                        EventTracker.track("reader_menu_share_weibo");
                    case 1:
                        if (shareType == 1) {
                            EventTracker.track("bookshelf_holddown_share_weibo");
                        }
                        fetchShareParams(new CallBackInterface() {
                            @Override
                            public Object callBack(@NonNull Object object) {
                                // Text over 100 characters is cut. For example, 150 characters
                                // become the first 100 plus "... ". The card description appends
                                // "... " again to whatever results, and the share text appends the
                                // account tag instead.
                                String shareWeiboText = String.valueOf(object);
                                if (shareWeiboText.length() > 100) {
                                    shareWeiboText = shareWeiboText.substring(0, 100) + "... ";
                                }
                                UMWeb web = new UMWeb(shareUrlPrefix + weiboKey + "&share=" + AppUtils.getCurrentTimeMillis());
                                web.setTitle(bookInfo.getBookName());
                                web.setThumb(shareImage);
                                web.setDescription(shareWeiboText + "... ");
                                new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA)
                                        .setCallback(shareListener)
                                        .withText(shareWeiboText + "@示例阅读")
                                        .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                                return null;
                            }
                        });
                        break;
                    // Excerpt to SINA. When the SINA client is not installed, the excerpt is cut
                    // to 100 characters plus "...". This rewrites the description field itself, so
                    // any later share from this same instance uses the shortened excerpt.
                    case 4: {
                        EventTracker.track("reader_holddown_share_weibo");
                        // 书摘分享
                        if (!UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.SINA)) {
                            if (description.length() > 100) {
                                description = description.substring(0, 100) + "...";
                            }
                        }
                        UMWeb web = new UMWeb(shareUrlPrefix + weiboKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle("分享书摘：" + bookInfo.getBookName());
                        web.setThumb(shareImage);
                        web.setDescription(description);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA)
                                .setCallback(shareListener)
                                .withText("分享书摘：" + bookTitle + "\n" + description + "@示例阅读 ")
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Sends general content for the pressed button. Each branch logs a book-detail event when
     * shareType is -3 and an H5 event otherwise, then switches on shareMode: 0 sends a web card at
     * fromUrlPrefix plus the platform key, 1 sends text with shareImage as media, and 2 sends text
     * only. Other modes send nothing.
     */
    private void shareFromView(final View view) {
        switch (view.getId()) {
            case R.id.btn_share_wxfriend:
                if (shareType == -3) {
                    EventTracker.track("bookdetail_share_wechatfriends");
                } else {
                    EventTracker.track("H5_share_wechatfriends");
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareMode) {
                    case 0:
                        // In mode 0 the link, title and description come from the constructor
                        // fields, and the per-press millis parameter follows the from_ key.
                        UMWeb web = new UMWeb(fromUrlPrefix + wechatFriendsKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle(shareTitle);
                        web.setThumb(shareImage);
                        web.setDescription(shareText);
                        // withExtra receives fallbackImage so the card has an image even when the
                        // constructor found no image URL. The thumbnail itself is set from
                        // shareImage as is.
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).withText(shareText)
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    case 1:
                        // 分享图片和文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).withText(shareText).withMedia(shareImage)
                                .share();
                        break;
                    case 2:
                        // 只分享文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).withText(shareText).share();
                        break;
                }
                break;
            case R.id.btn_share_wxcircle:
                if (shareType == -3) {
                    EventTracker.track("bookdetail_share_wechatcircle");
                } else {
                    EventTracker.track("H5_share_memont");
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareMode) {
                    case 0:
                        UMWeb web = new UMWeb(fromUrlPrefix + wechatCircleKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle(shareTitle);
                        web.setThumb(shareImage);
                        web.setDescription(shareText);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).withText(shareText)
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    case 1:
                        // 分享图片和文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).withText(shareText)
                                .withMedia(shareImage).share();
                        break;
                    case 2:
                        // 只分享文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).withText(shareText)
                                .share();
                        break;
                }
                break;
            case R.id.btn_share_qqfriend:
                if (shareType == -3) {
                    EventTracker.track("bookdetail_share_qqfriends");
                } else {
                    EventTracker.track("H5_share_qqfriends");
                }
                if (loadingDialog == null) {
                    // As in onClick, the QQ-friend branch uses a literal loading message rather
                    // than the string resource.
                    loadingDialog = new LoadingDialog(activity, "获取数据中，请稍后...", false, true);
                }
                switch (shareMode) {
                    case 0:
                        UMWeb web = new UMWeb(fromUrlPrefix + qqFriendsKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle(shareTitle);
                        web.setThumb(shareImage);
                        web.setDescription(shareText);
                        // Unlike the book flow, the general QQ-friend share in mode 0 includes
                        // withText and withExtra.
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).withText(shareText).withExtra(fallbackImage(shareImage))
                                .withMedia(web).share();
                        break;
                    case 1:
                        // 分享图片和文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).withText(shareText).withMedia(shareImage)
                                .share();
                        break;
                    case 2:
                        // 只分享文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).withText(shareText).share();
                        break;
                }
                break;
            case R.id.btn_share_qqzone:
                if (shareType == -3) {
                    EventTracker.track("bookdetail_share_qzone");
                } else {
                    EventTracker.track("H5_share_qzone");
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                switch (shareMode) {
                    case 0:
                        UMWeb web = new UMWeb(fromUrlPrefix + qzoneKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle(shareTitle);
                        web.setThumb(shareImage);
                        web.setDescription(shareText);
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).withText(shareText)
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    case 1:
                        // 分享图片和文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).withText(shareText).withMedia(shareImage)
                                .share();
                        break;
                    case 2:
                        // 只分享文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).withText(shareText).share();
                        break;
                }
                break;
            case R.id.btn_share_sina:
                // 样式4中微博按钮用作qq好友
                if (layoutType == 4) {
                    view.setId(R.id.btn_share_qqfriend);
                    shareFromView(view);
                    return;
                }
                if (shareType == -3) {
                    EventTracker.track("bookdetail_share_weibo");
                } else {
                    EventTracker.track("H5_share_weibo");
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity, activity.getString(R.string.init_mm),
                            false, true);
                }
                // When the SINA client is not installed, shareText over 100 characters is cut to
                // 100 plus "...". For example, 120 characters become the first 100 and the marker.
                // This happens before the mode switch and changes the field itself.
                if (!UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.SINA)) {
                    if (shareText.length() > 100) {
                        shareText = shareText.substring(0, 100) + "...";
                    }
                }
                switch (shareMode) {
                    case 0:
                        UMWeb web = new UMWeb(fromUrlPrefix + weiboKey + "&share=" + AppUtils.getCurrentTimeMillis());
                        web.setTitle(shareTitle);
                        web.setThumb(shareImage);
                        // Mode 0 appends the account tag to both description and text, mode 1
                        // appends it to the text, and mode 2 sends shareText alone.
                        web.setDescription(shareText + "@示例阅读 ");
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).withText(shareText + "@示例阅读 ")
                                .withExtra(fallbackImage(shareImage)).withMedia(web).share();
                        break;
                    case 1:
                        // 分享图片和文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).withText(shareText + "@示例阅读 ")
                                .withMedia(shareImage).share();
                        break;
                    case 2:
                        // 只分享文字
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).withText(shareText).share();
                        break;
                }
                break;
        }
    }

    /**
     * Runs after a successful share (at most once for the WeChat targets). It stores today's
     * compact date under a per-user key for shareType -2, or under a separate key for 1, 3 and -3,
     * and then always sends a task 8 request: RankGrowthReward for book popups, ShareFinish
     * carrying activityType for general ones.
     */
    private void onShareFinished() {
        // 书架底部格外赚钱
        if (shareType == -2) {
            PrefUtil.putString(PrefUtil.userKey("shareFinishBookBar"), AppUtils.getTodayDateCompact());
        }
        // 书架、阅读器菜单、书籍详情
        if (shareType == 1 || shareType == 3 || shareType == -3) {
            PrefUtil.putString(PrefUtil.userKey("shareFinish"), AppUtils.getTodayDateCompact());
        }
        if (hasBookInfo) {
            // 书籍
            RankGrowthReward request = new RankGrowthReward();
            request.setTask_id(8);

            // A new UserService is created for each call. The result callback returns null and
            // does nothing, so the reward response is not read here, and the boolean flags are
            // passed to requestBaseBeenWithRetry as given.
            UserService mUserService = new UserService();
            mUserService.requestBaseBeenWithRetry(new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    return null;
                }
            }, request, activity, null, false, false, false, false, true);
        } else {
            // h5
            ShareFinish request = new ShareFinish();
            request.setActivity_type(activityType);
            request.setTask_id(8);

            UserService mUserService = new UserService();
            mUserService.requestBaseBeenWithRetry(new CallBackInterface() {
                @Override
                public Object callBack(Object object) {
                    return null;
                }
            }, request, activity, null, false, false, false, false, true);
        }

    }

    /**
     * Reached through the registration made in initView. It cancels the loading dialog and shows a
     * failure toast. Unlike the listener paths, it keeps the loadingDialog reference.
     */
    @Override
    public void onFailure(Throwable throwable) {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        AppUtils.showToast("分享失败", false);
    }

    /**
     * Requests the share text for the current book by its id, so bookInfo must be non-null. Only
     * onError goes on: when response and the object from its body() are non-null and getCode() is
     * 200, getMessage() is passed to callback. onSuccess and every other case close the popup and
     * ask the user to retry.
     */
    void fetchShareParams(CallBackInterface callback) {
        // Sends getShareInfo with no body bean through a SessionDialogHelper request. The result
        // arrives asynchronously, so for shareType 1 and 3 the share starts after onClick has
        // already returned and the popup is already closed.
        new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(ShareInfoRequest.class)
                .getShareInfo(bookInfo.getBookId())
                .enqueue(new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(RetrofitResult<Object> result) {
                        // Dismissing again does not reopen anything. It clears the loading dialog
                        // that onClick created before calling this method.
                        dismiss();
                        AppUtils.showToast("获取数据失败，请重试", false);
                    }

                    @Override
                    public void onError(Throwable t, retrofit2.Response<RetrofitResult<Object>> response) {
                        if (response != null &&
                                response.body() != null &&
                                response.body().getCode() == 200) {
                            // The message is passed as an Object. Each caller converts it with
                            // String.valueOf before placing it in the card.
                            callback.callBack(response.body().getMessage());
                        } else {
                            dismiss();
                            AppUtils.showToast("获取数据失败，请重试", false);
                        }
                    }
                });
    }
}
