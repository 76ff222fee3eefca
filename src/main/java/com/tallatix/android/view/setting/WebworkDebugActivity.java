/*
 * Network and ad debug screen: it shows user, cookie, proxy, host-cache and ad-switch state read
 * from app singletons and preferences, and probes host IPs and the CDN media IP off the main
 * thread. Background work never touches views directly; it sends Message objects to
 * messageHandler, whose what codes (1–5) choose which view to update on the main thread. Host
 * lists are built by getHostList and shown in two ListViews that are resized to fit their content,
 * and the loading view is hidden when the book-bar list arrives. The toolbar menu takes a
 * screenshot of rootLayout on a plain thread and reports success or failure through the same
 * handler.
 */
package com.tallatix.android.view.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.cdn.CdnManager;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.ScreenshotUtils;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.HostBean;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.setting.host.BookBarHostAdapter;
import com.tallatix.android.view.setting.host.MainHostAdapter;
import com.tallatix.xiangcunread.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络调试主页
 */
public class WebworkDebugActivity extends BaseActivity implements View.OnClickListener {
    private TDToolbarView toolbar;
    private TextView usernameText;
    private TextView xclientText;
    private TextView webStaticText;

    private TextView cacheTimeText;
    private TextView systemTimeText;
    private ListView mainHostList;
    private ListView bookbarHostList;
    private TextView analysisHostText;
    private TextView mediaIpText;
    private TextView mediaIpConnText;
    private CheckBox tingyunBox;
    private CheckBox mediaBox;

    private TextView splashStatusText;
    private TextView bookDetailStatusText;
    private TextView bookReaderStatusText;

    private View readerChapterLayout;
    private TextView readerChapterText;

    private View readerStyleLayout;
    private TextView readerStyleText;

    private View loadingView;
    private RelativeLayout rootLayout;

    private List<HostBean> mainHosts;
    private List<HostBean> bookbarHosts;

    private MainHostAdapter mainHostAdapter;
    private BookBarHostAdapter bookbarHostAdapter;

    /**
     * what codes read by messageHandler; each background task sends exactly one of these.
     */
    private final int MSG_MAIN_HOSTS = 1;
    private final int MSG_BOOKBAR_HOSTS = 2;

    private final int MSG_SCREENSHOT_SAVED = 3;
    private final int MSG_SCREENSHOT_FAILED = 4;
    private final int MSG_MEDIA_STATUS = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webworkdebug_activity);
        initViews();
    }

    /**
     * 初始化页面布局资源
     */
    private void initViews() {
        toolbar = (TDToolbarView) findViewById(R.id.toolbar);
        toolbar.setTitleText("截图");
        toolbar.setMenuClickListener(this);
        usernameText = (TextView) findViewById(R.id.tv_webworkdebug_username);
        xclientText = (TextView) findViewById(R.id.tv_webworkdebug_xclient);
        webStaticText = (TextView) findViewById(R.id.tv_webworkdebug_webstatic);

        cacheTimeText = (TextView) findViewById(R.id.tv_webworkdebug_cachetime);
        systemTimeText = (TextView) findViewById(R.id.tv_webworkdebug_systemtime);
        analysisHostText = (TextView) findViewById(R.id.tv_webworkdebug_isAnalysisHost);
        mediaIpText = (TextView) findViewById(R.id.tv_webworkdebug_mediaip);
        mediaIpConnText = (TextView) findViewById(R.id.tv_webworkdebug_mediaipconn);
        mainHostList = (ListView) findViewById(R.id.lv_webworkdebug_mainhost);
        bookbarHostList = (ListView) findViewById(R.id.lv_webworkdebug_bookbarhost);

        rootLayout = (RelativeLayout) findViewById(R.id.webworkdebug_rl);
        loadingView = findViewById(R.id.webworkdebug_loading);
        tingyunBox = (CheckBox) findViewById(R.id.cb_webworkdebug_tingyun);
        mediaBox = (CheckBox) findViewById(R.id.cb_webworkdebug_media);

        splashStatusText = (TextView) findViewById(R.id.advert_splash_status);
        bookDetailStatusText = (TextView) findViewById(R.id.advert_book_detail_status);
        bookReaderStatusText = (TextView) findViewById(R.id.advert_book_reader_status);

        readerChapterLayout = findViewById(R.id.webworkdebug_reader_chapter_fl);
        readerChapterText = (TextView) findViewById(R.id.advert_reader_chapter_frag);

        readerStyleLayout = findViewById(R.id.webworkdebug_reader_style_fl);
        readerStyleText = (TextView) findViewById(R.id.advert_reader_style);

        // The box shows checked only when the stored preference (default true) and the
        // isTingyunOpen resource flag are both true; the listener writes only the preference.
        tingyunBox.setChecked(PrefUtil.getBoolean("is_tingyun_open", true) &&
                getResources().getBoolean(R.bool.isTingyunOpen));
        tingyunBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.putBoolean("is_tingyun_open", isChecked);
            }
        });

        // Same rule as the Tingyun box, using the "is_media_open" preference and the
        // isMediaHttpDnsOpen resource flag.
        mediaBox.setChecked(PrefUtil.getBoolean("is_media_open",true)
                && getResources().getBoolean(R.bool.isMediaHttpDnsOpen));
        mediaBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.putBoolean("is_media_open", isChecked);

            }
        });

        // Shows the current best IP straight away; checkMediaIp refreshes this text once
        // validation finishes.
        mediaIpText.setText("MediaIp :　" + CdnManager.getInstance().getBestIp());
        showDebugInfo();
        loadHosts();
        checkMediaIp();
        showAdInfo();

    }



    /**
     * 展示调试页面信息
     */
    private void showDebugInfo() {
        UserInfo info = ApplicationData.instance.getUserManager().getUserInfo();
        if (null != info) {
            usernameText.setText(info.getUsername() + " = " + info.getSessionId());
        } else {
            usernameText.setText("用户信息获取失败");
        }
        xclientText.setText(CookieHelper.getXClient());

        NetworkInfo networkInfo = AppUtils.getNetworkInfo();
        if (networkInfo.isConnectToNetwork()) {
            webStaticText.setText(networkInfo.getProxyName());
        } else {
            webStaticText.setText("无网络链接");
        }

        // A last-update time of 0 or below means the resolver holds no cached entry for the main
        // host, so "未缓存" is shown.
        long cacheTime = ApplicationData.instance.getHostResolver().getLastUpdateTime(AppUtils.getHost2());
        if (cacheTime > 0) {
            cacheTimeText.setText(AppUtils.formatMillis(cacheTime));
        } else {
            cacheTimeText.setText("未缓存");
        }

        try {
            systemTimeText.setText(AppUtils.getNowMillis());
            // Boolean.valueOf yields true only for "true" in any letter case, so any other
            // resource text shows "关闭"; an exception anywhere in this block shows its message
            // instead.
            if (Boolean.valueOf(AppUtils.getStringRes(R.string.isAnalysisHost))) {
                analysisHostText.setText("开启");
            } else {
                analysisHostText.setText("关闭");
            }
        } catch (Exception e) {
            analysisHostText.setText("异常" + e.getMessage());
        }


    }

    /**
     * 加载线路
     */
    private void loadHosts() {
        // Probing runs inside the observable so the UI thread does not wait on it; results come
        // back only through messageHandler.
        addDisposable(Observable.create((ObservableOnSubscribe<Object>) e -> fetchHosts(e)));
    }

    private void fetchHosts(ObservableEmitter<Object> e) throws Exception {
        //主站线路
        Message mainMessage = Message.obtain();
        // The main-site list is sent first and the book-bar list second, and the book-bar message
        // is the one that hides the loading view.
        mainMessage.obj = getHostList(AppUtils.getHost2());
        mainMessage.what = MSG_MAIN_HOSTS;
        messageHandler.sendMessage(mainMessage);


        //书评区线路
        Message bookbarMessage = Message.obtain();
        bookbarMessage.obj = getHostList(AppUtils.getHostFromUrl(AppUtils.getStringRes(R.string.bookBarAddress)));
        bookbarMessage.what = MSG_BOOKBAR_HOSTS;
        messageHandler.sendMessage(bookbarMessage);

    }

    private void checkMediaIp() {
        ApplicationData.instance.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                // Validity is sent as arg1, 1 for a valid IP and 0 otherwise, because a Message
                // carries plain ints without an allocated object.
                message.arg1 = CdnManager.getInstance().isIpValid(CdnManager.getInstance().getBestIp()) ? 1 : 0;
                message.what = MSG_MEDIA_STATUS;
                messageHandler.sendMessage(message);
            }
        });
    }

    /**
     * Built during activity construction on the main thread, so it binds to the main looper, and
     * every view change below runs there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MAIN_HOSTS:
                    if (mainHosts == null) {
                        mainHosts = new ArrayList<HostBean>();
                    }
                    mainHosts = (List<HostBean>) msg.obj;
                    // A null payload returns early and leaves the list without an adapter.
                    if (mainHosts == null) {
                        return;
                    }
                    mainHostAdapter = new MainHostAdapter(WebworkDebugActivity.this, mainHosts);
                    mainHostList.setAdapter(mainHostAdapter);
                    // ListView scrolls on its own, so its height is set to fit every row,
                    // presumably so the whole page can scroll as one.
                    AppUtils.fitListViewHeight(mainHostList);
                    break;
                case MSG_BOOKBAR_HOSTS:
                    // The loading view is hidden before the payload is checked, so it goes away
                    // even when the book-bar list is null.
                    loadingView.setVisibility(View.GONE);
                    if (bookbarHosts == null) {
                        bookbarHosts = new ArrayList<HostBean>();
                    }
                    bookbarHosts = (List<HostBean>) msg.obj;
                    if (bookbarHosts == null) {
                        return;
                    }
                    bookbarHostAdapter = new BookBarHostAdapter(WebworkDebugActivity.this, bookbarHosts);
                    bookbarHostList.setAdapter(bookbarHostAdapter);
                    AppUtils.fitListViewHeight(bookbarHostList);
                    break;
                case MSG_SCREENSHOT_SAVED:
                    AppUtils.dismissLoadingDialog();
                    AppUtils.showToast("已成功保存到相册！", false);
                    break;
                case MSG_SCREENSHOT_FAILED:
                    AppUtils.dismissLoadingDialog();
                    AppUtils.showToast("截图失败，请重试或调用系统截图功能！", false);
                    break;
                case MSG_MEDIA_STATUS:
                    if (msg.arg1 > 0) {
                        mediaIpConnText.setText("成功");
                    } else {
                        mediaIpConnText.setText("失败");
                    }
                    mediaIpText.setText("MediaIp :　" + CdnManager.getInstance().getBestIp());
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 获取线路信息
     */
    private List<HostBean> getHostList(String host) {
        // Locks on the activity so the two lists built in fetchHosts never run their probes at the
        // same time.
        synchronized (WebworkDebugActivity.this) {
            List<HostBean> hostList = new ArrayList<HostBean>();
            // Each resolved IP is probed and stored with its level code; when the resolver returns
            // null, only the host entry appended below remains.
            ArrayList<String> hosts = ApplicationData.instance.getHostResolver().getIpList(host);
            if (hosts != null) {
                for (String h : hosts) {
                    int levelCode = ApplicationData.instance.getHostResolver().probeHost(h);
                    HostBean hostbean = new HostBean();
                    hostbean.setHost(h);
                    hostbean.setCode(levelCode);
                    AppUtils.logTadu(h + " : " + levelCode);
                    hostList.add(hostbean);
                }
            }
            //放默认包域名
            int levelCode = ApplicationData.instance.getHostResolver().probeHost(host);
            AppUtils.logTadu(host + " : " + levelCode);
            HostBean hostbean = new HostBean();
            hostbean.setHost(host);
            hostbean.setCode(levelCode);
            hostList.add(hostbean);
            return hostList;
        }
    }

    /**
     * 显示广告状态
     */
    private void showAdInfo() {
        try {
            // Only a stored value of exactly 0 turns the splash ad off; the default -1, or any
            // other value, counts as on.
            int advert_splash_screen_switch = AppPrefs.INSTANCE.getInt("splash_ad_switch", -1);
            boolean ret = true;
            if (advert_splash_screen_switch == 0) {
                ret = false;
            }
            boolean advert_splash_screen = ret;
            boolean advert_book_detail = ApplicationData.instance.getUserManager().isFirstDayUser();
            boolean advertise_ad_switch = ApplicationData.instance.getUserManager().isReaderAdEnabled();
            boolean advertise_open = AppUtils.isUpdateDue(1);

            boolean adVertReader = ApplicationData.instance.getUserManager().isReaderAdAllowed();
            //开屏广告
            setAdStatus(advert_splash_screen, true, true, splashStatusText);
            //书籍详情页广告
            setAdStatus(advert_book_detail, advertise_open, true, bookDetailStatusText);
            //阅读器广告
            setAdStatus(advertise_ad_switch, advertise_open, adVertReader, bookReaderStatusText);
            // 如果阅读器广告所有条件都OK，展示修改参数
            if (advertise_ad_switch && advertise_open && adVertReader) {
                readerChapterLayout.setVisibility(View.VISIBLE);
                readerStyleLayout.setVisibility(View.VISIBLE);
                // 阅读器起始上线
                readerChapterText.setText(ApplicationData.instance.getUserManager().getAdStartChapter() + "章");
                // A stored style of 1, which is also the default, means page-turn ads with a page
                // frequency; any other value means a bottom banner with an interval in seconds.
                boolean pageStyle = (AppPrefs.INSTANCE.getInt("read_ad_style", 1) == 1);
                if (pageStyle) {
                    readerStyleText.setText("翻页广告，频率：" + ApplicationData.instance.getUserManager().getPageAdFrequency() + "页");
                } else {
                    readerStyleText.setText("底部Banner广告，频率：" + ApplicationData.instance.getUserManager().getBannerAdInterval() + "秒");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置广告是否启用
     */
    private void setAdStatus(boolean ad, boolean time, boolean user, TextView view) {
        // Shows "open" only when all three conditions hold; otherwise it shows "close(" followed
        // by one reason for each failed condition and a closing ")".
        String open = getString(R.string.advert_open);
        String close = getString(R.string.advert_close);
        if (ad && time && user) {
            view.setText(open);
        } else {
            view.setText(close + "( ");
            if (!ad) {
                view.append("广告服务器开关为关闭" + " ");
            }
            if (!time) {
                // A failed time check shows the stored app create-or-update time so the first-day
                // rule can be checked by hand.
                view.append("第一天启动用户:" + AppUtils.formatMillis(AppPrefs.INSTANCE.getLong("app_create_or_update_time")) + " ");
            }
            if (!user) {
                // A failed user check is put down to the recharge rule when the recharge flag is
                // set, and to the bean-count rule otherwise.
                if (ApplicationData.instance.getUserManager().isRechargeAdHidden()) {
                    view.append("充值操作不显示阅读器广告" + " ");
                } else {
                    view.append("塔豆数大于5不显示阅读器广告" + " ");
                }
            }
            view.append(")");
        }
    }

    @Override
    public void onClickNoCombo(View v) {
        if (v.getId() == R.id.toolbar_menu) {
            // The loading dialog opened here is dismissed by the handler for both the saved and
            // the failed messages.
            AppUtils.showLoadingDialogDefault((Context) this, "截屏中，请稍后...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File temp = ScreenshotUtils.captureToFile(WebworkDebugActivity.this, AppPaths.getScreenshotPath(), rootLayout);
                    // A null or missing capture file and a failed album save both lead to the same
                    // failure message.
                    if (temp != null && temp.exists()) {
                        if (ScreenshotUtils.saveToAlbum(WebworkDebugActivity.this, temp)) {
                            messageHandler.sendEmptyMessage(MSG_SCREENSHOT_SAVED);
                        } else {
                            messageHandler.sendEmptyMessage(MSG_SCREENSHOT_FAILED);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(MSG_SCREENSHOT_FAILED);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
