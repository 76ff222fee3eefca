/*
 * Draws the current time at the right edge and, 52dp in from the right, a battery outline, fill
 * level and tip, using the reader's text paint. A receiver registered in the constructor stores
 * the battery fraction from battery-changed broadcasts and redraws on each minute tick. release
 * must be called to unregister it.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;

import java.text.SimpleDateFormat;

public class TimeAndBatteryView extends TextView {

    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    protected float batteryLevel;
    Paint paint = new Paint();
    /**
     * Battery body size in pixels, 16dp by 8dp.
     */
    int w = AppUtils.dpToPx(16), h = AppUtils.dpToPx(8);
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Missing extras are ignored; a level of 45 on a scale of 100 stores 0.45.
                if (level >= 0 && scale > 0) {
                    TimeAndBatteryView.this.batteryLevel = (float) level / (float) scale;
                    postInvalidate();
                }
            } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                postInvalidate();
            }
        }
    };
    private Rect bodyRect, levelRect, tipRect;

    public TimeAndBatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        context.registerReceiver(receiver, filter);

        int tipWidth = AppUtils.dpToPx(2);
        int tipHeight = AppUtils.dpToPx(3);
        int pad = AppUtils.dpToPx(1);
        bodyRect = new Rect(0, 0, w, h);
        // batteryLevel is still 0 here, so onDraw recomputes the right edge.
        levelRect = new Rect(pad, pad, (int) (w * batteryLevel) + pad - pad * 2, h + pad - pad * 2);

        // Centres the tip vertically against the body's right side.
        int y = (h) / 2 - tipHeight / 2;
        tipRect = new Rect(w, y, w + tipWidth, y + tipHeight);

    }

    public TimeAndBatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeAndBatteryView(Context context) {
        this(context, null);
    }

    /**
     * Should be called once; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void release() {
        getContext().unregisterReceiver(receiver);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fontSize = getTextSize();

        // Copies the shared reader paint so colour and typeface match the text without changing
        // the shared paint.
        paint.set(ReaderSettings.getInstance().textPaint);

        paint.setTextSize(fontSize);
        String time = timeFormat.format(System.currentTimeMillis());
        float timeLength = paint.measureText(time);
        canvas.drawText(time, getWidth() - timeLength - AppUtils.dpToPx(1), getHeight() - fontSize, paint);

        // Moves the origin so the three rects, built at 0,0, land 52dp from the right and centred
        // vertically.
        canvas.translate(getWidth() - AppUtils.dpToPx(52), (getHeight() - h) / 2);

        paint.setStrokeWidth(1F);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bodyRect, paint);

        paint.setStyle(Paint.Style.FILL);
        // Until a battery broadcast arrives the level is 0 and no fill is drawn.
        if (batteryLevel != 0) {
            // Example: with w at 32px, a level of 0.5 and 1dp at 2px, the right edge is 16 - 2 =
            // 14.
            levelRect.right = (int) (w * batteryLevel) - AppUtils.dpToPx(1);

            canvas.drawRect(levelRect, paint);
        }

        canvas.drawRect(tipRect, paint);

    }

}
