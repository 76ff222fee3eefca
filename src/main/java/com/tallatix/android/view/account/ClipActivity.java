/*
 * Lets the user crop a picked image and upload it as the avatar. onCreate decodes the image named
 * by the "path" extra into ClipImageLayout; the confirm button saves the crop as a small JPEG on a
 * worker thread, then uploads it from the UI thread. A successful upload posts EventBus events and
 * returns the saved path as the activity result. croppedPath caches the last saved file so an
 * unchanged crop is uploaded again without being re-saved.
 */
package com.tallatix.android.view.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tallatix.android.common.download.RetrofitLoadHelper;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.BitmapUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.FileUploadBean;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.LoadingDialog;
import com.tallatix.android.view.customControls.ClipImageLayout;
import com.tallatix.xiangcunread.R;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class ClipActivity extends BaseActivity implements View.OnClickListener {

    private ClipImageLayout clipLayout;
    private ImageView enableButton;
    private ImageView disableButton;
    /**
     * Path of the last saved crop; null until the first confirm, reused while clipLayout reports
     * no changes.
     */
    private String croppedPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clip_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        clipLayout = (ClipImageLayout) findViewById(R.id.clip_sctivity_image_layout);
        enableButton = (ImageView) findViewById(R.id.clip_activity_enable);
        disableButton = (ImageView) findViewById(R.id.clip_activity_disable);
        disableButton.setOnClickListener(this);
        String path = getIntent().getStringExtra("path");
        // When the path is empty, the file is absent or decoding fails, the confirm button never
        // gets a listener, so only cancel works.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            AppUtils.showToast("图片加载失败", false);
            return;
        }
        //取展示尺寸
        Bitmap bitmap = BitmapUtil.decodeBitmap(path, 640, 640);
        if (bitmap == null) {
            AppUtils.showToast("图片加载失败", false);
            return;
        }
        clipLayout.setBitmap(bitmap);
        enableButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clip_activity_disable:
                finish();
                break;
            case R.id.clip_activity_enable:
                // Connectivity is checked before the loading dialog appears, so an offline tap
                // shows only a toast.
                if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    AppUtils.showToast("网络异常，上传失败", false);
                    return;
                }
                final LoadingDialog dialog = new LoadingDialog(this, "处理中，请稍后...", true, true);
                dialog.show();
                // Re-crops when the selection changed or nothing was saved yet; the save runs off
                // the UI thread, and resetModified marks the new file as current for later taps.
                if (clipLayout.isModified() || croppedPath == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            croppedPath = saveCroppedImage();
                            clipLayout.resetModified();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadAvatar(dialog, croppedPath);
                                }
                            });
                        }
                    }).start();
                } else {
                    uploadAvatar(dialog, croppedPath);
                }
                break;
        }
    }

    /**
     * 截取区域图片并保存
     */
    private String saveCroppedImage() {
        // The file name is the current time in millis under the app's img folder.
        String imgPath = AppUtils.getStorageRoot() + AppPaths.APP_FOLDER +
                "img/" + System.currentTimeMillis() + ".JPEG";
        Bitmap clipBitmap = AppUtils.scaleBitmap(clipLayout.clip(), 195, 195);
        int quality = 100;
        BitmapUtil.saveBitmap(clipBitmap, imgPath, quality);
        File file = new File(imgPath);
        // Re-encodes at 10 lower quality while the file exceeds 10 KB. Example: 100, 90, 80 and so
        // on, stopping at the first result within 10240 bytes or after saving at quality 0.
        while (file.length() > 10 * 1024 && quality > 0) {
            quality -= 10;
            BitmapUtil.saveBitmap(clipBitmap, imgPath, quality);
        }
        return imgPath;
    }

    /**
     * The callback dismisses the dialog first; any result that is not a FileUploadBean counts as a
     * failure.
     */
    private void uploadAvatar(final LoadingDialog dialog, final String imgPath) {
        FileUploadBean bean = new FileUploadBean();
        bean.setUrl("/ci/userinfo/savePhoto");
        bean.setFile(new File(imgPath));
        RetrofitLoadHelper.getInstance().upload(new CallBackInterface() {

            @Override
            public Object callBack(Object arg0) {
                dialog.dismiss();
                if (!(arg0 instanceof FileUploadBean)) {
                    AppUtils.showToast("上传失败，请重试", false);
                    return null;
                }
                FileUploadBean result = (FileUploadBean) arg0;
                if (result != null) {
                    AppUtils.showToast(result.getMessage(), false);
                    // On code 100 the new image is posted as an EventMessage, a reset event string
                    // is posted, and the saved path is returned with RESULT_OK before finishing;
                    // other codes only show the server message.
                    if (result.getCode() == 100) {
                        if (result.getData() != null) {
                            EventMessage messageEvent = new EventMessage(16385, result.getData().getUserImage());
                            EventBus.getDefault().post(messageEvent);
                        }

                        try {
                            EventBus.getDefault().post("event_reset_user_info_data");
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent();
                        intent.putExtra("path", imgPath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    AppUtils.showToast("上传失败，请重试", false);
                }
                return null;
            }
        }, bean, this, null, false, false, false);
    }

}
