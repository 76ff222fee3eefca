/*
 * Password-change screen. It pre-fills the username from the stored user, and the confirm button
 * checks the three fields in a fixed order before passing them to UserService.changePassword with
 * this activity. Each failed check shows one toast and stops there.
 */
package com.tallatix.android.view.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

public class ChangePasswordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_password_layout);
        UserInfo oldUserInfo = ApplicationData.instance.getUserManager().getUserInfo();
        final EditText userNameEditText = (EditText) findViewById(R.id.dialog_change_password_layout_et_username);
        userNameEditText.setText(oldUserInfo.getUsername());
        final EditText userOldPasswordEditText = (EditText) findViewById(R.id.dialog_change_password_layout_et_password);
        final EditText userNewPasswordEditText = (EditText) findViewById(R.id.dialog_change_password_layout_et_password_new);
        // The listener's body is empty, so focus changes on the new-password field have no effect.
        userNewPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
            }
        });

        Button certainButton = (Button) findViewById(R.id.dialog_change_password_layout_btn_1);
        certainButton.setText(R.string.certain);
        certainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are read untrimmed at click time, so any edit to the pre-filled username
                // is what gets sent.
                String userName = userNameEditText.getText().toString();
                String oldPassword = userOldPasswordEditText.getText().toString();
                String newPassword = userNewPasswordEditText.getText().toString();

                // Checks run in order: any field empty; new password only whitespace; either
                // password shorter than 6 characters; new password rejected by
                // AppUtils.isValidUsername. For example, a new password of "   " passes the first
                // check and stops at the second, while "abc12" stops at the length check.
                if (userName == null || userName.length() == 0 || oldPassword == null || oldPassword.length() == 0 || newPassword == null || newPassword.length() == 0) {
                    AppUtils.showToast(getString(R.string.modify_password_null), true);
                } else if (newPassword.trim().length() == 0) {
                    AppUtils.showToast(getString(R.string.login_password_have_space), true);
                } else if (oldPassword.length() < 6 || newPassword.length() < 6) {
                    AppUtils.showToast(getString(R.string.login_password_length), true);
                } else if (!AppUtils.isValidUsername(newPassword)) {
                    AppUtils.showToast(getString(R.string.login_password_have_special_characters), true);
                } else {
                    UserService userService = new UserService();
                    userService.changePassword(ChangePasswordActivity.this, userName, oldPassword, newPassword);
                }
            }
        });
    }
}
