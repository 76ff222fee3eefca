/*
 * Builds the listening-settings panel as four rows: a title with the countdown text, a speed bar,
 * one label per countdown option, and an exit label. Releasing the speed bar sends the new speed
 * to the inherited activity. Tapping a countdown option records its index in position, starts the
 * countdown, tells the listener the seconds and the index, and then closes the panel. onPrepare
 * refills the countdown text, moves the bar to the stored speed and colours the chosen option, so
 * it should run before each showing.
 */
package com.tallatix.android.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 听书设置: reading speed, the countdown that stops listening, and leaving listening. Choosing a
 * countdown starts it and closes the panel.
 */
public class BookMenuPrimaryDialog extends BookMenuDialog {
    private static final int CHOSEN_COLOR = 0xffff7e2d;

    private final TextView countdownView;
    private final SeekBar speedBar;
    /**
     * One label per countdown option, with the same indexes as TIMER_SECONDS and TIMER_LABELS, so
     * onPrepare can colour the option at position.
     */
    private final TextView[] timerViews = new TextView[TIMER_SECONDS.length];

    public BookMenuPrimaryDialog(Context context) {
        super(context);
        LinearLayout titleRow = addRow();
        addText(titleRow, "听书设置", 16, Color.WHITE);
        countdownView = addText(titleRow, "", 13, 0xffbbbbbb);

        LinearLayout speedRow = addRow();
        addText(speedRow, "语速", 14, Color.WHITE);
        speedBar = new SeekBar(context);
        // The reader takes speeds from 1 to 10.
        speedBar.setMax(9);
        // A width of 0 with weight 4 lets the bar take its weighted share of the row's free width
        // beside the label.
        speedRow.addView(speedBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The interface requires these two empty methods; only the release of the bar does
            // anything.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (activity != null) {
                    // The speed is sent once, when the finger lifts, not at each step of a drag;
                    // progress 0..9 maps to speed 1..10, so progress 4 sends 5.
                    activity.changeSpeechSpeed(seekBar.getProgress() + 1);
                }
            }
        });

        LinearLayout timerRow = addRow();
        for (int i = 0; i < TIMER_SECONDS.length; i++) {
            // The anonymous listener needs a final copy of the loop index, because i keeps
            // changing.
            final int index = i;
            timerViews[i] = addText(timerRow, TIMER_LABELS[i], 13, Color.WHITE);
            timerViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseTimer(index);
                }
            });
        }

        LinearLayout exitRow = addRow();
        TextView exitView = addText(exitRow, "退出听书", 15, CHOSEN_COLOR);
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.stopSpeech(true);
                }
                // Leaving listening closes every menu, so the secondary panel does not follow.
                BookMenuListener current = listener;
                // The local copy keeps onToggle reachable after the field is cleared.
                listener = null;
                dismiss();
                if (current != null) {
                    current.onToggle(true);
                }
            }
        });
    }

    private void chooseTimer(int index) {
        // The choice is stored before the panel closes, so the next onPrepare colours this option.
        position = index;
        if (activity != null) {
            activity.startCountdown(TIMER_SECONDS[index]);
        }
        if (listener != null) {
            listener.onSelect(TIMER_SECONDS[index], index);
        }
        dismiss();
    }

    @Override
    public void onPrepare() {
        countdownView.setText(countdownText());
        if (activity != null && activity.getSettings() != null) {
            int speed = activity.getSettings().getSpeakeSpeed();
            // The stored speed is clamped into the bar's range: 5 gives progress 4, while 0 gives
            // 0 and 15 gives 9.
            speedBar.setProgress(Math.max(0, Math.min(9, speed - 1)));
        }
        for (int i = 0; i < timerViews.length; i++) {
            // Only the option at position turns orange; a position outside the array, such as -1,
            // leaves every option white.
            timerViews[i].setTextColor(i == position ? CHOSEN_COLOR : Color.WHITE);
        }
    }
}
