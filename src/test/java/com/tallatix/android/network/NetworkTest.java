/*
 * Exercises the app's network layer against the local server. Before every test the host prepares
 * a fresh app and a visitor session; each test then sends real requests through ApiClient,
 * UserService or a plain OkHttpClient and waits for the answers with until. userCard is the shared
 * probe that turns one user-info request into either the nickname or the failure code. The last
 * two tests tie requests to a LoginActivity and check that destroying the screen ends them.
 */
package com.tallatix.android.network;

import static com.tallatix.android.host.AccountHost.lastToast;
import static com.tallatix.android.host.AccountHost.open;
import static com.tallatix.android.host.AccountHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.api.network.service.ConfigService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.host.AccountHost;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.network.api.UserApi;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.account.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The network layer: session headers, the session renewed when the server forgets it, failures, disposal. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Before
    public void start() throws Exception {
        AccountHost.freshStart();
        AccountHost.visitor();
    }

    /** Asks for the user's card through ApiSubscriber as the screens do; keeps the nickname or the failure code. */
    private static List<Object> userCard() {
        // Filled from inside the subscriber's callbacks; until returns once success or error has
        // added an entry, so callers read index 0.
        List<Object> answers = new ArrayList<>();
        ApiClient.getInstance().create(UserApi.class).getUserInfo()
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new ApiSubscriber<UserInfoModel>(RuntimeEnvironment.getApplication()) {
                    @Override
                    protected void onSuccess(UserInfoModel data) {
                        answers.add(data.getNickName());
                    }

                    @Override
                    public void onError(String message, int code) {
                        answers.add(code);
                    }
                });
        until(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void sessionGoesWithEveryRequestAndAForgottenOneIsRenewed() {
        assertTrue(userCard().get(0).toString().startsWith("游客"));
        UserInfo user = UserManager.getInstance().getUserInfo();
        // Saves a session id the server never issued, so the next request goes out with an unknown
        // session.
        user.setSessionId("forgotten");
        UserManager.getInstance().saveUserInfo(user);
        // The request with the unknown session fails with code 152 instead of giving a nickname. A
        // new session then replaces it, which the next until waits for, and the third request
        // succeeds as a visitor again.
        assertEquals(152, userCard().get(0));
        until(() -> !"forgotten".equals(UserManager.getInstance().getSessionId()));
        assertTrue(userCard().get(0).toString().startsWith("游客"));
    }

    @Test
    public void webPagesCarryTheSessionCookie() throws Exception {
        // A plain OkHttpClient outside ApiClient gets the session only from CookieHelper's
        // headers, so code 100 in the body shows those headers alone carry a usable session.
        Request request = new Request.Builder().url(AppUtils.getHttpAddress() + "/api/user/info")
                .headers(Headers.of(CookieHelper.getHeaders())).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        assertTrue(body, body.contains("\"code\":100"));
    }

    @Test
    public void offlineRequestSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login must stop before answering: the callback throws if it
        // is ever called, and the toast text is the sign that the offline path ran.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String session = UserManager.getInstance().getSessionId();
        new UserService().loginWithPassword(null, "demo", "demo123", "false", result -> {
            throw new AssertionError("answered offline");
        });
        until(() -> "网络异常，请检查网络".equals(lastToast()));
        // The failed login leaves the visitor state untouched: the user is still not logged in and
        // keeps the same session id as before.
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(session, UserManager.getInstance().getSessionId());
    }

    @Test
    public void aClosedScreenDropsItsRequests() {
        ActivityController<LoginActivity> screen = open(LoginActivity.class);
        List<Disposable> requests = new ArrayList<>();
        // A PublishSubject that never emits keeps the subscription open, so only the screen's end
        // can dispose it. The overridden onSubscribe keeps the Disposable after the parent has
        // handled it.
        PublishSubject.<RetrofitResult<Object>>create().subscribe(new ApiSubscriber<Object>(screen.get()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        requests.add(d);
                    }

                    @Override
                    protected void onSuccess(Object data) {
                    }
                });
        assertFalse(requests.get(0).isDisposed());
        // Going through pause and stop to destroy, in the order Android uses, must dispose the
        // request that the subscriber tied to this screen.
        screen.pause().stop().destroy();
        assertTrue(requests.get(0).isDisposed());
    }

    @Test
    public void aClosedScreenCancelsTheCallsItEnqueued() {
        ActivityController<LoginActivity> screen = open(LoginActivity.class);
        Call<RetrofitResult<Object>> call = ApiClient.getInstance().create(ConfigService.class).getFreeReadingConfig();
        // The call is registered with the screen before it is enqueued; the callbacks are empty,
        // so the only check is that destroying the screen leaves the call cancelled.
        screen.get().addCall(call);
        call.enqueue(new Callback<RetrofitResult<Object>>() {
            @Override
            public void onResponse(Call<RetrofitResult<Object>> c, Response<RetrofitResult<Object>> response) {
            }

            @Override
            public void onFailure(Call<RetrofitResult<Object>> c, Throwable t) {
            }
        });
        screen.pause().stop().destroy();
        assertTrue(call.isCanceled());
    }
}
