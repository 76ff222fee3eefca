/*
 * Shows a level-up dialog for the level passed as the badge and lets the user claim that level's
 * reward once. onAction inflates the layout, wires the close and claim buttons, and shows the
 * dialog. Every dismissal reaches the dismiss listener, which reports the action as finished; this
 * covers the close button, a successful claim and onDestroy. The claim button sends a
 * RankGrowthTake request carrying the level. Its callback then does one of three things: it opens
 * the growth gift dialog and stores the level in the cached user info, it switches to the failure
 * view, or it restores the button so the user can retry.
 */
package com.tallatix.android.component.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.RankGrowthTake;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

import java.util.List;

public class LevelUpPopup extends Action<Integer> {

    /**
     * Kept as a field so the callbacks and onDestroy can reach it. It is set to null after a
     * successful claim, so a later onDestroy does nothing.
     */
    private BaseDialog dialog;

    public LevelUpPopup(Context context, Integer badge) {
        super(context, badge);
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }

    @Override
    public void onAction() {

        // The badge is the level just reached, shown as "Lv." plus the number and sent with the
        // claim. For example, badge 5 shows Lv.5 and requests the level 5 reward.
        int level = getBadge();
        EventTracker.track("levelup_display");

        View view = View.inflate(getMContext(), R.layout.dialog_levelup, null);
        dialog = new BaseDialog(getMContext());
        // Registered before any button can close the dialog, so the action ends by whichever path
        // the dialog is closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onActionFinish();
            }
        });
        dialog.setDialogView(view);
        TextView mylevel = (TextView) view.findViewById(R.id.tv_dialog_levelup_mylevel);
        mylevel.setText("Lv." + level);
        final View failView = view.findViewById(R.id.tv_getfaile);
        final View rewardView = view.findViewById(R.id.rl_get);
        final View progressView = view.findViewById(R.id.progress);
        final TextView contentView = (TextView) view.findViewById(R.id.tv_content);
        final TextView levelMsgView = (TextView) view.findViewById(R.id.level_msg);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The null check is needed because a successful claim clears the field after
                // dismissing.
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        view.findViewById(R.id.bt_get).setOnClickListener(new View.OnClickListener() {
            // Blocks repeated requests from repeated taps. It stays true after a success or a
            // non-100 answer and is reset only when the callback gets no RankGrowthTake.
            boolean clicked = false;

            @Override
            public void onClick(View v) {
                if (clicked)
                    return;
                EventTracker.track("levelup_GetRewards");
                clicked = true;
                progressView.setVisibility(View.VISIBLE);
                contentView.setText("领取中...");
                RankGrowthTake take = new RankGrowthTake();
                take.setLevel(level);
                // The callback gets a RankGrowthTake when the request answers. Anything else,
                // including null, takes the network-error branch below.
                new UserService().requestBaseBeenWithRetry(new CallBackInterface() {

                    @Override
                    public Object callBack(Object object) {
                        if (object != null && object instanceof RankGrowthTake) {
                            RankGrowthTake take = (RankGrowthTake) object;
                            // Only code 100 can lead to a reward. Any other code hides the reward
                            // area and shows the failure view with the claim-later message.
                            if (take.getCode() == 100) {
                                // A 100 answer without data is handled like a failed claim, with
                                // the same failure view.
                                if (take.getData() == null) {
                                    rewardView.setVisibility(View.GONE);
                                    failView.setVisibility(View.VISIBLE);
                                    levelMsgView.setText("别着急，奖励可在“个人中心-我的等级”页面中领取哦！");
                                    return null;
                                }
                                List<BookInfo> list = take.getData().getBooks();
                                String msgs = take.getData().getName();
                                // 获取书籍成功
                                AppDialogUtil.showGrowthGiftDialog((Activity) getMContext(), list, msgs, take.getData()
                                        .getTadou(), take.getData().getScore(), level);

                                // The level dialog closes only after the gift dialog is opened.
                                // The field is cleared so onDestroy skips it.
                                dialog.dismiss();
                                dialog = null;

                                // 更新本地缓存的用户等级
                                UserInfoModel model = (UserInfoModel) FileUtil.readObject(AppPaths.DATA_DIR,
                                        "user_info_tag", UserInfoModel.class);
                                // The cached user info is rewritten only when it already exists on
                                // disk; otherwise nothing is saved.
                                if (model != null) {
                                    model.setGrowUpLev(level);
                                    FileUtil.saveObject(model, AppPaths.DATA_DIR, "user_info_tag");
                                }
                            } else {
                                rewardView.setVisibility(View.GONE);
                                failView.setVisibility(View.VISIBLE);
                                levelMsgView.setText("别着急，奖励可在“个人中心-我的等级”页面中领取哦！");
                            }
                        } else {
                            // Hides the progress, restores the button label and clears clicked, so
                            // the next tap sends a new request.
                            progressView.setVisibility(View.GONE);
                            contentView.setText("领取等级奖励");
                            AppUtils.showCenterToast("网络异常，请连接网络后重试", false);
                            clicked = false;

                        }
                        return null;
                    }
                }, take, (Activity) getMContext(), null, false, false, false, true, true);
            }
        });

        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public int createId() {
        // Id returned for this action; each popup in this package returns a different value.
        return 16384;
    }

}
