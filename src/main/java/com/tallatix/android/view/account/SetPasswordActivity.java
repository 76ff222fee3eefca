/*
 * Asks for a password for an account, shows its username and submits the pair through
 * UserService.loginWithPhone. On success it posts refresh and close events over EventBus and marks
 * the user manager as having a password set. The account comes from the "registinfo" extra or,
 * failing that, from the signed-in user. Back presses go through a confirm dialog, and the
 * activity is also the click, focus and text listener for its own views.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.RegisterLoginInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/activity/set_password")
public class SetPasswordActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener, View.OnFocusChangeListener {
	// Toolbar
	private TextView toolbarMenuView, usernameLine, passwordLine;
	private EditText passwordInput;
	private ImageButton passwordVisibleButton;
	private TDButton finishButton;
	/**
	 * Must be non-null before initViews runs, because initViews reads its username at once.
	 */
	private UserInfo userInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpassword_layout);
		overridePendingTransition(R.anim.anim_popup_down_enter,
				R.anim.slide_out_left);
		// A missing extras bundle or a value of another type throws here, and the catch turns
		// either into null so the fallback below applies.
		try {
			userInfo = (UserInfo) (UserInfo) this.getIntent().getExtras()
					.getSerializable("registinfo");
		} catch (Exception e) {
			e.printStackTrace();
			userInfo = null;
		}
		if (userInfo == null) { // a route's intent holds no account: the signed-in user's
			userInfo = ApplicationData.instance.getUserManager().getUserInfo();
		}
		initViews();
	}

	private void initViews() {
		toolbarMenuView = (TextView) findViewById(R.id.toolbar_menu);
		passwordInput = (EditText) findViewById(R.id.et_password);
		usernameLine = (TextView) findViewById(R.id.tv_line_username);
		TextView usernameTextView = (TextView) findViewById(R.id.tv_username);
		usernameTextView.setText(userInfo.getUsername());
		passwordLine = (TextView) findViewById(R.id.tv_line_password);
		passwordVisibleButton = (ImageButton) findViewById(R.id.btn_password_visible);
		finishButton = (TDButton) findViewById(R.id.btn_finish);

		// The toolbar item is hidden, although its click listener is still attached below.
		toolbarMenuView.setVisibility(View.GONE);
		toolbarMenuView.setOnClickListener(this);
		passwordVisibleButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		passwordInput.setOnFocusChangeListener(this);
		passwordInput.addTextChangedListener(this);
		// The field opens in input type 144 with the login_pass_visable icon; onClick toggles
		// between 144 and 129 and tests for 144.
		passwordInput.setInputType(144);
		passwordVisibleButton
				.setBackgroundResource(R.drawable.login_pass_visable);
		// Places the cursor after any existing text; the toggle repeats this after each input type
		// change.
		passwordInput.setSelection(passwordInput.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_menu:
			Intent intent = new Intent(SetPasswordActivity.this,
					LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_password_visible: {
			// Each branch swaps input type and icon together, so the icon always matches the
			// current type.
			if (passwordInput.getInputType() == 144) {
				passwordInput.setInputType(129);
				passwordVisibleButton
						.setBackgroundResource(R.drawable.login_pss_invisable);
				passwordInput.setSelection(passwordInput.length());
			} else {
				passwordInput.setInputType(144);
				passwordVisibleButton
						.setBackgroundResource(R.drawable.login_pass_visable);
				passwordInput.setSelection(passwordInput.length());
			}
		}
			break;

		case R.id.btn_finish:
			EventTracker.track("register_fastregister_done");
			// Validation uses the trimmed text, but the request below sends passwordInput's text
			// untrimmed, so leading or trailing spaces reach UserService.
			boolean isValid = AppUtils.isValidUsername(passwordInput.getText()
					.toString().trim());
			if (!isValid) {
				AppUtils.showToast("输入密码格式有误，请重试", false);
				return;
			}
			UserService userService = new UserService();
			userService.loginWithPhone(new CallBackInterface() {
				@Override
				public Object callBack(Object obj) {
					// A null result does nothing: no toast, and the screen stays open.
					if (obj != null) {
						RegisterLoginInfo registerLoginInfo = (RegisterLoginInfo) obj;
						int status = registerLoginInfo.getResponseInfo()
								.getStatus();
						// Only status 100 counts as success; any other status shows a fixed
						// failure toast and keeps the screen open for another try.
						if (status == 100) {
							AppUtils.showToast("密码设置成功", false);
							// These are plain String events for bus subscribers. The close events
							// go out first, and the screen finishes only after all five posts and
							// the password flag are set.
							EventBus.getDefault().post(
									"event_register_closs");
							EventBus.getDefault().post(
									"event_login_closs");
							EventBus.getDefault().post(
									"event_refresh_book_info_data");
							// A NullPointerException from these two posts is caught, so
							// setPasswordSet and finish() still run.
							try {
								EventBus.getDefault().post(
										"event_td_main_refresh");
								EventBus.getDefault().post(
										"event_reset_user_info_data");
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
							ApplicationData.instance.getUserManager().setPasswordSet(true);
							finish();
						} else {
							AppUtils.showToast("密码设置失败，请重试", false);
						}
					}
					return null;
				}
			}, this, userInfo.getUsername(), passwordInput.getText()
					.toString(), "true");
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
		case R.id.et_username: {
			if (hasFocus) {
				usernameLine.setBackgroundColor(getResources().getColor(
						R.color.comm_text_h2_color));
			} else {
				usernameLine.setBackgroundColor(getResources().getColor(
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
		// Single-field form of the reset screen's check: the button gets STYLE_1 only while the
		// trimmed password passes isValidUsername, else the disable colour.
		boolean isValid = AppUtils.isValidUsername(passwordInput.getText()
				.toString().trim());
		if (isValid) {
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
		// super.onBackPressed() is not called, so back never closes the screen by itself; only the
		// dialog callback can finish it.
		AppDialogUtil.showConfirmDialog(SetPasswordActivity.this, "您确定要放弃注册？",
				"放弃注册", "继续等待", new CallBackInterface() {

					@Override
					public Object callBack(Object obj) {
						// A null or false result shows a toast and finishes; true leaves the user
						// on this screen.
						if (obj == null || (Boolean) obj == false) {
							AppUtils.showToast("注册失败，用户放弃注册", false);
							finish();
						}
						return null;
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
