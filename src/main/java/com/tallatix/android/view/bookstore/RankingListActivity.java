/*
 * Shows ranking pages in a ViewPager, with a period picker on top: a checkbox whose checked state
 * slides a radio-group panel in or out. Fragments read the chosen period through getRankingKey,
 * which turns the checkbox text into "week", "month" or "total". They report their selected
 * ranking through onRankingSelected, which hides the picker for the fixed titles and otherwise
 * sets it to match. isUpdatingPeriod is set while the code checks a radio button itself, so that
 * this sync does not trigger a reload. ARouter fills the @Autowired fields before any of them are
 * read.
 */
package com.tallatix.android.view.bookstore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.tallatix.android.common.util.ActivityStackUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import java.util.Arrays;
import java.util.List;

/**
 * 排行榜
 *
 */
@com.alibaba.android.arouter.facade.annotation.Route(path = "/activity/ranking_list")
public class RankingListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RankingListFragment.RankingListener {

    /**
     * Rankings with one of these titles have no period choice, so onRankingSelected hides the
     * checkbox for them.
     */
    private final static List<String> RANKING_TITLES = Arrays.asList("新书榜", "免费榜", "热度榜", "好评榜");

    ViewPager viewPager;
    private RadioGroup periodGroup;
    private CheckBox periodCheckBox;
    private RelativeLayout periodLayout;
    private View topRootView;
    private View belowView;
    /**
     * True only while onRankingSelected checks a radio button; the radio-group listener then
     * returns at once and does not reload.
     */
    private boolean isUpdatingPeriod;

    /**
     * The pager's page count is the length of this array; the pager adapter and onPageSelected
     * index into it by page position.
     */
    RankingListFragment[] fragments = new RankingListFragment[1];

    @com.alibaba.android.arouter.facade.annotation.Autowired
    public int tabIndex;

    @com.alibaba.android.arouter.facade.annotation.Autowired
    public String sourcePage;

    @com.alibaba.android.arouter.facade.annotation.Autowired
    public int sourceIndex;

    @com.alibaba.android.arouter.facade.annotation.Autowired
    public String sourceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards saved state, so the FragmentManager restores no old fragments and
        // the pager always gets the ones built below.
        super.onCreate(null);
        // Injection must come before sourcePage and sourceName are read, at the tracking call and
        // in the first fragment's arguments.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().inject(this);
        setContentView(R.layout.activity_rankinglist);
        viewPager = (ViewPager) findViewById(R.id.vp);
        // The limit equals the page count, so every fragment stays attached while the user swipes.
        viewPager.setOffscreenPageLimit(fragments.length);
        periodGroup = (RadioGroup) findViewById(R.id.rg);
        periodCheckBox = (CheckBox) findViewById(R.id.cb);
        periodLayout = (RelativeLayout) findViewById(R.id.ranking_list_cb_layout);
        topRootView = findViewById(R.id.top_root);
        belowView = findViewById(R.id.below);
        belowView.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        EventTracker.track(sourcePage);
        bindListeners();
        // Every fragment gets its index under "key". Only index 0 also gets "load" set to true and
        // the behavior and source name, so only the first page is marked to load at creation.
        for (int i = 0; i < fragments.length; i++) {
            RankingListFragment fragment = new RankingListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("key", i);
            if (i == 0) {
                bundle.putBoolean("load", true);
                bundle.putString("behavior", mUserBehavior);
                bundle.putString("name", sourceName);
            }
            fragment.setArguments(bundle);
            fragments[i] = fragment;
        }

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }
        });
        viewPager.setCurrentItem(0);
    }

    public void bindListeners() {
        periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (isUpdatingPeriod) {
                    return;
                }
                // Runs only for user changes. It copies the chosen button's text onto the
                // checkbox, which is the text getRankingKey reads, then closes the panel.
                RadioButton button = (RadioButton) findViewById(checkedId);
                CharSequence period = button.getText();
                periodCheckBox.setText(period);
                periodCheckBox.setChecked(false);

                // Only the visible page reloads, and it picks up the period just written to the
                // checkbox.
                fragments[viewPager.getCurrentItem()].reloadRanking();
            }
        });

        periodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox fires its change listener below, which opens or closes the
                // panel.
                periodCheckBox.setChecked(!periodCheckBox.isChecked());
            }
        });

        periodCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Tracked on both opening and closing the panel.
                EventTracker.track("rankinglist_period");
                if (isChecked) {
                    showPeriodPanel();
                } else {
                    hidePeriodPanel();
                }
            }
        });
    }

    public void showPeriodPanel() {
        Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.ranking_top_enter);
        // The root is made visible before the enter animation starts so the animation can be seen.
        // The dimmed area below appears only after the animation ends.
        topRootView.setVisibility(View.VISIBLE);
        periodGroup.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                belowView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void hidePeriodPanel() {
        Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.ranking_top_exit);
        periodGroup.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The order is the reverse of opening: the area below goes at the start of the
                // exit animation, and the root is hidden only at its end.
                belowView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topRootView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Load ranking list.
        fragments[position].loadRanking();
        // Trigger dadian events.
        switch (position) {
            case 0:
                EventTracker.track("rankinglist_boy");
                break;
            case 1:
                EventTracker.track("rankinglist_girl");
                break;
            case 2:
                EventTracker.track("rankinglist_publish");
                break;
            case 3:
                EventTracker.track("rankinglist_lightnovel");
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public String getRankingKey() {
        // A hidden picker means a fixed-title ranking, which always uses "week".
        if (periodCheckBox.getVisibility() == View.GONE) {
            return "week";
        }
        String text = periodCheckBox.getText().toString();
        // "月榜" maps to "month" and "总榜" to "total". Any other text, "周榜" included, falls through
        // to "week".
        if (text.equals("月榜")) {
            return "month";
        } else if (text.equals("总榜")) {
            return "total";
        }
        return "week";
    }

    @Override
    public void onClickNoCombo(View v) {
        int id = v.getId();
        // A tap on the area below the panel unchecks the checkbox, and its listener then runs
        // hidePeriodPanel.
        if (id == R.id.below) {
            periodCheckBox.setChecked(false);
        }
    }

    @Override
    public void onRankingSelected(RankingNode selectedNode, String rankingKey) {
        if (RANKING_TITLES.contains(selectedNode.getTitle())) {
            periodCheckBox.setVisibility(View.GONE);
        } else {
            periodCheckBox.setVisibility(View.VISIBLE);
            // Example: rankingKey "month" checks radio1 and sets the text "月榜". A key that matches
            // none of the three checks no button, but the text becomes "周榜".
            isUpdatingPeriod = true;
            String period = "周榜";
            if (TextUtils.equals(rankingKey, "week")) {
                periodGroup.check(R.id.radio0);
            } else if (TextUtils.equals(rankingKey, "month")) {
                period = "月榜";
                periodGroup.check(R.id.radio1);
            } else if (TextUtils.equals(rankingKey, "total")) {
                period = "总榜";
                periodGroup.check(R.id.radio2);
            }
            isUpdatingPeriod = false;
            periodCheckBox.setText(period);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from ActivityStackUtil's list once it is destroyed.
        ActivityStackUtil.removeActivity(this);
    }
}
