/*
 * Checks the app's router with every route the generated activity group registers. The first test
 * sends each route path through the dispatcher from a plain page, then checks that the started
 * activity is the route's destination and that the destination opens without finishing. The second
 * registers and logs in a new account, follows the set-password route, enters a password and
 * confirms that the server then accepts a login with it.
 */
package com.tallatix.android.component.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.routes.ARouter$$Group$$activity;
import com.tallatix.android.host.AccountHost;
import com.tallatix.android.host.StoreHost;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.SetPasswordActivity;
import com.tallatix.xiangcunread.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/** The app's routes, as web pages and pushes name them (tdrouter://activity/...). */
@RunWith(RobolectricTestRunner.class)
public class RouterDispatcherTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyRouteOpensItsScreen() {
        StoreHost.visitor();
        Map<String, RouteMeta> routes = new TreeMap<>();
        // Fills the map with the generated routes; the TreeMap keeps them in path order.
        new ARouter$$Group$$activity().loadInto(routes);
        assertFalse(routes.isEmpty());
        BaseActivity page = StoreHost.open(BaseActivity.class, new Intent());
        for (Map.Entry<String, RouteMeta> route : routes.entrySet()) {
            RouterDispatcher.route("tdrouter:/" + route.getKey(), page);
            Intent routed = shadowOf(page).getNextStartedActivity();
            assertEquals(route.getKey(), route.getValue().getDestination().getName(), routed.getComponent().getClassName());
            // Each destination is opened with the routed intent and must not finish straight away.
            assertFalse(route.getKey(), StoreHost.open((Class<BaseActivity>) route.getValue().getDestination(), routed).isFinishing());
        }
    }

    @Test
    public void theSetPasswordRouteSetsTheSignedInUsersPassword() throws Exception {
        String name = AccountHost.register(AccountHost.freshStart(), AccountHost.newPhone());
        BaseActivity page = StoreHost.open(BaseActivity.class, new Intent());
        RouterDispatcher.route("tdrouter://activity/set_password", page);
        SetPasswordActivity screen = StoreHost.open(SetPasswordActivity.class, shadowOf(page).getNextStartedActivity());
        // The screen shows the signed-in user's name, the one returned by register.
        assertEquals(name, ((TextView) screen.findViewById(R.id.tv_username)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_password)).setText("abc123");
        StoreHost.tap(screen.findViewById(R.id.btn_finish));
        StoreHost.until(screen::isFinishing);
        assertEquals("密码设置成功", StoreHost.toast());
        // Status 100 from a login with the new password shows the server stored it.
        assertEquals(100, ApiClient.getInstance().loginByPassword(name, "abc123", "false").getResponseInfo().getStatus());
    }
}
