/*
 * Shows an advert page between chapters of a book. showForChapter records the chapter and then
 * either reuses adverts already loaded or starts a local load; showAdverts stamps the chapter
 * title and number on chapterTitleView before the parent displays them. The AdvertDataProvider
 * built in initAdSettings reads that number back from the title's tag, together with the loading
 * flag. createStateFlags uses the ad config to pick which SDK sources the chapter slot may use.
 */
package com.tallatix.android.component.ad.gdt.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.update.AdConfig;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.gdt.AdvertDataProvider;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;
import com.tallatix.android.provider.advert.AdvertType;

import java.util.List;

public class ChapterAdvertView extends AbstractReadAdvertView {

    /**
     * Counts down before the logo is hidden; replaced on each updateAdStatus call.
     */
    private CountDownTimer hideTimer;

    private int chapterIndex;
    private int chapterNum;
    private String chapterName;

    public ChapterAdvertView(Context context) {
        super(context);
    }

    public ChapterAdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChapterAdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initAdSettings() {
        this.adapter = new AdvertDataProvider("ChapterAdvert") {
            @Override
            public Object getData() {
                return createParams();
            }

            // The title's tag holds chapterNum once showAdverts has run; before that the tag is
            // null, unboxing it throws, and the index falls back to 0.
            public ChapterAdvertParams createParams() {
                int position = 0;
                try {
                    position = (Integer) chapterTitleView.getTag();
                } catch (Exception e) {
                    position = 0;
                }
                return new ChapterAdvertParams(loading, position, false);
            }
        };
    }

    @Override
    protected void showAdverts(List<Advert> advertList) {
        // The chapter index, not a theme value from settings, is what applyTheme receives here.
        applyTheme(chapterIndex);

        // Title and tag are set before the parent renders, so the provider reads this chapter's
        // number.
        chapterTitleView.setText(chapterName);
        chapterTitleView.setTag(chapterNum);

        super.showAdverts(advertList);
    }

    /**
     * Throttled by shouldRequest, so calls within the request interval are ignored and keep the
     * previous chapter data.
     */
    public void showForChapter(int index, String vipTitle, int chapterNum) {
        if (shouldRequest()) {
            lastRequestTime = AppUtils.getCurrentTimeMillis();

            Logger.info("Chapter advert view show, the chapter name is " + vipTitle + ", chapterNum: " + chapterNum);

            chapterIndex = index;
            chapterName = vipTitle;
            this.chapterNum = chapterNum;

            if (getAdverts() == null) {
                loadLocalAd();
            } else {
                onAdvertsLoaded(getAdverts());
            }
        }
    }

    /**
     * While loading, every chapter counts as the same one.
     */
    public boolean isSameChapter(int chapterNum) {
        return loading || chapterNum == this.chapterNum;
    }

    @Override
    public int getAdvertType() {
        return AdvertType.getCode(AdvertType.CHAPTER);
    }

    /**
     * Hides the logo 1.5 s after the latest call; each call cancels the earlier timer, and the 500
     * ms ticks do nothing.
     */
    public void updateAdStatus() {
        cancelHideTimer();
        hideTimer = new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                setLogoVisibility(false);
            }
        }.start();
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
    }

    @Override
    protected AdStateFlags createStateFlags() {
        // The config can limit the slot to one source: first-source-only selects CSJ,
        // second-source-only selects GDT, otherwise both are mixed. Any failure reading the config
        // falls back to CSJ only.
        AdStateFlags flags = new AdStateFlags();
        try {
            AdConfig config = ApplicationData.instance.getAdConfig();
            if (config.isChapterFirstSourceOnly()) {
                flags.setCsj();
            } else if (config.isChapterSecondSourceOnly()) {
                flags.setGdt();
            } else {
                flags.setMixed();
            }
        } catch (Exception e) {
            Logger.error(getAdPosition() + " advert check advert type error, the msg: " + e.getMessage());
            flags.setCsj();
        }
        return flags;
    }

    /**
     * Passed out through the data provider: enabled mirrors loading, index is the chapter number,
     * and forceShow stays false unless the three-argument constructor sets it.
     */
    public static class ChapterAdvertParams {
        public boolean enabled;
        public int index;
        public boolean forceShow;

        public ChapterAdvertParams(boolean enabled, int index) {
            this(enabled, index, false);
        }

        public ChapterAdvertParams(boolean enabled, int index, boolean forceShow) {
            this.enabled = enabled;
            this.index = index;
            this.forceShow = forceShow;
        }
    }

    @Override
    public String getPlacementId() {
        return "GDT_CHAPTER_POS_ID";
    }

    @Override
    public String getUnitId() {
        return "CSJ_CHAPTER_CODE_ID";
    }

    @Override
    public String getAdPosition() {
        return "Chapter";
    }
}
