// Stand-in for the FBReader engine's reader Activity: opens the book's model and keeps day/night mode; renders no text, so it has no pages, chapters or bookmarks to move to.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.geometerplus.android.fbreader.api.FBReaderIntents;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class FBReader extends FragmentActivity {
    private static final String DARK_PROFILE = "defaultDark";
    private static final String LIGHT_PROFILE = "defaultLight";

    public boolean isDayModel = true;

    private final ViewOptions viewOptions = new ViewOptions();
    private View viewWidget;

    /**
     * Starts the reader on the book. The bookmark is not used: with no text there is no position
     * to go to.
     */
    public static void openBookActivity(Context context, Book book, Bookmark bookmark) {
        Intent intent = new Intent(context, FBReader.class);
        FBReaderIntents.putBookExtra(intent, book);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewWidget = new FrameLayout(this);
        setContentView(viewWidget);
        ZLApplication current = ZLApplication.Instance();
        FBReaderApp app = current instanceof FBReaderApp ? (FBReaderApp) current : new FBReaderApp();
        app.openBook(FBReaderIntents.getBookExtra(getIntent(), null));
        isDayModel = !DARK_PROFILE.equals(viewOptions.ColorProfileName.getValue());
    }

    /**
     * The (empty) view the book would be drawn in.
     */
    public View getViewWidget() {
        return viewWidget;
    }

    public void closeActivity() {
        finish();
    }

    public void changeDayOrNight() {
        isDayModel = !isDayModel;
        viewOptions.ColorProfileName.setValue(isDayModel ? LIGHT_PROFILE : DARK_PROFILE);
    }

    /**
     * False: there are no chapters to step through.
     */
    public boolean isVisible() {
        return false;
    }

    public boolean isStatusBar() {
        return false;
    }

    /**
     * Shows the book's page range on the bar: no pages.
     */
    public void setupNavigation(SeekBar seekBar) {
        seekBar.setMax(0);
        seekBar.setProgress(0);
    }

    /**
     * Null: there is no table of contents to name a page's chapter.
     */
    public String getTitleByPage(int page) {
        return null;
    }

    public void gotoPage(int page) {
    }

    public void jumpToChapter() {
    }

    public void getPreChapter() {
    }

    public void getNextChapter() {
    }

    public void showPlusReduceBookMark(ImageView bookmarkButton) {
    }

    public void addOrDeleteBookMark(ImageView bookmarkButton) {
    }

    public void switchFullScreen() {
    }

    public void showFontMenu() {
    }

    public void openInternalDirectory() {
    }

    public void openBookSetting() {
    }

    public void prepareSpeak() {
    }
}
