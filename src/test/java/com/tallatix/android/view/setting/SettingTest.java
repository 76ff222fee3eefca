/*
 * Checks three settings screens for a visitor account prepared freshly before each test. Screens
 * are built through AccountHost.open, while clicks, text lookups and waits use its static helpers.
 * The push test follows the settings row to the push screen, turns pushes off and waits until the
 * upload preference reads "success". The feedback test shows that a user without a name gets a
 * login prompt instead of a new screen. The debug page test compares the shown name and session
 * with UserManager and the first listed host with the local address.
 */
package com.tallatix.android.view.setting;

import static com.tallatix.android.host.AccountHost.click;
import static com.tallatix.android.host.AccountHost.open;
import static com.tallatix.android.host.AccountHost.until;
import static com.tallatix.android.host.AccountHost.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.host.AccountHost;
import com.tallatix.android.model.UserInfo;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings screens: push settings (kept and sent to the server) and the network debug page. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Before
    public void start() throws Exception {
        AccountHost.freshStart();
        AccountHost.visitor();
    }

    @Test
    public void pushSwitchedOffIsKeptAndSent() {
        // The push row does not change anything itself; it starts PushSettingActivity, which is
        // built from that intent.
        TaduSettingActivity settings = open(TaduSettingActivity.class).get();
        click(settings.findViewById(R.id.dialog_tadu_setting_layout_fm_push));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PushSettingActivity.class.getName(), next.getComponent().getClassName());
        PushSettingActivity push = open(PushSettingActivity.class, next).get();
        CheckBox all = withText(push, "接收推送消息");
        assertTrue(all.isChecked());
        // Turning off the main switch stores false under "isPushOnKey" and disables the sign-in
        // reminder below it.
        click(all);
        assertFalse(PrefUtil.getBoolean("isPushOnKey", true));
        assertFalse(withText(push, "签到提醒").isEnabled());
        // The changed settings are sent to the server, which is seen only through this preference
        // turning to "success".
        until(() -> "success".equals(PrefUtil.getString("uploadBookUpdateInfo")));
    }

    @Test
    public void feedbackAsksAUserWithoutANameToLogIn() {
        // A saved UserInfo with no fields set stands for a user without a name.
        UserManager.getInstance().saveUserInfo(new UserInfo());
        TaduSettingActivity settings = open(TaduSettingActivity.class).get();
        click(settings.findViewById(R.id.dialog_tadu_setting_layout_fm_feedback));
        assertEquals("您还没有登录哦~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        // The login prompt replaces the feedback screen, so no activity is started.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void debugPageShowsTheSessionAndTheServer() {
        WebworkDebugActivity debug = open(WebworkDebugActivity.class).get();
        assertTrue(debug.findViewById(R.id.toolbar_menu).isShown()); // the screenshot
        String session = UserManager.getInstance().getSessionId();
        // The label reads the username, " = ", then the session id.
        assertEquals(UserManager.getInstance().getUserInfo().getUsername() + " = " + session,
                ((TextView) debug.findViewById(R.id.tv_webworkdebug_username)).getText().toString());
        ListView hosts = debug.findViewById(R.id.lv_webworkdebug_mainhost);
        // The host list fills after the screen opens, so its rows are read only once the adapter
        // is set and a row exists.
        until(() -> hosts.getAdapter() != null && hosts.getChildCount() > 0);
        assertEquals("127.0.0.1(Current)",
                ((TextView) hosts.getChildAt(0).findViewById(R.id.tv_webworkdebug_mainhost)).getText().toString());
    }
}
