/*
 * Builds and shows the daily check-in reward dialogs for a BaseActivity, and prepares per-day
 * display state for a check-in list. showDailySignDialog is the entry point: it takes the first
 * two day entries as today and tomorrow, then picks the big-gift dialog or the plain reward dialog
 * by today's gift type. Both dialogs inflate a layout, fill its text from the day entries, make
 * the cancel view dismiss the dialog, and set a window animation before showing. The gift type
 * codes and unit labels declared at the top are shared by every text builder and switch.
 * updateGiftStates and resetGiftIconState write an icon state number into each DailySignModel, and
 * the route helpers pass URLs to AdvertRouter with the held activity.
 */
package com.tallatix.android.view.account.checkin;

import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.router.AdvertRouter;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.result.DailySignDialogModel;
import com.tallatix.android.model.json.result.DailySignModel;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.browser.UrlHandler;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CheckInDialogHelper {
    /**
     * Unit labels appended after amounts in dialog and tip text; the first three pair with
     * TYPE_TAQUAN, TYPE_SCORE and TYPE_GROWTH, while BIG_GIFT is used only in tomorrow's tip.
     */
    public static final String TAQUAN = "塔券";
    public static final String SCORE = "积分";
    public static final String GROWTH = "成长值";
    public static final String BIG_GIFT = "大礼包";

    /**
     * Gift type codes compared against DailySignModel.getGiftType(); any other value falls into a
     * default branch, or into no branch where a switch has no default.
     */
    public static final int TYPE_TAQUAN = 1;    //塔券
    public static final int TYPE_SCORE = 2;     //积分
    public static final int TYPE_GROWTH = 3;    //成长值
    public static final int TYPE_BIG_GIFT = 6;  //大礼包

    /**
     * Used to inflate layouts, create dialogs and open routes; set only in the constructor.
     */
    private BaseActivity activity;

    public CheckInDialogHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /****
     *  显示大礼包签到窗口，展示塔券、积分、成长值及书包礼品
     * @param signData 签到信息数据对象
     * @param today 今天的签到礼品信息
     */
    private void showBigGiftDialog(DailySignDialogModel signData, DailySignModel today) {
        int taquan = today.getTaquan();
        int score = today.getScore();
        int growth = today.getGrowth();
        String bookPkgName = signData.getName();
        List books = signData.getBooks();
        // A null or empty book list means the book package row stays hidden and no books are
        // imported.
        final boolean hasBookPkg = (books != null && books.size() != 0);

        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);

        View content = View.inflate(activity, R.layout.checkin_big_gift_pak_dialog, null);

        LinearLayout topGiftBar = (LinearLayout) content.findViewById(R.id.ll_topgift);
        // The layout is read by position: children 1, 2 and 3 of ll_topgift hold the TAQUAN, SCORE
        // and GROWTH entries, and child 1 of each entry is its amount TextView, so reordering the
        // layout breaks these casts. A zero amount hides the entry; for example taquan 5 shows "5"
        // followed by the TAQUAN label.
        if (taquan == 0) {
            topGiftBar.getChildAt(1).setVisibility(View.GONE);
        } else {
            //塔券礼品
            LinearLayout topGiftWrapper = (LinearLayout) topGiftBar.getChildAt(1);
            topGiftWrapper.setVisibility(View.VISIBLE);
            TextView tv = (TextView) topGiftWrapper.getChildAt(1);
            tv.setText(String.valueOf(taquan).concat(TAQUAN));
            //推送个人中心更新的请求
            EventBus.getDefault().post("event_update_refresh_pensoncenter");
        }
        if (score == 0) {
            topGiftBar.getChildAt(2).setVisibility(View.GONE);
        } else {
            //积分礼品
            LinearLayout topGiftWrapper = (LinearLayout) topGiftBar.getChildAt(2);
            topGiftWrapper.setVisibility(View.VISIBLE);
            TextView tv = (TextView) topGiftWrapper.getChildAt(1);
            tv.setText(String.valueOf(score).concat(SCORE));
        }
        if (growth == 0) {
            topGiftBar.getChildAt(3).setVisibility(View.GONE);
        } else {
            //成长值礼品
            LinearLayout topGiftWrapper = (LinearLayout) topGiftBar.getChildAt(3);
            topGiftWrapper.setVisibility(View.VISIBLE);
            TextView tv = (TextView) topGiftWrapper.getChildAt(1);
            tv.setText(String.valueOf(growth).concat(GROWTH));
        }
        //书包礼品
        LinearLayout bookPkgLayout =  (LinearLayout) content.findViewById(R.id.rank_growth_gift_book_ll);
        TextView tvBookPkg = (TextView) content.findViewById(R.id.rank_growth_gift_book);
        // Hidden first so the row appears only when a book package exists; the books and package
        // name are then handed to the bookshelf manager.
        bookPkgLayout.setVisibility(View.GONE);
        if (hasBookPkg) {
            bookPkgLayout.setVisibility(View.VISIBLE);
            BookShelfManager.getInstance().importBooks(books, bookPkgName);
        }
        tvBookPkg.setText("书包");
        content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        // Set on the window before show() so the animation applies when the dialog appears.
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(content);
        dialog.show();
    }

    /****
     * 显示签到信息框
     * @param signData 签到信息数据对象
     */
    public void showDailySignDialog(DailySignDialogModel signData) {
        List<DailySignModel> dailySignModels = signData.getDailyAttendanceSets();
        // A null list or one with fewer than two entries shows nothing, because today is read from
        // index 0 and tomorrow from index 1. Type 6 opens the big-gift dialog and every other type
        // opens the plain one.
        if(dailySignModels != null && dailySignModels.size() >= 2){
            DailySignModel today = dailySignModels.get(0);
            DailySignModel tomorrow = dailySignModels.get(1);
            if (today.getGiftType().intValue() == TYPE_BIG_GIFT) {
                showBigGiftDialog(signData, today);
            } else {
                showCheckInOkDialog(signData, today, tomorrow);
            }
        }
    }

    /****
     *  显示签到已完成窗口，塔券，积分，成长值的显示
     *  @param today 今天签到的信息
     *  @param tomorrow 明天签到的信息
     */
    private void showCheckInOkDialog(DailySignDialogModel signData, DailySignModel today, DailySignModel tomorrow) {
        // These defaults remain for gift types outside 1 to 3, since the switch has no default:
        // the TAQUAN icon and three empty texts.
        int resId = R.drawable.checkin_ok_quan;
        String giftVal = "";
        String signTip = "";
        String tomorrowTip = "";
        //显示签到信息框

        int giftType = today.getGiftType();
        switch (giftType) {
        case TYPE_TAQUAN:
            giftVal = formatGiftCount(String.valueOf(today.getTaquan()));
            // For example, havesignTimes 3 and taquan 10 give giftVal "x10" and a tip of
            // "已连续签到3天，获得10" followed by the TAQUAN label.
            signTip = buildSignTipText(String.valueOf(signData.getHavesignTimes()), String.valueOf(today.getTaquan()), TYPE_TAQUAN);
            tomorrowTip = buildTomorrowGiftText(tomorrow);
            break;
        case TYPE_SCORE:
            giftVal = formatGiftCount(String.valueOf(today.getScore()));
            signTip = buildSignTipText(String.valueOf(signData.getHavesignTimes()), String.valueOf(today.getScore()), TYPE_SCORE);
            tomorrowTip = buildTomorrowGiftText(tomorrow);
            resId = R.drawable.checkin_ok_score;
            break;
        case TYPE_GROWTH:
            giftVal = formatGiftCount(String.valueOf(today.getGrowth()));
            signTip = buildSignTipText(String.valueOf(signData.getHavesignTimes()), String.valueOf(today.getGrowth()), TYPE_GROWTH);
            tomorrowTip = buildTomorrowGiftText(tomorrow);
            resId = R.drawable.checkin_ok_growth;
            break;
        }
        final BaseDialog dialog = new BaseDialog(activity, R.style.TANUNCStyle);
        final View content = View.inflate(activity, R.layout.dialog_check_in_ok, null);
        ((ImageView) content.findViewById(R.id.iv_gift_val)).setImageResource(resId);
        TextView giftValueView = ((TextView) content.findViewById(R.id.tv_gift_val));
        TextView signTipView = ((TextView) content.findViewById(R.id.tv_text_f1));
        TextView tomorrowTipView = ((TextView) content.findViewById(R.id.tv_text_f2));
        giftValueView.setText(giftVal);
        signTipView.setText(signTip);
        tomorrowTipView.setText(tomorrowTip);
        content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.setDialogView(content);
        dialog.show();
        //调整大小
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = AppUtils.dpToPx(270.0F);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * 礼品数量的显示文本
     */
    private String formatGiftCount(String count) {
        // Prefixes the amount with "x", so "10" becomes "x10".
        return "x".concat(count);
    }

    /***
     * 已连续签到天数及所获礼品的提示
     */
    private String buildSignTipText(String day, String count, int type) {
        // Any type other than TYPE_TAQUAN or TYPE_SCORE gets the GROWTH label.
        return "已连续签到".concat(day).concat("天，获得").concat(count)
                .concat(type == TYPE_TAQUAN ? TAQUAN : type == TYPE_SCORE ? SCORE : GROWTH);
    }

    /**
     * 明日签到可获得礼品的提示
     */
    private String buildTomorrowGiftText(DailySignModel d) {
        // For TYPE_BIG_GIFT only the label is appended with no amount, and for an unhandled type
        // only the prefix is returned.
        StringBuilder result = new StringBuilder().append("明日签到可获得");
        int giftType = d.getGiftType();
        switch (giftType){
            case TYPE_TAQUAN: result.append(d.getTaquan()).append(TAQUAN); break;
            case TYPE_SCORE: result.append(d.getScore()).append(SCORE); break;
            case TYPE_GROWTH: result.append(d.getGrowth()).append(GROWTH); break;
            case TYPE_BIG_GIFT: result.append(BIG_GIFT); break;
        }
        return result.toString();
    }

    /****
     * 弹出签到说明
     */
    public void openSignDescription() {
        // Appends a fixed path to the base address from AppUtils.
        openRoute(AppUtils.getBaseAddress() + "/android/signDescrption/");
    }

    public void openUrl (String url) {
        openRoute(url);
    }

    /**
     * 打开路由跳转
     */
    private void openRoute(String route){
        // Returns without action when there is no activity; a null or empty route is also ignored.
        if (activity == null || !(activity instanceof BaseActivity)) {
            return ;
        }
        if(!TextUtils.isEmpty(route)){
            AdvertRouter.open(route, activity);
        }
    }

    private void openUrlWithCallback(String h5Url) {
        // UrlHandler is tried first with a callback that returns null; only when it returns false
        // is the URL sent through openRoute.
        if (!UrlHandler.handleUrl(activity, h5Url, new CallBackInterface() {
            @Override
            public Object callBack(Object object) {
                return null;
            }
        })) {
            openRoute(h5Url);
        }
    }

    /********
     * 更新礼品状态（按不同的礼品，设置不同的状态）
     *
     * @param todayIndex 今天在日期列表中的索引
     * @param dailySignModels 日期集合
     */
    public void updateGiftStates (int todayIndex, List<DailySignModel> dailySignModels) {

        // A todayIndex of -1 or an empty list leaves every model unchanged.
        if(-1 == todayIndex || AppUtils.isListEmpty(dailySignModels) ){
            return ;
        }
        // Dates are formatted without leading zeros, so a date on the seventh of March becomes
        // "3/7".
        SimpleDateFormat dayFormat = new SimpleDateFormat("M/d");
        for(int i = 0; i < dailySignModels.size(); i++){
            DailySignModel daily = dailySignModels.get(i);
            daily.setDayStr(dayFormat.format(daily.getDateLong()));
            // Only the first entry gets a state that depends on todayIndex; later entries get a
            // fixed state per type. For example a first entry of TYPE_SCORE gets 7 when todayIndex
            // is 0 and 8 when it is 2. TYPE_TAQUAN and unknown types use the default branch.
            if(i <= 0){ //列表第一项
                switch (daily.getGiftType()){
                    case TYPE_SCORE:
                        pickGiftIconState(daily, todayIndex, 8, 7);
                        break;
                    case TYPE_GROWTH:
                        pickGiftIconState(daily, todayIndex, 5, 4);
                        break;
                    case TYPE_BIG_GIFT:
                        pickGiftIconState(daily, todayIndex, 17, 16);
                        break;
                    default:
                        pickGiftIconState(daily, todayIndex, 2, 1);
                }
            }else{ //其余日期
                switch (daily.getGiftType()){
                    case TYPE_SCORE:
                        applyGiftIconState(daily, 6);
                        break;
                    case TYPE_GROWTH:
                        applyGiftIconState(daily, 3);
                        break;
                    case TYPE_BIG_GIFT:
                        applyGiftIconState(daily, 9);
                        break;
                    default:
                        applyGiftIconState(daily, 0);
                }
            }
        }
    }

    private void pickGiftIconState(DailySignModel model, int todayIndex, int smallIfPlus, int smallIfZero) {
        // A todayIndex of 0 selects smallIfZero; any other value selects smallIfPlus.
        applyGiftIconState(model, todayIndex == 0 ? smallIfZero: smallIfPlus);
    }

    private void applyGiftIconState(DailySignModel model, int iconState) {
        // Stores the value on the model only; nothing here refreshes a view.
        model.setGiftIconState(iconState);
    }

    /***
     * 重新设置礼品icon的资源
     * @param daily
     */
    public void resetGiftIconState(DailySignModel daily) {
        // Writes the same values pickGiftIconState gives the first entry when todayIndex is
        // nonzero: 8, 5, 17, or 2 for the default.
        switch (daily.getGiftType()){
            case TYPE_SCORE:
                daily.setGiftIconState(8);
                break;
            case TYPE_GROWTH:
                daily.setGiftIconState(5);
                break;
            case TYPE_BIG_GIFT:
                daily.setGiftIconState(17);
                break;
            default:
                daily.setGiftIconState(2);
        }
    }
}
