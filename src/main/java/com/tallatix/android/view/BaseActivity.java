/*
 * Base screen for the app's activities. onCreate sets orientation and no-title, finishes and calls
 * AppExitUtil.exitApp when storage or phone-state permission is missing, colours the status bar,
 * registers with EventBusManager and looks up a caller's CallBackInterface in ApplicationData by
 * the "callbackkey" extra. setContentView wraps each layout in a container with a day/night
 * overlay, which toggleDayNight and updateDayNight then drive. Retrofit calls and Rx subscriptions
 * handed in through addCall and addDisposable are cancelled in onDestroy, which also sends null to
 * the looked-up callback and removes its map entry. onClick splits each click into an unthrottled
 * and a throttled handler.
 */
package com.tallatix.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

import com.tallatix.android.common.download.CallRegistry;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.update.EventBusManager;
import com.tallatix.android.common.util.AppExitUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ActivityUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.StatusBarUtil;
import com.tallatix.android.component.swipeback.app.SwipeBackActivity;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.network.NetworkRequestManager;
import com.tallatix.android.view.account.CheckInActivity;
import com.tallatix.android.view.account.NewUserPrivilegeResultActivity;
import com.tallatix.android.view.browser.PopBrowserActivity;
import com.tallatix.android.view.customControls.daynight.DayNightNormalView;
import com.tallatix.android.view.customControls.daynight.DayNightView;
import com.tallatix.xiangcunread.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * Subclasses that change disableChangeStatusColor or isCheckTDMainValid must do so before
 * super.onCreate, and hasDayNightView before setContentView, because onCreate and setContentView
 * are where they are read.
 */
public class BaseActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * The constant VISIBLE.
     */
    protected static final int VISIBLE = View.VISIBLE;
    /**
     * The constant INVISIBLE.
     */
    protected static final int INVISIBLE = View.INVISIBLE;
    /**
     * The constant GONE.
     */
    protected static final int GONE = View.GONE;
    /**
     * The Callback.
     */
    protected CallBackInterface callback;
    /**
     * The Iday night.
     */
    protected DayNightView iDayNight;
    /**
     * The M callback key.
     */
    protected long mCallbackKey;
    /**
     * Read once, by changeStatusBarColor during onCreate; true skips
     * StatusBarUtil.setStatusBarColor.
     */
    private boolean disableChangeStatusColor;
    private final boolean ENABLE_START_MULTI_DEFAULT = true;
    /**
     * Retrofit calls handed in through addCall; cancelled entries are pruned on each add, and the
     * rest are cancelled and cleared in onDestroy.
     */
    private ArrayList<retrofit2.Call<?>> calls = new ArrayList<retrofit2.Call<?>>();
    /**
     * Time of the last start that passed the one-second guard in startActivity; it starts at 0, so
     * the first start always passes.
     */
    private long latestClickTimestamp;
    /**
     * Time the last throttled click finished onClickNoCombo; 0 lets the first click through.
     */
    private long lastClickTime = 0;
    /**
     * 按钮快速点击判断标志
     */
    private static final long MIN_COMBO_STAMP = 300;

    /**
     * 是否检测满足大厅生命周期，默认检测
     */

    public boolean isCheckTDMainValid = true;

    /**
     * 设置页面是否在1秒内点两次按钮，跳转两次页面。
     */
    private boolean enableStartMultiPageWithShortTime = true;

    /**
     * When false, finish skips its exit animation; startActivity is not affected.
     */
    private boolean isUseDefaultTransition = true;

    /**
     * Decides in setContentView whether iDayNight is created; toggleDayNight and updateDayNight
     * then use iDayNight without a null check.
     */
    private boolean hasDayNightView = true;

    /**
     * Holds the "activity_behavior" extra, which is null when the intent lacks it; it stays empty
     * only if getIntent() returns null.
     */
    public String mUserBehavior = "";

    /**
     * The constant DAY_NIGHT_VIEW_ID.
     */
    @IdRes
    public static final int DAY_NIGHT_VIEW_ID = 305432421;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED. It is used only on API 26 when ActivityUtils asks for
        // it; every other case is locked to portrait.
        if (Build.VERSION.SDK_INT == 26 && ActivityUtils.isTranslucentOrFloating(this)) {
            setRequestedOrientation(-1);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation and FEATURE_NO_TITLE are set before super.onCreate, because window features
        // must be requested before any content is set.
        super.onCreate(savedInstanceState);
        checkPermission();
        changeStatusBarColor();
        EventBusManager.getInstance().register(this);
        if (getIntent() != null) {
            // A key of 0 (absent extra) or below means there is no caller callback; the key is
            // kept so that onDestroy can remove the map entry.
            mCallbackKey = getIntent().getLongExtra("callbackkey", 0);
            if (mCallbackKey > 0) {
                callback = ApplicationData.instance.callbackMap.get(mCallbackKey);
            } else {
                callback = null;
            }
        }
        PushAgent.getInstance(getApplicationContext()).onAppStart();

        // The return value is ignored. When TDMainActivity has been destroyed, this screen starts
        // it and finishes, and the remaining setup below still runs.
        isTdMainDestroy();

        if (getIntent() != null) {
            mUserBehavior = getIntent().getStringExtra("activity_behavior");
        }

        //slide out
        initSwipeBack();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    private void checkPermission() {
        // LoadingActivity is exempt. Any other screen lacking either permission finishes and calls
        // AppExitUtil.exitApp.
        if (!(BaseActivity.this instanceof LoadingActivity)) {
            if (!PermissionUtils.hasSelfPermissions(this, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")) {
                finish();
                AppExitUtil.exitApp();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        // The caller is told with null that this screen is closing. CommentActivity clears
        // callback in its onCreate, so this does not fire for it.
        if (callback != null) {
            callback.callBack(null);
        }
        // Every entry for which isCanceled() is not true gets cancel(), including enqueued ones.
        for (retrofit2.Call<?> call : calls) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
        calls.clear();
        NetworkRequestManager.cancelAll(this);
        ApplicationData.instance.callbackMap.remove(mCallbackKey);
        EventBusManager.getInstance().unregister(this);
        UMShareAPI.get(this).release();
        super.onDestroy();
        if (iDayNight != null) {
            // The overlay is released after super.onDestroy. It is null when setContentView
            // skipped the wrapper or was never called.
            iDayNight.release();
        }
        // Entries in CallRegistry tagged with this activity's local class name are cancelled.
        CallRegistry.getInstance().cancelByTag(getLocalClassName());
    }

    @Override
    public void startActivity(Intent intent) {
        long current = System.currentTimeMillis();
        // With the flag false, a start within 1000 ms of the last accepted one is dropped
        // silently. For example, a start accepted at 5000 blocks a call at 5600 (600), while one
        // at 6100 (1100) starts. With the default true, every call starts and still updates the
        // timestamp.
        if (current - latestClickTimestamp > 1000 || enableStartMultiPageWithShortTime) {
            latestClickTimestamp = current;
            super.startActivity(intent);
            // When this screen is one of these two classes, it launches others with the system
            // default animation instead of the custom pair.
            if (BaseActivity.this instanceof CheckInActivity) {
                return;
            }
            if (BaseActivity.this instanceof NewUserPrivilegeResultActivity) {
                return;
            }
            overridePendingTransition(R.anim.anim_popup_down_enter, R.anim.slide_out_left);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // There is no one-second guard here; every request starts and gets the custom transition.
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.anim_popup_down_enter, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        // overridePendingTransition has to follow super.finish to apply to this exit.
        super.finish();
        if (isUseDefaultTransition) {
            overridePendingTransition(R.anim.slide_out_left, R.anim.anim_popup_down_exit);
        }
    }

    /**
     * 响应第三方分享平台的回调
     *
     * @param requestCode 请求码 resultCode 响应码 data 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards every result to UMShareAPI; any exception it throws is printed and ignored.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回调.
     *
     * @param newCall the call
     */
    public void addCall(retrofit2.Call<?> newCall) {
        // Entries whose isCanceled() is true are dropped before the new one is added. Executed
        // entries stay, since an enqueued call may still be in flight.
        List<retrofit2.Call<?>> finishedCalls = new ArrayList<retrofit2.Call<?>>();
        for (retrofit2.Call<?> existing : calls) {
            if (existing.isCanceled()) {
                finishedCalls.add(existing);
            }
        }
        if (finishedCalls.size() > 0) {
            calls.removeAll(finishedCalls);
        }
        calls.add(newCall);
    }

    /**
     * 开启异步请求
     *
     * @param d the d
     */
    public void addDisposable(Disposable d) {
        // Null entries and entries whose isDisposed() is true are not registered. Registered ones are
        // cancelled by cancelAll in onDestroy.
        if (d != null && !d.isDisposed()) {
            NetworkRequestManager.add(this, d);
        }
    }

    /**
     * @param o the o
     */
    public void addDisposable(Observable o) {
        addDisposable(o, io.reactivex.schedulers.Schedulers.io());
    }

    public void addNewThreadDisposable(Observable o) {
        addDisposable(o, io.reactivex.schedulers.Schedulers.newThread());
    }

    /**
     * 使用指定的调度器执行请求
     *
     * @param o the o
     * @param scheduler the scheduler
     */
    public void addDisposable(Observable o, Scheduler scheduler) {
        if (o != null) {
            // subscribe() with no consumers ignores emitted items. Only the Disposable is kept and
            // registered, so onDestroy cancels the subscription. A null Observable is ignored.
            addDisposable(o.subscribeOn(scheduler).subscribe());
        }
    }

    @SuppressLint("NewApi")
    protected void setComeFromFullscreenTheme() {
        // Only API 16 through 18 get SYSTEM_UI_FLAG_LAYOUT_STABLE; from KitKat on, nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    /**
     * 打开PopBrowser
     *
     * @param url
     * @param type
     * @param callbackkey 传递参数
     * @param enableStartMultiPageWithShortTime 是否允许短时间内多次打开页面
     */
    public void openPopBrowser(String url, int type, long callbackkey, boolean enableStartMultiPageWithShortTime) {
        // The flag takes the argument for this one start and is then set back to its earlier
        // value.
        boolean previousEnableStartMulti = this.enableStartMultiPageWithShortTime;
        this.enableStartMultiPageWithShortTime = enableStartMultiPageWithShortTime;
        Intent intent = new Intent(BaseActivity.this, PopBrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("tilte", "");
        bundle.putInt("browser_type", type);
        // Keys of 0 or below are left out, so the browser gets no callbackkey; the shorter
        // overloads pass -1.
        if (callbackkey > 0)
            bundle.putLong("callbackkey", callbackkey);
        intent.putExtras(bundle);
        // This goes through this class's startActivity, so the temporary flag value decides the
        // one-second guard for this start only.
        startActivity(intent);
        this.enableStartMultiPageWithShortTime = previousEnableStartMulti;
    }

    public void openPopBrowser(String url, int type) {
        this.openPopBrowser(url, type, -1, true);
    }

    public void openPopBrowser(String url) {
        this.openPopBrowser(url, 0);
    }

    /**
     * 点击事件处理
     */
    public void onClickBack(View v) {
        onBackPressed();
    }

    public void onClickCombo(View v) {
    }

    public void onClickNoCombo(View v) {
    }

    @Override
    public void onBackPressed() {
        try {
            // Exceptions thrown by the default back handling are swallowed here.
            super.onBackPressed();
        } catch (Exception ignore) {
        }
    }

    public void shareFinish(int shareResultCode) {
    }

    @Override
    public void onClick(View v) {
        // onClickCombo gets every click; onClickNoCombo gets only clicks more than 300 ms after
        // the last accepted one finished. With lastClickTime at 1000, a click at 1200 (200 ms)
        // reaches only onClickCombo, while one at 1400 (400 ms) reaches both.
        onClickCombo(v);
        long current = AppUtils.getCurrentTimeMillis();
        if (current - lastClickTime > MIN_COMBO_STAMP) {
            onClickNoCombo(v);
            // The time is read again after the handler, so the 300 ms window starts when
            // onClickNoCombo returns.
            lastClickTime = AppUtils.getCurrentTimeMillis();
        }
    }

    private void changeStatusBarColor() {
        if (!disableChangeStatusColor) {
            StatusBarUtil.setStatusBarColor(this);
        }

    }

    /**
     * 是否要对状态栏颜色进行修改
     *
     * @param disableChangeStatusColor
     */
    public void setDisableChangeStatusColor(boolean disableChangeStatusColor) {
        this.disableChangeStatusColor = disableChangeStatusColor;
    }

    public void setUseDefaultTransition(boolean authDefaultTransition) {
        isUseDefaultTransition = authDefaultTransition;
    }

    /**
     * 设置1秒内连续点按钮的同一个跳转页面按钮能否多次跳转
     *
     * @param enableStartMultiPageWithShortTime
     */
    public void setEnableStartMultiPageWithShortTime(boolean enableStartMultiPageWithShortTime) {
        this.enableStartMultiPageWithShortTime = enableStartMultiPageWithShortTime;
    }

    /**
     * 检查 {@link TDMainActivity} 是否已经销毁
     *
     * @return {@code true}退出当前页面并开启大厅,{@link TDMainActivity} 未销毁 {@code false}则不会做操作
     */
    protected boolean isTdMainDestroy() {
        // A screen created while TDMainActivity.activityDestroyed is set is replaced by a new
        // TDMainActivity. TDMainActivity itself and screens with isCheckTDMainValid false are
        // never redirected.
        if (isCheckTDMainValid && !(this instanceof TDMainActivity)) {
            if (TDMainActivity.activityDestroyed) {
                Intent intent = new Intent();
                intent.setClass(BaseActivity.this, TDMainActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return false;
    }

    public void toggleDayNight() {
        if (hasDayNightView) {
            iDayNight.toggle();
        }
    }

    /**
     * 更新日间和夜间状态
     */
    public void updateDayNight() {
        if (hasDayNightView) {
            // The overlay's day flag is the inverse of the stored night-mode preference, and
            // subclasses receive the same flag through updateExtraDayNight.
            boolean isDayYn = !PrefUtil.isNightMode();
            iDayNight.setDayMode(isDayYn);
            updateExtraDayNight(isDayYn);
        }
    }

    /**
     * 日夜间切换后需要更新的view
     */
    public void updateExtraDayNight(boolean isDayMode) {
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null parent drops the root's layout_* attributes; the MATCH_PARENT
        // params of the next overload apply instead.
        setContentView(inflater.inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // TDMainActivity never gets the wrapper, so its iDayNight stays null.
        if (hasDayNightView && !(this instanceof TDMainActivity)) {
            ViewGroup container = (ViewGroup) View.inflate(this, R.layout.activity_root_view, null);
            // The content is added first and the DayNightNormalView last, so the overlay is the
            // container's last child.
            container.addView(view);
            iDayNight = new DayNightNormalView(this);
            container.addView((View) iDayNight);
            super.setContentView(container, params);
        } else {
            super.setContentView(view, params);
        }
    }

    public boolean isHasDayNightView() {
        return hasDayNightView;
    }

    public void setHasDayNightView(boolean hasDayNightView) {
        this.hasDayNightView = hasDayNightView;
    }

}
