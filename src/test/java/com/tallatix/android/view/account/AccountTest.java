/*
 * Runs the account screens against the local AppServer, which AccountHost.freshStart resets before
 * each test. Small helpers type into views, tap them and read them by id, wait for the next
 * started screen, and check a password by logging in through ApiClient. Tests register accounts
 * with new phone numbers and read verification codes from the server. They cover password and code
 * login, account switching, setting, changing and resetting a password, phone binding, the
 * profile, the user space, check-in, tasks and the reading preference.
 */
package com.tallatix.android.view.account;

import static com.tallatix.android.host.AccountHost.click;
import static com.tallatix.android.host.AccountHost.lastToast;
import static com.tallatix.android.host.AccountHost.newPhone;
import static com.tallatix.android.host.AccountHost.open;
import static com.tallatix.android.host.AccountHost.register;
import static com.tallatix.android.host.AccountHost.until;
import static com.tallatix.android.host.AccountHost.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.host.AccountHost;
import com.tallatix.android.host.FreshApp;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.account.task.DailyTaskFragment;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.server.AppServer;
import com.tallatix.xiangcunread.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Account jobs against the server's stand-in: logins, passwords, phone, profile, check-in, tasks, preference. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The server returned by freshStart, which tests use to register accounts and read the
     * verification code sent to a phone.
     */
    private AppServer server;

    @Before
    public void start() {
        server = AccountHost.freshStart();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void tap(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String next(Activity screen) {
        // peek is used instead of get, so the intent stays queued and a later
        // getNextStartedActivity can still open the screen from it.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).peekNextStartedActivity().getComponent().getClassName();
    }

    private static boolean passwordWorks(String account, String password) throws Exception {
        // A response status of 100 counts as an accepted login. The call returns its answer
        // directly, so it can be checked right after a change.
        return ApiClient.getInstance().loginByPassword(account, password, "false").getResponseInfo().getStatus() == 100;
    }

    @Test
    public void passwordLoginRefusesAWrongPasswordAndAcceptsTheRightOne() {
        LoginActivity login = open(LoginActivity.class).get();
        tap(login, R.id.change_login_mode);
        type(login, R.id.et_username, "demo");
        type(login, R.id.et_password, "wrong99");
        tap(login, R.id.btn_login);
        // The wrong password is refused by the server, so the toast is awaited. The screen stays
        // open with nobody logged in.
        until(() -> "密码错误".equals(lastToast()));
        assertFalse(login.isFinishing() || UserManager.getInstance().isLoggedIn());
        type(login, R.id.et_password, "demo123");
        tap(login, R.id.btn_login);
        until(login::isFinishing);
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals("demo", UserManager.getInstance().getUserInfo().getUsername());
        // A successful password login also keeps the password in the user info.
        assertEquals("demo123", UserManager.getInstance().getUserInfo().getPassword());
    }

    @Test
    public void phoneCodeRegistersAnAccountAfterAWrongCodeIsRefused() {
        String phone = newPhone();
        LoginActivity login = open(LoginActivity.class).get();
        type(login, R.id.et_phonenumber, phone);
        tap(login, R.id.btn_sendmessage);
        // The code counts as sent once the server holds one for the phone and the button shows a
        // countdown ending in s.
        until(() -> server.verifyCode(phone) != null && text(login, R.id.btn_sendmessage).endsWith("s"));
        String code = server.verifyCode(phone);
        // A wrong code is made by changing only the first digit: a code starting with 1 gets a 2,
        // any other code gets a 1. For example, 123456 becomes 223456.
        type(login, R.id.et_verification, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        tap(login, R.id.btn_login);
        until(() -> "验证码错误，请重试".equals(lastToast()));
        type(login, R.id.et_verification, code);
        tap(login, R.id.btn_login);
        until(login::isFinishing);
        assertTrue(UserManager.getInstance().isLoggedIn());
        // An account registered by code gets a nickname starting with 书友.
        assertTrue(UserManager.getInstance().getUserInfo().getNickname().startsWith("书友"));
    }

    /** The message dialog showing now, once it shows. */
    private static Dialog asked() {
        // The dialog appears after a server round trip, so the wait checks both its type and that
        // it is showing.
        until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void switchingAccountsAsksFirstThenSwitchesOrKeepsTheAccount() throws Exception {
        String name = register(server, newPhone());
        String nick = UserManager.getInstance().getUserInfo().getNickname();
        UserSpaceActivity space = open(UserSpaceActivity.class).get();
        until(() -> space.findViewById(R.id.user_space_switch_account_ll).isShown());
        tap(space, R.id.user_space_switch_account_ll);
        LoginActivity login = open(LoginActivity.class, shadowOf(space).getNextStartedActivity()).get();
        tap(login, R.id.change_login_mode);
        type(login, R.id.et_username, "demo");
        type(login, R.id.et_password, "demo123");
        tap(login, R.id.btn_login);
        Dialog ask = asked();
        // The prompt names the account logged in now, by its nickname.
        assertTrue(FreshApp.withText(ask.getWindow().getDecorView(), "当前已登录账号“" + nick + "”，确定切换到其他账号吗？").isShown());
        click(FreshApp.withText(ask.getWindow().getDecorView(), "取消"));
        // Cancelling closes the prompt and keeps both the login screen and the registered account.
        assertFalse(ask.isShowing() || login.isFinishing());
        assertEquals(name, UserManager.getInstance().getUserInfo().getUsername());
        // A second login attempt asks again, and 切换 lets the switch go through.
        tap(login, R.id.btn_login);
        click(FreshApp.withText(asked().getWindow().getDecorView(), "切换"));
        until(login::isFinishing);
        assertEquals("demo", UserManager.getInstance().getUserInfo().getUsername());
    }

    @Test
    public void passwordIsSetAfterRegisteringThenChangedOnlyWithTheOldOneAndSixCharacters() throws Exception {
        String name = register(server, newPhone());
        // The registered user's info goes in under the registinfo extra.
        Intent intent = new Intent().putExtra("registinfo", UserManager.getInstance().getUserInfo());
        SetPasswordActivity set = open(SetPasswordActivity.class, intent).get();
        type(set, R.id.et_password, "abc123");
        tap(set, R.id.btn_finish);
        until(set::isFinishing);
        assertEquals("密码设置成功", lastToast());
        assertTrue(passwordWorks(name, "abc123"));
        ChangePasswordActivity change = open(ChangePasswordActivity.class).get();
        type(change, R.id.dialog_change_password_layout_et_password, "abc123");
        // xyz78 has five characters, so the length check refuses it at once, and the toast is read
        // without waiting.
        type(change, R.id.dialog_change_password_layout_et_password_new, "xyz78");
        tap(change, R.id.dialog_change_password_layout_btn_1);
        assertEquals("密码长度不能少于6位", lastToast());
        type(change, R.id.dialog_change_password_layout_et_password, "wrong1");
        type(change, R.id.dialog_change_password_layout_et_password_new, "xyz789");
        tap(change, R.id.dialog_change_password_layout_btn_1);
        // A wrong old password is refused only by the server, so this toast is awaited.
        until(() -> "原密码错误".equals(lastToast()));
        // Only the old password is corrected, and the new field still holds xyz789.
        type(change, R.id.dialog_change_password_layout_et_password, "abc123");
        tap(change, R.id.dialog_change_password_layout_btn_1);
        until(change::isFinishing);
        assertEquals("密码修改成功", lastToast());
        assertEquals("xyz789", UserManager.getInstance().getUserInfo().getPassword());
        assertTrue(passwordWorks(name, "xyz789"));
    }

    @Test
    public void forgottenPasswordIsResetThroughThePhone() throws Exception {
        String phone = newPhone();
        register(server, phone);
        FindPasswordActivity find = open(FindPasswordActivity.class).get();
        assertTrue(find.findViewById(R.id.toolbar_menu).isShown()); // 登录
        assertNotNull(withText(find, "找回密码"));
        type(find, R.id.et_phonenumber, phone);
        tap(find, R.id.btn_sendmessage);
        until(() -> text(find, R.id.btn_sendmessage).startsWith("重新获取"));
        type(find, R.id.et_verification, server.verifyCode(phone));
        tap(find, R.id.btn_next);
        // The reset screen is opened below from the same intent, which next only peeked at.
        assertEquals(ResetPasswordActivity.class.getName(), next(find));
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, shadowOf(find).getNextStartedActivity()).get();
        assertTrue(reset.findViewById(R.id.toolbar_menu).isShown());
        type(reset, R.id.et_password, "new123");
        type(reset, R.id.et_password_again, "new123");
        tap(reset, R.id.btn_finish);
        // Finishing the reset starts LoginActivity, and the phone then logs in with the new
        // password.
        assertEquals(LoginActivity.class.getName(), next(reset));
        assertEquals("设置成功", lastToast());
        assertTrue(passwordWorks(phone, "new123"));
    }

    @Test
    public void phoneIsBoundOnceAndAnotherAccountsPhoneIsRefused() throws Exception {
        AccountHost.visitor();
        BoundPhoneActivity bind = open(BoundPhoneActivity.class).get();
        type(bind, R.id.et_phonenumber, "13800000000");
        tap(bind, R.id.btn_sendmessage);
        // The server answers this number with 该手机号已被绑定, so no code is sent for it.
        until(() -> "该手机号已被绑定".equals(lastToast()));
        String phone = newPhone();
        type(bind, R.id.et_phonenumber, phone);
        tap(bind, R.id.btn_sendmessage);
        until(() -> server.verifyCode(phone) != null);
        type(bind, R.id.et_verification, server.verifyCode(phone));
        tap(bind, R.id.btn_next);
        until(bind::isFinishing);
        assertEquals("绑定成功", lastToast());
        BoundPhoneActivity again = open(BoundPhoneActivity.class).get();
        type(again, R.id.et_phonenumber, phone);
        tap(again, R.id.btn_sendmessage);
        // Binding again the phone this account already holds gets a different toast.
        until(() -> "该手机号已与当前账号绑定".equals(lastToast()));
    }

    @Test
    public void profileNeedsANicknameAndIsSaved() throws Exception {
        register(server, newPhone());
        UserProfileActivity profile = open(UserProfileActivity.class).get();
        until(() -> text(profile, R.id.user_profile_nickname_et).startsWith("书友"));
        // the name shows once, as a text; a tap on it opens its field
        assertFalse(profile.findViewById(R.id.user_profile_nickname_et).isShown());
        tap(profile, R.id.user_profile_nickname_tip);
        assertTrue(profile.findViewById(R.id.user_profile_nickname_et).isShown());
        type(profile, R.id.user_profile_nickname_et, "");
        tap(profile, R.id.user_profile_btn_save);
        // An empty nickname is refused at once, without a request.
        assertEquals("请输入昵称！", lastToast());
        type(profile, R.id.user_profile_nickname_et, "山里人");
        tap(profile, R.id.user_profile_birth_textview);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the field shows 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        tap(profile, R.id.user_profile_btn_save);
        until(profile::isFinishing);
        assertEquals("保存成功！", lastToast());
        UserProfileActivity reopened = open(UserProfileActivity.class).get();
        // The reopened page loads the profile again, so the name shows that the save reached the
        // server.
        until(() -> "山里人".equals(text(reopened, R.id.user_profile_nickname_et)));
        assertEquals("1990-05-17", text(reopened, R.id.user_profile_birth_textview));
    }

    @Test
    public void userSpaceShowsTheAccountWithItsPhoneHidden() throws Exception {
        String phone = newPhone();
        register(server, phone);
        UserSpaceActivity space = open(UserSpaceActivity.class).get();
        // Keeps the first three and the last digits from the eighth on. For an 11-digit number,
        // 13800001234 becomes 138****1234.
        String hidden = phone.substring(0, 3) + "****" + phone.substring(7);
        until(() -> hidden.equals(text(space, R.id.user_space_bindphone_state_tv)));
        assertEquals(UserManager.getInstance().getUserInfo().getNickname(), text(space, R.id.user_space_username_tv));
        // dark enough to read on the light VIP badge
        assertTrue(Color.luminance(((TextView) space.findViewById(R.id.tag_vip)).getCurrentTextColor()) < 0.2f);
        assertEquals(View.VISIBLE, space.findViewById(R.id.user_space_change_password_rl).getVisibility());
        // A logged-in user sees the change-password row and no login button.
        assertEquals(View.GONE, space.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void checkInCountsOnceADay() throws Exception {
        AccountHost.visitor();
        CheckInActivity checkIn = open(CheckInActivity.class).get();
        until(() -> "签到有礼".equals(text(checkIn, R.id.tv_check)));
        assertFalse(checkIn.findViewById(R.id.tv_adv_more).isShown()); // no banners, so no "更多"
        tap(checkIn, R.id.tv_check);
        // After the tap the label switches to a 再签 countdown and the day count reads 1.
        until(() -> text(checkIn, R.id.tv_check).startsWith("再签"));
        assertEquals("1", text(checkIn, R.id.tv_checkin_notice));
        CheckInActivity again = open(CheckInActivity.class).get();
        // A reopened page gets the same day's check-in back. A second tap leaves the count at 1
        // and shows no new dialog.
        until(() -> "再签6天有礼".equals(text(again, R.id.tv_check)));
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(again, R.id.tv_check);
        assertEquals("1", text(again, R.id.tv_checkin_notice));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The daily tasks' list, once the task page has opened on its daily tab and shown them. */
    private static ListView dailyTasks() {
        // selectedTab 1 opens the daily tab. The fragments are scanned for DailyTaskFragment, its
        // list is awaited and its first row must be 每日登录. If no such fragment exists, the helper
        // fails with an AssertionError.
        TaskActivity page = open(TaskActivity.class, new Intent().putExtra("selectedTab", 1)).get();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DailyTaskFragment) {
                ListView list = fragment.getView().findViewById(R.id.growth_listview);
                until(() -> list.getChildCount() > 0);
                assertEquals("每日登录", ((TextView) list.getChildAt(0).findViewById(R.id.tv_task_name)).getText());
                return list;
            }
        }
        throw new AssertionError("no daily tasks");
    }

    @Test
    public void taskRewardIsTakenOnce() throws Exception {
        register(server, newPhone());
        TextView claim = dailyTasks().getChildAt(0).findViewById(R.id.bt_task_go);
        assertEquals("领取奖励", claim.getText());
        click(claim);
        // Claiming hides the button once the server has accepted the claim.
        until(() -> claim.getVisibility() == View.GONE);
        // A fresh page shows the claimed state for row 0, the got icon instead of the button, so
        // the claim was stored.
        View reopened = dailyTasks().getChildAt(0);
        assertEquals(View.GONE, reopened.findViewById(R.id.bt_task_go).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_task_get).getVisibility());
    }

    @Test
    public void taskPageOpensOnTheTabWithARewardWaiting() throws Exception {
        AccountHost.visitor(); // no growth task done; the daily login's reward waits
        ViewPager tabs = open(TaskActivity.class).get().findViewById(R.id.viewpager_task);
        // The page moves to tab 1 after its data loads, so the test waits instead of checking at
        // once.
        until(() -> tabs.getCurrentItem() == 1);
    }

    @Test
    public void growthRowsShowNoTicketRewardAndWeeklyRowsTheirProgress() throws Exception {
        AccountHost.visitor();
        TaskActivity page = open(TaskActivity.class, new Intent().putExtra("selectedTab", 0)).get();
        until(() -> withText(page, "加入书架") != null);
        View task = (View) withText(page, "加入书架").getParent();
        // A growth task row shows its growth reward but no ticket line.
        assertFalse(task.findViewById(R.id.task_line_taquan).isShown());
        assertTrue(task.findViewById(R.id.task_textview_growth).isShown());

        ((ViewPager) page.findViewById(R.id.viewpager_task)).setCurrentItem(2, false);
        until(() -> withText(page, "本周阅读500章") != null);
        // The progress view sits two parents above the task's title.
        TextView progress = ((View) withText(page, "本周阅读500章").getParent().getParent()).findViewById(R.id.pbar_task);
        assertTrue(progress.isShown());
        assertEquals("进度0/500", progress.getText().toString());
    }

    @Test
    public void aVisitorIsAskedToLogInForAReward() throws Exception {
        AccountHost.visitor();
        ListView list = dailyTasks();
        click(list.getChildAt(0).findViewById(R.id.bt_task_go));
        // The list's context is the task activity, so the screen it started is read from there.
        assertEquals(LoginTipActivity.class.getName(), next((Activity) list.getContext()));
    }

    @Test
    public void readingPreferenceIsKeptAndUploaded() throws Exception {
        AccountHost.visitor();
        ReadLikeActivity like = open(ReadLikeActivity.class).get();
        click(withText(like, "女生网文"));
        click(withText(like, "确定"));
        assertTrue(like.isFinishing());
        // Picking 女生网文 stores 3 as the device-wide preference.
        assertEquals(3, PrefUtil.getInt("isReadingPreference"));
        until(() -> PrefUtil.getBoolean(PrefUtil.userKey("isUpLoadSuccess"), false));
        // After the upload, the per-user keys from userKey mark success and hold the same value.
        assertEquals(3, PrefUtil.getInt(PrefUtil.userKey("readLike")));
    }

    @Test
    public void readingPreferenceNotYetSentIsSentWhenTheMainScreenOpens() throws Exception {
        register(server, newPhone());
        // READ_LIKE_PUBLISH as the stored value marks a preference not yet sent, and opening the
        // main screen must upload it.
        PrefUtil.putInt(PrefUtil.userKey("readLike"), ReadLikeActivity.READ_LIKE_PUBLISH);
        open(TDMainActivity.class);
        until(() -> PrefUtil.getBoolean(PrefUtil.userKey("isUpLoadSuccess"), false));
    }
}
