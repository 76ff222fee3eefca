/*
 * Drives the reader end to end under Robolectric on a 360 by 640 dp hdpi screen. Each test opens a
 * shelf book through BookShelfManager, builds the started BookActivity from the main screen's
 * intent, and waits until its cover and chapter 1 are in place. Chapter text reaches the pages
 * only after downloadReadChapters fakes a wifi connection and runs the DownloadServer that the
 * home presenter starts; showChapter then waits for the laid-out page. Menus, settings and other
 * screens are reached by clicking the dialogs, popups and started intents the reader produces,
 * then checking preferences, drawn views, the database and the records of the AppServer on
 * AppHost.SERVER_PORT.
 */
package com.tallatix.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tallatix.android.common.database.BookMarkDao;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.ThemeColors;
import com.tallatix.android.component.speech.IflytekSpeechEngine;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.model.BookMarkInfo;
import com.tallatix.android.service.DownloadServer;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.homepage.presenter.HomePresenter;
import com.tallatix.android.view.listPage.MyDirMarkActivity;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.session.ReaderSession;
import com.tallatix.android.view.reader.view.animation.upanddown.Line;
import com.tallatix.android.view.reader.view.animation.upanddown.UpAndDownView;
import com.tallatix.android.view.reader.view.animation.upanddown.Word;
import com.tallatix.server.AppServer;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/** The reader: a shelf book opened from the server, its pages, directory, bookmarks, settings, scroll mode, paid chapters, error reports and end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReaderTest {

    /**
     * app.main() and app.open(...) are reached through this rule's instance, so every test gets
     * its screens from it.
     */
    @Rule
    public final FreshApp app = new FreshApp();

    /** The storage paths are fixed once per class loader, so an earlier test's chapter files would still be there. */
    @Before
    public void noChapterFiles() {
        // Book 1001 is the book openFromShelf opens, so only its chapter files need removing
        // before each test.
        ChapterDownloadUtils.deleteBookFiles("1001");
    }

    @Test
    public void aShelfBookOpensAtItsCoverAndShowsItsFirstChapterFromTheServer() throws Exception {
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        ReaderSession session = reader.getReaderSession();
        assertEquals("1001", session.getBookInfo().getBookId());
        // Chapter number 0 is the cover page that openFromShelf waits for, while chapter 1's name
        // is already in the database by then.
        assertEquals(0, session.getCurrentPage().getChapterInfo().getChapterNum());
        assertEquals("第一章 回村", new ChapterDao().getChapter("1001", 1).getChapterName());

        // The page text comes from the downloaded chapter files, so they must exist before
        // showChapter lays out chapter 1.
        downloadReadChapters(main, 1);
        showChapter(reader, 1);
        assertTrue(text(session.getCurrentPage()).startsWith("三月的风从山口吹进来"));
        assertFalse(reader.findViewById(R.id.status_view).isShown());
        // nothing covers the page view: the drawn screen shows the text, not only the page's ground
        View screen = reader.getWindow().getDecorView();
        // The whole window is drawn into a bitmap so that anything covering the page view shows up
        // in the pixels.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        // The band is the middle half of the screen, from a quarter of the height down. On a
        // 960-pixel-high bitmap it starts at row 240 and covers 480 rows. A single colour
        // throughout would mean only the page's ground is visible.
        int[] band = new int[drawn.getWidth() * drawn.getHeight() / 2];
        drawn.getPixels(band, 0, drawn.getWidth(), 0, drawn.getHeight() / 4, drawn.getWidth(), drawn.getHeight() / 2);
        assertTrue(Arrays.stream(band).anyMatch(pixel -> pixel != band[0]));

        // Android tells the reader its window has focus: the first chapter shown brings the tap guide, its hand first
        reader.onWindowFocusChanged(true);
        // The guide is shown from posted work, so the main looper is run before the latest popup
        // window is read.
        ShadowLooper.idleMainLooper();
        View guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(guide.findViewById(R.id.read_guide_hand).getBackground() != null);
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.clickbtn_rl).getVisibility());
    }

    @Test
    public void pagesTurnTheDirectoryJumpsToAChapterAndTheMenuMovesToTheNext() throws Exception {
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        // The directory is its own activity, built here from the intent the reader started.
        reader.openChapterList();
        MyDirMarkActivity directory = app.open(MyDirMarkActivity.class, shadowOf(reader).getNextStartedActivity());
        View list = directory.getWindow().getDecorView();
        FreshApp.waitFor("directory shown", () -> FreshApp.withText(list, "第二章 荒了的田") != null);
        assertFalse(directory.findViewById(R.id.status_view).isShown());
        FreshApp.click(list, "第二章 荒了的田");
        // Clicking an entry does not switch chapters in place; it starts the reader again with the
        // chapter number in its bundle, so the test checks the requested chapter 2.
        Intent jump = shadowOf(directory).getNextStartedActivity();
        assertEquals(2, jump.getBundleExtra(BookActivity.KEY_BUNDLE).getInt(BookActivity.KEY_CHAPTER_NUM));
        // The reader is single in its task: Android closes the directory and hands the jump to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(reader, jump);
        BookActivity jumped = reader;
        // The jump fetches chapter 2 from the server, and downloadReadChapters then needs it to be
        // known before it can wait for two chapters.
        FreshApp.waitFor("chapter 2 from the server", () -> new ChapterDao().getChapter("1001", 2) != null);

        downloadReadChapters(main, 2);
        showChapter(jumped, 1);
        String first = text(jumped.getReaderSession().getCurrentPage());
        jumped.getReaderSession().turnToNextPage();
        ChapterPage2 second = jumped.getReaderSession().getCurrentPage();
        // One turn from chapter 1's first page stays in chapter 1 at page index 2. The text must
        // be non-empty and not part of the first page's text.
        assertEquals(2, second.pageIndex);
        assertEquals(1, second.getChapterInfo().getChapterNum());
        assertTrue(text(second).length() > 0 && !first.contains(text(second)));
        jumped.openMenu();
        // The menu is a dialog, so its next-chapter button is found in the latest dialog rather
        // than in the reader.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_jump_layout_btn_next_chapter).performClick();
        FreshApp.waitFor("next chapter shown", () -> jumped.getReaderSession().getCurrentPage().getChapterInfo().getChapterNum() == 2);
        assertTrue(text(jumped.getReaderSession().getCurrentPage()).startsWith("奶奶去世后"));
    }

    @Test
    public void aPulledBookmarkIsKeptForItsPageAndPullingAgainRemovesIt() throws Exception {
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        downloadReadChapters(main, 1);
        showChapter(reader, 1);
        // The same call both adds and removes a mark for the current page. The first call stores
        // one mark holding the chapter number and the page's opening text.
        reader.handleBookmarkClick(true);
        List<BookMarkInfo> marks = new BookMarkDao().getBookmarks("1001");
        assertEquals(1, marks.size());
        assertEquals(1, marks.get(0).getChapterNum());
        assertTrue(marks.get(0).getContent().startsWith("三月的风"));
        assertTrue(reader.getReaderSession().getCurrentPage().hasBookmark());

        // Pulling again on the marked page removes its only mark, which leaves the book with none.
        reader.handleBookmarkClick(true);
        assertTrue(new BookMarkDao().getBookmarks("1001").isEmpty());
    }

    @Test
    public void nightModeFromTheMenuIsKeptAndColoursThePage() throws Exception {
        BookActivity reader = openFromShelf(app.main());
        reader.openMenu();
        // The menu dialog's views are clicked only after pending work settles.
        FreshApp.settle();
        View icon = ShadowDialog.getLatestDialog().findViewById(R.id.book_menubar_bottom_layout_daynight_iv);
        icon.performClick();
        assertTrue(PrefUtil.loadSettings().isNightMode());
        // The preference is saved and the renderer's background is switched by the same click,
        // without reopening the reader.
        assertEquals(ThemeColors.COLORS[6][2], reader.getRenderer().backgroundColor);
    }

    @Test
    public void readingPastTheLastChapterOpensTheEndScreen() throws Exception {
        BookActivity reader = openFromShelf(app.main());
        // Chapter 5 lies past the book's last chapter, so instead of a page the reader starts the
        // end screen.
        reader.openChapterByNum(5, "", 0, false, false);
        // peekNextStartedActivity waits without taking the intent, which getNextStartedActivity
        // then takes for building the screen.
        FreshApp.waitFor("end screen opened", () -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent end = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookEndInfoActivity.class.getName(), end.getComponent().getClassName());
        BookEndInfoActivity screen = app.open(BookEndInfoActivity.class, end);
        // The end page's text is loaded from the server, so the test waits for the book name
        // before checking the closing text and the two header buttons.
        FreshApp.waitFor("the server's end page", () -> AppHost.visibleTexts(screen).contains("稻田守望者"));
        assertTrue(AppHost.visibleTexts(screen).contains("全书完"));
        assertTrue(screen.findViewById(R.id.bookend_header_reward).getBackground() != null
                && screen.findViewById(R.id.bookend_header_share).getBackground() != null);
    }

    @Test
    public void aScreenOffTimeChosenInTheSettingsIsKeptAndSetByTheReader() throws Exception {
        BookActivity reader = openFromShelf(app.main());
        BookSettingActivity settings = openSettings(reader);
        View toggle = settings.findViewById(R.id.toggle_volume_flip);
        TextView label = StoreHost.text(settings, "音量键翻页");
        // The label and the switch must share a parent row; comparing parents also catches the
        // label not being found, through the null check first.
        assertTrue("the switch sits beside its label", label != null && label.getParent() == toggle.getParent());
        // The toggle shows its state through its background's current drawable, so a different
        // drawable after the click means the switch changed.
        Object off = toggle.getBackground().getCurrent();
        toggle.performClick();
        assertNotSame("a switched toggle shows it", off, toggle.getBackground().getCurrent());
        FreshApp.click(settings.getWindow().getDecorView(), "10分钟");
        // Leaving the settings stores the choice. The reader then sets the system timeout in
        // milliseconds: 10 minutes is 10 * 60 * 1000 = 600000.
        settings.onBackPressed();
        assertEquals(10, PrefUtil.loadSettings().getKeepScreenOnTime());
        assertEquals(10 * 60 * 1000, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void scrollModeFromTheSettingsShowsTheChapterAndScrollsIntoTheNext() throws Exception {
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        // Opening chapter 2 first gets it from the server, so the download below can wait for two
        // chapters and scrolling has a next chapter to reach.
        reader.openChapterByNum(2, "", 0, false, false);
        FreshApp.waitFor("chapter 2 from the server", () -> new ChapterDao().getChapter("1001", 2) != null);
        downloadReadChapters(main, 2);
        showChapter(reader, 1);
        BookSettingActivity settings = openSettings(reader);
        FreshApp.click(settings.getWindow().getDecorView(), "上下");
        settings.onBackPressed();
        // Choosing "上下" stores flip mode 2, and the reader then swaps its page view for an
        // UpAndDownView found anywhere in its window.
        assertEquals(2, PrefUtil.loadSettings().getFlipPageModel());
        UpAndDownView scroll = StoreHost.find(reader.getWindow().getDecorView(), UpAndDownView.class);
        FreshApp.waitFor("chapter 1 in the scroll view", () -> scroll.getCurrentLine() != null);
        assertTrue(text(scroll.getListView().getVisibleLines()).startsWith("三月的风从山口吹进来"));
        // the clock and battery at its foot are as wide as drawn: the battery lies 52 dp from their right edge
        assertTrue(scroll.findViewById(R.id.battery).getWidth() >= AppUtils.dpToPx(52));
        // Each poll scrolls by half the view's height and then checks the current line, so
        // scrolling continues until it crosses into chapter 2 or waitFor gives up.
        FreshApp.waitFor("scrolled into chapter 2", () -> {
            scroll.getListView().scrollListBy(scroll.getHeight() / 2);
            return scroll.getCurrentLine().getChapter().getChapterNum() == 2;
        });
        assertTrue(text(scroll.getListView().getVisibleLines()).contains("奶奶去世后"));
    }

    @Test
    public void aChapterErrorReportFromTheMenuNeedsAChoiceAndReachesTheServer() throws Exception {
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        downloadReadChapters(main, 1);
        showChapter(reader, 1);
        reader.openMenu();
        FreshApp.settle();
        // The "more" entry opens a popup window, not a dialog, so it is read from the
        // application's latest popup.
        ShadowDialog.getLatestDialog().findViewById(R.id.book_menubar_top_layout_more).performClick();
        View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        FreshApp.settle();
        // the more menu is as wide as its entries, which read light on its dark ground as the code colours them
        TextView error = more.findViewById(R.id.book_menubar_top_more_chapterError_tv);
        assertTrue(error.getWidth() >= error.getPaint().measureText("章节报错"));
        // The dark ground belongs to the entry's grandparent view, whose background is expected to
        // be a plain ColorDrawable.
        int ground = ((ColorDrawable) ((View) error.getParent().getParent()).getBackground()).getColor();
        // The text must be lighter than the ground by more than 0.4 in luminance, where 0 is black
        // and 1 is white.
        assertTrue(Color.luminance(error.getCurrentTextColor()) - Color.luminance(ground) > 0.4f);
        more.findViewById(R.id.book_menubar_top_more_chapterError).performClick();
        ChapterErrorActivity report = app.open(ChapterErrorActivity.class, shadowOf(reader).getNextStartedActivity());
        View submit = report.findViewById(R.id.chapter_error_submit);
        // Submit stays disabled until a reason is picked, and picking "内容缺失" enables it.
        assertFalse(submit.isEnabled());
        FreshApp.click(report.getWindow().getDecorView(), "内容缺失");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The report screen finishes once the server has answered the submit.
        FreshApp.waitFor("report answered", report::isFinishing);
        String chapterId = new ChapterDao().getChapter("1001", 1).getChapterId();
        // The server's record names book 1001 and chapter 1's id, which is read from the database
        // because the test does not know it in advance.
        assertTrue(AppServer.start(AppHost.SERVER_PORT).reports().stream()
                .anyMatch(r -> r.endsWith("text errors in 1001/" + chapterId + ": 2")));
    }

    @Test
    public void listeningFetchesTheSpeechPlugInAndReadsThePageAloud() throws Exception {
        // Removing the plug-in folder makes the first tap on listen ask to download the speech
        // plug-in instead of speaking.
        FileUtil.deleteFile(AppPaths.getPluginDir());
        AppHost.bindDownloadService();
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        downloadReadChapters(main, 1);
        showChapter(reader, 1);
        tapListen(reader);
        // The first tap only offers the download; "继续" starts it, and a second tap is needed once
        // the resources are unpacked.
        FreshApp.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续");
        FreshApp.waitFor("plug-in unpacked", IflytekSpeechEngine::areResourcesReady);
        tapListen(reader);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The system's speech engine reports that it is ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        FreshApp.waitFor("page read aloud", () -> shadowOf(tts).getLastSpokenText() != null);
        assertTrue(shadowOf(tts).getSpokenTextList().get(0).startsWith("三月的风从山口吹进来"));
    }

    @Test
    public void aFontFromTheServerIsDownloadedChosenAndSetOnThePage() throws Exception {
        AppHost.bindDownloadService();
        TDMainActivity main = app.main();
        BookActivity reader = openFromShelf(main);
        reader.openMenu();
        FreshApp.settle();
        // The first bottom menu button opens the font popup, whose change button starts the font
        // list screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.book_menubar_bottom_layout_ib_1).performClick();
        FreshApp.settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.dialog_font_layout_btn_font_change).performClick();
        // The font screen is built through a controller so that it can be paused after leaving, as
        // Android would when returning to the reader.
        ActivityController<BookSettingFontActivity> screen = Robolectric.buildActivity(BookSettingFontActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup();
        BookSettingFontActivity fonts = screen.get();
        ListView list = fonts.findViewById(R.id.font_list_view);
        // The list holds the system font and the server's font, and the second row's button
        // becomes enabled once the server's list has arrived.
        FreshApp.waitFor("the server's font listed", () -> list.getChildCount() == 2
                && list.getChildAt(1).findViewById(R.id.task_action_btn).isEnabled());
        TextView button = list.getChildAt(1).findViewById(R.id.task_action_btn);
        button.performClick();
        // The download asks for confirmation first; the button then reads "使用" once the file is
        // saved, and "使用中" once that font is chosen.
        FreshApp.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续下载");
        FreshApp.waitFor("downloaded", () -> "使用".contentEquals(button.getText()));
        button.performClick();
        FreshApp.settle();
        assertEquals("使用中", button.getText().toString());
        fonts.onBackPressed();
        screen.pause();
        FreshApp.settle();
        // The reader's text paint takes the chosen font, so equal widths for "m" and "i" show the
        // font was set.
        Paint text = reader.getRenderer().textPaint;
        // The server's font is monospaced, the system's is not.
        assertEquals(text.measureText("m"), text.measureText("i"), 0.01f);
    }

    /**
     * Opens the menu and taps its speaker button; listening needs two such taps, one before and
     * one after the plug-in is unpacked.
     */
    private static void tapListen(BookActivity reader) {
        reader.openMenu();
        FreshApp.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.book_menubar_top_layout_speaker_img_ll).performClick();
    }

    @Test
    public void aPaidChapterInScrollModeShowsItsPriceAndOpensBulkBuying() throws Exception {
        TDMainActivity main = app.main();
        // Book 1002 is opened instead of 1001, and its cover wait does not need any chapter in the
        // database.
        BookShelfManager.getInstance().openBook(main, new BookShelfDao().getBookById("1002"));
        BookActivity reader = app.open(BookActivity.class, shadowOf(main).getNextStartedActivity());
        FreshApp.waitFor("cover shown", () -> reader.getReaderSession().getCurrentPage() != null && !reader.chapterLoading);
        reader.openChapterByNum(3, "", 0, false, false); // chapters 3-4 are to be bought
        FreshApp.settle();
        BookSettingActivity settings = openSettings(reader);
        FreshApp.click(settings.getWindow().getDecorView(), "上下");
        settings.onBackPressed();
        // In scroll mode the paid chapter shows a purchase panel instead of text, found by its
        // bulk-buy button's label.
        FreshApp.waitFor("chapter 3 offered", () -> StoreHost.text(reader, "批量购买") != null);
        FreshApp.settle();
        // its price reads with the unit before the struck-through original price; the only check mark is the code's own
        View page = reader.getWindow().getDecorView();
        View unit = page.findViewById(R.id.book_order_price_tadou_text);
        // Reading left to right, the price, its unit and the struck-through original price must
        // not overlap and must appear in that order.
        assertTrue(page.findViewById(R.id.book_order_price_tv).getRight() <= unit.getLeft()
                && unit.getRight() <= page.findViewById(R.id.book_order_costprice_tv).getLeft());
        // A null button drawable means the checkbox draws no platform check mark of its own.
        assertNull(((CompoundButton) page.findViewById(R.id.book_order_autobuy_cb)).getButtonDrawable());
        assertFalse(AppHost.visibleTexts(reader).contains("余额："));
        assertFalse("its progress is a number", AppHost.visibleTexts(reader).contains("NaN"));

        StoreHost.text(reader, "批量购买").performClick();
        Dialog bulk = ShadowDialog.getLatestDialog();
        TextView bulkUnit = bulk.findViewById(R.id.dialog_book_bulkbuy_price_text);
        // The offers arrive after the dialog shows, and the unit text is filled only then, so the
        // layout is checked after that.
        FreshApp.waitFor("the offers", () -> "塔豆".contentEquals(bulkUnit.getText()));
        FreshApp.settle();
        assertTrue(bulk.findViewById(R.id.dialog_book_bulkbuy_price_tv).getRight() <= bulkUnit.getLeft());
    }

    /**
     * The third bottom menu button starts the settings screen, which is built from the reader's
     * started intent and returned.
     */
    private BookSettingActivity openSettings(BookActivity reader) {
        reader.openMenu();
        FreshApp.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.book_menubar_bottom_layout_ib_3).performClick();
        return app.open(BookSettingActivity.class, shadowOf(reader).getNextStartedActivity());
    }

    /**
     * The reader is ready only when the cover page is shown, no chapter is loading and chapter 1's
     * entry has come from the server into the database.
     */
    private BookActivity openFromShelf(TDMainActivity main) throws InterruptedException {
        BookShelfManager.getInstance().openBook(main, new BookShelfDao().getBookById("1001"));
        BookActivity reader = app.open(BookActivity.class, shadowOf(main).getNextStartedActivity());
        FreshApp.waitFor("cover shown, chapter 1 from the server", () -> reader.getReaderSession().getCurrentPage() != null
                && !reader.chapterLoading && new ChapterDao().getChapter("1001", 1) != null);
        return reader;
    }

    /**
     * What the main screen does at its next start on wifi: the chapters read before are fetched as files by the
     * download service (the reader's own single-chapter files are saved without the extension it looks for).
     */
    private static void downloadReadChapters(TDMainActivity main, int upTo) throws InterruptedException {
        // The prefetch runs only on a connected wifi network, so Robolectric's active network is
        // set to one first.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new HomePresenter(main, null).prefetchChapters();
        Intent[] service = new Intent[1];
        FreshApp.waitFor("download started", () -> {
            // Each poll takes started services until a DownloadServer one is found; other services
            // taken along the way are dropped.
            for (Intent next; service[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                service[0] = next.getComponent().getClassName().equals(DownloadServer.class.getName()) ? next : null;
            }
            return service[0] != null;
        });
        // Robolectric does not run started services, so the download service is built and its
        // onStart is called directly with the found intent.
        Robolectric.buildIntentService(DownloadServer.class, service[0]).create().get().onStart(service[0], 1);
        // Waiting for chapter upTo alone is the check that the downloads have reached it.
        FreshApp.waitFor("chapters downloaded", () -> ChapterDownloadUtils.isChapterDownloaded("1001", upTo));
    }

    /**
     * Opens a chapter and waits until the current page belongs to it, has laid-out lines and
     * loading has finished.
     */
    private static void showChapter(BookActivity reader, int chapter) throws InterruptedException {
        reader.openChapterByNum(chapter, "", 0, false, false);
        FreshApp.waitFor("chapter " + chapter + " laid out", () -> {
            ChapterPage2 page = reader.getReaderSession().getCurrentPage();
            return page != null && page.getChapterInfo().getChapterNum() == chapter && page.getLineCount() > 0
                    && !reader.chapterLoading;
        });
    }

    /**
     * Joins the words of the scroll view's lines with nothing between them, so line breaks leave
     * no trace in the result.
     */
    private static String text(List<Line> lines) {
        StringBuilder text = new StringBuilder();
        for (Line line : lines) {
            for (Word word : line.words) {
                text.append(word.text);
            }
        }
        return text.toString();
    }

    /**
     * Joins the page's lines in order with nothing between them, which lets startsWith checks run
     * across line ends.
     */
    private static String text(ChapterPage2 page) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page.getLineCount(); i++) {
            text.append(page.getLine(i));
        }
        return text.toString();
    }
}
