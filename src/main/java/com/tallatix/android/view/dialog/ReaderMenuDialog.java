/*
 * Implements the reader's overlay menu as a dialog fragment attached to an FBReader activity, to
 * which every button delegates. onCreate takes the host activity as the reader. onCreateView
 * inflates the menu bar, hides unused buttons, wires the clicks and the chapter seek bar, and
 * starts the day/night icon animation. Most buttons dismiss the menu before acting, while
 * previous/next chapter keep it open and refresh the seek bar. Dragging the seek bar shows a popup
 * with the percentage and chapter title, and releasing it jumps to the chosen page. Each dismissal
 * switches the reader back to full screen.
 */
package com.tallatix.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.SpeechPluginManager;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.xiangcunread.R;

import java.text.DecimalFormat;

import org.geometerplus.android.fbreader.FBReader;

public class ReaderMenuDialog extends StyledDialogFragment implements View.OnClickListener {
    /**
     * Popup shown while the seek bar is dragged; it is set back to null when the drag ends.
     */
    private PopupWindow progressPopup;
    private SeekBar progressBar;
    private TextView prevChapterView;
    private TextView nextChapterView;
    private ImageView dayNightImage;
    private Animation enterAnimation;
    private Animation repeatAnimation;
    private ImageView catalogButton;
    private ImageView fontButton;
    private View hiddenButton;
    private View settingButton;
    private LinearLayout bottomLayout;
    private ImageView rewardButton;
    private ImageView downloadButton;
    private ImageView speakerButton;
    private View moreView;
    private ImageView bookmarkButton;
    private ImageView backButton;
    /**
     * Formats the popup percentages with two decimals.
     */
    private DecimalFormat percentFormat;
    /**
     * Both this and chapterTitleView point into the most recent popup and stay null until the
     * first drag starts.
     */
    private TextView percentView;
    private TextView chapterTitleView;
    private PopupWindow menuPopup;
    private FBReader reader;
    /**
     * Shared instance returned by getInstance(). onDestroy clears it, so the next call builds a
     * new fragment.
     */
    private static ReaderMenuDialog instance;

    public static ReaderMenuDialog getInstance() {
        if (instance == null) {
            instance = new ReaderMenuDialog();
        }
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.dialog_full_title);
        // The host activity is cast to FBReader, and every menu action goes through this
        // reference.
        reader = (FBReader) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mBookMenuBar = inflater.inflate(R.layout.layout_book_menu_bar, container, false);
        percentFormat = new DecimalFormat("0.00");
        getDialog().getWindow().setWindowAnimations(R.style.menubar_anim);
        // A ColorDrawable of 0 is fully transparent, so only the inflated menu bar is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        catalogButton = mBookMenuBar.findViewById(R.id.book_menubar_bottom_layout_ib_0);
        catalogButton.setOnClickListener(this);
        fontButton = mBookMenuBar.findViewById(R.id.book_menubar_bottom_layout_ib_1);
        hiddenButton = mBookMenuBar.findViewById(R.id.book_menubar_bottom_layout_ib_2);
        hiddenButton.setVisibility(View.GONE);
        settingButton = mBookMenuBar.findViewById(R.id.book_menubar_bottom_layout_ib_3);
        settingButton.setOnClickListener(this);
        dayNightImage = mBookMenuBar.findViewById(R.id.book_menubar_bottom_layout_daynight_iv);
        bottomLayout = mBookMenuBar.findViewById(R.id.book_menubar_bottom_layout_bottom);

        rewardButton = mBookMenuBar.findViewById(R.id.book_menubar_top_layout_reward);
        rewardButton.setVisibility(View.INVISIBLE);
        downloadButton = mBookMenuBar.findViewById(R.id.book_menubar_top_layout_download);
        downloadButton.setVisibility(View.INVISIBLE);
        speakerButton = mBookMenuBar.findViewById(R.id.book_menubar_top_layout_speaker_img_ll);
        speakerButton.setOnClickListener(this);

        moreView = mBookMenuBar.findViewById(R.id.book_menubar_top_layout_more);
        moreView.setVisibility(View.GONE);

        bookmarkButton = mBookMenuBar.findViewById(R.id.book_menubar_top_layout_mk);
        bookmarkButton.setVisibility(View.VISIBLE);
        bookmarkButton.setImageResource(R.drawable.internalbook_menubar_top_more_bookmark_add);
        // The reader adjusts the bookmark icon for the current page after the default add icon is
        // set.
        reader.showPlusReduceBookMark(bookmarkButton);
        bookmarkButton.setOnClickListener(this);

        backButton = mBookMenuBar.findViewById(R.id.book_menubar_top_layout_back);
        backButton.setOnClickListener(this);

        progressBar = mBookMenuBar.findViewById(R.id.dialog_jump_layout_seekbar);
        prevChapterView = mBookMenuBar.findViewById(R.id.dialog_jump_layout_btn_pre_chapter);
        nextChapterView = mBookMenuBar.findViewById(R.id.dialog_jump_layout_btn_next_chapter);
        // When reader.isVisible() is true, the chapter buttons get one text color and click
        // listeners. Otherwise they get the other color and are made not clickable.
        if (reader.isVisible()) {
            prevChapterView.setTextColor(Color.parseColor("#b4b4b4"));
            nextChapterView.setTextColor(Color.parseColor("#b4b4b4"));
            prevChapterView.setOnClickListener(this);
            nextChapterView.setOnClickListener(this);
        } else {
            prevChapterView.setTextColor(Color.parseColor("#6d6d6d"));
            nextChapterView.setTextColor(Color.parseColor("#6d6d6d"));
            prevChapterView.setClickable(false);
            nextChapterView.setClickable(false);
        }
        // The reader prepares the seek bar before the listener is attached.
        reader.setupNavigation(progressBar);
        progressBar.setOnSeekBarChangeListener(progressListener);
        // Sets the day/night icon at once; handleMessage does not look at the message code.
        dayNightHandler.sendEmptyMessage(1);
        enterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_day_night_enter);
        dayNightImage.startAnimation(enterAnimation);
        repeatAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_day_night_repeat);
        repeatAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Each time the repeat animation starts, the icon update is delayed by 500 ms, so
                // the drawable changes partway through the animation, after changeDayOrNight() has
                // flipped the mode.
                dayNightHandler.sendEmptyMessageDelayed(1, 500);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dayNightImage.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        // A tap on the menu area outside the buttons closes the menu; allowing state loss lets
        // this work even after the activity has saved its state.
        mBookMenuBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderMenuDialog.this.dismissAllowingStateLoss();
                EventTracker.track("reader_menuoff");
            }
        });
        return mBookMenuBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back on key-down closes the whole reader activity, not just the menu, and the event is
        // consumed; key-up and other keys are passed on.
        getDialog().setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                reader.closeActivity();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (reader != null) {
            // Runs after every dismissal, including those started by the buttons below.
            reader.switchFullScreen();
        }
    }

    private void openFontMenu() {
        reader.showFontMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_menubar_top_layout_back:
                EventTracker.track("reader_menu_return");
                this.dismiss();
                reader.closeActivity();
                break;
            case R.id.book_menubar_bottom_layout_daynight_iv:
                reader.changeDayOrNight();
                dayNightImage.startAnimation(repeatAnimation);
                break;
            case R.id.book_menubar_bottom_layout_ib_0:
                this.dismiss();
                reader.openInternalDirectory();
                EventTracker.track("reader_menu_catalog");
                break;
            case R.id.book_menubar_bottom_layout_ib_1:
                this.dismiss();
                openFontMenu();
                break;
            case R.id.book_menubar_bottom_layout_ib_3:
                this.dismiss();
                reader.openBookSetting();
                EventTracker.track("reader_menu_type");
                break;
            case R.id.book_menubar_top_layout_mk:
                this.dismiss();
                reader.addOrDeleteBookMark(bookmarkButton);
                break;
            case R.id.book_menubar_top_layout_speaker_img_ll:
                this.dismiss();
                EventTracker.track("reader_menu_reading");
                // Build.VERSION.SDK is a string parsed to an int. Only above 10 is usage reported
                // and speech prepared; otherwise a toast is shown.
                if (Integer.parseInt(Build.VERSION.SDK) > 10) {
                    SpeechPluginManager.getInstance().reportUsage();
                    reader.prepareSpeak();
                } else {
                    AppUtils.showToast("您的系统版本低，暂时不支持听书。", true);
                }
                break;
            case R.id.dialog_jump_layout_btn_pre_chapter:
                EventTracker.track("reader_menu_lastchapter");
                // Previous and next keep the menu open, and setupNavigation runs again so the seek
                // bar matches the newly loaded chapter.
                reader.getPreChapter();
                reader.setupNavigation(progressBar);
                break;
            case R.id.dialog_jump_layout_btn_next_chapter:
                EventTracker.track("reader_menu_nextchapter");
                reader.getNextChapter();
                reader.setupNavigation(progressBar);
                break;
        }
    }

    final Handler dayNightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While the reader is in day mode the night drawable is shown, and in night mode the
            // day drawable.
            if (reader.isDayModel) {
                dayNightImage.setImageResource(R.drawable.dialog_model_night);
            } else {
                dayNightImage.setImageResource(R.drawable.dialog_model_day);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (progressPopup != null) {
                progressPopup.dismiss();
                progressPopup = null;
            }
            // Progress is zero-based and reader pages are one-based, so progress 0 goes to page 1.
            // The popup is removed first, then gotoPage and jumpToChapter run in that order.
            int currPage = seekBar.getProgress();
            currPage = currPage + 1;
            reader.gotoPage(currPage);
            reader.jumpToChapter();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // For example, progress 1 on a maximum of 3 shows "33.33%".
            int currPage = seekBar.getProgress();
            int currPercent = currPage;
            // Progress is shown as a percentage of the seek bar maximum, e.g. "25.00%". The
            // title is looked up with the same one-based page.
            showProgressPopup(percentFormat.format((float) currPercent / seekBar.getMax() * 100) + "%", reader.getTitleByPage(currPage + 1));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Tracked on every change, including changes not made by the user. The percentage
            // changes only for user drags once a popup exists, and the title only while that
            // percent view is visible.
            EventTracker.track("reader_menu_chaptersliding");
            if (percentView != null && fromUser) {
                percentView.setText(percentFormat.format((float) progressBar.getProgress() / seekBar.getMax() * 100) + "%");
            }
            if (percentView != null && percentView.getVisibility() == View.VISIBLE && fromUser) {
                chapterTitleView.setText(reader.getTitleByPage(progress + 1));
            }
        }
    };

    private void showProgressPopup(String percent, String chapter) {
        // Each drag start builds a new view and popup, and the text fields are repointed to the
        // new views.
        View popupView = View.inflate(getActivity(), R.layout.dialog_show_layout, null);
        percentView = (TextView) popupView.findViewById(R.id.dialog_show_layout_percent_tv);
        chapterTitleView = (TextView) popupView.findViewById(R.id.dialog_show_layout_tv);
        chapterTitleView.setVisibility(TextUtils.isEmpty(chapter) ? View.GONE : View.VISIBLE);
        percentView.setText(percent);
        chapterTitleView.setText(chapter);
        // The popup is half the screen wide and does not take focus, so it does not draw focus
        // away from the seek bar.
        progressPopup = new PopupWindow(popupView, (int) (AppUtils.getScreenWidth() * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        progressPopup.setFocusable(false);
        progressPopup.setAnimationStyle(R.style.menubar_anim);
        // The popup sits 70dp above the bottom of the reader view, plus the navigation bar height
        // when reader.isStatusBar() is true.
        int marginBottom = AppUtils.dpToPx(70.0F);
        if (reader != null && reader.isStatusBar()) {
            marginBottom += AppUtils.getNavigationBarHeight((Context) reader);
        }
        progressPopup.showAtLocation((View) reader.getViewWidget(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, marginBottom);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            progressPopup.update();
        }
    }
}
