/*
 * Tests the shared and personal book-list screens against the local store host. Each test starts
 * as a visitor and waits with until for the host's replies to render. Texts are found with shows
 * and text. order joins the visible texts so the relative positions of two list titles reveal the
 * sort order.
 */
package com.tallatix.android.view.listPage;

import static com.tallatix.android.host.StoreHost.open;
import static com.tallatix.android.host.StoreHost.shows;
import static com.tallatix.android.host.StoreHost.tap;
import static com.tallatix.android.host.StoreHost.text;
import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared book lists: browsing them by label, searching them, and the user's own. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {

    @Before
    public void visitor() {
        StoreHost.visitor();
    }

    @Test
    public void sharedListsNarrowToALabel() throws Exception {
        ShareBookListActivity screen = open(ShareBookListActivity.class, new Intent());
        until(() -> shows(screen, "乡土暖心好书") && shows(screen, "周末追更不停"));
        // the sort row shows with the list; the label panel opens from the filter's arrow
        assertTrue(text(screen, "最新").getGlobalVisibleRect(new Rect()));
        // The filter arrow must have a drawable for the label panel to be opened from it.
        assertNotNull(((ImageView) screen.findViewById(R.id.share_booklist_filter_up_down)).getDrawable());
        // Tapping a label narrows the lists, so the list without that label disappears.
        tap(text(screen, "热血追更"));
        until(() -> !shows(screen, "乡土暖心好书"));
        assertTrue(shows(screen, "周末追更不停"));
    }

    @Test
    public void searchFindsListsByTheBooksInThem() throws Exception {
        SearchBookListActiviy screen = open(SearchBookListActiviy.class, new Intent());
        TextView intro = screen.findViewById(R.id.tv_search_intro);
        // Before any search an intro text is shown and is not empty.
        assertTrue(intro.isShown() && intro.getText().length() > 0);
        ((EditText) screen.findViewById(R.id.search_title_et)).setText("沈北辰");
        tap(screen.findViewById(R.id.ibt_search));
        until(() -> shows(screen, "周末追更不停"));
        assertFalse(shows(screen, "乡土暖心好书"));
        // The result line reports one matching list.
        assertTrue(shows(screen, "我们为您找到1个"));
    }

    @Test
    public void newestListsComeFirst() throws Exception {
        ShareBookListActivity screen = open(ShareBookListActivity.class, new Intent());
        until(() -> shows(screen, "乡土暖心好书") && shows(screen, "周末追更不停"));
        // By default the first list comes first; tapping the newest sort swaps the two.
        assertTrue(order(screen).indexOf("乡土暖心好书") < order(screen).indexOf("周末追更不停"));
        tap(text(screen, "最新"));
        until(() -> order(screen).indexOf("周末追更不停") < order(screen).indexOf("乡土暖心好书"));
    }

    private static String order(BaseActivity screen) {
        // Joining with "|" keeps separate texts apart, so indexOf gives each title's place in the
        // visible order.
        return String.join("|", AppHost.visibleTexts(screen));
    }

    @Test
    public void myListsAreTheUsersOwn() {
        MyBookListActivity visitor = open(MyBookListActivity.class, new Intent());
        // A visitor has no lists of their own, so the empty view is shown.
        until(() -> visitor.findViewById(R.id.my_booklist_empty).isShown());
        // After the demo login, a newly opened screen shows the demo account's two lists.
        StoreHost.loginAsDemo(open(BaseActivity.class, new Intent()));
        MyBookListActivity demo = open(MyBookListActivity.class, new Intent());
        until(() -> shows(demo, "乡土暖心好书") && shows(demo, "周末追更不停"));
    }
}
