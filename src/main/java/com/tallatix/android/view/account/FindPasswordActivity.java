/*
 * Runs password recovery by phone: the user types a phone number, asks for a verification code,
 * then submits a 4-digit code. Asking for a code starts a 60-second resend countdown. A Timer on a
 * background thread counts down and sends messages to the Handler, which updates the send button
 * on the main thread. A valid code opens ResetPasswordActivity with the phone number. Once a code
 * has been asked for, the back key asks the user before leaving. Focus changes recolour the
 * underline below each input.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BoundPhoneInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.xiangcunread.R;

import java.util.Timer;
import java.util.TimerTask;

@Route(path = "/activity/find_password")
public class FindPasswordActivity extends BaseActivity implements View.OnFocusChangeListener {
    private TextView toolbarMenu;
    private EditText phoneInput;
    private EditText verifyCodeInput;
    private TextView phoneLine;
    private TextView verifyLine;
    private TextView callPhoneHint;
    private TextView cannotVerifyLink;
    private Button sendCodeButton;
    private TDButton nextButton;
    private Timer countdownTimer;
    /**
     * Last server reply, overwritten by whichever of the two requests answered most recently.
     */
    private ResponseInfo responseInfo;

    /**
     * 60 means no countdown is running. Lower values mean one is in progress, and PhoneWatcher
     * leaves the send button alone while that is so.
     */
    private int countdown = 60;
    /**
     * Set on the first send-code click and never cleared, so every later back press goes through
     * the confirm dialog.
     */
    private boolean codeRequested = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword_layout);
        initViews();
    }

    private void initViews() {
        toolbarMenu = findViewById(R.id.toolbar_menu);
        phoneInput = findViewById(R.id.et_phonenumber);
        verifyCodeInput = findViewById(R.id.et_verification);
        phoneLine = findViewById(R.id.tv_line_phonenumber);
        verifyLine = findViewById(R.id.tv_line_verification);
        callPhoneHint = findViewById(R.id.tv_callphone_hint);
        cannotVerifyLink = findViewById(R.id.tv_cannotverification);
        sendCodeButton = findViewById(R.id.btn_sendmessage);
        nextButton = findViewById(R.id.btn_next);

        toolbarMenu.setText("登录");

        setupHintText();

        toolbarMenu.setOnClickListener(this);
        cannotVerifyLink.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);

        phoneInput.setOnFocusChangeListener(this);
        verifyCodeInput.setOnFocusChangeListener(this);
        phoneInput.addTextChangedListener(new PhoneWatcher());
        verifyCodeInput.addTextChangedListener(new VerifyCodeWatcher());
    }

    private void setupHintText() {
        // Colours the hint in three parts: the leading words, the phone number at indices 5 to 17,
        // and the opening-hours text after it.
        SpannableString spanString = new SpannableString("1.请拨打400-555-0100(周一至周日8:00-24:00);");
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.editer_color_disable)),
                0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.findpwd_text_phone)),
                5, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.editer_color_disable)),
                17, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        callPhoneHint.setText(spanString);
    }

    /**
     * Disables the send button and shows the full count at once. Any older timer is cancelled
     * first so two timers never count down the same field.
     */
    private void startCountdown() {
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText("重新获取(" + countdown + ")");
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        // First tick after 100 ms, then one every second. From 60, ticks 59 to 1 send MSG_TICK,
        // and reaching 0 sends MSG_COUNTDOWN_END.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                countdown--;
                if (countdown > 0) {
                    handler.sendEmptyMessage(MSG_TICK);
                } else {
                    handler.sendEmptyMessage(MSG_COUNTDOWN_END);
                }
            }
        }, 100, 1000);
    }

    /**
     * Does not check the number here; the send button is enabled only while PhoneWatcher sees a
     * valid phone.
     */
    private void requestCode() {
        String phoneNumber = phoneInput.getText().toString().trim();
        UserService userMgr = new UserService();
        CallBackInterface callback = new CallBackInterface() {
            @Override
            public Object callBack(Object task) {
                responseInfo = (ResponseInfo) task;
                if (responseInfo == null) {
                    return null;
                }
                // Status 100 starts the countdown. 163 shows a confirm dialog whose true answer
                // opens LoginActivity and closes this screen. 175 shows the server's own message.
                // Any other status does nothing.
                switch (responseInfo.getStatus()) {
                    case 100:
                        startCountdown();
                        break;
                    case 163:
                        AppDialogUtil.showConfirmDialog(FindPasswordActivity.this,
                                "每日最多获取三次验证码", "继续", "去登录",
                                new CallBackInterface() {
                                    @Override
                                    public Object callBack(Object task) {
                                        if (task != null && (boolean) task) {
                                            startActivity(new Intent(FindPasswordActivity.this, LoginActivity.class));
                                            FindPasswordActivity.this.finish();
                                        }
                                        return null;
                                    }
                                });
                        break;
                    case 175:
                        AppUtils.showToast(responseInfo.getMessage(), true);
                        break;
                }
                return null;
            }
        };
        // Sends the typed phone number together with the current user's username from the user
        // manager.
        userMgr.sendVerifyCodeDefault(callback, this, phoneNumber,
                ApplicationData.instance.getUserManager().getUserInfo().getUsername(), "1");
    }

    /**
     * Checks the phone format and requires exactly 4 characters of code before calling the server.
     * For example, "123" stops with a toast and makes no request.
     */
    private void submitCode() {
        final String phoneNumber = phoneInput.getText().toString().trim();
        String verifyCode = verifyCodeInput.getText().toString().trim();
        if (!AppUtils.isValidPhone(phoneNumber)) {
            AppUtils.showToast("手机号不正确，请重试", false);
            return;
        }
        if (verifyCode == null || verifyCode.length() != 4) {
            AppUtils.showToast("请输入有效的验证码", false);
            return;
        }
        UserService userMgr = new UserService();
        CallBackInterface callback = new CallBackInterface() {
            @Override
            public Object callBack(Object task) {
                // The callback object is cast to BoundPhoneInfo and its nested reply is read; a
                // null reply ends the callback with no toast.
                responseInfo = ((BoundPhoneInfo) task).getResponseInfo();
                if (responseInfo == null) {
                    return null;
                }
                switch (responseInfo.getStatus()) {
                    case 100:
                        AppUtils.showToast("验证成功", false);
                        // On success the next screen opens with the phone number, and this
                        // activity stays on the back stack.
                        Intent intent = new Intent(FindPasswordActivity.this, ResetPasswordActivity.class);
                        intent.putExtra("phoneNumber", phoneNumber);
                        startActivity(intent);
                        break;
                    // 166 has its own message; any other non-success status gets the generic
                    // wrong-code toast.
                    case 166:
                        AppUtils.showToast("当前号码未绑定示例账号，请重试", false);
                        break;
                    default:
                        AppUtils.showToast("验证码错误，请重试", false);
                }
                return null;
            }
        };
        // The string argument is the progress text shown while the server checks the code.
        userMgr.bindPhone(callback, this, "验证中，请稍后",
                phoneNumber, ApplicationData.instance.getUserManager().getUserInfo().getUsername(), "1", verifyCode);
    }

    private final int MSG_TICK = 1001;
    private final int MSG_COUNTDOWN_END = 1002;
    /**
     * Created when the activity is constructed, so it handles messages on the main thread; the
     * timer thread cannot touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    sendCodeButton.setText("重新获取(" + countdown + ")");
                    break;
                case MSG_COUNTDOWN_END:
                    // Stops the timer, resets the count to 60 so the watchers treat the countdown
                    // as idle, and restores the send button.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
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
    public void onClickNoCombo(View view) {
        switch (view.getId()) {
            case R.id.toolbar_menu:
                //"登录"
                EventTracker.track("login_retrievepassword_login");
                onBackPressed();
                break;
            case R.id.tv_cannotverification:
                AppDialogUtil.showCustomerServiceDialog(this);
                break;
            case R.id.btn_next:
                submitCode();
                EventTracker.track("login_retrievepassword_submit");
                break;
            case R.id.btn_sendmessage:
                codeRequested = true;
                //"获取验证码"
                EventTracker.track("login_retrievepassword_getcode");
                requestCode();
                break;
        }
    }

    private class PhoneWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            if (phoneInput.getText().toString().trim() == null) {
                return;
            }
            // While the countdown runs, typing must not re-enable the send button.
            if (countdown != 60) {
                return;
            }
            if (AppUtils.isValidPhone(phoneInput.getText().toString().trim())) {
                sendCodeButton.setEnabled(true);
            } else {
                sendCodeButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    }

    private class VerifyCodeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            // Restyles the next button only while the phone number is valid; with an invalid
            // number the last style stays.
            if (phoneInput.getText().toString().trim() == null) {
                return;
            }
            if (AppUtils.isValidPhone(phoneInput.getText().toString().trim())) {
                if (verifyCodeInput.getText().toString().trim() == null) {
                    nextButton.changeStyleWithRes(R.color.comm_button_style1_disable);
                    return;
                }
                // Exactly 4 characters gives the active style, matching the length check in
                // submitCode.
                if (verifyCodeInput.getText().toString().trim().length() == 4) {
                    nextButton.changeStyleWithType(TDButton.STYLE_1);
                } else {
                    nextButton.changeStyleWithRes(R.color.comm_button_style1_disable);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Highlights the underline of the focused input and resets it when focus leaves.
        switch (view.getId()) {
            case R.id.et_phonenumber:
                if (hasFocus) {
                    phoneLine.setBackgroundColor(getResources().getColor(R.color.comm_text_h2_color));
                } else {
                    phoneLine.setBackgroundColor(getResources().getColor(R.color.login_line_def));
                }
                break;
            case R.id.et_verification:
                if (hasFocus) {
                    verifyLine.setBackgroundColor(getResources().getColor(R.color.comm_text_h2_color));
                } else {
                    verifyLine.setBackgroundColor(getResources().getColor(R.color.login_line_def));
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        EventTracker.track("login_retrievepassword_return");
        // The dialog's true answer only records the wait event and keeps the screen open; any
        // other answer records the exit event and finishes.
        if (codeRequested) {
            AppDialogUtil.showConfirmDialog(this,
                    "放弃验证，返回上一步？", "离开", "等待", new CallBackInterface() {
                        @Override
                        public Object callBack(Object task) {
                            if (task != null && (boolean) task) {
                                //"等待"
                                EventTracker.track("login_retrievepassword_return_wait");
                            } else {
                                //"离开"
                                EventTracker.track("login_retrievepassword_return_exit");
                                finish();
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
        // Cancels the timer so it stops posting messages to the Handler after the screen is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
    }
}
