/*
 * Binds a phone number to the logged-in account. The user enters a phone number, requests an SMS
 * code, then submits the number with a 4-character code. requestVerificationCode and submitBinding
 * call UserService with callbacks that branch on the returned status. A status of 100 from the
 * send-code call starts a Timer countdown, and each tick is handed to the main thread through the
 * handler field, which relabels the send button and finally re-enables it. On a successful bind,
 * updateUserInfo merges selected fields into the stored user, EventBus strings are posted and the
 * activity finishes; onEvent lets another screen close it while it is registered between onCreate
 * and onDestroy.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.api.remote.service.BindPhoneApi;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BoundPhoneInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.xiangcunread.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 手机绑定界面
 *
 */
@Route(path = "/activity/bound_account")
public class BoundPhoneActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView usernameView;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView phoneLine;
    private TextView codeLine;
    private Button sendCodeButton;
    /**
     * Seconds left before the send button is re-enabled. The value 60 doubles as the idle marker:
     * PhoneNumberWatcher checks for it before toggling the button, and the handler restores it
     * when the countdown ends.
     */
    private int countdown = 60;// 验证码倒计时
    /**
     * Message.what for a tick that only repaints the button label with the current count.
     */
    private final int countdownMessage = 1001;
    /**
     * Message.what posted once countdown reaches zero; its handling stops the timer and resets the
     * button.
     */
    private final int timeoutMessage = 1002;
    /**
     * Set when the send-code reply has status 100 and cleared when Next is pressed; together with
     * codeRequested it decides whether onBackPressed asks for confirmation.
     */
    private boolean codeSent = false;
    /**
     * Set as soon as a valid number is submitted for a code, before any reply arrives, and never
     * cleared afterwards.
     */
    private boolean codeRequested = false;
    private Timer countdownTimer;
    /**
     * Holds the last send-code reply; it is read back inside the same callback, including for the
     * default toast text.
     */
    private ResponseInfo responseInfo;
    private TextView cannotVerifyView;

    private String username; // 用户名
    private TDButton nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets onEvent receive event_close_bound_activity for as long as the
        // screen lives; onDestroy undoes it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.boundphone_layout);

        initViews();

        // The username is kept in a field because both the send-code request and the bind requests
        // pass it along with the phone number.
        username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
        usernameView.setText(username);
    }

    private void initViews() {
        usernameView = (TextView) findViewById(R.id.tv_username); // 账号
        phoneInput = (EditText) findViewById(R.id.et_phonenumber); // 手机号码
        codeInput = (EditText) findViewById(R.id.et_verification); // 短信验证码
        nextButton = (TDButton) findViewById(R.id.btn_next); // 下一步
        sendCodeButton = (Button) findViewById(R.id.btn_sendmessage);
        cannotVerifyView = (TextView) findViewById(R.id.tv_cannotverification); // 点此无法获取验证码
        phoneLine = (TextView) findViewById(R.id.tv_line_phonenumber); // 手机号下划线
        codeLine = (TextView) findViewById(R.id.tv_line_verification); // 验证码下划线

        // Both inputs share onFocusChange, which picks the matching underline by view id.
        phoneInput.setOnFocusChangeListener(this);
        codeInput.setOnFocusChangeListener(this);

        // The phone watcher drives the send button's enabled state, and the code watcher drives
        // the Next button's style.
        phoneInput.addTextChangedListener(new PhoneNumberWatcher());
        codeInput.addTextChangedListener(new VerificationCodeWatcher());

        // 添加点击事件
        nextButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        cannotVerifyView.setOnClickListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The focused field's underline gets the highlight colour, and the default colour returns
        // when focus leaves; views with any other id are ignored.
        switch (v.getId()) {
        case R.id.et_phonenumber: // 手机号码
            if (hasFocus) {
                phoneLine.setBackgroundColor(getResources().getColor(R.color.comm_text_h2_color));
            } else {
                phoneLine.setBackgroundColor(getResources().getColor(R.color.login_line_def));
            }
            break;
        case R.id.et_verification: // 短信验证码
            if (hasFocus) {
                codeLine.setBackgroundColor(getResources().getColor(R.color.comm_text_h2_color));
            } else {
                codeLine.setBackgroundColor(getResources().getColor(R.color.login_line_def));
            }
            break;
        }
    }

    @Override
    public void onClickNoCombo(View v) {
        // Clicks are routed by view id, and each case records its own tracking event.
        int id = v.getId();
        switch (id) {
        case R.id.btn_next: // 下一步
            EventTracker.track("bindingnum_next");
            // Because codeSent is cleared before submitting, the back key leaves without the
            // confirmation dialog after any Next press, even if binding then fails.
            codeSent = false;
            submitBinding();
            break;
        case R.id.btn_sendmessage:// 发送验证码
            // The false flag is passed through unchanged as the last argument of sendVerifyCode.
            requestVerificationCode(false);
            EventTracker.track("bindingnum_getcode");
            break;
        case R.id.tv_cannotverification: // 无法获取验证码
            AppDialogUtil.showCustomerServiceDialog(this);
            break;
        }
    }

    /**
     * 验证提交绑定
     */
    private void submitBinding() {

        // Both inputs are trimmed and kept final so the reply callback can reuse them if the 199
        // dialog retries through bindPhone. The checks then run in order: empty phone, phone
        // rejected by AppUtils.isValidPhone, and a code whose length is not exactly 4. For
        // example, "123" or "12345" stops here without sending a request; the characters of the
        // code are not checked.
        final String phone = phoneInput.getText().toString().trim();
        final String code = codeInput.getText().toString().trim();
        // 没有手机号码
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast("手机号码为空，请重新输入", false);
            return;
        }

        // 手机号码不对
        if (!AppUtils.isValidPhone(phone)) {
            AppUtils.showToast("手机号不正确，请重试", false);
            return;
        }

        // 无效验证码
        if (code == null || code.length() != 4) {
            AppUtils.showToast("请输入有效的验证码", false);
            return;
        }

        UserService userService = new UserService();
        // Sends the bind request asynchronously with a loading message. The trailing arguments are
        // phone, username, the literal "2" and the code, in the same layout as the send-code call.
        userService.bindPhone(new CallBackInterface() {
            @Override
            public Object callBack(final Object data) {
                // A null reply, or one without a nested ResponseInfo, shows nothing. Otherwise the
                // status picks one of four outcomes: 100 success, 164 wrong code, 199 a
                // server-message dialog, and anything else a generic failure toast.
                if (data != null) {
                    BoundPhoneInfo response = (BoundPhoneInfo) data;
                    if (response == null || response.getResponseInfo() == null) {
                        return null;
                    }
                    int status = response.getResponseInfo().getStatus();
                    switch (status) {

                    // 绑定手机号成功
                    case 100:
                        AppUtils.showToast("绑定成功", false);

                        UserInfo _info = response.getUserInfo();

                        // On success, only selected fields of the returned user are merged. Four
                        // refresh strings are then posted and the user manager's refresh flag is
                        // set before the screen finishes.
                        updateUserInfo(_info);

                        EventBus.getDefault().post("event_bind_login_refresh"); // 刷新登录界面
                        EventBus.getDefault().post("event_td_main_refresh");
                        EventBus.getDefault().post("event_show_newuserprivilege_resule_dialog");
                        EventBus.getDefault().post("event_refresh_book_info_data");
                        ApplicationData.instance.getUserManager().setNeedRefresh(true);

                        BoundPhoneActivity.this.finish();
                        break;

                    // 验证码错误
                    case 164:
                        AppUtils.showToast("验证码错误，请重试", false);
                        break;
                    case 199:
                        // Shows the server's message. The callback receives the choice as a
                        // Boolean: null or false clears both inputs, while true binds again
                        // through bindPhone with the same phone and code.
                        AppDialogUtil.showConfirmDialog(BoundPhoneActivity.this, response.getResponseInfo().getMessage(), "取消", "解绑并继续", new CallBackInterface() {

                            @Override
                            public Object callBack(Object data2) {
                                if (data2 == null || !(Boolean) data2) {
                                    phoneInput.setText("");
                                    codeInput.setText("");
                                } else {
                                    bindPhone(phone, code);
                                }
                                return null;
                            }
                        });
                        break;
                    default:
                        AppUtils.showToast("绑定失败，请重试", false);
                        break;
                    }
                }
                return null;
            }
        }, this, "绑定中，请稍后", phone, username, "2", code);
    }
    /**
     * Second bind path, using BindPhoneApi from ApiClient with an Rx loading dialog. Unlike
     * submitBinding it passes no "2" argument, and on success it posts three events, leaving out
     * event_refresh_book_info_data.
     */
    private void bindPhone(String phone, String verify) {
        ApiClient.getInstance().create(BindPhoneApi.class).bindPhone(phone, username, verify).compose(RxSchedulers.applyLoading(this, "绑定中，请稍后"))
                .subscribe(new ApiSubscriber<UserInfo>(this) {
                    @Override
                    protected void onSuccess(UserInfo o) {
                        AppUtils.showToast("绑定成功", false);
                        updateUserInfo(o);
                        EventBus.getDefault().post("event_bind_login_refresh"); // 刷新登录界面
                        EventBus.getDefault().post("event_td_main_refresh");
                        EventBus.getDefault().post("event_show_newuserprivilege_resule_dialog");
                        ApplicationData.instance.getUserManager().setNeedRefresh(true);
                        BoundPhoneActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base subscriber's error handling runs before the generic failure
                        // toast.
                        super.onError(e);
                        AppUtils.showToast("绑定失败，请重试", false);
                    }
                });
    }

    /**
     * Copies four fields from the server user into the stored user: the Android 4.0 flag,
     * free-period days, the free-period dialog flag and the expire time. It saves only if at least
     * one value differed when compared with !=; for example, if all four match, isNeedSetUserInfo
     * stays false and saveUserInfo is skipped. A null argument does nothing.
     */
    private void updateUserInfo(UserInfo _info) {
        if (_info != null) {
            UserInfo userInfo = ApplicationData.instance.getUserManager().getUserInfo();
            boolean isNeedSetUserInfo = false;
            if (userInfo.getIsAndroid40User() != _info.getIsAndroid40User()) {
                isNeedSetUserInfo = true;
                userInfo.setIsAndroid40User(_info.getIsAndroid40User());
            }

            if (userInfo.getFreePeriodDays() != _info.getFreePeriodDays()) {
                isNeedSetUserInfo = true;
                userInfo.setFreePeriodDays(_info.getFreePeriodDays());
            }

            if (userInfo.getIsShowFreePeriodDialog() != _info.getIsShowFreePeriodDialog()) {
                isNeedSetUserInfo = true;
                userInfo.setIsShowFreePeriodDialog(_info.getIsShowFreePeriodDialog());
            }

            if (userInfo.getExpireTime() != _info.getExpireTime()) {
                isNeedSetUserInfo = true;
                userInfo.setExpireTime(_info.getExpireTime());
            }

            if (isNeedSetUserInfo) {
                ApplicationData.instance.getUserManager().saveUserInfo(userInfo);
            }
        }
    }

    /**
     * 请求验证码
     */
    private void requestVerificationCode(boolean isrusrseMessage) {
        String phone = phoneInput.getText().toString().trim();

        // An invalid number never reaches the server. codeRequested is set before the reply
        // arrives, so it stays true even if sending fails.
        if (AppUtils.isValidPhone(phone)) {
            codeRequested = true;
            UserService userService = new UserService();
            userService.sendVerifyCode(new CallBackInterface() {

                @Override
                public Object callBack(Object data) {
                    // The field is assigned from the reply before the null check, so a null reply
                    // leaves it null.
                    responseInfo = (ResponseInfo) data;
                    if (responseInfo == null) {
                        return null;
                    }
                    int status = responseInfo.getStatus();
                    // Status 100 starts the countdown. Statuses 162 and 172 show fixed toasts, 199
                    // and 163 open dialogs, and any other status shows the server's message.
                    switch (status) {
                    // 验证码发送成功
                    case 100:
                        codeSent = true;
                        startCountdown();
                        break;
                    case 162: // 该手机号已被绑定
                        AppUtils.showToast("该手机号已被绑定", false);
                        break;
                    case 199:
                        // A null or false choice opens LoginActivity; true clears the phone field
                        // so another number can be typed.
                        AppDialogUtil.showConfirmDialog(BoundPhoneActivity.this, responseInfo.getMessage(), "去登录", "更换号码", new CallBackInterface() {

                            @Override
                            public Object callBack(Object data) {
                                if (data == null || !(Boolean) data) {
                                    startActivity(new Intent(BoundPhoneActivity.this, LoginActivity.class));
                                } else {
                                    phoneInput.setText("");
                                }
                                return null;
                            }
                        });
                        break;
                    case 172: // 该手机号已与当前账号绑定
                        AppUtils.showToast("该手机号已与当前账号绑定", false);
                        break;
                    case 163: // 每天最多获取三次验证码
                        // Only a null or false choice finishes the activity; true just closes the
                        // dialog and leaves the screen as it is.
                        AppDialogUtil.showConfirmDialog(BoundPhoneActivity.this, "每日最多获取三次验证码", "放弃绑定", "继续等待", new CallBackInterface() {
                            @Override
                            public Object callBack(Object data) {
                                if (data == null || !(Boolean) data) {
                                    finish();
                                }
                                return null;
                            }
                        });

                        break;
                    default:
                        AppUtils.showToast(responseInfo.getMessage(), false);
                        break;
                    }
                    return null;
                }
            }, this, phone, username, "2", isrusrseMessage);
        } else {
            AppUtils.showToast("手机号不正确，请重试", false);
        }
    }

    /**
     * 开始验证码计时
     */
    private void startCountdown() { // 设置按钮
        // Disables the send button and shows the count straight away. Any running Timer is
        // cancelled first, so two timers never decrement countdown at the same time.
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText("重新获取(" + countdown + ")");
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        countdownTimer = new Timer();
        // Ticks start after 100 ms and repeat every second on the Timer's own thread, which must
        // not touch views, so each tick only decrements and posts a message. For example, from 60
        // the first tick makes 59 and posts countdownMessage; the tick that goes from 1 to 0 posts
        // timeoutMessage.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                countdown--;
                if (countdown > 0) {
                    handler.sendEmptyMessage(countdownMessage);
                } else {
                    handler.sendEmptyMessage(timeoutMessage);
                }
            }
        }, 100, 1000);
    }

    /**
     * Created while the activity is built, so it processes messages on the main thread, where the
     * button can be updated.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case countdownMessage: // 时间更新
                sendCodeButton.setText("重新获取(" + countdown + ")");
                break;
            case timeoutMessage: // 验证码超时
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                // Putting 60 back marks the countdown idle, so PhoneNumberWatcher may toggle the
                // button again.
                countdown = 60;
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("获取验证码");
                sendCodeButton.invalidate();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onBackPressed() {
        EventTracker.track("bindingnum_return");
        // The dialog appears only when a code was sent and Next has not been pressed since. A null
        // or false choice records the exit event and finishes; true records the continue event and
        // stays on the screen.
        if (codeSent & codeRequested) {
            AppDialogUtil.showConfirmDialog(this, "放弃验证，返回上一步？", "放弃绑定", "继续等待", new CallBackInterface() {

                @Override
                public Object callBack(Object data) {
                    if (data == null || !(Boolean) data) {
                        EventTracker.track("bindingnum_exitdialog");
                        finish();
                    } else {
                        EventTracker.track("bindingnum_continuedialog");

                    }
                    return null;
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The Timer is stopped so no further messages are posted to the handler after the screen
        // is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 监听手机号码输入
     */
    private class PhoneNumberWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * While a countdown runs (countdown is not 60), typing leaves the button alone so it
         * cannot be re-enabled early. Otherwise the enabled state follows AppUtils.isValidPhone on
         * the trimmed text.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (phoneInput.getText().toString().trim() == null) { // 手机号码没有输入完毕不处理
                return;
            }

            if (countdown != 60) {
                return;
            }

            if (AppUtils.isValidPhone(phoneInput.getText().toString().trim())) {
                sendCodeButton.setEnabled(true);
            } else {
                sendCodeButton.setEnabled(false);
            }
        }
    }

    /**
     * 监听手机验证码输入
     */
    private class VerificationCodeWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * The Next style changes only while the phone number is valid: exactly four trimmed
         * characters give STYLE_1, and any other length gives the disabled colour. With an invalid
         * number the current style is kept, and submitBinding checks everything again on click.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 手机号码没有输入完毕不处理
            if (phoneInput.getText().toString().trim() == null) {
                return;
            }
            if (AppUtils.isValidPhone(phoneInput.getText().toString().trim())) {
                if (codeInput.getText().toString().trim() == null) {
                    nextButton.changeStyleWithRes(R.color.comm_button_style1_disable);
                    return;
                }
                if (codeInput.getText().toString().trim().length() == 4) {
                    nextButton.changeStyleWithType(TDButton.STYLE_1);
                } else {
                    nextButton.changeStyleWithRes(R.color.comm_button_style1_disable);
                }
            }
        }
    }
    /**
     * Receives every String posted on the default EventBus; only event_close_bound_activity closes
     * the screen.
     */
    @Subscribe
    public void onEvent(String event) {
        if (TextUtils.equals("event_close_bound_activity", event)) {
            finish();
        }
    }
}
