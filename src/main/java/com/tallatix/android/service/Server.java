package com.tallatix.android.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.PrefUtil;

/**
 * 推送服务：按服务器下发的间隔定时拉取推送消息
 */
public class Server extends Service {
    private static final String EXTRA_DELAY = "push_delay";
    private static final String EXTRA_INTERVAL = "push_interval";
    private static final long DEFAULT_INTERVAL = 60 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = DEFAULT_INTERVAL;

    private final Runnable pullTask = new Runnable() {
        @Override
        public void run() {
            if (PrefUtil.getBoolean("isPushOnKey", PrefUtil.PUSH_DEFAULT)) {
                new UserService().syncPushInfo(Server.this);
            }
            handler.postDelayed(this, interval);
        }
    };

    /**
     * 启动推送服务，delay 后第一次拉取，之后每隔 interval 拉取
     */
    public static void start(Context context, long delay, long interval) {
        Intent intent = new Intent(context, Server.class);
        intent.putExtra(EXTRA_DELAY, delay);
        intent.putExtra(EXTRA_INTERVAL, interval);
        context.startService(intent);
    }

    /**
     * 按保存的间隔立即开始拉取
     */
    public static void start(Activity activity) {
        start(activity, 0L, PrefUtil.getLong("pushTimeSpace", DEFAULT_INTERVAL));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long delay = 0L;
        if (intent != null) {
            delay = intent.getLongExtra(EXTRA_DELAY, 0L);
            long newInterval = intent.getLongExtra(EXTRA_INTERVAL, DEFAULT_INTERVAL);
            interval = newInterval > 0 ? newInterval : DEFAULT_INTERVAL;
        }
        handler.removeCallbacks(pullTask);
        handler.postDelayed(pullTask, delay);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pullTask);
        super.onDestroy();
    }
}
