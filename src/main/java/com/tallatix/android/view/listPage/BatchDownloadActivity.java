/*
 * Shows one book's chapters for batch download, lets the user pick chapters, prices the pick, buys
 * it and hands the chosen chapters to DownloadServer. loadChapterList fetches the list, prices and
 * balances, and ChapterLoadTask works out each chapter's local download state off the main thread,
 * splits the list into groups of twenty and builds BatchDownloadAdapter. The adapter reports
 * selection changes back through messageHandler, and those messages drive updateCheckedSummary and
 * updateActionMode, which set purchaseType. onClick dispatches on purchaseType to a free download,
 * a purchase or a recharge. A rejected payment reloads the list with priceChanged set, so onLoaded
 * marks the rejected chapters again and posts MSG_REFRESH_PRICE with the server's prices, while
 * EventBus events feed finished downloads and recharges back into the adapter and the balances.
 */
package com.tallatix.android.view.listPage;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.CompletableOnSubscribe;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.UserAccount;
import com.tallatix.android.model.json.BatchDownloadCheckPay;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.result.BatchDownloadListResult;
import com.tallatix.android.model.json.result.BatchDownloadListResultDiscounts;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;
import com.tallatix.android.model.json.result.CheckPayResult;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.BatchDownloadService;
import com.tallatix.android.service.DownloadServer;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.dialog.BuyDialog;
import com.tallatix.android.view.dialog.LoadingDialog;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.android.view.customControls.TDButton;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.listPage.adapter.BatchDownloadAdapter;
import com.tallatix.android.view.reader.cache.DirectoryCacheLoader;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;

/**
 * Listens to its own views: the commit button, the first-charge text and the toolbar menu share
 * onClick, and the chapter list reports scrolling and group expand or collapse so that position
 * and open groups survive a reload.
 */
@SuppressLint({"NewApi"})
public class BatchDownloadActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    // Message codes for messageHandler.
    public static final int MSG_UPDATE_SELECTION = 1001;
    // Carries the adapter's all-selected flag as a Boolean in obj; only the menu text follows it,
    // and the adapter is not touched again.
    public static final int MSG_SELECT_ALL_STATE = 1004;
    // Posted by ChapterLoadTask.onLoaded only after a reload caused by a price mismatch, and its
    // handling reads checkPayResult, so that field must be set first.
    public static final int MSG_REFRESH_PRICE = 1005;
    private static final String TAG = "tadu:BatchDownloadActivity";
    private String bookId;
    private String domain;
    private BookInfo bookInfo;
    // The two balances are shown separately but summed whenever affordability is decided, so a
    // price can be covered by any mix of the two.
    private int tadouBalance;
    private int taquanBalance;
    private View bottomLayout;
    private View firstChargeView;
    private Dialog wifiDialog = null;
    private boolean isActivity;
    // Price last passed to updatePriceText as the discounted amount; purchaseSelectedChapters
    // sends it to the server as the payment, so the price on screen is the price paid.
    private int paymentPrice;
    // Button mode written by updateButtonForMode: -1 nothing selected, 1 free, 3 buy, 4 recharge;
    // onClick dispatches the commit on it.
    private int purchaseType;
    // Greater than zero switches to whole-book pricing: summary, affordability and price text use
    // wholePrice, onlyWholePrice or vipPrice instead of per-chapter sums, and the purchase goes
    // through UserService.
    private int isOnlyWhole;
    // With vipPrice above zero the whole-book price shown is vipPrice against wholePrice;
    // otherwise it is wholePrice against onlyWholePrice.
    private int wholePrice;
    private int onlyWholePrice;
    private int vipPrice;
    // Stored from the list response; nothing else reads it here.
    private Integer userStatus;

    // True while the no-wifi dialog is open and no button has been chosen; the dismiss listener
    // reads it to decide whether to start a wifi-only download.
    private boolean waitingWifiConfirm;
    private ExpandableListView chapterList;
    private BatchDownloadAdapter chapterAdapter = null;
    private NetworkChangeReceiver networkReceiver = null;
    private ChapterDao chapterDatabase;
    // Chapters split into consecutive groups of at most twenty, passed to the adapter as its group
    // list.
    private List<List<BatchDownloadListResultInfo>> chapterGroups = null;
    // Latest selection reported by the adapter; sorted in place before any request is built from
    // it.
    private List<BatchDownloadListResultInfo> selectedChapters = null;
    // Snapshot of selectedChapters taken at commit; startDownload and its background task read
    // this list, not the live selection.
    private List<BatchDownloadListResultInfo> downloadChapters = null;
    // Discount tiers from the server; getDiscountPercent sorts them in place by chapter count on
    // each call.
    private List<BatchDownloadListResultDiscounts> discounts = null;
    // Group positions that are open right now, replayed by expandSelectedGroups after a price
    // reload.
    private HashSet<Integer> expandedGroups = new HashSet();
    // First visible item and its top offset, written by onScroll and restored by
    // restoreScrollPosition.
    private int savedFirstVisible;
    private int savedTopOffset;
    // Server pricing returned with a mismatch error; MSG_REFRESH_PRICE reads its sum, discounted
    // amount and discount value.
    private CheckPayResult checkPayResult;
    // Chapter numbers of the purchase the server rejected, marked again once the reload finishes.
    private Set<Integer> pendingChapterNums = null;
    private BuyDialog paymentDialog;
    private LoadingDialog loadingDialog;
    // Set by onPriceMismatch and cleared at the end of ChapterLoadTask.onLoaded; while set, the
    // purchase callback leaves the loading dialog up.
    private boolean priceChanged;
    private TDButton commitButton;
    private TextView priceText;
    private TextView discountText;
    private TextView checkedCountText;
    private TextView checkedCountHint;
    private TextView balanceText;
    private TextView toolbarMenu;
    private TextView wifiAlertText;
    private TextView firstChargeText;
    private TDToolbarView toolbarView;
    private TDStatusView statusView;
    private ProgressBar toolbarProgress;
    // Local copy of the select-all state; it decides the menu text and which adapter call a menu
    // tap makes.
    private boolean allSelected = false;
    // Receives selection updates from BatchDownloadAdapter (MSG_UPDATE_SELECTION,
    // MSG_SELECT_ALL_STATE) and the post-reload price refresh (MSG_REFRESH_PRICE).
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SELECTION:
                    // For MSG_UPDATE_SELECTION, arg1 is the checked count, arg2 the price type (1
                    // means free) and obj the selected chapter list.
                    int priceType = msg.arg2;
                    int checkedCount = msg.arg1;
                    AppUtils.logWithDefaultLevel("tadu:BatchDownloadActivity", "当前选中数量：" + checkedCount);
                    BatchDownloadActivity.this.selectedChapters = (List) msg.obj;
                    BatchDownloadActivity.this.updateCheckedSummary(priceType, checkedCount);
                    break;
                case MSG_SELECT_ALL_STATE:
                    BatchDownloadActivity.this.allSelected = (Boolean) msg.obj;
                    BatchDownloadActivity.this.updateSelectAllState(false);
                    break;
                case MSG_REFRESH_PRICE:
                    // a zero sum from the server means the selection is free
                    int payType = checkPayResult.getSum() == 0 ? 1 : -1;
                    // Affordability here compares the summed balances with vipPrice or wholePrice
                    // in whole-book mode, and with the server's discounted amount otherwise, using
                    // a strict greater-than.
                    if (isOnlyWhole > 0) {
                        if (vipPrice > 0) {
                            updateActionMode(payType, selectedChapters.size(), tadouBalance + taquanBalance > vipPrice);
                        } else {
                            updateActionMode(payType, selectedChapters.size(), tadouBalance + taquanBalance > wholePrice);
                        }
                    } else {
                        updateActionMode(payType, selectedChapters.size(), tadouBalance + taquanBalance > checkPayResult.getDiscountTadou());
                    }

                    // These calls set the price text from server values, so paymentPrice becomes
                    // the server's discounted amount, or the whole-book price, for the next
                    // purchase.
                    if (isOnlyWhole > 0) {
                        if (vipPrice > 0) {
                            updatePriceText(wholePrice, vipPrice, wholePrice > vipPrice ? 1 : -1);
                        } else {
                            updatePriceText(onlyWholePrice, wholePrice, onlyWholePrice > wholePrice ? 1 : -1);
                        }
                    } else {
                        updatePriceText(checkPayResult.getSum(), checkPayResult.getDiscountTadou(), checkPayResult.getDiscountValue());
                    }

                    // The reload built a fresh adapter, so the groups the user had open are
                    // reopened and the list scrolls back to the saved row; this is the last case,
                    // so no break is needed.
                    BatchDownloadActivity.this.expandSelectedGroups();
                    BatchDownloadActivity.this.restoreScrollPosition();
            }

            super.handleMessage(msg);
        }
    };
    // Result of a whole-book purchase started by UserService.downloadBookCover.
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is the ResponseInfo that UserService.downloadBookCover posts when the whole-book
            // purchase returns.
            ResponseInfo<?> result = (ResponseInfo) msg.obj;
            switch (result.getStatus()) {
                // Status 100 marks every chapter purchased, starts the download and refreshes the
                // balance; 141 only refreshes the balance; any other status shows the server's
                // message.
                case 100:
                    BatchDownloadActivity.this.chapterAdapter.markAllPurchased();
                    BatchDownloadActivity.this.chapterAdapter.notifyDataSetChanged();
                    BatchDownloadActivity.this.checkNetworkAndDownload(false);
                    BatchDownloadActivity.this.refreshBalance();
                    AppUtils.showToast("购买成功", false);
                    break;
                case 141:
                    AppUtils.showToast("余额不足，更新余额。", false);
                    BatchDownloadActivity.this.refreshBalance();
                    break;
                default:
                    AppUtils.showToast(result.getMessage(), false);
            }

            super.handleMessage(msg);
        }
    };

    // Registers with EventBus before the views exist so download and recharge events are caught,
    // and onDestroy unregisters. The book id comes from the launching intent and is used by every
    // request and file path here.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        this.setComeFromFullscreenTheme();
        this.setContentView(R.layout.batchdownload_layout);
        Intent intent = this.getIntent();
        if (intent != null) {
            this.bookId = intent.getStringExtra("bookId");
        }

        this.initViews();
        this.chapterDatabase = new ChapterDao();
    }

    // Binds the views and listeners, then starts the first load with the status view shown; the
    // menu text set here is replaced by updateSelectAllState once selection begins.
    private void initViews() {
        this.toolbarView = (TDToolbarView) this.findViewById(R.id.toolbar);
        this.statusView = (TDStatusView) this.findViewById(R.id.status_view);
        this.toolbarMenu = (TextView) this.findViewById(R.id.toolbar_menu);
        this.toolbarProgress = (ProgressBar) this.findViewById(R.id.toolbar_progress);
        this.wifiAlertText = (TextView) this.findViewById(R.id.tv_wifi_alert);
        this.commitButton = (TDButton) this.findViewById(R.id.tv_commit);
        this.checkedCountText = (TextView) this.findViewById(R.id.tv_checked_count);
        this.checkedCountHint = (TextView) this.findViewById(R.id.tv_checked_count_hint);
        this.priceText = (TextView) this.findViewById(R.id.tv_price);
        this.discountText = (TextView) this.findViewById(R.id.tv_discount);
        this.balanceText = (TextView) this.findViewById(R.id.tv_balance);
        this.bottomLayout = this.findViewById(R.id.batchdownload_bottom_rl);
        this.chapterList = (ExpandableListView) this.findViewById(R.id.batchdownload_elv);
        this.firstChargeView = this.findViewById(R.id.batchdownload_bottom_firstcharge);
        this.firstChargeText = (TextView) this.findViewById(R.id.batchdownload_firstcharge_tv);
        this.toolbarMenu.setText("全选");
        this.commitButton.setOnClickListener(this);
        this.firstChargeText.setOnClickListener(this);
        this.chapterList.setOnGroupExpandListener(this);
        this.chapterList.setOnGroupCollapseListener(this);
        this.chapterList.setOnScrollListener(this);
        // Retry taps on the status view arrive in onStatusAction.
        this.statusView.setOnStatusClickListener(this::onStatusAction);
        this.loadChapterList(true);
    }

    // Only action 32 is handled. It is the same value the list load sets on failure, and it
    // reloads the list when the network is up or shows a toast otherwise.
    private void onStatusAction(int action, boolean show) {
        if (action == 32) {
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                this.loadChapterList(true);
            } else {
                AppUtils.showToast("网络异常，请检查网络！", false);
            }
        }

    }

    // Creates the receiver once and reuses it. The filter takes only connectivity changes at
    // Integer.MAX_VALUE priority, onPause unregisters it, and onResume or ChapterLoadTask.onLoaded
    // registers it again.
    private void registerNetworkReceiver() {
        if (this.networkReceiver == null) {
            this.networkReceiver = new NetworkChangeReceiver();
        }

        IntentFilter f = new IntentFilter();
        f.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        f.setPriority(2147483647);
        this.registerReceiver(this.networkReceiver, f);
    }

    // Shows the toolbar spinner while the adapter reports a download in progress and returns that
    // state; with no adapter yet it returns false and leaves the spinner as it is.
    private boolean updateProgressVisibility() {
        if (this.chapterAdapter == null) {
            return false;
        } else {
            if (this.chapterAdapter.isDownloading()) {
                this.toolbarProgress.setVisibility(View.VISIBLE);
                return true;
            } else {
                this.toolbarProgress.setVisibility(View.INVISIBLE);
                return false;
            }
        }
    }

    // Called with the connected state: true hides the network alert, and false hides the spinner
    // and shows the alert.
    private void setNetworkAlertVisible(boolean visible) {
        if (visible) {
            this.wifiAlertText.setVisibility(View.GONE);
        } else {
            this.toolbarProgress.setVisibility(View.INVISIBLE);
            this.wifiAlertText.setVisibility(View.VISIBLE);
        }

    }

    // byButton is true only for a menu tap, which also tracks the event and applies select-all or
    // unselect-all to the adapter; when the adapter reports the state itself, only the menu text
    // is updated.
    private void updateSelectAllState(boolean byButton) {
        if (this.allSelected) {
            if (byButton) {
                EventTracker.track("bookdetail_BatchDownload_SelectAll");
                this.chapterAdapter.selectAll();
            }

            this.toolbarMenu.setText(R.string.cancel_all_selected);
        } else {
            if (byButton) {
                EventTracker.track("bookdetail_BatchDownload_CancelSelectAll");
                this.chapterAdapter.unselectAll();
            }

            this.toolbarMenu.setText(R.string.select_all);
        }

    }

    // The menu stays tappable only while some chapter is not downloaded yet; otherwise its
    // listener is removed and its colour dimmed.
    private void updateMenuEnabled() {
        if (this.chapterAdapter.hasUndownloaded()) {
            this.toolbarMenu.setTextColor(ContextCompat.getColor(ApplicationData.instance, R.color.comm_toolbar_menu_color));
            this.toolbarMenu.setOnClickListener(this);
        } else {
            this.toolbarMenu.setTextColor(ContextCompat.getColor(ApplicationData.instance, R.color.comm_toolbar_menu_disable_color));
            this.toolbarMenu.setOnClickListener(null);
        }

    }

    // current goes to tadouBalance and past to taquanBalance; every caller passes tadou first.
    private void setBalance(int current, int past) {
        this.taquanBalance = past;
        this.tadouBalance = current;
    }

    // download picks the dialog's tip text. Closing the dialog without a button while
    // waitingWifiConfirm is still true starts a wifi-only download. The left button clears the
    // flag first, so nothing starts. The right button starts an unrestricted download and clears
    // the flag before cancel, so the dismiss listener does not start a second one.
    private void showNoWifiDialog(boolean download) {
        this.waitingWifiConfirm = true;
        View layout = View.inflate(this, R.layout.dialog_batchdownload_nowifi, null);
        TextView tipView = (TextView) layout.findViewById(R.id.tv_batchdownload_dialog_nomoney);
        Button leftButton = (Button) layout.findViewById(R.id.tv_batchdownload_dialog_left);
        Button rightButton = (Button) layout.findViewById(R.id.tv_batchdownload_dialog_right);
        tipView.setText(download ? R.string.dialog_nowifi_tip_free : R.string.dialog_nowifi_tip_unfree);
        leftButton.setText("以后再说");
        rightButton.setText("继续下载");
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatchDownloadActivity.this.waitingWifiConfirm = false;
                BatchDownloadActivity.this.wifiDialog.cancel();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatchDownloadActivity.this.startDownload(false);
                BatchDownloadActivity.this.waitingWifiConfirm = false;
                if (BatchDownloadActivity.this.wifiDialog != null) {
                    BatchDownloadActivity.this.wifiDialog.cancel();
                }

            }
        });
        // Every call builds a new dialog and drops the reference to any earlier one.
        this.wifiDialog = null;
        this.wifiDialog = new PopupDialog(this, layout, true, true, false);
        this.wifiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (BatchDownloadActivity.this.waitingWifiConfirm) {
                    BatchDownloadActivity.this.startDownload(true);
                }

            }
        });
        this.wifiDialog.show();
    }

    // Expands each remembered group; any exception from expandGroup ends the loop quietly and
    // leaves the remaining groups closed.
    private void expandSelectedGroups() {
        try {
            Iterator<Integer> iterator = this.expandedGroups.iterator();

            while (iterator.hasNext()) {
                Integer groupPosition = iterator.next();
                this.chapterList.expandGroup(groupPosition);
            }
        } catch (Exception e) {
        }

    }

    // Posting defers the scroll to a later turn of the main loop, after the expansions requested
    // just before it.
    private void restoreScrollPosition() {
        this.chapterList.post(new Runnable() {
            @Override
            public void run() {
                BatchDownloadActivity.this.chapterList.setSelectionFromTop(BatchDownloadActivity.this.savedFirstVisible, BatchDownloadActivity.this.savedTopOffset);
            }
        });
    }

    // Counts only chapters whose status is -1 as needing payment, sums their prices, applies the
    // tier percent and floors the result. Example: paid chapters at 50, 55 and 50 with an 85
    // percent tier give 155, then 155*85/100.0 = 131.75, floored to 131. In whole-book mode
    // affordability compares the summed balances with vipPrice or wholePrice instead, and equality
    // counts as enough.
    private void updateCheckedSummary(int priceType, int checkedChapterCount) {
        int needPayCount = 0;
        int price = 0;
        Iterator<BatchDownloadListResultInfo> iterator = this.selectedChapters.iterator();

        while (iterator.hasNext()) {
            BatchDownloadListResultInfo chapter = iterator.next();
            if (chapter.getStatus() == -1) {
                ++needPayCount;
                price += chapter.getPrice();
            }
        }

        int currentDiscount = getDiscountPercent(needPayCount);
        // price*currentDiscount is an int product; the division by 100.0F turns it into a fraction
        // that is floored on the next line.
        double discountPriceD = price * currentDiscount / 100.0F;
        int discountPrice = (int) Math.floor(discountPriceD);
        boolean enough;
        if (isOnlyWhole > 0) {
            if (vipPrice > 0) {
                enough = tadouBalance + taquanBalance >= vipPrice;
            } else {
                enough = tadouBalance + taquanBalance >= wholePrice;
            }
        } else {
            enough = tadouBalance + taquanBalance >= discountPrice;
        }

        updateSummaryTexts(checkedChapterCount, price, discountPrice, currentDiscount);
        updateActionMode(priceType, checkedChapterCount, enough);
        AppUtils.logWithDefaultLevel("tadu:BatchDownloadActivity", "收费章节数量：" + needPayCount);
        AppUtils.logWithDefaultLevel("tadu:BatchDownloadActivity", "当前折扣：" + currentDiscount);
        AppUtils.logWithDefaultLevel("tadu:BatchDownloadActivity", "原价：" + price + ",折扣价：" + discountPriceD + ",塔豆余额：" + this.tadouBalance + ",塔券余额：" + this.taquanBalance);
    }

    // Returns the percent for count paid chapters, and 100 means no discount. Tiers sort by
    // largest chapter count first, so the first tier that count reaches wins. Example: tiers 10 at
    // 95, 20 at 90 and 50 at 80 with count 30 skip 50 and pick 90, while count 5 matches none and
    // keeps 100. During an activity the tiers are ignored, and a tier value of zero or less also
    // falls back to 100.
    private int getDiscountPercent(int count) {
        int discountValue = 100;
        if (!this.isActivity) {
            Collections.sort(this.discounts, new Comparator<BatchDownloadListResultDiscounts>() {
                @Override
                public int compare(BatchDownloadListResultDiscounts prev, BatchDownloadListResultDiscounts next) {
                    if (prev.getChapterCount() > next.getChapterCount()) {
                        return -1;
                    } else {
                        return prev.getChapterCount() == next.getChapterCount() ? 0 : 1;
                    }
                }
            });
            Iterator<BatchDownloadListResultDiscounts> iterator = this.discounts.iterator();

            while (iterator.hasNext()) {
                BatchDownloadListResultDiscounts discout = iterator.next();
                if (count >= discout.getChapterCount()) {
                    discountValue = discout.getDiscountValue();
                    break;
                }
            }
        }

        if (discountValue <= 0) {
            discountValue = 100;
        }

        return discountValue;
    }

    // Stores the mode in purchaseType and sets the button's text, style and enabled state. -1, 2
    // and any unknown value all disable it with the selection prompt. Mode 4 uses style 2, and
    // mode 3 uses style 3.
    private void updateButtonForMode(int payType) {
        this.purchaseType = payType;
        byte buttonType = 1;
        String commitText;
        boolean enable;
        switch (this.purchaseType) {
            case -1:
                commitText = "请选择要下载的章节";
                enable = false;
                break;
            case 1:
                commitText = "免费下载";
                buttonType = 1;
                enable = true;
                break;
            case 2:
            default:
                commitText = "请选择要下载的章节";
                enable = false;
                break;
            case 3:
                commitText = "购买并下载";
                buttonType = 3;
                enable = true;
                break;
            case 4:
                commitText = "充值并购买";
                buttonType = 2;
                enable = true;
        }

        this.commitButton.setText(commitText);
        this.commitButton.changeStyleWithType(buttonType);
        this.commitButton.setEnabled(enable);
    }

    // The order sets precedence: nothing checked disables the button first, then a free type of 1
    // wins over affordability, then enough balance chooses buy (3) and too little chooses recharge
    // (4).
    private void updateActionMode(int priceType, int checkedCount, boolean enough) {
        if (checkedCount == 0) {
            this.updateButtonForMode(-1);
        } else if (priceType == 1) {
            this.updateButtonForMode(1);
        } else if (enough) {
            this.updateButtonForMode(3);
        } else {
            this.updateButtonForMode(4);
        }

    }

    // currentDiscount is a percent shown on a ten-point scale. Example: 85 becomes 8.5 with tag b
    // and text 8.5, 90 becomes 9.0 with tag a and text 9, and 70 gives tag c. In whole-book mode a
    // positive value shows the vip tag when vipPrice is set and otherwise returns without touching
    // the tag. A value of 100 or more, zero or a negative value shows the sale tag during an
    // activity with a positive paymentPrice and hides the tag otherwise.
    private void updateDiscountTag(int currentDiscount) {
        if (isOnlyWhole > 0 && currentDiscount > 0) {
            if (vipPrice > 0) {
                discountText.setVisibility(View.VISIBLE);
                discountText.setBackgroundResource(R.drawable.book_order_vip);
            }
            return;
        }
        float discount = (float) currentDiscount / 10.0F;

        if (!(discount >= 10.0F) && !(discount <= 0.0F)) {
            discountText.setVisibility(View.VISIBLE);
            if (discount >= 9.0F) {
                discountText.setBackgroundResource(R.drawable.discount_tag_a);
            } else if ((double) discount >= 8.5D) {
                discountText.setBackgroundResource(R.drawable.discount_tag_b);
            } else {
                discountText.setBackgroundResource(R.drawable.discount_tag_c);
            }

            // Whole values drop the decimal, so 9.0 prints as 9 and 8.5 stays 8.5.
            String text = (float) ((int) discount) == discount ? String.valueOf((int) discount) : String.valueOf(discount);
            discountText.setText(this.getString(R.string.discount_value_text, new Object[]{String.valueOf(text)}));
        } else {
            if (this.isActivity && this.paymentPrice > 0) {
                this.discountText.setVisibility(View.VISIBLE);
                this.discountText.setBackgroundResource(R.drawable.sale_price_tag);
                this.discountText.setText(this.getString(R.string.sale_price_text));
            } else {
                this.discountText.setVisibility(View.GONE);
            }
        }
    }

    // Builds the checked-count line with the number enlarged by half, shows the whole-book hint
    // only in whole-book mode, sets the price line and greys the trailing part of the balance
    // line. The span flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
    private void updateSummaryTexts(int checkedChapterCount, int finalPrice, int discountPrice, int discount) {
        String checkedChapterCountStr = String.valueOf(checkedChapterCount);
        String checkedChapterCountPrefix = this.getString(R.string.checked_chapter_count_start_text);
        String checkedChapterCountSuffix = this.getString(R.string.checked_chapter_count_end_text);
        String checkedText = checkedChapterCountPrefix + checkedChapterCountStr + checkedChapterCountSuffix;
        String balanceLeftText = this.getString(R.string.user_balance_start_text, new Object[]{String.valueOf(this.tadouBalance), String.valueOf(this.taquanBalance)});
        String balanceRightText = this.getString(R.string.user_balance_end_text);
        String balanceText = balanceLeftText + balanceRightText;
        SpannableString ss = new SpannableString(checkedText);
        ss.setSpan(new RelativeSizeSpan(1.5F), checkedChapterCountPrefix.length(), checkedChapterCountPrefix.length() + checkedChapterCountStr.length(), 33);
        this.checkedCountText.setText(ss);
        if (this.isOnlyWhole > 0) {
            this.checkedCountHint.setVisibility(View.VISIBLE);
        } else {
            this.checkedCountHint.setVisibility(View.GONE);
        }

        // Whole-book mode ignores the per-chapter arguments. The third argument is 1 when the
        // first price is higher, which turns on the strikethrough, and -1 otherwise.
        if (this.isOnlyWhole > 0) {
            if (this.vipPrice > 0) {
                this.updatePriceText(this.wholePrice, this.vipPrice, this.wholePrice > this.vipPrice ? 1 : -1);
            } else {
                this.updatePriceText(this.onlyWholePrice, this.wholePrice, this.onlyWholePrice > this.wholePrice ? 1 : -1);
            }
        } else {
            this.updatePriceText(finalPrice, discountPrice, discount);
        }

        ss = new SpannableString(balanceText);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), balanceLeftText.length(), balanceLeftText.length() + balanceRightText.length(), 33);
        this.balanceText.setText(ss);
    }

    // Stores discountPrice as paymentPrice, so the price shown last is the one a purchase sends.
    // The old price is appended after a divider, greyed and struck through, only when discount is
    // strictly between 0 and 100. Example: 300, 270 and 90 give the prefix, an enlarged orange
    // 270, the currency text, then the divider and a struck 300. Whole-book callers pass 1 or -1,
    // so only 1 shows the strike.
    private void updatePriceText(int finalPrice, int discountPrice, int discount) {
        this.paymentPrice = discountPrice;
        boolean show = discount < 100 && discount > 0;
        String leftText = this.getString(R.string.chapter_price_start_text);
        // File.separator serves only as the divider character between the two prices.
        String stroke = File.separator;
        String centerText;
        if (this.isOnlyWhole > 0) {
            centerText = this.getString(R.string.user_tadou_text) + "(全本)";
        } else {
            centerText = this.getString(R.string.user_tadou_text);
        }

        String oldPrice = String.valueOf(finalPrice);
        String finalDiscountPrice = String.valueOf(discountPrice);
        String text = leftText + finalDiscountPrice + centerText;
        String newText = text + (show ?  stroke + oldPrice + "塔豆" : "");
        SpannableString priceTextSS = new SpannableString(newText);
        priceTextSS.setSpan(new RelativeSizeSpan(1.5F), leftText.length(), leftText.length() + finalDiscountPrice.length(), 33);
        priceTextSS.setSpan(new ForegroundColorSpan(Color.parseColor("#FD8200")), leftText.length(), leftText.length() + finalDiscountPrice.length(), 33);
        if (show) {
            priceTextSS.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), text.length(), newText.length(), 33);
            // The strike starts after the divider so only the old price is crossed out, while the
            // grey covers both the divider and the old price.
            priceTextSS.setSpan(new StrikethroughSpan(), text.length() + stroke.length(), newText.length(), 33);
        }

        this.priceText.setText(priceTextSS);
        this.updateDiscountTag(discount);
    }

    // Builds a refresh-or-cancel dialog for a failed balance request; refresh cancels it and calls
    // refreshBalance again, and cancel only closes it.
    private void showBalanceError() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage((CharSequence) "余额获取失败，点击“刷新”重试");
        dialog.setPositiveButton(R.string.comment_refresh_label, (view) -> {
            this.onBalanceRefreshClick(dialog, view);
        });
        dialog.setNegativeButton(R.string.cancel, (view) -> {
            onBalanceCancelClick(dialog, view);
        });
    }

    private void onBalanceRefreshClick(MessageDialog dialog, View view) {
        dialog.cancel();
        this.refreshBalance();
    }

    private static void onBalanceCancelClick(MessageDialog dialog, View view) {
        dialog.cancel();
    }

    // Clears the old groups and notifies the current adapter before swapping in a new list, so the
    // visible list empties instead of keeping entries from the previous load. displayStatus shows
    // the loading status and hides the bottom bar; the price-mismatch reload passes false so the
    // screen stays as it was.
    private void loadChapterList(boolean displayStatus) {
        if (this.chapterGroups != null) {
            this.chapterGroups.clear();
            if (this.chapterAdapter != null) {
                this.chapterAdapter.notifyDataSetChanged();
            }

            this.chapterGroups = null;
        }

        this.chapterGroups = new ArrayList<>();
        if (displayStatus) {
            this.statusView.setStatus(48);
            this.bottomLayout.setVisibility(View.INVISIBLE);
        }

        // On success the response replaces the pricing mode, prices, discounts, activity flag,
        // balances and domain, and ChapterLoadTask builds the groups off the main thread. Without
        // a chapter list no task runs and no adapter is built.
        ApiClient.getInstance().create(BatchDownloadService.class).getBatchDownloadList(this.bookId).compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<BatchDownloadListResult>(this) {
            @Override
            protected void onSuccess(BatchDownloadListResult data) {
                if (data != null) {
                    BatchDownloadActivity.this.toolbarMenu.setVisibility(View.VISIBLE);
                    BatchDownloadActivity.this.userStatus = data.getUserStatus();
                    BatchDownloadActivity.this.isOnlyWhole = data.getIsOnlyWhole();
                    BatchDownloadActivity.this.wholePrice = data.getWholePrice();
                    BatchDownloadActivity.this.onlyWholePrice = data.getOnlyWholePrice();
                    BatchDownloadActivity.this.vipPrice = data.getVipPrice();
                    List<BatchDownloadListResultInfo> allChapters = data.getChapters();
                    BatchDownloadActivity.this.bookInfo = data.getBookInfo();
                    BatchDownloadActivity.this.discounts = data.getDiscounts();
                    BatchDownloadActivity.this.isActivity = data.isActivity();
                    BatchDownloadActivity.this.setBalance(data.getTadou(), data.getTaquan());
                    BatchDownloadActivity.this.domain = data.getDomain();
                    if (BatchDownloadActivity.this.bookInfo != null && BatchDownloadActivity.this.bookInfo.getBookCoverPageUrl() != null) {
                        // The cover page url is rewritten through AppUtils.toFullUrl before
                        // bookInfo is used for the shelf.
                        BatchDownloadActivity.this.bookInfo.setBookCoverPageUrl(AppUtils.toFullUrl(BatchDownloadActivity.this.bookInfo.getBookCoverPageUrl()));
                    }

                    if (allChapters != null) {
                        (BatchDownloadActivity.this.new ChapterLoadTask()).executeOnExecutor(ApplicationData.instance.getExecutor(), new List[]{allChapters});
                    }

                    // The first-recharge banner shows only for a message that is not blank after
                    // trimming.
                    if (!TextUtils.isEmpty(data.getFirstRechargeMsg().trim())) {
                        BatchDownloadActivity.this.firstChargeView.setVisibility(View.VISIBLE);
                        BatchDownloadActivity.this.firstChargeText.setText(data.getFirstRechargeMsg());
                    } else {
                        BatchDownloadActivity.this.firstChargeView.setVisibility(View.GONE);
                    }

                    BatchDownloadActivity.this.bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    BatchDownloadActivity.this.statusView.setStatus(32);
                    AppUtils.showToast("书籍目录获取失败，请重试", false);
                }

            }

            @Override
            public void onError(String message, int code) {
                super.onError(message, code);
                BatchDownloadActivity.this.toolbarMenu.setVisibility(View.INVISIBLE);
                // Codes 177, 178 and 188 show status 80 with the offline title; any other error
                // shows status 32, which onStatusAction can retry.
                switch(code) {
                    case 177:
                    case 178:
                    case 188:
                        BatchDownloadActivity.this.statusView.setStatus(80);
                        BatchDownloadActivity.this.toolbarView.setTitleText(BatchDownloadActivity.this.getResources().getString(R.string.book_offline));
                        break;
                    default:
                        BatchDownloadActivity.this.statusView.setStatus(32);
                }

            }

            // Dismisses both the shared loading dialog, including one left open by a purchase
            // after a price mismatch, and this activity's own progress dialog.
            @Override
            public void onComplete() {
                super.onComplete();

                try {
                    AppUtils.dismissLoadingDialog();
                    BatchDownloadActivity.this.dismissProgressDialog();
                } catch (Exception e) {
                    Logger.e("Batch download chapter error, the message is: " + e.getMessage());
                }

            }
        });
    }

    // Used only on the free-download path. It sorts the selection, joins the chapter ids with
    // commas and sends them with the book id to downloadFreeChapters, whose response is not used.
    // Example: ids 12 and 15 give 12,15 once the trailing comma is cut. A null or empty selection
    // sends nothing.
    private void requestCheckPay() {
        if (this.selectedChapters != null && this.selectedChapters.size() != 0) {
            StringBuilder sb = new StringBuilder();
            Collections.sort(this.selectedChapters);
            Iterator<BatchDownloadListResultInfo> iterator = this.selectedChapters.iterator();

            while (iterator.hasNext()) {
                BatchDownloadListResultInfo chapter = iterator.next();
                sb.append(chapter.getChapterId());
                sb.append(",");
            }

            String chapterIdsStr = sb.toString().substring(0, sb.length() - 1);
            BatchDownloadCheckPay para = new BatchDownloadCheckPay();
            para.setBook_id(this.bookId);
            para.setChapterIds(chapterIdsStr);
            ApiClient.getInstance().create(BatchDownloadService.class).downloadFreeChapters(this.bookId, chapterIdsStr).compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<Object>(this) {
                @Override
                protected void onSuccess(Object data) {
                }
            });
        }
    }

    // Whole-book mode hands the purchase to UserService with payHandler and ignores the selection.
    // Otherwise the sorted selection yields three things: an id set to mark as purchased on
    // success, a chapter-number set for a price mismatch, and a comma list sent with paymentPrice
    // for the server to check.
    private void purchaseSelectedChapters() {
        if (this.isOnlyWhole > 0) {
            new UserService().downloadBookCover(this, this.bookId, this.payHandler);
            return;
        }
        if (this.selectedChapters == null || this.selectedChapters.isEmpty()) {
            return;
        }
        Set<String> chapterIds = new HashSet();
        Set<Integer> chapterNums = new HashSet();
        StringBuilder sb = new StringBuilder();
        Collections.sort(this.selectedChapters);
        Iterator<BatchDownloadListResultInfo> iterator = this.selectedChapters.iterator();

        while (iterator.hasNext()) {
            BatchDownloadListResultInfo chapter = iterator.next();
            chapterIds.add(chapter.getChapterId());
            chapterNums.add(chapter.getChapterNum());
            sb.append(chapter.getChapterId());
            sb.append(",");
        }

        String chapterIdsStr = sb.toString().substring(0, sb.length() - 1);
        AppUtils.showLoadingDialogDefault(this, "购买中,请稍后...");
        AppUtils.logWithDefaultLevel("tadu:BatchDownloadActivity", "书籍ID:" + this.bookId + "章节IDs:" + chapterIdsStr + "实际支付价格" + String.valueOf(this.paymentPrice));
        BatchDownloadCheckPay para = new BatchDownloadCheckPay();
        para.setBook_id(this.bookId);
        para.setChapterIds(chapterIdsStr);
        para.setPayment(this.paymentPrice);
        (new SessionDialogHelper()).buildRequest(para).create(BatchDownloadService.class).payChapters(bookId, chapterIdsStr, paymentPrice).enqueue(new ApiCallback<CheckPayResult>() {
            @Override
            public void onSuccess(RetrofitResult<CheckPayResult> tRetrofitResult) {
                // A returned account updates both balances, then the bought chapters are marked in
                // the adapter and downloadChapters goes through the network check to the download.
                CheckPayResult checkPayResult = tRetrofitResult.getData();
                if (checkPayResult != null) {
                    UserAccount.Account account = checkPayResult.getAccount();
                    if (account != null) {
                        BatchDownloadActivity.this.setBalance(account.getTadou(), account.getTaquan());
                    }
                }

                BatchDownloadActivity.this.chapterAdapter.markPurchased(chapterIds);
                BatchDownloadActivity.this.chapterAdapter.notifyDataSetChanged();
                BatchDownloadActivity.this.checkNetworkAndDownload(false);
                AppUtils.showToast("购买成功", false);
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<CheckPayResult>> response) {
                if (response != null && response.body() != null) {
                    // Codes 105 and 106 carry the server's pricing and trigger a reload, 107 shows
                    // the server's message, and any other code shows a generic reload toast.
                    // Without a body, the exception type picks a timeout toast or a network toast.
                    switch(response.body().getCode()) {
                        case 105:
                        case 106:
                            BatchDownloadActivity.this.onPriceMismatch(chapterNums, response.body().getData());
                            break;
                        case 107:
                            AppUtils.showToast((response.body()).getMessage(), false);
                            break;
                        default:
                            AppUtils.showToast(BatchDownloadActivity.this.getString(R.string.error_reload), false);
                    }
                } else if (e instanceof SocketTimeoutException) {
                    AppUtils.showToast("连接超时，请稍后重试！", false);
                } else {
                    AppUtils.showToast("网络异常，请检查网络！", false);
                }

            }

            @Override
            public void over(Response<RetrofitResult<CheckPayResult>> response) {
                super.over(response);
                // After a mismatch the loading dialog stays up until the reload's onComplete
                // dismisses it.
                if (!BatchDownloadActivity.this.priceChanged) {
                    AppUtils.dismissLoadingDialog();
                }

            }
        });
    }

    // Keeps the server's price and the affected chapters, then reloads without the status view.
    // ChapterLoadTask.onLoaded re-marks them and posts MSG_REFRESH_PRICE to show the server prices.
    private void onPriceMismatch(Set<Integer> chapterNums, CheckPayResult result) {
        AppUtils.logWithDefaultLevel("tadu:BatchDownloadActivity", "校验失败  服务器校验价格 折扣价：" + result.getDiscountTadou() + "，原价：" + result.getSum() + "，折扣：" + result.getDiscountValue());
        this.pendingChapterNums = chapterNums;
        this.checkPayResult = result;
        this.priceChanged = true;
        this.showProgressDialog("价格已失效，重新计算");
        this.loadChapterList(false);
    }

    // Shows the loading dialog, fetches the account and, on success, stores the balances and asks
    // the adapter to refresh its selection so that affordability is worked out again. Error code
    // 101 shows nothing more, and other errors call showBalanceError.
    private void refreshBalance() {
        AppUtils.showLoadingDialogDefault(this, "数据处理中...");
        ApiClient.getInstance().create(BatchDownloadService.class).getUserAccount().compose(RxSchedulers.applySchedulers())
                .subscribe(new ApiSubscriber<UserAccount>(this) {
                    @Override
                    protected void onSuccess(UserAccount data) {
                        if (data != null) {
                            UserAccount.Account account = data.getAccount();
                            if (account != null) {
                                BatchDownloadActivity.this.setBalance(account.getTadou(), account.getTaquan());
                                BatchDownloadActivity.this.chapterAdapter.refreshSelection();
                            }
                        } else {
                            AppUtils.showToast("余额更新失败!", false);
                        }
                    }

                    @Override
                    public void onError(String message, int code) {
                        super.onError(message, code);
                        if (code != 101) {
                            BatchDownloadActivity.this.showBalanceError();
                        }

                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        AppUtils.dismissLoadingDialog();
                    }
                });
    }

    // Cancelling this dialog finishes the activity; dismissProgressDialog, called from the list
    // load's onComplete, clears it.
    private void showProgressDialog(String message) {
        try {
            this.loadingDialog = new LoadingDialog(this, message, true, true);
            this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BatchDownloadActivity.this.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissProgressDialog() {
        try {
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // With no network it shows a toast and stops. A network type other than 1 goes through the
    // no-wifi dialog, with noPayNeeded choosing its tip, and type 1 starts a wifi-only download at
    // once.
    private void checkNetworkAndDownload(boolean noPayNeeded) {
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            AppUtils.showResToastShort(R.string.no_net_tip, false);
        } else {
            if (AppUtils.getNetworkInfo().getType() != 1) {
                this.showNoWifiDialog(noPayNeeded);
            } else {
                this.startDownload(true);
            }

        }
    }

    // Needs downloadChapters filled at commit time. It marks those chapters with status 3 in the
    // adapter, then saves the list to the chapter database and a temp file off the main thread,
    // and then starts DownloadServer with the file path, book id and onlyWifi. The book is added
    // to the shelf on an io thread, and the selection is reset.
    private void startDownload(boolean onlyWifi) {
        Set<Integer> downloadChapterNums = new HashSet();
        Iterator<BatchDownloadListResultInfo> iterator = this.downloadChapters.iterator();

        while (iterator.hasNext()) {
            BatchDownloadListResultInfo downloadChapter = iterator.next();
            downloadChapterNums.add(downloadChapter.getChapterNum());
        }

        this.chapterAdapter.setDownloadStatus(downloadChapterNums, 3);
        this.chapterAdapter.notifyDataSetChanged();
        this.updateProgressVisibility();
        (new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                AppUtils.showLoadingDialogDefault(BatchDownloadActivity.this, "下载处理中");
            }

            @Override
            protected String doInBackground(Void... params) {
                BatchDownloadActivity.this.chapterDatabase.saveBatchDownloadList(BatchDownloadActivity.this.downloadChapters, true, BatchDownloadActivity.this.bookId, BatchDownloadActivity.this.domain);
                String tempDir = AppPaths.getTempPath();
                // The temp name is the book id, an underscore and the current millis, so repeated
                // downloads of one book write distinct files.
                String tempName = BatchDownloadActivity.this.bookId + "_" + System.currentTimeMillis() + ".data";
                String fullPath = tempDir + tempName;
                FileUtil.writeChapters(BatchDownloadActivity.this.downloadChapters, tempDir, tempName, BatchDownloadActivity.this.domain);
                return fullPath;
            }

            @Override
            protected void onPostExecute(String fullPath) {
                this.launchService(fullPath);
            }

            protected void launchService(String path) {
                Intent intent = new Intent(BatchDownloadActivity.this, DownloadServer.class);
                intent.putExtra("tempPath", path);
                intent.putExtra("bookId", BatchDownloadActivity.this.bookId);
                intent.putExtra("isOnlyWifiToDown", onlyWifi);
                BatchDownloadActivity.this.startService(intent);
                // The menu state is checked again only once the service has been started, and the
                // loading dialog from onPreExecute is closed.
                BatchDownloadActivity.this.updateMenuEnabled();
                AppUtils.dismissLoadingDialog();
            }
        }).execute(new Void[0]);
        io.reactivex.Completable.create((CompletableOnSubscribe) emitter -> {
            this.addBookToShelf(emitter);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        // arg1 of 0 and the default arg2 make updateCheckedSummary report nothing checked, which
        // disables the commit button; the handler runs it after unselectAll and the menu reset
        // below.
        Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.obj = this.selectedChapters;
        msg.what = MSG_UPDATE_SELECTION;
        if (this.chapterAdapter != null) {
            this.chapterAdapter.unselectAll();
        }

        this.messageHandler.sendMessage(msg);
        this.toolbarMenu.setText(R.string.select_all);
        this.allSelected = false;
    }

    // Puts the book at the top of the shelf with the current time when containsBook returns -1 and
    // bookInfo was loaded. Exceptions there are printed and do not stop the directory cache load
    // that follows.
    private void addBookToShelf(io.reactivex.CompletableEmitter emitter) throws Exception {
        try {
            if (BookShelfManager.getInstance().containsBook(this.bookId) == -1 && this.bookInfo != null) {
                this.bookInfo.setTimeStamp(AppUtils.getNowSeconds());
                BookShelfManager.getInstance().moveBookToTop(this.bookInfo);
                AppUtils.notifyBookshelfAdded(this, this.bookId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        (new DirectoryCacheLoader()).loadDirectoryAsync(this, this.bookId);
    }

    // Registers again the receiver dropped in onPause, but only once an adapter exists; before
    // that, ChapterLoadTask.onLoaded registers it.
    @Override
    protected void onResume() {
        super.onResume();
        if (this.chapterAdapter != null) {
            this.registerNetworkReceiver();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters whenever the receiver has been created.
        if (this.networkReceiver != null) {
            this.unregisterReceiver(this.networkReceiver);
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (this.messageHandler != null) {
            // Drops a pending MSG_UPDATE_SELECTION or MSG_REFRESH_PRICE so it cannot touch views
            // after destroy.
            this.messageHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventTracker.track("bookdetail_BatchDownload_back");
    }

    // Keeps expandedGroups in step with the list so a reload can reopen the same groups.
    @Override
    public void onGroupCollapse(int groupPosition) {
        this.expandedGroups.remove(groupPosition);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        this.expandedGroups.add(groupPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Records the first visible position and its child's top for restoreScrollPosition; position 0
    // leaves the saved values unchanged.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem > 0) {
            this.savedFirstVisible = firstVisibleItem;
            View firstChild = this.chapterList.getChildAt(0);
            this.savedTopOffset = firstChild != null ? firstChild.getTop() : 0;
        }

    }

    @Override
    public void onClickBack(View v) {
        EventTracker.track("bookdetail_BatchDownload_back");
        super.onClickBack(v);
    }

    // A menu tap toggles allSelected and applies it to the adapter. A commit tap first stores a
    // per-user flag and then acts on purchaseType. Mode 1 copies the selection into
    // downloadChapters, reports it through requestCheckPay and downloads. Mode 3 copies and
    // purchases, and the download starts on success. Mode 4 opens a recharge dialog whose true
    // callback copies and purchases. Mode 2 and other values do nothing.
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.toolbar_menu:
                if (this.chapterAdapter == null) {
                    return;
                }

                this.allSelected = !this.allSelected;
                this.updateSelectAllState(true);
                break;
            case R.id.tv_commit:
                PrefUtil.put(PrefUtil.userKey("task_batch_download "), true);
                switch(this.purchaseType) {
                    case 1:
                        if (this.downloadChapters != null) {
                            this.downloadChapters.clear();
                        } else {
                            this.downloadChapters = new ArrayList();
                        }

                        this.downloadChapters.addAll(this.selectedChapters);
                        EventTracker.track("bookdetail_BatchDownload_ConfirmDownload");
                        this.requestCheckPay();
                        this.checkNetworkAndDownload(true);
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        if (this.downloadChapters != null) {
                            this.downloadChapters.clear();
                        } else {
                            this.downloadChapters = new ArrayList();
                        }

                        this.downloadChapters.addAll(this.selectedChapters);
                        EventTracker.track("bookdetail_BatchDownload_ConfirmPayment");
                        this.purchaseSelectedChapters();
                        break;
                    case 4:
                        EventTracker.track("bookdetail_BatchDownload_Recharge");
                        // Only one payment dialog exists at a time: an open one is cancelled
                        // before a new one replaces it.
                        if (this.paymentDialog != null) {
                            this.paymentDialog.cancel();
                            this.paymentDialog = null;
                        }

                        this.paymentDialog = new BuyDialog(this, 2, new CallBackInterface() {
                            @Override
                            public Object callBack(Object params) {
                                if (params == null) {
                                    return null;
                                } else {
                                    if ((Boolean) params) {
                                        if (BatchDownloadActivity.this.downloadChapters != null) {
                                            BatchDownloadActivity.this.downloadChapters.clear();
                                        } else {
                                            BatchDownloadActivity.this.downloadChapters = new ArrayList();
                                        }

                                        BatchDownloadActivity.this.downloadChapters.addAll(BatchDownloadActivity.this.selectedChapters);
                                        BatchDownloadActivity.this.purchaseSelectedChapters();
                                    }

                                    return null;
                                }
                            }
                        });
                        this.paymentDialog.show();
                }

                return;
            case R.id.batchdownload_firstcharge_tv:
                if (this.paymentDialog != null) {
                    this.paymentDialog.cancel();
                    this.paymentDialog = null;
                }

                // The first-charge banner opens the same kind of dialog with an extra true flag,
                // and a true callback purchases straight away.
                this.paymentDialog = new BuyDialog(this, 2, true, new CallBackInterface() {
                    @Override
                    public Object callBack(Object params) {
                        if (params == null) {
                            return null;
                        } else {
                            if ((Boolean) params) {
                                BatchDownloadActivity.this.purchaseSelectedChapters();
                            }

                            return null;
                        }
                    }
                });
                this.paymentDialog.show();
        }

    }

    // One finished chapter of this book gets status 0 in the adapter, then the spinner and menu
    // state are checked again; events for other books are ignored.
    private void onDownloadChapterDone(DownloadServer.ChapterKey key) {
        String downloadBookId = key.bookId;
        if (this.bookId.equals(downloadBookId)) {
            Set<Integer> chapterNums = new HashSet();
            chapterNums.add(key.chapterNum);
            if (this.chapterAdapter != null) {
                this.chapterAdapter.setDownloadStatus(chapterNums, 0);
                this.chapterAdapter.notifyDataSetChanged();
            }

            this.updateProgressVisibility();
            this.updateMenuEnabled();
        }
    }

    // Finished chapters of this book get status 2 in the adapter, and keys for other books are
    // dropped.
    private void onDownloadChaptersDone(ArrayList<DownloadServer.ChapterKey> downloadChapters) {
        Set<Integer> chapterNums = new HashSet();
        Iterator<DownloadServer.ChapterKey> iterator = downloadChapters.iterator();

        while (iterator.hasNext()) {
            DownloadServer.ChapterKey key = iterator.next();
            String downloadBookId = key.bookId;
            if (this.bookId.equals(downloadBookId)) {
                chapterNums.add(key.chapterNum);
            }
        }

        if (this.chapterAdapter != null) {
            this.chapterAdapter.setDownloadStatus(chapterNums, 2);
            chapterNums.clear();
            this.chapterAdapter.notifyDataSetChanged();
        }

        this.updateProgressVisibility();
    }

    // The refresh event reloads with the status view and clears select-all; the recharge-finished
    // event closes the payment dialog and refreshes the balances.
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (TextUtils.equals("event_batchdownload_refresh", event)) {
            this.loadChapterList(true);
            this.allSelected = false;
            this.updateSelectAllState(false);
        } else if (TextUtils.equals("event_recharge_finish_h5", event)) {
            if (this.paymentDialog != null) {
                this.paymentDialog.cancel();
                this.paymentDialog = null;
            }

            this.refreshBalance();
        }

    }

    // Event 4115 carries a list of ChapterKey and 4116 a single one.
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage message) {
        switch (message.getId()) {
            case 4115:
                this.onDownloadChaptersDone((ArrayList<DownloadServer.ChapterKey>) message.getObj());
                break;
            case 4116:
                this.onDownloadChapterDone((DownloadServer.ChapterKey) message.getObj());
        }

    }

    // Processes the full chapter list: a blocking dialog in onPreExecute, download-state marking
    // and grouping in the background, and adapter creation in onLoaded. Cancelling its dialog
    // finishes the activity.
    private class ChapterLoadTask extends AsyncTask<List<BatchDownloadListResultInfo>, Integer, Integer> {
        LoadingDialog dialog = null;
        /**
         * Chapter numbers already stored in the chapter database for this book, also handed to the
         * adapter.
         */
        Set<Integer> existingChapterNums = null;
        int totalCount = 0;

        @Override
        protected void onPreExecute() {
            this.dialog = new LoadingDialog(BatchDownloadActivity.this, BatchDownloadActivity.this.getString(R.string.batch_download_data_process), true, true);
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BatchDownloadActivity.this.finish();
                }
            });
            this.dialog.show();
        }

        @Override
        protected Integer doInBackground(List<BatchDownloadListResultInfo>... params) {
            return this.loadDownloadStatus(params);
        }

        protected Integer loadDownloadStatus(List<BatchDownloadListResultInfo>... params) {
            int pendingCount = 0;
            // Chapter numbers come from the database and file names from both download folders; a
            // chapter counts as on disk if either folder holds bookId_num.TDZ or bookId_num.txt.
            List<ChapterInfo> existingChapters = BatchDownloadActivity.this.chapterDatabase.getChapters(BatchDownloadActivity.this.bookId);
            this.existingChapterNums = new HashSet();
            if (existingChapters != null) {
                Iterator<ChapterInfo> iterator = existingChapters.iterator();

                while (iterator.hasNext()) {
                    ChapterInfo chapter = iterator.next();
                    this.existingChapterNums.add(chapter.getChapterNum());
                }
            }

            Set<String> downloadedFileNames = new HashSet();
            File tadudownloadBook = new File(AppPaths.TADU_DOWNLOAD_PATH + AppPaths.BOOK_FOLDER + BatchDownloadActivity.this.bookId);
            File localdownloadBook = new File(AppPaths.LOCAL_DOWNLOAD_PATH + AppPaths.BOOK_FOLDER + BatchDownloadActivity.this.bookId);
            if (tadudownloadBook.exists()) {
                for (File file : tadudownloadBook.listFiles()) {
                    downloadedFileNames.add(file.getName());
                }
            }

            if (localdownloadBook.exists()) {
                for (File file : localdownloadBook.listFiles()) {
                    downloadedFileNames.add(file.getName());
                }
            }

            // Only the first list passed to execute is used.
            List<BatchDownloadListResultInfo> chapterList = params[0];
            this.totalCount = chapterList.size();
            // chapters in the database without a file are still waiting (3), those with one are done (2)
            for (BatchDownloadListResultInfo chapter : chapterList) {
                String tdzFile = BatchDownloadActivity.this.bookId + "_" + chapter.getChapterNum() + ".TDZ";
                String txtFile = BatchDownloadActivity.this.bookId + "_" + chapter.getChapterNum() + ".txt";
                if (this.existingChapterNums.contains(chapter.getChapterNum())) {
                    if (!downloadedFileNames.contains(tdzFile) && !downloadedFileNames.contains(txtFile)) {
                        chapter.setDownloadStatus(3);
                        ++pendingCount;
                        continue;
                    }
                    chapter.setDownloadStatus(2);
                }
            }

            // split the chapters into groups of 20
            int sublistCount = chapterList.size() / 20;

            // The loop runs one past the count of full groups. Example: 45 chapters give 0 to 20,
            // 20 to 40 and 40 to 45, while 40 chapters give an empty last slice that the size
            // check drops, and 0 chapters give no groups. subList returns views of the one list,
            // so later status changes show in every group.
            for (int i = 0; i <= sublistCount; ++i) {
                List chapterSubList;
                if ((i + 1) * 20 - 1 >= chapterList.size()) {
                    chapterSubList = chapterList.subList(i * 20, chapterList.size());
                } else {
                    chapterSubList = chapterList.subList(i * 20, (i + 1) * 20);
                }

                if (chapterSubList.size() > 0) {
                    BatchDownloadActivity.this.chapterGroups.add(chapterSubList);
                }
            }

            // The number of chapters in the database without a file goes to the adapter as its
            // pending count.
            return pendingCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.onLoaded(result);
        }

        /**
         * The menu stays enabled while the database holds fewer chapters than the list. With
         * groups, it builds the adapter on messageHandler and shows status 8; with none, it hides
         * the spinner and leaves the status as it was.
         */
        protected void onLoaded(Integer pendingCount) {
            if (this.existingChapterNums.size() < this.totalCount) {
                BatchDownloadActivity.this.toolbarMenu.setTextColor(ContextCompat.getColor(ApplicationData.instance, R.color.comm_toolbar_menu_color));
                BatchDownloadActivity.this.toolbarMenu.setOnClickListener(BatchDownloadActivity.this);
            } else {
                BatchDownloadActivity.this.toolbarMenu.setTextColor(ContextCompat.getColor(ApplicationData.instance, R.color.comm_toolbar_menu_disable_color));
                BatchDownloadActivity.this.toolbarMenu.setOnClickListener(null);
            }

            if (this.dialog != null && this.dialog.isShowing()) {
                try {
                    this.dialog.dismiss();
                } catch (Exception e) {
                }
            }

            // Registering here covers the first load, because onResume ran before any adapter
            // existed.
            BatchDownloadActivity.this.registerNetworkReceiver();
            if (BatchDownloadActivity.this.chapterGroups.size() > 0) {
                BatchDownloadActivity.this.chapterAdapter = new BatchDownloadAdapter(BatchDownloadActivity.this, BatchDownloadActivity.this.chapterGroups, this.existingChapterNums, BatchDownloadActivity.this.messageHandler, BatchDownloadActivity.this.bookId, pendingCount);
                BatchDownloadActivity.this.chapterList.setAdapter(BatchDownloadActivity.this.chapterAdapter);
                BatchDownloadActivity.this.statusView.setStatus(8);
            } else {
                BatchDownloadActivity.this.toolbarProgress.setVisibility(View.INVISIBLE);
            }

            BatchDownloadActivity.this.updateProgressVisibility();
            // Reload after a price mismatch: the rejected chapters are marked again and
            // MSG_REFRESH_PRICE shows the server's prices.
            if (BatchDownloadActivity.this.priceChanged) {
                BatchDownloadActivity.this.chapterAdapter.setDownloadStatus(BatchDownloadActivity.this.pendingChapterNums, 1);
                BatchDownloadActivity.this.chapterAdapter.refreshSelection();
                Message msg = Message.obtain();
                msg.what = MSG_REFRESH_PRICE;
                BatchDownloadActivity.this.messageHandler.sendMessage(msg);
            }

            // Cleared after every load so that the next reload is a plain one.
            BatchDownloadActivity.this.priceChanged = false;
        }
    }

    // Connectivity changes update the spinner and hide the network alert when connected, or show
    // the alert and hide the spinner when not.
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                this.refreshOnNetworkChange();
            }

        }

        private void refreshOnNetworkChange() {
            if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                BatchDownloadActivity.this.updateProgressVisibility();
                BatchDownloadActivity.this.setNetworkAlertVisible(true);
            } else {
                BatchDownloadActivity.this.setNetworkAlertVisible(false);
            }

        }
    }
}
