package com.tallatix.android.view.customControls;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.view.dialog.MessageDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * A see-through screen that only carries a dialog for the file download service: the
 * confirmation to download over mobile data, or a word on the download in progress when its
 * notification is tapped. Confirming hands the bundle back to the service over the event bus.
 */
public class TransparentActivity extends Activity {
    /**
     * Posted with the bundle to start the download it describes.
     */
    private static final int EVENT_START_DOWNLOAD = 28673;
    /**
     * Posted with the bundle to resume the paused download of its notification.
     */
    private static final int EVENT_RESUME_DOWNLOAD = 32769;
    private static final int DIALOG_DOWNLOADING = 104857601;
    private static final int DIALOG_RESUME = 104857603;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        int dialogType = extras.getInt("dialog_type_extra", 0);

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle("提示");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        if (dialogType == DIALOG_DOWNLOADING) {
            String fileName = extras.getString("file_name_extra");
            dialog.setMessage(TextUtils.isEmpty(fileName) ? "文件正在下载中" : fileName + " 正在下载中");
            dialog.setPositiveButton("知道了", null);
        } else {
            final int event = dialogType == DIALOG_RESUME ? EVENT_RESUME_DOWNLOAD : EVENT_START_DOWNLOAD;
            dialog.setMessage("您当前使用的是移动网络，继续下载会消耗流量，是否继续？");
            dialog.setNegativeButton("取消", null);
            dialog.setPositiveButton("继续下载", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventMessage(event, extras));
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
