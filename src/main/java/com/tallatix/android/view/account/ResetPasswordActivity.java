/*
 * Second step of password recovery: reads the phone number from the launching intent, lets the
 * user type a new password twice and submits it through UserService.loginWithPhone. This activity
 * is the text watcher, click listener and focus listener for its own views, so each callback
 * switches on the view id or rereads both fields. Submission starts only from the finish button,
 * while the toolbar item leaves for LoginActivity.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.xiangcunread.R;

@Route(path = "/activity/reset_password")
public class ResetPasswordActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener, View.OnFocusChangeListener {

	// Toolbar
	private TextView toolbarMenuView;
	/**
	 * Both fields share this activity as their TextWatcher, so a keystroke in either one
	 * re-evaluates the finish button.
	 */
	private EditText passwordInput, passwordAgainInput;
	/**
	 * Plain views used as underlines; onFocusChange recolours them to show which field has focus.
	 */
	private TextView passwordLine, passwordAgainLine;
	private TDButton finishButton;

	/**
	 * Stays null when the intent lacks the "phoneNumber" extra; submitNewPassword then refuses to
	 * send and shows a toast.
	 */
	private String phoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpassword_layout);
		Intent intent = getIntent();
		if (intent != null) {
			phoneNumber = intent.getStringExtra("phoneNumber");
		}
		initViews();
		AppUtils.showToast("验证成功，请重置密码", false);
	}

	private void initViews() {
		toolbarMenuView = (TextView) findViewById(R.id.toolbar_menu);
		passwordInput = (EditText) findViewById(R.id.et_password);
		passwordAgainInput = (EditText) findViewById(R.id.et_password_again);
		passwordAgainLine = (TextView) findViewById(R.id.tv_line_password_again);
		passwordLine = (TextView) findViewById(R.id.tv_line_password);
		finishButton = (TDButton) findViewById(R.id.btn_finish);
		toolbarMenuView.setText("登录");
		toolbarMenuView.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		passwordInput.setOnFocusChangeListener(this);
		passwordInput.addTextChangedListener(this);
		passwordAgainInput.setOnFocusChangeListener(this);
		passwordAgainInput.addTextChangedListener(this);
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its own toast and stops: missing
	 * phone number, then format via AppUtils.isValidUsername, then mismatch. Both values are
	 * trimmed first, so "abc123 " and "abc123" count as equal, and the trimmed text is what gets
	 * sent.
	 */
	private void submitNewPassword() {
		String password = passwordInput.getText().toString().trim();
		String passwordAgain = passwordAgainInput.getText().toString().trim();

		if (phoneNumber == null) {
			AppUtils.showToast("获取电话号码失败，请返回重试", false);
			return;
		}
		if (!AppUtils.isValidUsername(password)) {
			AppUtils.showToast("输入密码格式有误，请重试", false);
			return;
		}
		if (!password.equals(passwordAgain)) {
			AppUtils.showToast("两次输入的密码不一致", false);
			return;
		}
		UserService userService = new UserService();
		// The callback receives a RegisterLoginInfo or null; null ends it with no toast.
		userService.loginWithPhone(new CallBackInterface() {
			@Override
			public Object callBack(Object obj) {
				if (obj == null) {
					return null;
				}
				RegisterLoginInfo registerLoginInfo = (RegisterLoginInfo) obj;
				int status = registerLoginInfo.getResponseInfo().getStatus();
				// Status 100 is the only success path; any other status shows the message carried
				// in the response.
				if (status != 100) {
					AppUtils.showToast(registerLoginInfo.getResponseInfo()
							.getMessage(), false);
				} else {
					AppUtils.showToast("设置成功", false);
					Intent intent = new Intent(ResetPasswordActivity.this,
							LoginActivity.class);
					// LoginActivity is started without finish(), so this screen stays on the back
					// stack below it.
					startActivity(intent);
				}
				return null;
			}
		}, this, phoneNumber, password, "false");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Unlike the success path, this exit closes the reset screen after opening LoginActivity.
		case R.id.toolbar_menu: {
			EventTracker.track("login_retrievepassword_reset_login");
			Intent intent = new Intent(ResetPasswordActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		}
			break;
		// The button is clickable whatever style onTextChanged gave it, so submitNewPassword
		// repeats the validation.
		case R.id.btn_finish: {
			EventTracker.track("login_retrievepassword_reset_done");
			submitNewPassword();
		}
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.et_password: {
			if (hasFocus) {
				passwordLine.setBackgroundColor(getResources().getColor(
						R.color.comm_text_h2_color));
			} else {
				passwordLine.setBackgroundColor(getResources().getColor(
						R.color.login_line_def));
			}
			break;
		}
		case R.id.et_password_again: {
			if (hasFocus) {
				passwordAgainLine.setBackgroundColor(getResources().getColor(
						R.color.comm_text_h2_color));
			} else {
				passwordAgainLine.setBackgroundColor(getResources().getColor(
						R.color.login_line_def));
			}
			break;
		}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads both fields rather than s, because one watcher serves both inputs. The button gets
		// STYLE_1 only when both trimmed values pass isValidUsername; a valid first password with
		// an empty second field keeps the disabled colour.
		boolean passwordisValid = AppUtils.isValidUsername(passwordInput
				.getText().toString().trim());
		boolean passwordAgainisValid = AppUtils.isValidUsername(passwordAgainInput
				.getText().toString().trim());
		if (passwordisValid && passwordAgainisValid) {
			finishButton.changeStyleWithType(TDButton.STYLE_1);
		} else {
			finishButton
					.changeStyleWithRes(R.color.comm_button_style1_disable);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The tracking event is sent after the default back handling has begun closing the screen.
		super.onBackPressed();
		EventTracker.track("login_retrievepassword_reset_return");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
