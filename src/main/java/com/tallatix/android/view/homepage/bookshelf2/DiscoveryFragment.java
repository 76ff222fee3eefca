/*
 * Shows the discovery tab: seven entry views open category, ranking, shared-list and other screens
 * or browser pages, and one native express ad is placed into an ad container. initView wires the
 * clicks and starts the ad request. NativeAdListener puts the loaded view into adContainer and
 * removes it when the ad is closed. onDestroy clears adContainer, so an ad arriving later is
 * destroyed instead of shown. Each entry logs tracking events before navigating.
 */
package com.tallatix.android.view.homepage.bookshelf2;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.tallatix.android.common.update.TabManager;
import com.tallatix.android.common.util.AppConstants;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.callback.ExpressAdListener;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.TabInfo;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.bookstore.BookstoreTab;
import com.tallatix.android.view.bookstore.CategoryActivity;
import com.tallatix.android.view.bookstore.RankingListActivity;
import com.tallatix.android.view.bookstore.yutang.YuTangActivity;
import com.tallatix.android.view.listPage.ShareBookListActivity;
import com.tallatix.xiangcunread.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class DiscoveryFragment extends BaseBrowserFragment implements View.OnClickListener {
    public static final String TAB_TITLE = "发现";
    private ScrollView scrollView;
    private ViewGroup adContainer;
    /**
     * The ad view currently shown; it is destroyed before a newer ad replaces it, and again in
     * onDestroy.
     */
    private NativeExpressADView adView;

    /**
     * Each call creates a separate fragment.
     */
    public static Fragment newInstance() {
        return new DiscoveryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_explore, container, false);
    }

    @Override
    public void initView() {
        scrollView = rootView.findViewById(R.id.scrollView1);
        adContainer = rootView.findViewById(R.id.layout_ad_root);
        // All seven entries share this fragment as their listener; onClick tells them apart by
        // view id.
        rootView.findViewById(R.id.find_fenlei).setOnClickListener(this);
        rootView.findViewById(R.id.find_paihang).setOnClickListener(this);
        rootView.findViewById(R.id.find_gongxiangshudan).setOnClickListener(this);
        rootView.findViewById(R.id.find_mianfei).setOnClickListener(this);
        rootView.findViewById(R.id.find_qitawangzhan).setOnClickListener(this);
        rootView.findViewById(R.id.find_shuhuangshenqi).setOnClickListener(this);
        rootView.findViewById(R.id.find_shuba).setOnClickListener(this);
        loadAd();
    }

    @Override
    public void onFirstShow() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onRetry() {

    }

    /**
     * Requests one ad sized to full width and wrapped height, with clicks opened in the SDK's
     * inner browser; any exception while creating or loading it is printed and the tab shows
     * without an ad.
     */
    private void loadAd() {
        try {
            NativeExpressAD adManger = new NativeExpressAD(activity, new ADSize(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    "YOUR_GDT_APP_ID", "", new NativeAdListener());
            adManger.setBrowserType(BrowserType.Inner);
            adManger.loadAD(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, not static, so the callbacks reach this fragment's adContainer and adView.
     */
    public class NativeAdListener extends ExpressAdListener {
        @Override
        public void onADClosed(NativeExpressADView nativeExpressADView) {
            super.onADClosed(nativeExpressADView);
            // Acts only when a view is present; the container then stays out of the layout until
            // the next onADLoaded makes it visible again.
            if (adContainer != null && adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            super.onADLoaded(list);
            // An ad that arrives after the fragment is destroyed is released and not shown.
            if (adContainer == null) {
                for (NativeExpressADView view : list) {
                    view.destroy();
                }
                return;
            }
            // The previous ad is released before the new one is added, so the fragment holds at
            // most one ad view.
            if (adView != null) {
                adView.destroy();
            }

            if (adContainer.getVisibility() != View.VISIBLE) {
                adContainer.setVisibility(View.VISIBLE);
            }

            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }

            // Expects at least one view in the list, since loadAD asked for one; only the first is
            // shown, and render draws it into the container.
            adView = list.get(0);
            adContainer.addView(adView);
            adView.render();
        }
    }

    @Override
    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Every case logs tracking events and then opens a screen or browser; each id must match
        // an entry in the layout.
        switch (v.getId()) {
            case R.id.find_fenlei:
                EventTracker.track("faxian_fenLeiShuKu");
                EventTracker.track("discovery_category");
                startActivity(new Intent(activity, CategoryActivity.class));
                break;
            case R.id.find_paihang:
                EventTracker.track("faxian_paiHangBang");
                EventTracker.track("discovery_rankinglist");
                startActivity(new Intent(activity, RankingListActivity.class));
                break;
            case R.id.find_gongxiangshudan:
                EventTracker.track("faxian_gongXiangShuDan");
                EventTracker.track("discovery_booklist");
                startActivity(new Intent(activity, ShareBookListActivity.class));
                break;
            // The free-zone URL goes through AppUtils.appendReadLike before the main activity's
            // browser opens it.
            case R.id.find_mianfei:
                EventTracker.track("faxian_mianFeiZhuanQu");
                EventTracker.track("discovery_free");
                ((TDMainActivity) activity).openBrowser(AppUtils.appendReadLike(AppConstants.FREE_ZONE_URL));
                break;
            case R.id.find_qitawangzhan:
                EventTracker.track("faxian_qiTaWangZhan");
                EventTracker.track("discovery_CP");
                ((TDMainActivity) activity).openBrowser(AppUtils.toFullUrl("/android/cpzone/"));
                break;
            case R.id.find_shuhuangshenqi:
                EventTracker.track("discovery_yutang");
                Intent intent = new Intent(activity, YuTangActivity.class);
                // The from extra of 3 is passed to YuTangActivity as it is.
                intent.putExtra("from", 3);
                startActivity(intent);
                break;
            case R.id.find_shuba:
                EventTracker.track("discovery_bookbar");
                // The book-bar URL comes from the tab manager's tab when one exists; otherwise it
                // falls back to AppUtils.getBookBarAddress.
                TabInfo tab = TabManager.getInstance()
                        .getTab(BookstoreTab.书吧);
                String url = (tab != null) ? AppUtils.resolveBookBarUrl(tab.getTabUrl()) : AppUtils
                        .getBookBarAddress();
                activity.openPopBrowser(url);
                break;
            default:
                break;
        }
    }

    /**
     * Subscribed to string events but ignores them all.
     */
    @Subscribe
    public void onEventMainThread(String action) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adContainer is nulled before the ad is destroyed, so a later onADLoaded destroys its
        // views instead of adding them to a view that is gone.
        adContainer = null;
        if (adView != null) {
            adView.destroy();
        }
    }
}
