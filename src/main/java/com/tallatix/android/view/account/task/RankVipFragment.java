/*
 * Shows the user's VIP level, the experience progress toward the next level and a ranked list of
 * levels, with one of three containers visible at a time: loading, error or content. When the
 * activity is created it builds the list header and, if the network is up, requests the level
 * values. Only a successful values response starts the second request for the ranking list. Only
 * that second success shows the content and stores the description path used by the declare link.
 * A failure at either step, or no network, shows the error view, whose click runs retry to remove
 * the header and start over.
 */
package com.tallatix.android.view.account.task;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.RankVip;
import com.tallatix.android.model.json.RankVipFourValue;
import com.tallatix.android.model.json.result.RankVipFourValueResult;
import com.tallatix.android.model.json.result.RankVipResultInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.account.adapter.RankVipAdapter;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * VIP等级与排行
 */
public class RankVipFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private TextView declareText;
    private TextView currentVipText;
    private TextView nextRankText;
    private TextView progressText;
    private TextView currentRankText;
    private ImageView crownImage;
    private ScrollView scrollView;
    private LinearLayout vipLayout;
    private View failedView;
    private View loadingView;
    private View headerView;
    private ListView listView;
    private RankVipAdapter adapter;
    /**
     * Relative page path taken from the ranking response; it stays null until loadRankList
     * succeeds, so before then the declare click is only tracked.
     */
    private String vipDesc;
    private ProgressBar progressBar;
    /**
     * Values accepted by showState; each one picks the single container left visible.
     */
    private static final int STATE_ERROR = 0;
    private static final int STATE_CONTENT = 1;
    private static final int STATE_LOADING = 2;

    public static RankVipFragment newInstance() {
        RankVipFragment fragment = new RankVipFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rank_vip_layout, container, false);
        // Must run here, because onActivityCreated, showState and both request callbacks use these
        // view fields.
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header has to exist before loading starts, because a successful rank load adds it to
        // the list.
        createHeaderView();
        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
            loadVipInfo();
        } else {
            showState(STATE_ERROR);
        }
    }

    private void createHeaderView() {
        headerView = View.inflate(getActivity(), R.layout.rank_vip_lv_headerview, null);
    }

    /**
     * 加载Vip数值数据
     */
    private void loadVipInfo() {
        showState(STATE_LOADING);
        RankVipFourValue rankVipFourValue = new RankVipFourValue();
        new UserService().requestBaseBeenWithRetry(new CallBackInterface() {
            @Override
            public Object callBack(Object object) {
                // Any result that is not the expected model type, including null, counts as a
                // failure.
                if (!(object instanceof RankVipFourValue)) {
                    showState(STATE_ERROR);
                    return null;
                }
                RankVipFourValue rankVipFourValue = (RankVipFourValue) object;
                if (rankVipFourValue != null && rankVipFourValue.getData() != null
                        && rankVipFourValue.getCode() == 100) {
                    // The rank list is requested only after the values arrive, and content becomes
                    // visible only when that second request succeeds, so the views filled below
                    // stay hidden behind the loading view until then.
                    loadRankList();
                    RankVipFourValueResult result = rankVipFourValue.getData();
                    Integer vipLevel = result.getVipLevel();
                    currentVipText.setText("当前等级：VIP" + vipLevel);

                    //根据等级设置皇冠图标
                    if (vipLevel == 0) {
                        crownImage.setImageResource(R.drawable.rank_fragment_vip_crown0);
                    } else {
                        crownImage.setImageResource(R.drawable.rank_fragment_vip_crown_other);
                    }
                    Integer nextLevel = result.getNextLevel();
                    Integer diffEmpiricValue = result.getDiffEmpiricValue();
                    Integer nextEmpiricValue = result.getNextEmpiricValue();
                    // Picks the pair of level labels. Example: level 3, next level 4, 50 of 100
                    // shows "VIP3" to "VIP4" in grey; at 100 of 100 the first test fails, so it
                    // shows "VIP2" to "VIP3" in the pink colour.
                    if (diffEmpiricValue < nextEmpiricValue && vipLevel < nextLevel) {
                        currentRankText.setText("VIP" + vipLevel);
                        nextRankText.setText("VIP" + nextLevel);
                        nextRankText.setTextColor(Color.parseColor("#a8acb0"));
                    } else {
                        currentRankText.setText("VIP" + (vipLevel - 1));
                        nextRankText.setText("VIP" + vipLevel);
                        nextRankText.setTextColor(Color.parseColor("#f35170"));
                    }
                    progressText.setText(diffEmpiricValue + "/" + nextEmpiricValue);
                    // Progress is the ratio as a whole percentage, truncated: 30 of 120 gives 0.25
                    // and then 25. A value above the target is shown as 100. When the target is 0
                    // and the value is not above it, neither branch runs and the bar keeps its
                    // previous progress.
                    if (nextEmpiricValue != 0 && diffEmpiricValue <= nextEmpiricValue) {
                        float progress = diffEmpiricValue / (float) nextEmpiricValue;
                        int p = (int) (progress * 100);
                        progressBar.setProgress(p);
                    } else if (diffEmpiricValue > nextEmpiricValue) {
                        progressBar.setProgress(100);
                    }
                } else {
                    showState(STATE_ERROR);
                }
                return null;
            }
        }, rankVipFourValue, getActivity(), null, false, false, false, true, true);
    }

    private void loadRankList() {
        RankVip rankVip = new RankVip();
        new UserService().requestBaseBeenWithRetry(new CallBackInterface() {
            @Override
            public Object callBack(Object object) {
                if (!(object instanceof RankVip)) {
                    showState(STATE_ERROR);
                    return null;
                }
                RankVip rankVip = (RankVip) object;
                if (rankVip != null && rankVip.getData() != null && rankVip.getCode() == 100) {
                    showState(STATE_CONTENT);
                    vipDesc = rankVip.getData().getVipdesc();
                    // Each success adds the header again, which is why retry removes it before
                    // reloading.
                    listView.addHeaderView(headerView);
                    List<RankVipResultInfo> list = rankVip.getData().getData();
                    adapter = new RankVipAdapter(getActivity(), list);
                    listView.setAdapter(adapter);
                    // The list sits inside a ScrollView, so its height is fitted to its rows here.
                    // setFocusable(false) then keeps the list from taking focus inside the scroll
                    // view.
                    AppUtils.fitListViewHeight(listView);
                    scrollView.smoothScrollTo(0, 20);
                    listView.setFocusable(false);
                } else {
                    showState(STATE_ERROR);
                }
                return null;
            }
        }, rankVip, getActivity(), null, false, false, false, true, true);
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.rank_fragment_vip_lv);
        loadingView = rootView.findViewById(R.id.rank_fragment_iv_loading);
        failedView = rootView.findViewById(R.id.rank_fragment_rl_failed);
        failedView.setOnClickListener(this);
        vipLayout = (LinearLayout) rootView.findViewById(R.id.rank_fragment_vip_ll);
        progressText = (TextView) rootView.findViewById(R.id.rank_fragment_pb_tv);
        declareText = (TextView) rootView.findViewById(R.id.rank_fragment_declare);
        declareText.setOnClickListener(this);
        currentRankText = (TextView) rootView.findViewById(R.id.rank_fragment_curRank);
        nextRankText = (TextView) rootView.findViewById(R.id.rank_fragment_nextRank);
        scrollView = (ScrollView) rootView.findViewById(R.id.rank_fragment_vip_sv);
        currentVipText = (TextView) rootView.findViewById(R.id.rank_vip_current_tv);
        crownImage = (ImageView) rootView.findViewById(R.id.rank_vip_crown);
        progressBar = (ProgressBar) rootView.findViewById(R.id.rank_vip_pb);
    }

    /**
     * Hides all three containers first so that at most one is visible; an unknown state leaves all
     * three hidden.
     */
    private void showState(int state) {
        failedView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        vipLayout.setVisibility(View.GONE);
        switch (state) {
            case STATE_CONTENT:
                vipLayout.setVisibility(View.VISIBLE);
                break;

            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;

            case STATE_ERROR:
                failedView.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Removes the header added by an earlier successful load so that a reload does not add a
     * second copy. Without network it stays on the error view and also shows a toast.
     */
    private void retry() {
        if (listView.getHeaderViewsCount() != 0) {
            listView.removeHeaderView(headerView);
        }
        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
            loadVipInfo();
        } else {
            showState(STATE_ERROR);
            AppUtils.showToast("网络异常，请检查网络！", false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rank_fragment_rl_failed:
                retry();
                break;
            case R.id.rank_fragment_declare:
                EventTracker.track("grade_vip_instruction");
                // Opens the description in a popup browser at the base address plus the stored
                // path.
                if (vipDesc != null) {
                    ((BaseActivity) getActivity()).openPopBrowser(AppUtils.getBaseAddress() + vipDesc);
                }
                break;
        }
    }
}
