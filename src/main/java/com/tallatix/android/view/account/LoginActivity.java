/*
 * Drives the login screen, which offers a username-and-password form and a
 * phone-number-and-SMS-code form, only one of which is visible at a time. Text watchers decide
 * when the login and send-code buttons are enabled, and clicks go through onClickNoCombo to the
 * two login methods or the code request. Both login methods call UserService and get a result
 * object whose status picks the outcome: closing the screen, a toast, a dialog, or a retry with
 * the token check turned off. A Timer counts down the resend delay off the UI thread and hands
 * each tick to the main-thread Handler. EventBus string events tell other screens about a login
 * and let them close this one.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.android.view.dialog.AgreementDialog;
import com.tallatix.xiangcunread.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registers this activity with ARouter under this path, so other code can open it by route string
 * rather than by class.
 */
@Route(path = "/activity/login")
public class LoginActivity extends BaseActivity implements View.OnFocusChangeListener {
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText phoneNumberInput;
    private EditText verificationInput;
    private View usernameLine, passwordLine, phoneLine, verificationLine;
    private ImageButton passwordVisibleButton;
    private TextView forgetPasswordText, changeLoginModeText;
    private TDButton loginButton, sendMessageButton;
    private RelativeLayout passwordLoginLayout;
    private LinearLayout phoneLoginLayout;
    /**
     * Only refreshLoginModeView reads this flag, and only once, during setup; after that, the form
     * in use is worked out from layout visibility instead.
     */
    private boolean isAccountLoginMode = true;
    /**
     * Counts password-login responses with status 168 for the life of this activity; from the
     * fourth such response on, each one also offers a password-recovery dialog.
     */
    private int wrongPasswordCount = 0;
    /**
     * Seconds left before another SMS code can be requested. The value 60 doubles as the idle
     * marker: phoneTextWatcher only changes the send button while it equals 60, and the finish
     * message resets it to 60.
     */
    private int countdownSeconds = 60;
    /**
     * Holds at most one running countdown; startCountdown cancels any earlier timer before making
     * a new one, and onDestroy cancels it.
     */
    private Timer countdownTimer;
    /**
     * Two distinct message codes that the countdown TimerTask sends to the handler to mean "show
     * the new seconds value" and "countdown over".
     */
    private final int MSG_COUNTDOWN = 0x3e9, MSG_COUNTDOWN_FINISH = 0x3ea;
    // 登录接口返回的信息
    private RegisterLoginInfo registerLoginInfo;
    /**
     * Static, so its value outlives this instance. onCreate overwrites it from the launching
     * intent, and it becomes null when the extra is missing.
     */
    public static String unloginOpenProfile = "";
    /**
     * The locally saved user, loaded in fillSavedUserInfo; may be null, so the service calls below
     * pass null for its username or nickname in that case.
     */
    private UserInfo userInfo;
    private AgreementDialog agreementDialog;
    /**
     * A Handler made with no Looper argument binds to the thread that builds the activity, the
     * main thread here, so Timer ticks sent to it update the button on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    // Example: after the first tick countdownSeconds is 59, so the button reads
                    // "59s".
                    sendMessageButton.setText(countdownSeconds + "s");
                    break;
                case MSG_COUNTDOWN_FINISH:
                    // Stops the timer thread at zero so it does not keep decrementing below zero
                    // and sending more finish messages.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    // Going back to 60 puts the countdown in its idle state, which lets
                    // phoneTextWatcher manage the send button again.
                    countdownSeconds = 60;
                    sendMessageButton.setEnabled(true);
                    sendMessageButton.setText("\u91cd\u65b0\u83b7\u53d6");
                    sendMessageButton.invalidate();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent receives String events only
        // while this activity exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.login_layout);
        Intent intent = getIntent();
        if (intent != null) {
            unloginOpenProfile = intent.getStringExtra("unlogin_open_profile");
        }
        // Must run after setContentView, since initViews looks up views in the layout just
        // inflated.
        initViews();
    }

    /**
     * Looks up every widget first, then sets which form is visible, attaches listeners, and
     * prefills saved credentials. Listeners are attached before the prefill, so setText there
     * fires loginInputWatcher and can enable the login button right away.
     */
    private void initViews() {
        usernameInput = (EditText) findViewById(R.id.et_username);
        passwordInput = (EditText) findViewById(R.id.et_password);
        usernameLine = findViewById(R.id.tv_line_username);
        passwordLine = findViewById(R.id.tv_line_password);
        passwordVisibleButton = (ImageButton) findViewById(R.id.btn_password_visible);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forgetpassword);
        loginButton = (TDButton) findViewById(R.id.btn_login);
        changeLoginModeText = (TextView) findViewById(R.id.change_login_mode);
        passwordLoginLayout = (RelativeLayout) findViewById(R.id.login_with_password_layout);
        phoneNumberInput = (EditText) findViewById(R.id.et_phonenumber);
        verificationInput = (EditText) findViewById(R.id.et_verification);
        phoneLine = findViewById(R.id.tv_line_phonenumber);
        verificationLine = findViewById(R.id.tv_line_verification);
        sendMessageButton = (TDButton) findViewById(R.id.btn_sendmessage);
        phoneLoginLayout = (LinearLayout) findViewById(R.id.login_with_phone_layout);
        refreshLoginModeView();
        bindListeners();
        fillSavedUserInfo();

    }

    /**
     * The activity is the click listener for every button and link and the focus listener for all
     * four inputs. Each input pair has its own watcher that keeps the login or send button state
     * in step with what is typed.
     */
    public void bindListeners() {
        passwordVisibleButton.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        sendMessageButton.setOnClickListener(this);
        changeLoginModeText.setOnClickListener(this);
        findViewById(R.id.login_user_agreement).setOnClickListener(this);
        findViewById(R.id.hiti_text).setOnClickListener(this);
        findViewById(R.id.login_user_agreement).setOnClickListener(this);
        findViewById(R.id.login_user_secret).setOnClickListener(this);
        usernameInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        phoneNumberInput.setOnFocusChangeListener(this);
        verificationInput.setOnFocusChangeListener(this);
        usernameInput.addTextChangedListener(loginInputWatcher);
        passwordInput.addTextChangedListener(loginInputWatcher);
        phoneNumberInput.addTextChangedListener(phoneTextWatcher);
        verificationInput.addTextChangedListener(verificationTextWatcher);
    }

    /**
     * Sets which form is shown when the screen starts and the matching label on the mode-switch
     * link; toggleLoginMode later flips the same two layouts.
     */
    public void refreshLoginModeView() {
        if (isAccountLoginMode) {
            phoneLoginLayout.setVisibility(View.VISIBLE);
            passwordLoginLayout.setVisibility(View.GONE);
            changeLoginModeText.setText("\u8d26\u53f7\u5bc6\u7801\u767b\u5f55");
        } else {
            passwordLoginLayout.setVisibility(View.VISIBLE);
            phoneLoginLayout.setVisibility(View.GONE);
            changeLoginModeText.setText("\u9a8c\u8bc1\u7801\u767b\u5f55");
        }
    }

    /**
     * 填充本地用户信息
     */
    public void fillSavedUserInfo() {
        // 读取本地保存的用户信息并填写登录表单
        userInfo = ApplicationData.instance.getUserManager().getUserInfo();
        if (userInfo == null) {
            return;
        }
        // Prefills only when a username is saved and the serial number is empty; otherwise the
        // form is left blank.
        if (!TextUtils.isEmpty(userInfo.getUsername()) && TextUtils.isEmpty(userInfo.getSerialNumber())) {
            usernameInput.setText(userInfo.getUsername());
            passwordInput.setText(userInfo.getPassword());
            // 密码明文显示
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordVisibleButton.setBackgroundResource(R.drawable.login_pass_visable);
            // Moves the cursor to the end of the prefilled password.
            passwordInput.setSelection(passwordInput.length());
        }
    }

    @Override
    public void onClickBack(View v) {
        EventTracker.track("login_return");
        super.onClickBack(v);
    }

    @Override
    public void onClickNoCombo(View v) {
        // Clicks are dispatched by view id; an id not listed here is ignored.
        switch (v.getId()) {
            case R.id.btn_login:
                EventTracker.track("login_login");
                // The login path is picked from which layout is visible rather than from
                // isAccountLoginMode. The password form must be visible and the phone form gone;
                // any other combination uses phone login. The first attempt always passes true for
                // the token check.
                if (passwordLoginLayout.getVisibility() == View.VISIBLE && phoneLoginLayout.getVisibility() == View.GONE){
                    // 账号密码登录
                    loginWithPassword(true);
                }else {
                    // 手机号登录
                    loginWithPhone(true);
                }
                break;
            case R.id.login_user_secret:
                //隐私政策
                openPopBrowser("/android/protocol/privacy");
                break;
            case R.id.login_user_agreement:
                // 用户协议
                openPopBrowser("/android/protocol/user");
                break;
            // Dismisses any agreement dialog still showing before opening a new one, so repeated
            // taps never stack dialogs.
            case R.id.hiti_text:
                if (agreementDialog != null) {
                    agreementDialog.dismiss();
                    agreementDialog = null;
                }
                agreementDialog = new AgreementDialog(this);
                agreementDialog.show();
                break;
            case R.id.btn_password_visible:
                togglePasswordVisibility();
                break;
            case R.id.change_login_mode:
                toggleLoginMode();
                break;
            case R.id.btn_sendmessage:
                // 请求短信验证码
                requestVerificationCode(false);
                break;
            case R.id.tv_forgetpassword:
                // 找回密码
                EventTracker.track("login_forget");
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Swaps which form is visible and sets the link label to name the other mode. The login button
     * is disabled on every switch, so it stays off until a watcher on the newly shown inputs finds
     * them complete.
     */
    public void toggleLoginMode() {
        if (passwordLoginLayout.getVisibility() == View.VISIBLE && phoneLoginLayout.getVisibility() == View.GONE){
            passwordLoginLayout.setVisibility(View.GONE);
            phoneLoginLayout.setVisibility(View.VISIBLE);
            changeLoginModeText.setText("\u8d26\u53f7\u5bc6\u7801\u767b\u5f55");
        }else {
            passwordLoginLayout.setVisibility(View.VISIBLE);
            phoneLoginLayout.setVisibility(View.GONE);
            changeLoginModeText.setText("\u9a8c\u8bc1\u7801\u767b\u5f55");
        }
        loginButton.setEnabled(false);
    }

    /**
     * Toggles by exact equality with the visible-password type; any other input type counts as
     * hidden and is switched to visible. Each branch swaps the eye icon and puts the cursor back
     * at the end after the input type change.
     */
    public void togglePasswordVisibility(){

        if (passwordInput.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // 密码显示为明文，将其转为密文
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordVisibleButton.setBackgroundResource(R.drawable.login_pss_invisable);
            passwordInput.setSelection(passwordInput.length());
        } else {
            // 密码显示为密文，将其转为明文
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordVisibleButton.setBackgroundResource(R.drawable.login_pass_visable);
            // An analytics event is logged only when the password is revealed, not when it is
            // hidden.
            EventTracker.track("login_clearly");
            passwordInput.setSelection(passwordInput.length());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_username:
                setFocusHighlight(usernameLine, hasFocus);
                break;
            case R.id.et_password:
                setFocusHighlight(passwordLine, hasFocus);
                break;
            case R.id.et_phonenumber:
                setFocusHighlight(phoneLine, hasFocus);
                break;
            case R.id.et_verification:
                setFocusHighlight(verificationLine, hasFocus);
                break;
            default:
                break;
        }
    }

    /**
     * Colours the underline view with one colour resource while focused and another when focus is
     * lost.
     */
    public void setFocusHighlight(View v, boolean hasFocus) {
        if (hasFocus) {
            v.setBackgroundColor(getResources().getColor(R.color.comm_button_style1_default));
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.comm_edit_text_color_default));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tracked after super.onBackPressed, so the event is recorded even though the activity has
        // begun finishing.
        EventTracker.track("login_return");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops a countdown still running, so the TimerTask does not keep sending messages to this
        // activity's handler after it is destroyed.
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Every time this screen comes to the front it posts this event for other subscribers.
        // This activity also receives it, and onEvent ignores it because it matches only the close
        // event.
        EventBus.getDefault().post("event_share_closspd");
    }
    @Subscribe
    public void onEvent(String event) {
        if (TextUtils.equals("event_login_closs", event)) {
            LoginActivity.this.finish();
        }
    }

    TextWatcher phoneTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (phoneNumberInput.getText().toString().trim() == null) {
                return;
            }
            // Login is enabled only when the phone number is valid and the trimmed code is exactly
            // 4 characters; for example, "123" gives false.
            loginButton.setEnabled(AppUtils.isValidPhone(phoneNumberInput.getText().toString().trim())
                    && verificationInput.getText().toString().trim().length() == 4);
            // While a countdown is running, countdownSeconds is below 60, so editing the phone
            // number cannot re-enable the send button early.
            if (countdownSeconds != 60){
                return;
            }
            if (AppUtils.isValidPhone(phoneNumberInput.getText().toString().trim())) {
                // 电话输入正确，启用"发送短信"按钮
                sendMessageButton.setEnabled(true);
            } else {
                // 禁用"发送短信"按钮
                sendMessageButton.setEnabled(false);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a number exactly 11 characters long gets the validity toast, so partial numbers
            // typed along the way raise no message.
            if (s.length() == 11) {
                if (!AppUtils.isValidPhone(s.toString())) {
                    AppUtils.showToast("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", false);
                    return;
                }
            }
        }
    };
    TextWatcher verificationTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (phoneNumberInput.getText().toString().trim() == null) {
                return;
            }
            // When the phone number is invalid, this watcher leaves the login button as it is;
            // phoneTextWatcher sets it when the number changes.
            if (AppUtils.isValidPhone(phoneNumberInput.getText().toString().trim())) {
                if (verificationInput.getText().toString().trim() == null) {
                    loginButton.setEnabled(false);
                    return;
                }
                // 短信验证码已填写
                if (verificationInput.getText().toString().trim().length() == 4) {
                    loginButton.setEnabled(true);
                } else {
                    // 禁用"登录"按钮
                    loginButton.setEnabled(false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    TextWatcher loginInputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both trimmed fields must be non-empty. An input holding only spaces counts as empty,
            // so it keeps the button disabled.
            if (!TextUtils.isEmpty(usernameInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Checks the phone number locally before any network call; an invalid number only shows a
     * toast. The callback reacts to the response status: 100 starts the resend countdown, 163
     * shows the daily-limit dialog, and any other status shows the server's message. A null
     * response is ignored.
     */
    private void requestVerificationCode(boolean isCheckToken){
        final String phoneNumber = phoneNumberInput.getText().toString().trim();
        if (AppUtils.isValidPhone(phoneNumber)) {
            UserService userService = new UserService();
            CallBackInterface callBackInterface = new CallBackInterface() {
                @Override
                public Object callBack(Object data) {
                    ResponseInfo responseInfo = (ResponseInfo) data;
                    if (responseInfo == null){
                        return null;
                    }
                    switch (responseInfo.getStatus()) {
                        case 100:
                            startCountdown();
                            break;
                        case 163:
                            showDailyLimitDialog();
                            break;
                        default:
                            AppUtils.showToast(responseInfo.getMessage(), false);
                            break;
                    }
                    return null;
                }
            };

            userService.sendVerifyCode(callBackInterface, this, phoneNumber, userInfo!=null?userInfo.getUsername():null, "4", isCheckToken);
        } else {
            AppUtils.showToast("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", false);
        }
    }

    /**
     * The button is disabled and shows the full count at once. The task first runs after 100 ms
     * and then every second, decrementing the counter. After 60 runs it reaches 0 and sends the
     * finish message, which cancels the timer and re-enables the button.
     */
    private void startCountdown(){
        sendMessageButton.setEnabled(false);
        sendMessageButton.setText(countdownSeconds + "s");
        // Cancels any earlier timer, so two tasks never decrement the shared counter at once.
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                if (countdownSeconds > 0) {
                    handler.sendEmptyMessage(MSG_COUNTDOWN);
                } else {
                    handler.sendEmptyMessage(MSG_COUNTDOWN_FINISH);
                }
            }
        }, 100L, 1000L);
    }
    /**
     * The dialog callback finishes this activity when the result is null or false; only a true
     * result keeps the login screen open.
     */
    public void showDailyLimitDialog() {
        AppDialogUtil.showConfirmDialog(this,
                "\u6bcf\u65e5\u6700\u591a\u83b7\u53d6\u4e09\u6b21\u9a8c\u8bc1\u7801", "\u653e\u5f03\u7ed1\u5b9a", "\u7ee7\u7eed\u7b49\u5f85", new CallBackInterface() {
                    @Override
                    public Object callBack(Object data) {
                        if (data == null || !(boolean)data){
                            finish();
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Sends the trimmed phone number and code with the saved nickname, or null. The boolean is
     * passed as the string "true" or "false". The callback stores the result in registerLoginInfo
     * and branches on its status, and a null result is ignored.
     */
    public void loginWithPhone(boolean isCheckToken){
        final String phoneNumber = phoneNumberInput.getText().toString().trim();
        final String verificationCode = verificationInput.getText().toString().trim();
        UserService userService = new UserService();
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onResult(Object data) {
                registerLoginInfo = (RegisterLoginInfo)data;
                if (registerLoginInfo == null) {
                    return;
                }
                switch (registerLoginInfo.getResponseInfo().getStatus()) {
                    // After status 100, three events are posted to other subscribers, the user
                    // manager is marked as logged in, and the screen closes.
                    case 100:
                        AppUtils.showToast("\u767b\u5f55\u6210\u529f", true);
                        try{
                            EventBus.getDefault().post("event_close_bound_activity");
                            EventBus.getDefault().post("event_td_main_refresh");
                            EventBus.getDefault().post("event_reset_user_info_data");
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                        ApplicationData.instance.getUserManager().setLoggedIn(true);
                        LoginActivity.this.finish();
                        break;
                    case 167:
                        AppUtils.showToast(registerLoginInfo.getResponseInfo().getMessage(), true);
                        break;
                    case 164:
                        AppUtils.showToast("\u9a8c\u8bc1\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5", false);
                        break;
                    // Status 171 asks the user to confirm switching accounts. If they accept, this
                    // method calls itself again with the token check off, so the second request
                    // carries "false".
                    case 171:
                        AppDialogUtil.showSwitchAccountDialog(LoginActivity.this, registerLoginInfo.getResponseInfo().getMessage(), new CallBackInterface() {
                            @Override
                            public Object callBack(Object data) {
                                boolean isAccept = (boolean)data;
                                if (isAccept) {
                                    loginWithPhone(false);
                                }
                                return null;
                            }
                        });
                        break;
                    default:
                        AppUtils.showToast(registerLoginInfo.getResponseInfo().getMessage(), false);break;
                }
            }
        };
        userService.loginWithCredentials(LoginActivity.this, phoneNumber, verificationCode, userInfo!=null?userInfo.getNickname():null, "4", ""+isCheckToken, callback);
    }

    /**
     * Does the same as loginWithPhone for the username and password form. It also handles status
     * 168 by counting failed attempts, and there is no separate branch for status 164.
     */
    private void loginWithPassword(boolean isCheckToken){
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        UserService userService = new UserService();
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onResult(Object data) {
                registerLoginInfo = (RegisterLoginInfo)data;
                if (registerLoginInfo == null) {
                    return;
                }
                switch (registerLoginInfo.getResponseInfo().getStatus()) {
                    case 100:
                        AppUtils.showToast("\u767b\u5f55\u6210\u529f", true);
                        try {
                            EventBus.getDefault().post("event_close_bound_activity");
                            EventBus.getDefault().post("event_td_main_refresh");
                            EventBus.getDefault().post("event_reset_user_info_data");
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                        ApplicationData.instance.getUserManager().setLoggedIn(true);
                        LoginActivity.this.finish();
                        break;
                    // If the user accepts the account-switch dialog, the password login is
                    // repeated with isCheckToken false, which sends "false".
                    case 171:
                        AppDialogUtil.showSwitchAccountDialog(LoginActivity.this, registerLoginInfo.getResponseInfo().getMessage(), new CallBackInterface() {
                            @Override
                            public Object callBack(Object data) {
                                boolean isAccept = (boolean)data;
                                if (isAccept) {
                                    loginWithPassword(false);
                                }
                                return null;
                            }
                        });
                        break;
                    case 167:
                        AppUtils.showToast(registerLoginInfo.getResponseInfo().getMessage(), true);
                        break;
                    case 168:
                        AppUtils.showToast(registerLoginInfo.getResponseInfo().getMessage(), true);
                        // Example: the first three 168 responses only show the toast. The fourth
                        // brings the count to 4, which is above 3, so the recovery dialog opens,
                        // and it opens again on every later 168.
                        wrongPasswordCount++;
                        if (wrongPasswordCount > 3) {
                            AppDialogUtil.showConfirmDialog(LoginActivity.this, "\u5bc6\u7801\u9519\u8bef\uff0c\u91cd\u65b0\u627e\u56de\u5bc6\u7801\uff1f", "\u53d6\u6d88", "\u627e\u56de\u5bc6\u7801", new CallBackInterface() {

                                @Override
                                public Object callBack(Object data) {
                                    // Only a non-null true result opens the password-recovery
                                    // screen; any other result is logged as a cancel.
                                    if (data != null && (boolean) data) {
                                        // 找回密码
                                        Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
                                        startActivity(intent);
                                    }else{
                                        EventTracker.track("login_cancel");
                                    }
                                    return null;
                                }
                            });
                        }
                        break;
                    default:
                        AppUtils.showToast(registerLoginInfo.getResponseInfo().getMessage(), false);
                        break;
                }

            }
        };
        // The boolean is sent as a string, so the first attempt sends "true" and the retry after
        // status 171 sends "false".
        userService.loginWithPassword(LoginActivity.this, username, password, ""+isCheckToken, callback);
    }
}
