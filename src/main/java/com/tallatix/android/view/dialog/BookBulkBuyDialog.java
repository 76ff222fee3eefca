/*
 * Shows a bottom-anchored dialog for buying a run of chapters of one book, starting at the given
 * chapter. On create it fetches the purchase options and balance and fills a grid of choices.
 * Picking a choice fetches its price into countPriceInfo and records its type in buyType, which
 * enables the main button. That button either buys at once or, when the balance is short, opens a
 * BuyDialog and buys after it reports success. A separate one-click button buys every purchasable
 * chapter using the figures in dialogInfo. A successful purchase reopens the book at the chapter
 * and closes the dialog, while a server code of 500 makes reset() reload everything.
 */
package com.tallatix.android.view.dialog;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.BulkBuyService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.BookBulkBuyButtonInfo;
import com.tallatix.android.model.json.BookBulkBuyCountPriceInfo;
import com.tallatix.android.model.json.BookBulkBuyDialogInfo;
import com.tallatix.android.model.json.BookBulkBuyInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.customControls.NoScrollGridView;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.adapter.BulkBuyGridAdapter;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * 批量购买章节对话框
 */
public class BookBulkBuyDialog extends BaseDialog {
    private BaseActivity activity;
    private BookInfo bookInfo;
    private ChapterInfo chapterInfo;
    private CallBackInterface callback;

    private BulkBuyGridAdapter adapter;

    private ImageButton closeButton;
    private TextView titleView;
    private TextView priceTextView;
    private TextView priceView;
    private TextView originalPriceView;
    private TextView balanceView;
    private NoScrollGridView numGridView;
    private Button doneButton;
    private Button oneFastButton;
    private TDStatusView statusView;
    private View floatView;
    private ImageView vipImage;

    /**
     * Type string sent with the purchase. It is null until a grid item is priced or the one-click
     * button is pressed, and purchase() does nothing while it is empty.
     */
    private String buyType;
    private BuyDialog payDialog;
    /**
     * Options from the last successful loadDialogInfo(); reset() clears it, and the one-click path
     * reads its price and count.
     */
    private BookBulkBuyDialogInfo dialogInfo;
    /**
     * Price details for the selected grid item; the done button reads it. loadDialogInfo()
     * disables that button, and only loadCountPrice() enables it again, after setting this field.
     */
    private BookBulkBuyCountPriceInfo countPriceInfo;
    /**
     * Prefixed to the purchasable-chapter count to form the one-click buyType; for example, a
     * count of 20 gives "6,,20".
     */
    private final String purchasePrefix = "6,,";

    /**
     * The host activity is kept because every network call is registered with it, and it also
     * starts the recharge dialog and the book reopen.
     */
    public BookBulkBuyDialog(BaseActivity context, BookInfo bookInfo, ChapterInfo chapterInfo, CallBackInterface callBackInterface) {
        super(context);
        this.activity = context;
        this.bookInfo = bookInfo;
        this.chapterInfo = chapterInfo;
        this.callback = callBackInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_book_bulkbuy);
        configureWindow(this, false);
        // Views are looked up before the first load, because the load callback writes straight
        // into them.
        initViews();
        loadDialogInfo();
    }

    @Override
    public void show() {
        // The window is added while not focusable and made focusable right after. This is commonly
        // done so that showing a dialog does not disturb the host's immersive system-bar state.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only on the reader screen with its status-bar setting off, the dialog window gets the
        // same system UI call through AppUtils.
        if (activity != null && activity instanceof BookActivity && !((BookActivity) activity).getSettingInfo().isStatebar()) {
            AppUtils.applySystemUiVisibility(getWindow(), false);
        }
    }

    private void initViews() {
        closeButton = findViewById(R.id.ibt_close);
        titleView = findViewById(R.id.tv_tilte);
        floatView = findViewById(R.id.float_view);
        closeButton.setOnClickListener(this::onCloseClick);
        floatView.setOnClickListener(this::onFloatClick);

        statusView = findViewById(R.id.tdsv);
        numGridView = findViewById(R.id.dialog_book_bulkbuy_num_gv);
        priceView = findViewById(R.id.dialog_book_bulkbuy_price_tv);
        priceTextView = findViewById(R.id.dialog_book_bulkbuy_price_text);
        originalPriceView = findViewById(R.id.dialog_book_bulkbuy_originalprice_tv);
        balanceView = findViewById(R.id.dialog_book_bulkbuy_balance_tv);
        doneButton = findViewById(R.id.dialog_book_bulkbuy_done_btn);
        oneFastButton = findViewById(R.id.dialog_book_bulkbuy_onefast_btn);
        vipImage = findViewById(R.id.dialog_book_bulkbuy_vip_iv);

        titleView.setText(bookInfo.getBookName());
        // Status 48 is shown while loading. A click on the status view while it is in status 32
        // sets 48 again and retries loadDialogInfo().
        statusView.setStatus(48);
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int status, boolean isSpeechOffLine) {
                if (status == 32) {
                    statusView.setStatus(48);
                    loadDialogInfo();
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With enough balance the purchase goes straight through. Otherwise any earlier
                // BuyDialog is cancelled and a new one is opened, and its callback starts the same
                // purchase only when it passes Boolean true.
                if (countPriceInfo.getIsEnoughTadou() > 0) {
                    EventTracker.track("Purchasechapter_chapters_buy");
                    purchase(false);
                } else {
                    EventTracker.track("Purchasechapter_chapters_recharge");
                    if (payDialog != null) {
                        payDialog.cancel();
                        payDialog = null;
                    }
                    payDialog = new BuyDialog(activity, 3, new CallBackInterface() {
                        @Override
                        public Object callBack(Object obj) {
                            if (obj != null) {
                                if ((Boolean) obj) {
                                    purchase(false);
                                }
                            }
                            return null;
                        }
                    });
                    payDialog.show();
                }
            }
        });
        oneFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogInfo == null) {
                    return;
                }
                EventTracker.track("Purchasechapter_chapters_buyall");
                // One-click ignores the grid selection: buyType becomes the prefix plus
                // getCanBuyNums(), and purchase(true) takes price and count from dialogInfo.
                buyType = purchasePrefix + dialogInfo.getCanBuyNums();
                purchase(true);
            }
        });

        numGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item's numeric buy type goes into the price request. Its string type is
                // stored into buyType only when that request succeeds.
                loadCountPrice(adapter.getItemAt(i).getBuyType(), i, adapter.getItemAt(i).getType());
            }
        });
    }

    private void onCloseClick(View v) {
        this.cancel();
    }

    private void onFloatClick(View v) {
        this.cancel();
    }

    private void loadDialogInfo() {
        // Also reached from the retry click and from reset(), so each run starts again from the
        // loading status.
        statusView.setStatus(48);
        retrofit2.Call<RetrofitResult<BookBulkBuyDialogInfo>> call = new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(BulkBuyService.class)
                .getBulkBuyDialogInfo(bookInfo.getBookId(), chapterInfo.getChapterNum());
        activity.addCall(call);
        call.enqueue(new ApiCallback<BookBulkBuyDialogInfo>() {
            @Override
            public void onSuccess(RetrofitResult<BookBulkBuyDialogInfo> data) {
                // Puts the purchase area into its no-selection state: the done button is disabled
                // with buy text, the price reads "0", and no original price is shown.
                statusView.setVisibility(View.GONE);

                dialogInfo = data.getData();
                doneButton.setEnabled(false);
                doneButton.setBackgroundResource(R.drawable.comm_selector_button_style1);
                doneButton.setText(AppUtils.getStringRes(R.string.wholebookbuy_buy));

                priceView.setText("0");
                priceTextView.setText(AppUtils.getStringRes(R.string.user_tadou_text));
                originalPriceView.setVisibility(View.GONE);
                // The balance line is formatted from both account balances returned by the
                // request.
                balanceView.setText(AppUtils.getFormattedString(R.string.user_balance_start_text,
                        dialogInfo.getAccountTadou(),
                        data.getData().getAccountTaquan())
                );

                // The one-click button is shown only when getCanBuyMostPart() is positive. The
                // span sets 12dp text for every character from index 4 to the end; in a
                // 10-character label that is characters 4 to 9.
                if (dialogInfo.getCanBuyMostPart() > 0) {
                    oneFastButton.setVisibility(View.VISIBLE);
                    String showText = activity.getString(R.string.dialog_book_bulkbuy_fast, dialogInfo.getCanBuyNums());
                    SpannableString spannableString = new SpannableString(showText);
                    spannableString.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(12.0F)), 4, showText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    oneFastButton.setText(spannableString);
                } else {
                    oneFastButton.setVisibility(View.GONE);
                }

                List<BookBulkBuyButtonInfo> list=dialogInfo.getDiscountDataList();
                adapter = new BulkBuyGridAdapter(activity, list);
                // -1 leaves every grid item unselected until a price reply marks one.
                adapter.setSelectedPosition(-1);
                numGridView.setAdapter(adapter);
                // With exactly one option, dismissRunnable prices that option automatically after
                // 800 ms, and dismiss() removes it if it is still pending.
                if (list != null && list.size() == 1) {
                    numGridView.postDelayed(dismissRunnable, 800);
                }
            }

            // An error leaves the status view visible with status 48 and keeps the previous
            // dialogInfo.
            @Override
            public void onError(Throwable t, retrofit2.Response<RetrofitResult<BookBulkBuyDialogInfo>> response) {
            }
        });
    }

    /**
     * 读取获得价格
     */
    private void loadCountPrice(int buyType, final int position, final String type) {
        // Requests the price for the given buy type from the current chapter. The position and
        // type are used only when the reply arrives, to mark the grid item and set the buyType
        // field.
        retrofit2.Call<RetrofitResult<BookBulkBuyCountPriceInfo>> call = new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(BulkBuyService.class)
                .getBulkBuyCountPrice(bookInfo.getBookId(), chapterInfo.getChapterNum(), buyType);
        activity.addCall(call);
        ApiCallback<BookBulkBuyCountPriceInfo> callback = new ApiCallback<BookBulkBuyCountPriceInfo>() {
            @Override
            public void onSuccess(RetrofitResult<BookBulkBuyCountPriceInfo> data) {
                countPriceInfo = data.getData();
                // The parameter shadows the field. The string type, not the int sent to the
                // server, is what purchase() later sends as the order type.
                BookBulkBuyDialog.this.buyType = type;

                priceView.setText(countPriceInfo.getPrice());
                // During a sale the sale label is used, and the original price is shown next to it
                // with a strike-through flag added to its paint.
                if (countPriceInfo.getIsSale() > 0) {
                    priceTextView.setText(AppUtils.getStringRes(R.string.dialog_book_bulkbuy_tadou));
                    originalPriceView.setVisibility(View.VISIBLE);
                    originalPriceView.setText(countPriceInfo.getOriPrice()+AppUtils.getStringRes(R.string.user_tadou_text));
                    originalPriceView.getPaint().setFlags(originalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 原价加中划线
                } else {
                    priceTextView.setText(AppUtils.getStringRes(R.string.user_tadou_text));
                    originalPriceView.setVisibility(View.GONE);
                }

                if (countPriceInfo.getIsVip() > 0) {
                    vipImage.setVisibility(View.VISIBLE);
                } else {
                    vipImage.setVisibility(View.GONE);
                }

                doneButton.setEnabled(true);
                // The button becomes a recharge-and-pay button when the balance is short. Its
                // click handler checks the same getIsEnoughTadou() value to choose its path.
                if (countPriceInfo.getIsEnoughTadou() > 0) {
                    doneButton.setBackgroundResource(R.drawable.comm_selector_button_style1);
                    doneButton.setText(AppUtils.getStringRes(R.string.wholebookbuy_buy));
                } else {
                    doneButton.setBackgroundResource(R.drawable.comm_selector_button_rechargeandpay);
                    doneButton.setText(AppUtils.getStringRes(R.string.wholebookbuy_rechrageandpay));
                }
                // The highlight moves only after a successful reply, so a failed request keeps the
                // previous selection and countPriceInfo.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable t, retrofit2.Response<RetrofitResult<BookBulkBuyCountPriceInfo>> response) {
            }
        };
        // The callback is given the activity, the call and a loading text before the call is
        // enqueued.
        callback.setDialog(activity, call, "计算中...", false);
        call.enqueue(callback);
    }

    /**
     * 去支付
     */
    private void purchase(final boolean isOneClickBuy) {
        // An empty buyType means nothing has been chosen yet, so no request is made.
        if (TextUtils.isEmpty(buyType)) {
            return;
        }
        BookBulkBuyInfo buyData = new BookBulkBuyInfo();
        buyData.setBookId(bookInfo.getBookId());
        buyData.setPartId(chapterInfo.getChapterId());
        buyData.setType(buyType);
        // A grid purchase uses the priced item's figures, while one-click uses the totals from
        // dialogInfo.
        if (!isOneClickBuy) {
            buyData.setPrice(countPriceInfo.getPrice());
            buyData.setOrderCount(countPriceInfo.getOrderCount());
        } else {
            buyData.setPrice(dialogInfo.getPrice());
            buyData.setOrderCount(dialogInfo.getCanBuyNums());
        }
        // The same data goes both into buildRequest and, field by field, into the service
        // arguments.
        retrofit2.Call<RetrofitResult<Object>> call = new SessionDialogHelper()
                .buildRequest(buyData)
                .create(BulkBuyService.class)
                .bulkBuyChapters(buyData.getBookId(), buyData.getPartId(), buyData.getType(), buyData.getPrice(), buyData.getOrderCount());
        activity.addCall(call);
        ApiCallback<Object> callback = new ApiCallback<Object>() {
            @Override
            public void onSuccess(RetrofitResult<Object> data) {
                // Success reopens the book at the start of the current chapter. The offset is
                // reset to 0 and the chapter is attached to bookInfo before BookShelfManager opens
                // it, and then the dialog is cancelled.
                chapterInfo.setChapterOffset(0);
                bookInfo.setChapterInfo(chapterInfo);
                BookShelfManager.getInstance().openBook(activity, bookInfo);
                BookBulkBuyDialog.this.cancel();
            }

            @Override
            public void onError(Throwable t, retrofit2.Response<RetrofitResult<Object>> response) {
                // Without a response body there is no code or message, so the error is dropped.
                // Code 500 reloads the dialog through reset(), and any other code shows the server
                // message as a toast.
                if (response == null || response.body() == null) {
                    return;
                }
                if (response.body().getCode() == 500) {
                    BookBulkBuyDialog.this.reset();
                    return;
                }
                AppUtils.showToast(response.body().getMessage(), false);
            }
        };
        callback.setDialog(activity, call, "购买中...", false);
        call.enqueue(callback);
    }

    /**
     * Does nothing unless the dialog is showing. Otherwise it closes any recharge dialog, clears
     * buyType, countPriceInfo and dialogInfo, and reloads the options, so the dialog returns to
     * its no-selection state.
     */
    public void reset() {
        if (!isShowing()) {
            return;
        }
        if (payDialog != null) {
            payDialog.cancel();
            payDialog = null;
        }
        buyType = null;
        countPriceInfo = null;
        dialogInfo = null;
        loadDialogInfo();
    }

    /**
     * Anchors the window at the bottom at full width. Above API 27 it sets lp.width to the screen
     * width; otherwise it calls setLayout with match-parent width and wrap-content height. The
     * bottom-sheet animation style is applied last.
     */
    private void configureWindow(BookBulkBuyDialog dialog, boolean isTransparent) {
        Window window;
        window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        if (AppUtils.isApiAbove27()) {
            lp.width = AppUtils.getScreenWidth();
        } else {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.BookShelf_bottom_DialogAnimation);
    }

    @Override
    public void dismiss() {
        // Drops the pending automatic pricing so it cannot run after the dialog is gone.
        // numGridView is null if onCreate never ran.
        if (numGridView != null) {
            numGridView.removeCallbacks(dismissRunnable);
        }
        super.dismiss();
    }

    /**
     * Posted by loadDialogInfo() when the list has exactly one option; it prices that option as if
     * it had been tapped.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            buyFirstItem();
        }
    };

    private void buyFirstItem() {
        // Reads item 0, which exists when this is posted from loadDialogInfo() with a single-item
        // list.
        loadCountPrice(adapter.getItemAt(0).getBuyType(), 0, adapter.getItemAt(0).getType());
    }
}
