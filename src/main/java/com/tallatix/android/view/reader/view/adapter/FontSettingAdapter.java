/*
 * Backs a list of downloadable fonts: each row shows a preview image, the file size, a price state
 * and a progress button whose label and tap action depend on whether the font is not downloaded,
 * downloading or downloaded. Row data and download state come from the FontDataManager singleton,
 * which is indexed by list position and also maps download task ids to the row holders currently
 * showing them. A tap goes to ItemClickListener, which uses the holder's state to pause a running
 * download, start one, or copy the downloaded file into the font directory and notify the
 * FontActionListener. Starting a download first passes through a price popup or a mobile-data
 * prompt, then a purchase request unless the manager reports state -2 or -1. Progress from
 * FileDownloader arrives in downloadListener, which updates only a holder still bound to that task
 * and drops the holder mapping when the task fails, pauses or completes.
 */
package com.tallatix.android.view.reader.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.tallatix.android.common.database.ormlite.table.SettingFontModel;
import com.tallatix.android.common.font.FontDataManager;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.FontService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.SettingFontListBean;
import com.tallatix.android.service.DownloadFileServer;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.account.RechargeMainActivity;
import com.tallatix.android.view.customControls.ProgressButton;
import com.tallatix.android.view.dialog.FontDownloadPopup;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.xiangcunread.R;

import java.io.File;

import retrofit2.Response;

public class FontSettingAdapter extends BaseAdapter {

    /**
     * Button labels passed to setUsingState by showInUse: the first for the font whose id equals
     * selectedFontId, the second for every other downloaded font.
     */
    public static final String STATUS_USING = "使用中";
    public static final String STATUS_USED = "使用";
    static String TAG = "tadu:BookSettingFontAdapter";
    FontActionListener listener;
    private LayoutInflater inflater;
    private FontDownloadPopup downloadPopup;
    private MessageDialog messageDialog;
    /**
     * Stays -1 until setSelectedFontId is called, so before that no downloaded row is drawn as in
     * use unless a font's id is -1; compared in getView and in the completed callback.
     */
    private int selectedFontId = -1;
    /**
     * One listener instance serves every row; it finds its row through the FontViewHolder that
     * getView stores as the button's tag.
     */
    private View.OnClickListener clickListener = new ItemClickListener(this);
    /**
     * 5 MiB (5,242,880 bytes), compared with FontViewHolder.totalBytes in ItemClickListener to
     * pick the cutoff above which a tap no longer pauses.
     */
    private static final long FILE_SIZE_LIMIT = 5 * 1024 * 1024;
    private static final String DOWNLOAD_TEXT = "下载";

    protected Context context;
    /**
     * These codes do double duty: they are the download status handed to updateDownloading, and
     * the same numbers are the row modes kept in FontViewHolder.state that ItemClickListener
     * switches on.
     */
    private static final int STATUS_QUEUED = 1;
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_DOWNLOADING = 3;
    /**
     * A single listener is attached to every task made in startDownload; each callback maps the
     * task back to its row through findHolder and returns early when that row now shows another
     * font.
     */
    FileDownloadListener downloadListener = new FileDownloadSampleListener() {

        // getView rebinds a holder to another row on recycle and rewrites its downloadId. A task
        // whose task.getId() no longer equals holder.downloadId returns null here, and every callback
        // then ignores it, so a recycled row never shows another font's progress.
        private FontViewHolder findHolder(com.liulishuo.filedownloader.BaseDownloadTask task) {
            FontViewHolder holder = (FontViewHolder) task.getTag();
            if (holder.downloadId != task.getId()) {
                return null;
            }
            return holder;
        }

        @Override
        protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            // Shows the queued state with the bytes the task reports; updateDownloading also moves
            // holder.state to 2, so from now on a tap pauses instead of starting.
            holder.updateDownloading(STATUS_QUEUED, soFarBytes, totalBytes);
            AppUtils.logWithDefaultLevel(TAG, "状态: 队列中");
        }

        @Override
        protected void started(com.liulishuo.filedownloader.BaseDownloadTask task) {
            super.started(task);
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            AppUtils.logWithDefaultLevel(TAG, "状态: 开始下载");
        }

        @Override
        protected void connected(com.liulishuo.filedownloader.BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes,
                         int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            holder.updateDownloading(STATUS_CONNECTED, soFarBytes, totalBytes);
            AppUtils.logWithDefaultLevel(TAG, "状态: 已连接上");
        }

        @Override
        protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            holder.updateDownloading(STATUS_DOWNLOADING, soFarBytes, totalBytes);
        }

        @Override
        protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            // Without a connection the partial file is kept so the download can resume later; with
            // a connection the file is deleted through resetFontFile before the row is redrawn.
            if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
                AppUtils.showToast("网络异常，请检查网络。", true);
            } else {
                AppUtils.showToast("下载失败，请重试。", true);
                resetFontFile(holder);
            }
            // Runs in both branches and redraws the button from the task's byte counts, so even
            // after resetFontFile the bar may show the bytes reached before the failure;
            // holder.state ends at 1 either way, making the next tap a fresh start.
            holder.updateNotDownloaded(-1, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
            // The task no longer needs routing, so its holder mapping is dropped; getView puts a
            // mapping back when the row is bound again.
            FontDataManager.getInstance().removeHolder(task.getId());
        }

        @Override
        protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            // Status -2 only chooses the log line; the button goes back to the download label with
            // its progress kept, e.g. 300 of 1200 bytes leaves it at 25 percent.
            holder.updateNotDownloaded(-2, soFarBytes, totalBytes);
            AppUtils.logWithDefaultLevel(TAG, "状态: 暂停");
            FontDataManager.getInstance().removeHolder(task.getId());
        }

        @Override
        protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
            super.completed(task);
            AppUtils.logWithDefaultLevel(TAG, "状态: 下载完成");
            FontViewHolder holder = findHolder(task);
            if (holder == null) {
                return;
            }
            // The just-finished font gets the use label, shown as in use only when its id matches
            // selectedFontId; holder.state becomes 3, so the next tap installs.
            holder.showInUse(FontDataManager.getInstance().getFont(holder.fontIndex).getFontId() == selectedFontId);
            FontDataManager.getInstance().removeHolder(task.getId());
        }
    };

    /**
     * Only keeps the context and an inflater; rows are built lazily in getView, and the context is
     * also used for the dialogs and, in the recharge path, cast to BaseActivity.
     */
    public FontSettingAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Count and items come straight from the shared FontDataManager; the positions used here
        // are the same indexes later stored as fontIndex.
        return FontDataManager.getInstance().getCount();
    }

    @Override
    public Object getItem(int position) {
        return FontDataManager.getInstance().getFont(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, matching the fontIndex that holders use to look the
        // font up again.
        return position;
    }

    public void setSelectedFontId(int selectedFontId) {
        this.selectedFontId = selectedFontId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FontViewHolder holder;
        // A view is inflated only when none is offered for reuse; the shared click listener is
        // attached once per new view, and a reused view gets its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_setting_font, null);
            holder = new FontViewHolder(convertView);
            holder.actionButton.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            holder = (FontViewHolder) convertView.getTag();
        }

        final SettingFontModel model = FontDataManager.getInstance().getFont(position);
        final int state =FontDataManager.getInstance().getFontState(model);

        AppUtils.logWithDefaultLevel(TAG, model.getImage());
        final FontViewHolder imageHolder = holder;
        //监听图片加载完成后展示图片
        com.bumptech.glide.Glide.with(context).load(model.getImage()).asBitmap().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageHolder.image) {
            @Override
            public void onResourceReady(Bitmap resource,com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                setBitmap(resource,glideAnimation);
            }

            public void setBitmap(Bitmap resource,com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> anim) {
                imageHolder.image.setImageBitmap(resource);
            }
        });

        // Rebinds the holder to this row's task id and position before anything reads them; from
        // here on, callbacks for the previous font no longer match, and the button tag lets a
        // click find the current binding.
        holder.setDownloadIds(model.getTaskId(), position);
        holder.actionButton.setTag(holder);
        //显示文件大小
        if (FontDataManager.getInstance().isDownloaded(state)) {
            // INVISIBLE rather than GONE keeps the row layout the same for downloaded and
            // not-downloaded fonts.
            holder.sizeText.setVisibility(View.INVISIBLE);
        } else {
            holder.sizeText.setVisibility(View.VISIBLE);
        }
        holder.sizeText.setText(model.getFileLengthString());

        //显示价格
        bindPriceState(holder, model);

        //绑定holder用于更新进度
        FontDataManager.getInstance().putHolder(holder.downloadId, holder);

        //默认下载按钮显示为可点击
        holder.actionButton.setEnabled(true);

        // Until the manager is ready no state is drawn and the button stays disabled, so taps are
        // ignored.
        if (FontDataManager.getInstance().isReady()) {
            // Order matters: states 1, 6 and 2 are drawn as in progress before any file check;
            // next, a font whose file and temporary download file are both missing shows as not
            // downloaded whatever its state; only then do the downloaded, state 3 and remaining
            // cases apply.
            if (state == STATUS_QUEUED || state == 6 || state == STATUS_CONNECTED) {
                holder.updateDownloading(state, FontDataManager.getInstance().getSoFarBytes(model.getTaskId()),
                        FontDataManager.getInstance().getTotalBytes(model.getTaskId()));
            } else if (!new File(model.getPath()).exists() && (!new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getTempPath(model.getPath())).exists())) {
                holder.updateNotDownloaded(state, 0, 0);
            } else if (FontDataManager.getInstance().isDownloaded(state)) {
                holder.showInUse(FontDataManager.getInstance().getFont(holder.fontIndex).getFontId() == selectedFontId);
            } else if (state == STATUS_DOWNLOADING) {
                holder.updateDownloading(state, FontDataManager.getInstance().getSoFarBytes(model.getTaskId()),
                        FontDataManager.getInstance().getTotalBytes(model.getTaskId()));
            } else {
                // The remaining states show the download label with the stored byte counts, so the
                // progress of a partial file stays visible on the button.
                holder.updateNotDownloaded(state, FontDataManager.getInstance().getSoFarBytes(model.getTaskId()),
                        FontDataManager.getInstance().getTotalBytes(model.getTaskId()));
            }
        } else {

            AppUtils.logWithDefaultLevel(TAG, "状态: 加载中...");
            holder.actionButton.setEnabled(false);
        }
        return convertView;
    }

    /**
     * Deletes the font's file at model.getPath(), re-enables the button and returns the row to not
     * downloaded at 0 percent with holder.state 1. Called after a failed download while connected,
     * after a failed install, and before restarting a download whose manager state is -1.
     */
    private void resetFontFile(FontViewHolder holder) {
        new File(FontDataManager.getInstance().getFont(holder.fontIndex).getPath()).delete();
        holder.actionButton.setEnabled(true);
        holder.updateNotDownloaded(0, 0, 0);
    }

    /**
     * The popup is created once and reused; every call overwrites its mode, price, traffic amount
     * and result listener, so only the latest caller's listener receives the result. Mode 1 is
     * used before a paid download and mode 2 after the purchase request returns code 141.
     */
    public void showDownloadPopup(FontDownloadPopup.ResultListener listener, int tadouPrice, int triggerAction, String fileSize) {
        if (downloadPopup == null) {
            downloadPopup = new FontDownloadPopup(context);
        }
        downloadPopup.setMode(triggerAction);
        downloadPopup.showPrice(tadouPrice);
        downloadPopup.setTrafficAmount(fileSize);
        downloadPopup.setResultListener(listener);
        downloadPopup.showDialog();
        EventTracker.track("reader_menu_type_changetype_download_popup");
    }

    private void confirmMobileDownload(final DownloadFileServer.NetworkCallback networkCallback, String fileSize) {
        // Network type 1 runs the callback at once; every other type asks first, naming the file
        // size in the message.
        if (AppUtils.getNetworkInfo().getType() == 1) {
            networkCallback.onNetworkReady();
        } else {
            if (messageDialog == null) {
                messageDialog = new MessageDialog(context);
            }
            // The reused dialog gets fresh button handlers on each call, so confirming runs the
            // callback from the most recent tap.
            messageDialog.setPositiveButton("继续下载", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networkCallback.onNetworkReady();
                    messageDialog.dismiss();
                }
            });

            messageDialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.setTitle("提示");
            messageDialog.setMessage("您当前数据网络流量，下载字体会消耗" + fileSize + "流量，是否继续下载？");
            messageDialog.show();
        }
    }

    /**
     * Picks the price views from getIsCharged: 0 and any unlisted value show nothing, 2 shows only
     * the free-limit icon, 4 shows the full price with tadouText, and 3 shows the sale price
     * beside the struck-through full price with a sale icon. Every branch sets all four views,
     * which a reused row needs so none of the previous font's price remains.
     */
    public void bindPriceState(FontViewHolder holder, SettingFontModel model) {
        String priceText = String.valueOf(model.getPrice());
        String saleText = String.valueOf(model.getSale());
        int isCherage = model.getIsCharged();
        switch (isCherage) {
            case 0:
            default:
                holder.priceText.setText("");
                holder.salePriceText.setText("");
                holder.statusIcon.setVisibility(View.GONE);
                holder.tadouText.setVisibility(View.GONE);
                break;
            case 2:
                holder.priceText.setText("");
                holder.salePriceText.setText("");
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.setting_font_free_limit);
                holder.tadouText.setVisibility(View.GONE);
                break;
            case 4:
                holder.priceText.setText(priceText);
                holder.salePriceText.setText("");
                holder.statusIcon.setVisibility(View.GONE);
                holder.tadouText.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Example: price 30 and sale 20 put "20" in priceText and a struck-through "30" in
                // salePriceText; the span covers the whole string.
                holder.priceText.setText(saleText);
                SpannableString salePriceText = new SpannableString(priceText);
                salePriceText.setSpan(new StrikethroughSpan(), 0, priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.salePriceText.setText(salePriceText);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.setting_font_sale);
                holder.tadouText.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setListener(FontActionListener listener) {
        this.listener = listener;
    }

    /**
     * Caches one row's views together with the binding and progress that ItemClickListener reads
     * on a tap; each update method draws the button and sets state in one step, so holder.state
     * follows the last mode drawn.
     */
    public static class FontViewHolder {
        private ImageView image;
        private TextView sizeText;
        private TextView priceText;
        private TextView salePriceText;
        private TextView tadouText;
        private ImageView statusIcon;
        private ProgressButton actionButton;
        private View itemView;
        /**
         * Task id of the bound font, compared with each callback's task id to reject stale
         * callbacks and used as the key in the manager's holder map.
         */
        int downloadId;
        /**
         * List position of the bound font, used to fetch its model back from FontDataManager.
         */
        int fontIndex;
        // 1 = not downloaded, 2 = downloading, 3 = downloaded
        int state;
        /**
         * Last total and fraction (0 to 1) recorded; the click handler compares them with
         * FILE_SIZE_LIMIT and the pause cutoff.
         */
        float totalBytes;
        float progress;

        public FontViewHolder(View view) {
            itemView = view;
            bindViews();
        }

        private View findView(int id) {
            return itemView.findViewById(id);
        }

        public void setDownloadIds(int taskId, int fontIndex) {
            downloadId = taskId;
            this.fontIndex = fontIndex;
        }

        /**
         * Fills the button to 100 and shows the use label; the same flag picks the label and is
         * passed as setUsingState's first argument.
         */
        public void showInUse(boolean selected) {
            actionButton.setProgress(100);
            AppUtils.logWithDefaultLevel(TAG, "状态: 下载完成");
            actionButton.setUsingState(selected, selected ? STATUS_USING : STATUS_USED);
            state = STATUS_DOWNLOADING;
        }

        public void updateNotDownloaded(int status, long sofar, long total) {
            AppUtils.logWithDefaultLevel(TAG, "updateNotDownloaded status:" + status + ",sofar:" + sofar + ",total:"
                    + total);
            // Progress is kept only when both counts are positive, e.g. 300 of 1200 gives 0.25 and
            // a 25 percent button; otherwise the button is drawn at 0 while progress and
            // totalBytes keep their earlier values.
            if (sofar > 0 && total > 0) {
                progress = sofar / (float) total;
                totalBytes = total;
                actionButton.setProgress((int) (progress * 100));
            } else {
                actionButton.setProgress(0);
            }

            // The status code only chooses a log message; every path ends with the same download
            // label.
            switch (status) {

                case -2:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 暂停");
                    break;
                case -1:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 出错");
                    break;
                default:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 未下载");
                    break;
            }
            actionButton.setProgressText(DOWNLOAD_TEXT);
            state = STATUS_QUEUED;
        }

        public void updateDownloading(int status, long sofar, long total) {
            AppUtils.logWithDefaultLevel(TAG, "updateDownloading status:" + status + ",sofar:" + sofar + ",total:" + total);
            // Float fraction, truncated to a whole percent for the button: 999 of 1000 bytes gives
            // 0.999 and a 99 percent bar.
            progress = sofar / (float) total;
            totalBytes = total;
            actionButton.setProgress((int) (progress * 100));

            switch (status) {

                case STATUS_QUEUED:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 队列中");
                    break;
                case 6:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 开始下载");
                    break;
                case STATUS_CONNECTED:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 已连接上");
                    break;
                case STATUS_DOWNLOADING:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 下载中...");
                    break;
                default:
                    AppUtils.logWithDefaultLevel(TAG, "状态: 正在下载");
                    break;
            }
            state = STATUS_CONNECTED;
        }

        private void bindViews() {
            image = (ImageView) findView(R.id.task_image);
            sizeText = (TextView) findView(R.id.task_size);
            priceText = (TextView) findView(R.id.price);
            salePriceText = (TextView) findView(R.id.sale);
            tadouText = (TextView) findView(R.id.task_tadou);
            statusIcon = (ImageView) findView(R.id.status);
            actionButton = (ProgressButton) findView(R.id.task_action_btn);
        }
    }

    /**
     * Told about a finished install by installFont, always onFontSelected first, with isSystemFont
     * false, and then onFontInstalled with the hash file name and display name.
     */
    public interface FontActionListener {
        void onFontInstalled(String hashName, String fontName);

        void onFontSelected(boolean isSystemFont, int fontId);
    }

    /**
     * A static class that holds the adapter explicitly, so it can reach the adapter's dialogs,
     * listener, context and downloadListener.
     */
    private static class ItemClickListener implements View.OnClickListener {
        final FontSettingAdapter adapter;

        ItemClickListener(FontSettingAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            // Buttons on rows not yet bound by getView carry no tag and are ignored.
            if (view.getTag() == null) {
                return;
            }
            final FontViewHolder holder = (FontViewHolder) view.getTag();
            final SettingFontModel model = FontDataManager.getInstance().getFont(holder.fontIndex);
            final int userOption = model.getIsCharged();
            // The action follows holder.state: 2 pauses, 1 starts a download after the price or
            // network prompt, 3 installs, and any other value does nothing.
            if (holder.state == STATUS_CONNECTED) {
                // a download that is almost finished is not paused any more
                float threshold = holder.totalBytes < FILE_SIZE_LIMIT ? 0.96F : 0.98F;
                // Example: a 4 MiB font uses 0.96, so a tap at 0.97 does nothing; a 6 MiB font
                // uses 0.98, so a tap at 0.97 pauses it.
                if (holder.progress < threshold) {
                    FileDownloader.getImpl().pause(holder.downloadId);
                }
            } else if (holder.state == STATUS_QUEUED) {
                if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    // Price types 3 and 4 go through the price popup with the sale or the full
                    // price, and only popup result 2 continues; every other type goes straight to
                    // the mobile-data check with price 0.
                    if (userOption == 3 || userOption == 4) {
                        final int sale = userOption == 3 ? model.getSale() : model.getPrice();
                        adapter.showDownloadPopup(new FontDownloadPopup.ResultListener() {
                            @Override
                            public void onResult(int result) {
                                if (result == 2) {
                                    checkFontAndDownload(holder, sale, model.getFileLengthString());
                                }
                            }
                        }, sale, 1, model.getFileLengthString());
                    } else {
                        final String fileSize = model.getFileLengthString();
                        final DownloadFileServer.NetworkCallback callback = new DownloadFileServer.NetworkCallback() {
                            @Override
                            public void onNetworkReady() {
                                checkFontAndDownload(holder, 0, model.getFileLengthString());
                            }
                        };
                        adapter.confirmMobileDownload(callback, fileSize);
                    }
                } else {
                    AppUtils.showToast("网络异常，请检查网络。", true);
                }
            } else if (holder.state == STATUS_DOWNLOADING) {
                installFont(holder, model);
            }
        }

        void startDownload(FontViewHolder holder) {
            EventTracker.track("reader_menu_type_changetype_download");
            SettingFontModel model = FontDataManager.getInstance().getFont(holder.fontIndex);
            AppUtils.logWithDefaultLevel(TAG, model.getUrl());
            // The task writes to model.getPath(), the same file getView checks, reports through
            // the shared downloadListener, and is limited to at most 100 progress callbacks.
            com.liulishuo.filedownloader.BaseDownloadTask task = FileDownloader.getImpl().create(model.getUrl()).setPath(model.getPath())
                    .setCallbackProgressTimes(100).setListener(adapter.downloadListener);
            // The task and holder are registered before start(), so the manager knows both before
            // the first callback can arrive.
            FontDataManager.getInstance().registerTask(task);
            FontDataManager.getInstance().putHolder(holder.downloadId, holder);
            task.start();
        }

        private void installFont(FontViewHolder holder, SettingFontModel model) {
            try {
                // An existing .ttf in the font directory is reused without copying; otherwise the
                // downloaded file is first copied there under the hash name, and the listener
                // hears of it only after the copy succeeds.
                if (FileUtil.exists(AppPaths.getFontDir() + model.getHashFontName() + ".ttf")) {
                    if (adapter.listener != null) {
                        adapter.listener.onFontSelected(false, model.getFontId());
                        adapter.listener.onFontInstalled(model.getHashFontName(), model.getName());
                    }
                } else {
                    FileUtil.copyFile(model.getPath(), AppPaths.getFontDir(), model.getHashFontName() + ".ttf");

                    if (adapter.listener != null) {
                        adapter.listener.onFontSelected(false, model.getFontId());
                        adapter.listener.onFontInstalled(model.getHashFontName(), model.getName());
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a failed copy, deletes the downloaded file and returns the
                // row to not downloaded, so the font can be fetched again.
                e.printStackTrace();
                adapter.resetFontFile(holder);
            }
        }

        void checkFontAndDownload(final FontViewHolder holder, final int price, final String fileSize) {
            final SettingFontModel model = FontDataManager.getInstance().getFont(holder.fontIndex);
            int state = FontDataManager.getInstance().getFontState(model);
            // Manager states -2 and -1 skip the purchase request, and -1 also deletes the current
            // file first; any other state calls buyFont, and the download starts only after that
            // succeeds.
            if (state == -2) {
                startDownload(holder);
            } else if (state == -1) {
                adapter.resetFontFile(holder);
                startDownload(holder);
            } else {
                new SessionDialogHelper()
                        .buildRequest((BaseBeen) null).create(FontService.class).buyFont(String.valueOf(model.getFontId()))
                        .enqueue(new ApiCallback<SettingFontListBean>() {
                            @Override
                            public void onSuccess(RetrofitResult<SettingFontListBean> retrofitResult) {
                                if (!model.isFree()) {
                                    AppUtils.showToast("购买成功", false);
                                }
                                // Marking the cached model as free makes this row's next
                                // bindPriceState show no price, and later taps skip the price
                                // popup.
                                FontDataManager.getInstance().getFont(holder.fontIndex)
                                        .setIsCharged(0);
                                startDownload(holder);
                            }

                            @Override
                            public void onError(Throwable throwable, Response<RetrofitResult<SettingFontListBean>> response) {
                                // A failure with no response or body shows nothing. Code 141
                                // reopens the popup in mode 2 with the same price; other codes
                                // show the server's message.
                                if (response != null && response.body() != null) {
                                    if (response.body().getCode() == 141) {
                                        adapter.showDownloadPopup(new FontDownloadPopup.ResultListener() {
                                            @Override
                                            public void onResult(int result) {
                                                // Result 3 starts the recharge screen by casting
                                                // adapter.context to BaseActivity, so this path
                                                // needs the adapter to have been built with such an
                                                // activity.
                                                if (result == 3) {

                                                    String url = AppUtils.getBaseAddress() + "/android/recharge_type/";
                                                    ((BaseActivity) adapter.context).startActivity(new Intent(adapter.context, RechargeMainActivity.class));
                                                }
                                            }
                                        }, price, 2, fileSize);
                                    } else {
                                        AppUtils.showToast(response.body().getMessage(), true);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Does nothing when no popup was ever created; otherwise closes it through dismissAll.
     */
    public void dismissPopup() {
        if (downloadPopup != null) {
            downloadPopup.dismissAll();
        }
    }
}
