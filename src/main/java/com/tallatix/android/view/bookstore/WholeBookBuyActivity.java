/*
 * Shows the whole-book purchase offer for the book id passed in the intent, and carries out the
 * purchase. loadBookInfo fetches WholeBookBuyInfo, fills the views, and picks between the buy and
 * the recharge-and-pay button by isEnoughTadou. The done button either purchases directly or opens
 * a BuyDialog whose confirming callback purchases. purchaseHandler receives the purchase outcome:
 * status 100 starts a background directory load and closes the screen, and 141 reloads the offer.
 * EventBus string events for a finished recharge or a refresh request also reload the offer.
 * Registration in onCreate is paired with unregistering in onDestroy.
 */
package com.tallatix.android.view.bookstore;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.api.http.service.WholeBookBuyApi;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.WholeBookBuyInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.android.view.dialog.BuyDialog;
import com.tallatix.android.view.reader.cache.DirectoryCacheLoader;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ClassName WholeBookBuyActivity 整本购买
 */
public class WholeBookBuyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Callers must put the book id under this key, or the activity finishes at once.
     */
    public static final String EXTRA_BOOK_ID = "wholebookbuy_id";

    private TDToolbarView toolbarView;
    private TextView bookNameView;
    private TextView sizeView;
    private TextView balanceView;
    private TextView priceView;
    private TextView originalPriceView;
    private TextView tadouView;
    private Button doneButton;
    private TextView bottomTextView;
    private TDStatusView statusView;
    private LinearLayout repeatLayout;
    private Button readButton;

    /**
     * Null until loadBookInfo first succeeds; the done-button handler reads it.
     */
    private WholeBookBuyInfo bookBuyInfo;
    private String bookId;

    /**
     * At most one dialog is kept. It is cancelled before a new one opens and before every reload.
     */
    private BuyDialog buyDialog;

    private Handler purchaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries a ResponseInfo in obj. Its status selects the outcome, and any
            // status other than 100 and 141 only shows the server message.
            ResponseInfo info = (ResponseInfo) msg.obj;
            switch (info.getStatus()) {
                //购买成功
                case 100:
                    AppUtils.showToast(AppUtils.getStringRes(R.string.serial_book_buy_sucess_message),false);
                    // After a successful purchase, the book's directory is loaded in the
                    // background before the screen closes.
                    DirectoryCacheLoader loader = new DirectoryCacheLoader();
                    loader.loadDirectoryAsync(WholeBookBuyActivity.this, bookId);
                    finish();
                    break;
                case 141:
                    loadBookInfo();
                    break;
                default:
                    AppUtils.showToast(info.getMessage(),false);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wholebookbuy_activity);
        // Any exception while reading the extra, or an empty id, ends the activity before EventBus
        // registration and view setup.
        try {
            bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        } catch (Exception e) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(bookId)) { //为空 直接关闭
            finish();
            return;
        }
        // Registered before the first load, so recharge and refresh events arriving from now on
        // reload the offer.
        EventBus.getDefault().register(this);
        initViews();
        loadBookInfo();
    }

    private void initViews() {
        toolbarView = (TDToolbarView) findViewById(R.id.toolbar);
        bookNameView = (TextView) findViewById(R.id.wholebookbuy_bookname_tv);
        sizeView = (TextView) findViewById(R.id.wholebookbuy_size_tv);
        balanceView = (TextView) findViewById(R.id.wholebookbuy_balance_tv);
        priceView = (TextView) findViewById(R.id.wholebookbuy_price_tv);
        originalPriceView = (TextView) findViewById(R.id.wholebookbuy_oriPrice_tv);
        tadouView = (TextView) findViewById(R.id.wholebookbuy_tadou_tv);
        doneButton = (Button) findViewById(R.id.wholebookbuy_done_btn);
        bottomTextView = (TextView) findViewById(R.id.wholebookbuy_bottom_tv);
        repeatLayout = (LinearLayout) findViewById(R.id.wholebookbuy_repeat);
        readButton = (Button) findViewById(R.id.wholebookbuy_read_btn);

        doneButton.setOnClickListener(this);
        readButton.setOnClickListener(this);

        statusView = (TDStatusView) findViewById(R.id.tdsv);
        // 48 is set while a request is in flight and 32 on error. Only a tap on the 32 state sets
        // 48 again and reloads.
        statusView.setStatus(48);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int actionType, boolean forcedNet) {
                if (actionType == 32) {
                    statusView.setStatus(48);
                    loadBookInfo();
                }
            }
        });

        String content = getString(R.string.wholebookbuy_bottom_text);
        SpannableString ss = new SpannableString(content);
        // The span runs from index 53 to one before the last character, so the string resource
        // must be at least 54 characters long, or setSpan throws.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comm_warning_color)),
                53, content.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bottomTextView.setText(ss);
    }

    /**
     * 获取整本购买信息
     */
    private void loadBookInfo() {
        // An open dialog is dropped before reloading, so it never sits over refreshed prices, for
        // example after a recharge event.
        if (buyDialog != null) {
            buyDialog.cancel();
            buyDialog = null;
        }
        statusView.setStatus(48);
        WholeBookBuyApi client = new SessionDialogHelper().buildRequest((BaseBeen) null).create(WholeBookBuyApi.class);
        retrofit2.Call<RetrofitResult<WholeBookBuyInfo>> openBookCall = client.getWholeBookBuyInfo(bookId);
        addCall(openBookCall);
        openBookCall.enqueue(new ApiCallback<WholeBookBuyInfo>() {
            @Override
            public void onSuccess(RetrofitResult<WholeBookBuyInfo> result) {
                statusView.setVisibility(View.GONE);
                bookBuyInfo = result.getData();
                bookNameView.setText(bookBuyInfo.getBookTitle());
                sizeView.setText(bookBuyInfo.getNumOfChars() + "万");
                balanceView.setText(bookBuyInfo.getAccountTadou() + "塔豆+" + result.getData().getAccountTaquan() + "塔券");
                priceView.setText(bookBuyInfo.getPrice());
                // With no original price, the unit label is plain and the strike-through view is
                // hidden. Otherwise both are shown, and the original price gets a strike-through.
                if (TextUtils.isEmpty(bookBuyInfo.getOriPrice())) {
                    tadouView.setText(AppUtils.getStringRes(R.string.user_tadou_text));
                    originalPriceView.setVisibility(View.GONE);
                } else {
                    tadouView.setText(AppUtils.getStringRes(R.string.dialog_book_bulkbuy_tadou));
                    originalPriceView.setVisibility(View.VISIBLE);
                    originalPriceView.setText(bookBuyInfo.getOriPrice() + AppUtils.getStringRes(R.string.user_tadou_text));
                    // Strike-through is added to the paint's existing flag set.
                    originalPriceView.getPaint().setFlags(originalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }


                //可购买
                if (bookBuyInfo.getIsEnoughTadou() > 0) {
                    doneButton.setText(getString(R.string.wholebookbuy_buy));
                    doneButton.setBackgroundResource(R.drawable.comm_selector_button_style1);
                } else { //不可购买
                    doneButton.setText(getString(R.string.wholebookbuy_rechrageandpay));
                    doneButton.setBackgroundResource(R.drawable.comm_selector_button_rechargeandpay);
                }
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<WholeBookBuyInfo>> response) {
                // A null response shows the error state. Otherwise the body's code selects the
                // outcome, and code 143 retitles the screen and shows the repeat layout instead of
                // the error state.
                if (response == null) {
                    statusView.setStatus(32);
                    return;
                }
                switch (response.body().getCode()) {
                    case 143:
                        toolbarView.setTitleText(getString(R.string.wholebookbuy_repeat_title));
                        repeatLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        statusView.setStatus(32);
                        break;
                }
            }
        });
    }

    /**
     * 购买整本
     */
    private void purchaseBook() {
        UserService userService = new UserService();
        // purchaseHandler receives the outcome and handles it by status.
        userService.downloadBookCover(this, bookId, purchaseHandler);
    }

    @Override
    public void onClickNoCombo(View v) {
        switch (v.getId()) {
            case R.id.wholebookbuy_done_btn: //购买按钮
                // Uses the offer from the most recent successful load.
                if (bookBuyInfo.getIsEnoughTadou() > 0) {
                    purchaseBook();
                } else { //去充值购买
                    if (buyDialog != null) {
                        buyDialog.cancel();
                        buyDialog = null;
                    }
                    buyDialog = new BuyDialog(this, 4, new CallBackInterface() {
                        @Override
                        public Object callBack(Object value) {
                            // Only a non-null value of true from the dialog starts the purchase;
                            // null or false does nothing.
                            if (value != null && (boolean) value) {
                                purchaseBook();
                            }
                            return null;
                        }
                    });
                    buyDialog.show();
                }
                break;
            case R.id.wholebookbuy_read_btn:
                // If the book is on the shelf, the reader opens at its saved chapter and offset.
                // Otherwise it opens from the start with chapter 0, an empty chapter id, offset 0
                // and total size -1.
                BookInfo info = new BookShelfDao().getBookById(this.bookId);
                if (info != null) {
                    AppDialogUtil.openBookActivity(this, info.getBookId(), info.getChapterInfo().getChapterNum(), info.getChapterInfo().getChapterId(), info.getChapterInfo().getChapterOffset(), info.getChapterTotalSize(), false);
                } else {
                    AppDialogUtil.openBookActivity(this, this.bookId, 0, "", 0, -1, false);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String value) {
        // Both events reload the offer, which also closes any open BuyDialog.
        if (TextUtils.equals("event_recharge_finish_h5", value)) { //充值完成
            loadBookInfo();
        } else if (TextUtils.equals("event_refresh_wholebookbuy", value)) { //购买整本刷新页面
            loadBookInfo();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
