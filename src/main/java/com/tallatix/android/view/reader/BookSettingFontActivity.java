/*
 * Lists downloadable reader fonts under a fixed system-font header row and records which font is
 * in use. onCreate sets up FileDownloader and gives FontDataManager a weak reference to this
 * activity. initData reads the current font index from preferences, and initViews wires the
 * adapter, pull-to-refresh and status view before the first load. The CategoryListCallback methods
 * onLoadSuccess and onLoadError store the fetched list in FontDataManager and redraw the adapter
 * on the UI thread. Font choices arrive through onFontInstalled and onFontSelected, and onPause
 * compares selectedFontIndex with originalFontIndex to make the reader reload when the font
 * changed outside the isFromMyBookActivity case.
 */
package com.tallatix.android.view.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.tallatix.android.common.font.FontDataManager;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FontUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.json.SettingFontListBean;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.callback.CategoryListCallback;
import com.tallatix.android.view.customControls.ProgressButton;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.android.view.reader.font.FontListLoader;
import com.tallatix.android.view.reader.view.adapter.FontSettingAdapter;
import com.tallatix.xiangcunread.R;

import java.lang.ref.WeakReference;

public class BookSettingFontActivity extends BaseActivity implements View.OnClickListener,
        CategoryListCallback, TDStatusView.StatusClickListener, PtrHandler, FontSettingAdapter.FontActionListener {

    private TDStatusView statusView;
    private PtrClassicFrameLayout refreshLayout;
    private ListView fontListView;

    private BookActivity bookActivity;
    private FontListLoader fontLoader;
    private FontSettingAdapter fontAdapter;
    private MessageDialog loadingDialog;
    private boolean isFromMyBook;
    private boolean isDayModel;
    private View maskView;
    private View headerView;
    private ProgressButton downloadButton;
    /**
     * True when the stored font id maps to index -1, which is the system font; it decides the
     * header button's first label.
     */
    private boolean isCurrentFont;
    /**
     * Index of the chosen font, or -1 for the system font; the adapter is kept in step with it.
     */
    private int selectedFontIndex = -1;
    /**
     * Index at open time, compared in onPause to detect a change.
     */
    private int originalFontIndex;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setComeFromFullscreenTheme();
        setContentView(R.layout.activity_book_setting_font);
        // Sets up the FileDownloader library with this context before any font download can start.
        FileDownloader.setup(this);
        // A weak reference lets the manager reach this activity without keeping it alive;
        // onDestroy calls release on the manager.
        FontDataManager.getInstance().setActivity(new WeakReference<>(this));
        initData();
        initViews();
    }

    private void initData() {
        bookActivity = BookActivity.getInstance();
        isFromMyBook = getIntent().getBooleanExtra("isFromMyBookActivity", false);
        if (isFromMyBook) {
            // Without a reader, day mode comes from the intent extra; otherwise it is the opposite
            // of the reader's night mode.
            isDayModel = getIntent().getBooleanExtra("isDayModel", false);
        } else {
            isDayModel = !bookActivity.getSettings().isNightMode();
        }
        selectedFontIndex = FontUtils.getFontIndex(PrefUtil.getFontId());
        originalFontIndex = selectedFontIndex;
        isCurrentFont = originalFontIndex == -1;
    }

    private void initViews() {
        maskView = findViewById(R.id.mask);
        statusView = (TDStatusView) findViewById(R.id.status_view);
        fontListView = (ListView) findViewById(R.id.font_list_view);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pull_to_refresh_layout);

        fontLoader = new FontListLoader(this);
        fontAdapter = new FontSettingAdapter(this);

        // The adapter learns the selection before the list is bound, so the first draw already
        // marks it.
        fontAdapter.setSelectedFontId(selectedFontIndex);
        // The header is added before setAdapter, which ListView required for headers on older
        // Android versions.
        addHeaderView();
        fontListView.setAdapter(fontAdapter);
        refreshLayout.setPtrHandler(this);
        statusView.setOnStatusClickListener(this);
        fontAdapter.setListener(this);
        // Status 48 stays shown until the first load result replaces it.
        statusView.setStatus(48);
        loadFontList(true);
    }

    private void addHeaderView() {
        headerView = View.inflate(this, R.layout.item_setting_font, null);
        ImageView taskImage = (ImageView) headerView.findViewById(R.id.task_image);
        downloadButton = (ProgressButton) headerView.findViewById(R.id.task_action_btn);
        downloadButton.setUsingState(isCurrentFont, isCurrentFont ? "使用中" : "使用");
        // Glide decodes the system font preview drawable as a bitmap and sets it on the header
        // image.
        Glide.with(this)
                .load(Integer.valueOf(R.drawable.system_font_version2))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        taskImage.setImageBitmap(resource);
                    }
                });
        fontListView.addHeaderView(headerView);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the system font is not already in use: it stores the "default" id
                // and marks index -1 as selected.
                if (!downloadButton.isUsing()) {
                    onFontInstalled("default", getString(R.string.system_font));
                    onFontSelected(true, -1);
                }
            }
        });
    }

    public void refreshAdapter() {
        if (fontAdapter != null) {
            // The notify is posted to the UI thread, and the adapter is checked again inside
            // because onDestroy sets it to null before a posted run may execute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fontAdapter != null) {
                        fontAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void loadFontList(boolean refreshDlg) {

        // Online, the loader fetches the list. Offline, an existing list stays visible (with the
        // retry dialog only when refreshDlg is true), an empty list shows status 32, and the pull
        // spinner is always stopped.
        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
            fontLoader.load();
        } else {
            if (fontAdapter.getCount() > 0) {
                statusView.setVisibility(View.GONE);
                if (refreshDlg)
                    showRefreshDialog();
            } else {
                statusView.setStatus(32);
            }
            // 没有数据
            refreshLayout.refreshComplete();
        }
    }

    private void showRefreshDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MessageDialog(this);
        }
        // Listeners are rebound each time because the dialog instance is reused across calls.
        loadingDialog.setPositiveButton("刷新", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // The retry waits 500 ms after dismissing, posted on the status view.
                statusView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFontList(true);
                    }
                }, 500L);
            }
        });
        loadingDialog.setNegativeButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
            }
        });
        loadingDialog.setTitle("提示");
        loadingDialog.setMessage("网络异常，请检查网络后刷新");
        loadingDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the reader path reacts to a font change here; the reader reloads its settings and
        // redraws the page.
        if (!isFromMyBook && originalFontIndex != selectedFontIndex) {
            bookActivity.reloadSettings();
            bookActivity.refreshPage(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the manager and closes the adapter's popup before the adapter reference is
        // cleared.
        FontDataManager.getInstance().release();
        fontAdapter.dismissPopup();
        fontAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventTracker.track("reader_menu_type_changetype_return");
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A pull starts only when the list is scrolled to its top.
        return PtrHelper.checkContentCanBePulledDown(frame, fontListView, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A pull-to-refresh never opens the offline dialog.
        loadFontList(false);
    }

    @Override
    public void onLoadMoreSuccess(Object data) {
        refreshLayout.refreshComplete();
    }

    @Override
    public void onLoadSuccess(Object succeededData) {
        refreshLayout.refreshComplete();
        // Any other result type only ends the refresh spinner.
        if (succeededData instanceof SettingFontListBean) {
            SettingFontListBean fontListBean = (SettingFontListBean) succeededData;
            FontDataManager.getInstance().setFontList(fontListBean.getFontList());
            refreshAdapter();
            statusView.setVisibility(View.GONE);
        }
    }

    /****
     * 加载错误回调
     */
    @Override
    public void onLoadError(int nErrorCode) {
        refreshLayout.refreshComplete();
        // A list that is already shown stays visible; status 32 appears only when nothing was
        // loaded.
        if (fontAdapter != null && fontAdapter.getCount() > 0) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setStatus(32);
        }
    }

    @Override
    public void onStatusClick(int statusCode, boolean bButtonClick) {
        // Only status 32 leads to a retry, and only when the network is connected.
        if (statusCode == 32) {
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                loadFontList(false);
            } else {
                AppUtils.showToast("网络异常，请检查网络！", false);
            }
        }
    }

    @Override
    public void onFontInstalled(String uuid, String fontName) {
        // Stores the font's id and name; the header passes "default" with the system font name.
        PrefUtil.setFontId(uuid);
        PrefUtil.setFontName(fontName);
        AppUtils.showToast("字体切换成功", false);
        EventTracker.track("reader_menu_type_changetype_use");
    }

    @Override
    public void onFontSelected(boolean isSystemFont, int fontId) {
        // The system font uses index -1 and marks the header as in use. Any other font stores its
        // index, fills the header button's progress to 100 and sets its label back to "使用".
        if (isSystemFont) {
            fontAdapter.setSelectedFontId(-1);
            selectedFontIndex = -1;
            downloadButton.setUsingState(true, "使用中");
        } else {
            selectedFontIndex = fontId;
            fontAdapter.setSelectedFontId(fontId);
            downloadButton.setProgress(100);
            downloadButton.setUsingState(false, "使用");
        }
        refreshAdapter();
    }
}
