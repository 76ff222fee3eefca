/*
 * Drives the comment screens under Robolectric through the StoreHost helpers, with a visitor
 * session set before each test. The first test logs in and routes a tadu:addChildComment link
 * through UrlHandler. It opens the CommentActivity that the link started and checks three replies:
 * a blank one is refused, one with a filtered word is masked and kept on screen, and a plain one
 * closes the screen and shows up as one reply on the book page. The second test signs up through a
 * phone login, opens AddCommentActivity, and checks that sending brings up a MessageDialog whose
 * bind button starts BoundPhoneActivity.
 */
package com.tallatix.android.view;

import static com.tallatix.android.host.StoreHost.open;
import static com.tallatix.android.host.StoreHost.shows;
import static com.tallatix.android.host.StoreHost.tap;
import static com.tallatix.android.host.StoreHost.toast;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.view.account.BoundPhoneActivity;
import com.tallatix.android.view.bookstore.AddCommentActivity;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The comment page web pages open to reply to a book's comment, and a book's comment by a user without a phone. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @Before
    public void visitor() {
        StoreHost.visitor();
    }

    @Test
    public void aReplyFromACommentPageReachesTheComment() throws Exception {
        BaseActivity page = open(BaseActivity.class, new Intent());
        StoreHost.loginAsDemo(page);
        // A one-element array lets the lambda record the handler's result. It starts non-null, so
        // the later assertNull shows that the callback ran and delivered null.
        Object[] told = {"nothing yet"};
        assertTrue(UrlHandler.handleUrl(page, "tadu:addChildComment/1002/2", result -> told[0] = result));
        // handleUrl only starts the intent. The screen is built here from that started intent, so
        // the link's extras reach it.
        CommentActivity screen = open(CommentActivity.class, shadowOf(page).getNextStartedActivity());
        assertEquals("回复评论", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        EditText input = screen.findViewById(R.id.dialog_comment_layout_et_mycomt);
        // Text made only of spaces gets the empty-comment toast, just as empty text would.
        input.setText("   ");
        tap(screen.findViewById(R.id.dialog_comment_layout_btn_down));
        assertEquals(screen.getString(R.string.comment_detail_add_null), toast());

        input.setText("写这么慢，去死吧");
        tap(screen.findViewById(R.id.dialog_comment_layout_btn_down));
        // The masked text comes back asynchronously, so the test waits for an asterisk before
        // comparing. The filtered word is replaced by two asterisks and the screen stays open.
        until(() -> input.getText().toString().contains("*"));
        assertEquals("写这么慢，**吧", input.getText().toString());
        assertFalse(screen.isFinishing());

        input.setText("同催，山河入梦快写出来");
        tap(screen.findViewById(R.id.dialog_comment_layout_btn_down));
        // A plain reply is accepted, and the screen finishing is the sign that the send completed.
        until(screen::isFinishing);
        // The URL handler's callback received null after the reply was sent.
        assertNull(told[0]);
        BookInfoActivity book = open(BookInfoActivity.class, new Intent().putExtra("bookId", "1002"));
        // The book 1002 page reading 1人回复 shows that the reply reached the comment on the server.
        until(() -> shows(book, "1人回复"));
    }

    @Test
    public void aCommentByAUserWithoutAPhoneAsksToBindOneFirst() throws Exception {
        BaseActivity page = open(BaseActivity.class, new Intent());
        Object[] signedUp = {null};
        // Logs in by phone with the visitor's own user id and a password. The callback fills
        // signedUp once the server answers, and the wait below holds until it does.
        new UserService().loginWithPhone(info -> signedUp[0] = info, page, UserManager.getInstance().getUserId(), "abc123", "true");
        until(() -> signedUp[0] != null);
        TDMainActivity main = open(TDMainActivity.class, new Intent());
        // Waiting for the new user's nickname on the main screen makes sure the new session is in
        // place before the comment screen opens.
        until(() -> shows(main, UserManager.getInstance().getUserInfo().getNickname()));
        AddCommentActivity screen = open(AddCommentActivity.class, new Intent().putExtra("bookId", "1003"));
        ((EditText) screen.findViewById(R.id.add_comment_content)).setText("信箱的设定很妙，期待后续");
        tap(screen.findViewById(R.id.toolbar_menu));
        // The prompt shows only after a round trip to the server, so the test waits until the
        // latest dialog is a MessageDialog that is showing.
        until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Tapping 立即绑定 closes the prompt and starts BoundPhoneActivity from the comment screen.
        tap(FreshApp.withText(prompt.getWindow().getDecorView(), "立即绑定"));
        assertFalse(prompt.isShowing());
        assertEquals(BoundPhoneActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
