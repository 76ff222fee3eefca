/*
 * Hosts a pull-to-refresh WebView that shows a bookstore page inside an activity implementing
 * YuTangHost. The view first loads a bundled default page. When that page finishes and the host
 * reports ready, the configured url is loaded with cookie headers, or a bundled error page is
 * loaded when offline or when the url is empty. Page callbacks drive the progress bar, a
 * ten-second refresh timeout and the host notifications, while in-page links go to UrlHandler or
 * to the host's pop-up browser. A JavaScript bridge named TaduNative lets the page show the error
 * page, open login and switch paging on the activity.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.network.cookie.CookieHelper;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.bookstore.TaduNativeInterface;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDRefreshObservableWebViewWrapper;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class BookStoreBrowserFragment extends BaseFragment implements TDRefreshObservableWebViewWrapper.ScrollListener {

	/**
	 * Callbacks the attached activity must provide; isHostReady gates both the automatic first
	 * load of url and the onPageLoaded notice.
	 */
	public interface YuTangHost {
		void onListScrolled(ObservableListView.ScrollCallback scrollCallback);

		void onPageLoaded();

		boolean isHostReady();
	}

	public static final String ARG_KEY = "key";
	private TDRefreshObservableWebViewWrapper webWrapper;
	ProgressBar progressBar;
	private String url = "";
	private String title;
	/**
	 * Delay before timeoutRunnable ends the pull-to-refresh indicator; it is re-armed on every
	 * page start.
	 */
	private long timeoutMillis = 10000L;
	private Handler handler = new Handler();
	/**
	 * Set by loadUrl and read in onPageStarted: true for first loads and retries, false for
	 * pull-to-refresh, so that only the refresh header shows.
	 */
	private boolean showProgress = false;
	private YuTangHost host;

	/**
	 * Static, so once any instance sees a non-empty session id while logged in, no instance asks
	 * UserService to check the login state again for the rest of the process.
	 */
	private static boolean loginChecked = false;

	private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the refresh header when a page hasn't finished within timeoutMillis; isAdded
            // guards against getActivity() returning null after detach.
            if (isAdded() && webWrapper != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webWrapper.refreshComplete();
                    }
                });

            }
        }
    };

	private Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			loadContent();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the activity doesn't implement YuTangHost the cast fails and host stays null;
			// every later use checks for null, so the default page is not followed by an automatic
			// load of url.
			host = (YuTangHost) activity;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static BookStoreBrowserFragment newInstance(String url, String title) {
		BookStoreBrowserFragment fragment = new BookStoreBrowserFragment();
		fragment.url = url;
		fragment.title = title;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yutang_fragment, container, false);
		return view;
	}

	/**
	 * Ignores its argument and reloads the url given to newInstance.
	 */
	public void retryLoad(String url) {
		loadContent();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ViewGroup contextView = (ViewGroup) view.findViewById(R.id.parent);
		progressBar = (ProgressBar) contextView.findViewById(R.id.bookstore_secondbrowser_title_pb);

		// Inserted at index 0 so it sits beneath the parent's other children, such as the progress
		// bar.
		webWrapper = new TDRefreshObservableWebViewWrapper(getActivity().getApplicationContext());
		// Below KitKat, images stay blocked until onPageFinished turns them on.
		webWrapper.getSettings().setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
		contextView.addView(webWrapper, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webWrapper.setOnRefreshListener((PtrFrameLayout frameLayout) -> onPullRefresh(frameLayout));
		webWrapper.setScrollListener(this);
		initWebView();
		// The bundled default page is shown first; its onPageFinished triggers
		// reloadAfterDefaultPage.
		webWrapper.loadUrl("file:///android_asset/pages/default_page.html");
	}

	private void onPullRefresh(PtrFrameLayout frameLayout) {
		progressBar.setVisibility(View.INVISIBLE);
		refreshPage();
	}

	private void reloadAfterDefaultPage() {
		// The real load runs only when a url was supplied and the host is ready; otherwise the
		// default page stays until retryLoad or refreshPage.
		if (!TextUtils.isEmpty(url) && host != null && host.isHostReady()) {
			Logger.info("acme-reader", "YuTang load type: " + url + " name: " + title);
			loadContent();
		}
	}

	private void initWebView() {
		webWrapper.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String s) {
				//tel电话接收不了
				if (s.startsWith("tel:")) {
					// tel: links open the dialer instead of passing them to UrlHandler.
					AppUtils.dialPhone(getActivity(), s.substring("tel:".length()));
					return true;
				}
				// handleUrlLoading always returns true, so the WebView itself never follows a
				// link.
				return handleUrlLoading(s);
			}

			@Override
			public void onPageStarted(WebView view, String s, Bitmap bitmap) {
				super.onPageStarted(view, s, bitmap);
				// The event is posted for every page except the bundled default page, the error
				// page included.
				if(s != null && !TextUtils.equals("file:///android_asset/pages/default_page.html", s)){
					EventBus.getDefault().post("event_bookstore_view_inflate");
				}
				if (showProgress) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.INVISIBLE);
				}
				progressBar.setProgress(0);

				// Removing the old callback first keeps just one pending timeout when pages start
				// in quick succession.
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, timeoutMillis);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!webWrapper.getSettings().getLoadsImagesAutomatically()) {
					webWrapper.getSettings().setLoadsImagesAutomatically(true);
				}
				webWrapper.refreshComplete();
				progressBar.setVisibility(View.INVISIBLE);
				webWrapper.refreshComplete();
				if (host != null && host.isHostReady()) {
					host.onPageLoaded();
				}
				// Here url is the finished page's address, shadowing the field; only the default
				// page leads on to the real load.
				if (url != null && url.equals("file:///android_asset/pages/default_page.html")) {
					reloadAfterDefaultPage();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				progressBar.setVisibility(View.INVISIBLE);
				// Swaps the failed page for the bundled error page, whose own load runs these
				// callbacks again.
				webWrapper.loadUrl("file:///android_asset/pages/error_page.html");
				webWrapper.refreshComplete();
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				// Always resubmits the form data without asking the user.
				resend.sendToTarget();
			}
		});

		webWrapper.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView webView, int newProgress) {
				super.onProgressChanged(webView, newProgress);

				progressBar.setProgress(newProgress);
			}

			@Override
			public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
				Log.i("BookStoreBrowerFragment", message);
				result.cancel();// 这个要有，否则就会卡住就不再执行下面的js方法了
				return true;// 返回true表示使用自定义弹窗，false使用系统弹窗
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});
		// Exposed to page scripts as TaduNative; the casts require the activity to be a
		// BaseActivity and, for the touch methods, a YuTangActivity.
		webWrapper.addJavascriptInterface(new TaduNativeInterface((BaseActivity) getActivity()) {
			@Override
			@JavascriptInterface
			public void showNetworkAnomaly() {
				// Bridge methods are called off the UI thread, so the load is posted to the
				// WebView.
				webWrapper.post(() -> webWrapper.loadUrl("file:///android_asset/pages/error_page.html", (Map) null));
			}

			@Override
			@JavascriptInterface
			public void showLogin() {
				Intent loginIntent = new Intent(BookStoreBrowserFragment.this.getActivity(), LoginActivity.class);
				BookStoreBrowserFragment.this.getActivity().startActivity(loginIntent);
				BookStoreBrowserFragment.this.getActivity().overridePendingTransition(R.anim.anim_popup_down_enter, R.anim.slide_out_left);
			}

			@Override
			@JavascriptInterface
			public void lockTouchEvent() {
				((YuTangActivity) BookStoreBrowserFragment.this.getActivity()).setPagingEnabled(true);
			}

			@Override
			@JavascriptInterface
			public void releaseTouchEvent() {
				((YuTangActivity) BookStoreBrowserFragment.this.getActivity()).setPagingEnabled(false);
			}

			@Override
			@JavascriptInterface
			public void changeTitle(String newTitle) {
			}
		}, "TaduNative");
	}

	/**
	 * 首次进入页面加载网页 及 点击重新加载时加载网页
	 */
	public void loadContent() {
		// Offline goes straight to the error page; otherwise loadUrl(true) so the progress bar
		// shows.
		if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
			webWrapper.loadUrl("file:///android_asset/pages/error_page.html");
		} else {
			loadUrl(true);
		}
	}



	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	/**
	 * 交给 UrlHandler 处理，未处理的链接在弹出浏览器中打开（未登录时先检查登录状态）
	 */
	private boolean handleUrlLoading(String webUrl) {
		// UrlHandler gets each link first; its callback reloads with the progress bar for a
		// non-null result not ending in close_popBrower, and reruns loadContent, which rechecks
		// the network, for a null result.
		final BaseActivity activity = (BaseActivity) getActivity();
		if (!UrlHandler.handleUrl((BaseActivity) getActivity(), webUrl, new CallBackInterface() {
			@Override
			public Object callBack(Object object) {
				if (object != null) {
					if (!String.valueOf(object).endsWith("close_popBrower")) {
						loadUrl(true);
					}
				} else {
					loadContent();
				}
				return null;
			}
		})) {
			// Links UrlHandler doesn't take open in the activity's pop-up browser; when logged
			// out, the login check runs first and the browser opens whatever its result.
			if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
				UserService userService = new UserService();
				userService.checkLoginState(getActivity(), new LoginCallback() {
					@Override
					public void onResult(Object loginObject) {
						activity.openPopBrowser(webUrl);
					}
				});
			} else {
				activity.openPopBrowser(webUrl);
			}
		}
		return true;
	}

	public void refreshPage() {
		// Shows the refresh header and loads without the progress bar.
		webWrapper.showRefreshing();
		loadUrl(false);
	}

	/**
	 * 重新加载网页链接
	 */
	private void loadUrl(boolean isProgressBarShow) {
		Activity activity = getActivity();
		// Returns when the fragment has no activity, so nothing is loaded.
		if (activity == null) {
			return;
		}

		if (!loginChecked) {
			// A missing session id or a logged-out user triggers a login check with no callback;
			// loginChecked stays false, so the check repeats on the next load.
			if (TextUtils.isEmpty(ApplicationData.instance.getUserManager().getSessionId()) || !ApplicationData.instance.getUserManager().isLoggedIn()) {
				try {
					final UserService userService = new UserService();
					userService.checkLoginState((Activity) getActivity(), (LoginCallback) null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				loginChecked = true;
			}
		}

        try {
			showProgress = isProgressBarShow;
			// An empty url shows the error page rather than a blank one.
			if (!AppUtils.getNetworkInfo().isConnectToNetwork() || TextUtils.isEmpty(url)) {
				webWrapper.loadUrl("file:///android_asset/pages/error_page.html");
			} else {
				webWrapper.loadUrl(url, CookieHelper.getHeaders());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean up, boolean down,
							   ObservableListView.ScrollCallback scrollCallback) {
	}

	@Override
	public void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback callback) {
		// Without a host, scroll-end events are only logged.
		if (host == null) {
			Logger.error("acme-reader", "The visi cotrl is null.");
			return;
		}
		host.onListScrolled(callback);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending timeout so it can't fire after the fragment is destroyed.
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}
}
