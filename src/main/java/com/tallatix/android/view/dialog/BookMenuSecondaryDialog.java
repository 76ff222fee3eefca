/*
 * Builds the panel shown while listening: one row with the chosen countdown and the time left, and
 * one row with pause or resume, settings, and exit. The pause label toggles the activity's speech
 * and then runs onPrepare again, so the label follows the new state. The settings label passes the
 * listener a type of at least 1 and the current position, then closes. The exit label stops
 * speech, closes the panel and then calls onToggle(true).
 */
package com.tallatix.android.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 听书中: the countdown in use and its remaining time, pausing and resuming, the way back to the
 * settings panel, and leaving listening.
 */
public class BookMenuSecondaryDialog extends BookMenuDialog {
    private final TextView timerView;
    private final TextView pauseView;

    public BookMenuSecondaryDialog(Context context) {
        super(context);
        LinearLayout infoRow = addRow();
        addText(infoRow, "听书中", 16, Color.WHITE);
        timerView = addText(infoRow, "", 13, 0xffbbbbbb);

        LinearLayout actionRow = addRow();
        pauseView = addText(actionRow, "", 15, Color.WHITE);
        pauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no activity, a tap does nothing and the label stays as it is.
                if (activity == null) {
                    return;
                }
                if (activity.isSpeechPaused()) {
                    activity.resumeSpeech();
                } else {
                    activity.pauseSpeech();
                }
                // The pause state has just changed, so the label is read again.
                onPrepare();
            }
        });
        TextView settingView = addText(actionRow, "设置", 15, Color.WHITE);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A type above 0 takes the reader back to the settings panel.
                if (listener != null) {
                    // A menuType of 0 or less is raised to 1, while 3 stays 3. The stored
                    // countdown index goes along unchanged.
                    listener.onSelect(Math.max(1, menuType), position);
                }
                dismiss();
            }
        });
        TextView exitView = addText(actionRow, "退出听书", 15, 0xffff7e2d);
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.stopSpeech(true);
                }
                // The panel closes before onToggle runs, so the listener sees it already
                // dismissed.
                dismiss();
                if (listener != null) {
                    listener.onToggle(true);
                }
            }
        });
    }

    @Override
    public void onPrepare() {
        // A position outside the labels, such as -1 when no countdown was chosen, gives an empty
        // label.
        String label = position >= 0 && position < TIMER_LABELS.length ? "定时" + TIMER_LABELS[position] : "";
        String remaining = countdownText();
        // When no time is left to show, only the label is set, with no trailing space.
        timerView.setText(remaining.length() > 0 ? label + " " + remaining : label);
        // Without an activity the label reads 暂停.
        pauseView.setText(activity != null && activity.isSpeechPaused() ? "继续" : "暂停");
    }
}
