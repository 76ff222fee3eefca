/*
 * Shows the user's growth value and a ranked list of levels, loaded once the activity exists and
 * loaded again when the failure view is tapped. showState makes one of three views visible:
 * loading, failure or content. A successful load adds a footer, attaches a new adapter and scrolls
 * near the current level; retry removes that footer first, so it is never added twice. Taps on the
 * info text, the failure view and the task icon go to a single click handler.
 */
package com.tallatix.android.view.account.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.RankGrowth;
import com.tallatix.android.model.json.result.RankGrowthResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.account.TaskActivity;
import com.tallatix.android.view.account.adapter.GrowthRankAdapter;
import com.tallatix.xiangcunread.R;

public class GrowthRankFragment extends BaseFragment implements View.OnClickListener {
    /**
     * View states for showState; each one makes exactly one of the three views visible.
     */
    private static final int STATE_ERROR = 0;
    private static final int STATE_CONTENT = 1;
    private static final int STATE_LOADING = 2;

    private ListView rankListView;
    private View loadingView;
    private View failedView;
    private TextView declareView;
    private Integer currentLevel;
    private TextView currentValueView;
    private ImageView taskIcon;
    private LinearLayout contentLayout;
    private GrowthRankAdapter adapter = null;
    private View footerView;

    public static GrowthRankFragment newInstance() {
        GrowthRankFragment fragment = new GrowthRankFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rank_growth_layout, container, false);
        bindViews(rootView);
        return rootView;
    }


    private void initFooter() {
        footerView = View.inflate(getActivity(), R.layout.rank_growth_footerview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {}


    /**
     * Inflates the footer before any load starts, because the success callback adds it. With no
     * network the failure view is shown without sending a request.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initFooter();
        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
            loadGrowth();
        } else {
            showState(STATE_ERROR);
        }
    }

    /**
     * Sends a RankGrowth request through UserService with retry enabled. A result that is not a
     * RankGrowth, or one without data or without code 100, shows the failure view. On success a
     * new adapter replaces the old one, and when the current level is above 2 the list scrolls so
     * that position level - 2 is at the top; for example, level 5 puts position 3 at the top.
     */
    private void loadGrowth() {
        showState(STATE_LOADING);
        RankGrowth rankGrowth = new RankGrowth();
        new UserService().requestBaseBeenWithRetry(new CallBackInterface(){

            @Override
            public Object callBack(Object result) {
                if (!(result instanceof  RankGrowth)) {
                    showState(STATE_ERROR);
                    return null;
                }
                RankGrowth rankGrowth = (RankGrowth) result;
                if (rankGrowth != null && rankGrowth.getData() != null && rankGrowth.getCode() == 100) {
                    showState(STATE_CONTENT);
                    RankGrowthResult rankGrowthResult = rankGrowth.getData().getGrowth();
                    currentLevel = rankGrowthResult.getCurrentLevel();
                    Integer value = rankGrowthResult.getCurrentGrowthValue();
                    currentValueView.setText("我的成长值：" + value);
                    rankListView.addFooterView(footerView);
                    adapter = new GrowthRankAdapter(getActivity(), rankGrowthResult, currentLevel);
                    rankListView.setAdapter(adapter);
                    if (currentLevel > 2) {
                        rankListView.setSelectionFromTop(currentLevel - 2, 0);
                    }

                } else {
                    showState(STATE_ERROR);
                }
                return null;
            }
        }, rankGrowth, getActivity(), null, false, false, false, true, true );
    }

    /**
     * Finds the views once for each inflated layout and makes this fragment the click listener of
     * the info text, the failure view and the task icon.
     */
    private void bindViews(View rootView) {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.rank_fragment_growth_ll);
        rankListView = (ListView) rootView.findViewById(R.id.rank_growth_lv);
        loadingView = rootView.findViewById(R.id.rank_fragment_iv_loading);
        failedView = rootView.findViewById(R.id.rank_fragment_rl_failed);
        failedView.setOnClickListener(this);
        declareView = (TextView) rootView.findViewById(R.id.rank_growth_declare);
        declareView.setOnClickListener(this);
        currentValueView = (TextView)rootView.findViewById(R.id.rank_growth_current_tv);
        taskIcon = (ImageView) rootView.findViewById(R.id.rank_growth_task);
        taskIcon.setOnClickListener(this);
    }

    /**
     * Hides all three views and then shows the one that matches state; any other value leaves all
     * three hidden.
     */
    private void showState(int state) {
        contentLayout.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        switch (state) {
            case STATE_ERROR:
                failedView.setVisibility(View.VISIBLE);
                break;
            case STATE_CONTENT:
                contentLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The info text logs a tracking event and opens a path under the app's base address in the
     * pop-up browser; the failure view retries; the task icon opens TaskActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rank_growth_declare:
                EventTracker.track("grade_lv_instruction");
                ((BaseActivity) getActivity()).openPopBrowser(AppUtils.getBaseAddress() + "/android/level/info/");
                break;
            case R.id.rank_fragment_rl_failed:
                retry();
                break;
            case R.id.rank_growth_task:
                Intent intent = new Intent(getActivity(), TaskActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Removes the footer only when one is attached, so the next successful load can add it again.
     * Without a network it shows the failure view and a toast.
     */
    public void retry() {
        if (rankListView.getFooterViewsCount() != 0) {
            rankListView.removeFooterView(footerView);
        }
        if(AppUtils.getNetworkInfo().isConnectToNetwork()){
            loadGrowth();
        }else{
            showState(STATE_ERROR);
            AppUtils.showToast("网络异常，请检查网络！", false);
        }
    }

}
