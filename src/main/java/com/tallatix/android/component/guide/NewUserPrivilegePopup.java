/*
 * Opens NewUserPrivilegeResultActivity instead of a dialog and passes the boolean badge as the
 * isfromreg extra. Its config is built non-cancelable. It has no dialog of its own, so onDestroy
 * has nothing to close.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.Intent;

import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.view.account.NewUserPrivilegeResultActivity;

public class NewUserPrivilegePopup extends Action<Boolean> {

    public NewUserPrivilegePopup(Context context, Boolean badge) {
        super(context, badge);
    }

    @Override
    public GuideAction createConfig() {
        return new GuideAction.Builder().setCancelable(false).build();
    }

    @Override
    public void onAction() {
        boolean isFromReg = getBadge();
        Intent intent = new Intent(getMContext(), NewUserPrivilegeResultActivity.class);
        intent.putExtra("isfromreg", isFromReg);
        getMContext().startActivity(intent);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int createId() {
        return 32768;
    }

}
