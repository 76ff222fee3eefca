/*
 * Tests the community screen against the local server: its tabs, the pages its more menu opens,
 * asking a question with and without an account, and choosing hobbies. The community helper opens
 * YuTangActivity, consumes the hobby-choice intent its opening starts and waits for barResult to
 * be set. fromMoreMenu taps the more button and then clicks one entry inside morePopup. Started
 * intents are read one by one in the order the actions happen.
 */
package com.tallatix.android.view.bookstore.yutang;

import static com.tallatix.android.host.StoreHost.open;
import static com.tallatix.android.host.StoreHost.shows;
import static com.tallatix.android.host.StoreHost.tap;
import static com.tallatix.android.host.StoreHost.text;
import static com.tallatix.android.host.StoreHost.toast;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.tallatix.android.common.database.YuTangButtonDao;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.view.account.UserSpaceActivity;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The community: its tabs and pages from the server, asking a question, and choosing hobbies. */
@RunWith(RobolectricTestRunner.class)
public class YuTangTest {
    /**
     * Pages opened from the community are expected under this loopback base on
     * AppHost.SERVER_PORT.
     */
    private static final String BASE = "http://127.0.0.1:" + AppHost.SERVER_PORT;

    @Before
    public void visitor() {
        StoreHost.visitor();
    }

    /** Opens the community; its first opening also opens the hobby choice. */
    private static YuTangActivity community() {
        YuTangActivity screen = open(YuTangActivity.class, new Intent());
        // Asserting on this intent also consumes it, so later getNextStartedActivity calls see
        // only what the test itself triggers.
        assertEquals(YuTangChoiceHobbyActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A non-null barResult is taken as the point where the tab bar's server data has arrived.
        until(() -> screen.barResult != null);
        return screen;
    }

    private static void fromMoreMenu(YuTangActivity screen, int entry) throws InterruptedException {
        tap(screen.findViewById(R.id.yutang_more_button));
        // The entry is clicked inside the popup's content view, so the more button must be tapped
        // first.
        screen.morePopup.getContentView().findViewById(entry).performClick();
    }

    @Test
    public void theCommunityShowsTheServersTabsAndOpensItsPages() throws Exception {
        YuTangActivity screen = community();
        assertTrue(shows(screen, "书荒求助"));
        assertTrue(shows(screen, "书友书评"));
        // The two tabs shown must also be stored as two buttons in YuTangButtonDao.
        assertEquals(2, new YuTangButtonDao().getButtons().size());
        fromMoreMenu(screen, R.id.more_button_my);
        assertEquals(BASE + "/android/yutang/my/", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        // Choosing a menu entry must also close the popup.
        assertFalse(screen.morePopup.isShowing());
    }

    @Test
    public void askingAQuestionTakesAnAccount() throws Exception {
        YuTangActivity screen = community();
        fromMoreMenu(screen, R.id.more_button_question);
        // As a visitor, the question entry shows a dialog. The wait requires the latest dialog to
        // be showing and to hold tv_go before it is used.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_go) != null);
        Dialog profile = ShadowDialog.getLatestDialog();
        // tv_go on that dialog leads to UserSpaceActivity.
        profile.findViewById(R.id.tv_go).performClick();
        assertEquals(UserSpaceActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // After a demo login, the same entry opens the ask page instead of the dialog.
        StoreHost.loginAsDemo(screen);
        fromMoreMenu(screen, R.id.more_button_question);
        // The one-element array lets the lambda keep the intent it consumed, since a plain local
        // cannot be assigned inside it.
        Intent[] asked = new Intent[1];
        until(() -> (asked[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(BASE + "/android/yutang/ask/", asked[0].getStringExtra("url"));
    }

    @Test
    public void chosenHobbiesAreSentToTheServerAndComeBackChosen() throws Exception {
        YuTangChoiceHobbyActivity first = open(YuTangChoiceHobbyActivity.class, new Intent());
        // On the first opening, the confirm button carries the start label.
        assertEquals("开启书荒大作战", ((TextView) first.findViewById(R.id.choice_hobby_confrim)).getText().toString());
        until(() -> text(first, "玄幻") != null);
        first.findViewById(R.id.choice_hobby_confrim).performClick();
        // Confirming with no tag chosen toasts and does not finish.
        assertEquals("请选择标签", toast());
        text(first, "玄幻").performClick();
        text(first, "乡村").performClick();
        first.findViewById(R.id.choice_hobby_confrim).performClick();
        // The screen finishes once the two chosen tags are sent.
        until(first::isFinishing);

        YuTangChoiceHobbyActivity again = open(YuTangChoiceHobbyActivity.class, new Intent());
        // On a later opening, the finish control is shown.
        assertTrue(again.findViewById(R.id.choice_hobby_finish).isShown());
        until(() -> text(again, "玄幻") != null);
        // The tags come back checked exactly as sent: 玄幻 and 乡村 are checked, while 言情 and 田园生活
        // stay unchecked.
        assertTrue(((CheckedTextView) text(again, "玄幻")).isChecked());
        assertTrue(((CheckedTextView) text(again, "乡村")).isChecked());
        assertFalse(((CheckedTextView) text(again, "言情")).isChecked());
        assertFalse(((CheckedTextView) text(again, "田园生活")).isChecked());
    }
}
