/*
 * Shows a full-screen guide dialog with a remote image. Tapping the image posts a DownloadTask for
 * the badge's url on the app event bus, and tapping either the image or the close button closes
 * the dialog. onAction builds the dialog without showing it: loadTopicImage shows it only after
 * Glide delivers the image, and a load failure finishes the action without showing anything. Each
 * path ends in the listener's onActionFinish, which moves the action sequence on.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

public class ApkGuideAction extends Action<ApkGuideAction.ApkGuideInfo> {


    public static final String TAG = "ApkGuideAction";

    private BaseDialog dialog;
    private ImageView topicImage;

    public ApkGuideAction(Context mContext, ApkGuideInfo badge) {
        super(mContext, badge);
    }

    @Override
    public void onAction() {
        final ApkGuideInfo info = getBadge();

        View content = View.inflate(getMContext(), R.layout.dialog_apk_guide_page, null);
        Button closeBtn = (Button) content.findViewById(R.id.btn_close);
        topicImage = (ImageView) content.findViewById(R.id.img_app_topic);
        // Tapping the image always closes the dialog, whether or not a url was present.
        topicImage.setOnClickListener(v -> onTopicClicked(info, v));
        closeBtn.setOnClickListener(this::onCloseClicked);

        dialog = new BaseDialog(getMContext(), R.style.dialog_full_screen);
        // Any dismissal, whether from a tap or from onDestroy, reports the action as finished.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onActionFinish();
            }
        });
        dialog.setDialogView(content);
        loadTopicImage(info);
    }

    private void onTopicClicked(ApkGuideInfo info, View view) {
        // A null badge or an empty url skips the download, but the dialog is still dismissed.
        if (info != null && !TextUtils.isEmpty(info.url)) {
            openUrl(info.url);
        }
        dialog.dismiss();
    }

    private void onCloseClicked(View view) {
        dialog.dismiss();
    }

    private void openUrl(String url) {
        // Opens nothing directly; it posts a DownloadTask carrying the url for whichever
        // subscriber of the app event bus handles it.
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        AppEventBus.getInstance().post(task);
    }

    private void loadTopicImage(ApkGuideInfo info) {
        // Loads imageUrl centre-cropped to screen size. onResourceReady sets the drawable and
        // shows the dialog, returning false so Glide still delivers to the empty target.
        // onException finishes the action itself, because the dialog was never shown and its
        // dismiss listener cannot fire.
        Glide.with(getMContext())
                .load(info.imageUrl)
                .centerCrop()
                .override(AppUtils.getScreenWidth(), AppUtils.getScreenHeight())
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        Logger.e("On ApkGuideAction onException.");
                        ApkGuideAction.this.getListener().onActionFinish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (resource != null) {
                            ApkGuideAction.this.topicImage.setImageDrawable(resource);
                            ApkGuideAction.this.dialog.show();
                        }
                        return false;
                    }

                }).into(new SimpleTarget<GlideDrawable>() {

            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing here also fires the dismiss listener, so onActionFinish still runs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    @Override
    public int createId() {
        // 1 << 16 = 65536.
        return 1 << 16;
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }

    /**
     * Badge data: url is what a tap on the image posts for download, and imageUrl is the image
     * loaded into the dialog.
     */
    public static class ApkGuideInfo {
        public String url;
        public String imageUrl;
    }
}
