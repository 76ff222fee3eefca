/*
 * Feeds an expandable list that shows a book as one continuous scroll: each chapter is a group
 * whose header is a hidden empty view, and each child is one laid-out row supplied by the manager.
 * Group counts, row counts, rows and character offsets all come from the manager given to
 * setManager. setBookInfo passes the book straight on to that manager, so setManager has to be
 * called first. getChildView picks the row kind by the row's type: an order panel with prices,
 * balance, auto-buy and purchase buttons, a no-network panel whose button jumps to that chapter,
 * or a plain row that draws its line. Whole-book purchases report back through the handler, and
 * colors follow the host's settings, with night mode and theme 4 sharing the dark palette.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.BookBulkBuyDialog;
import com.tallatix.android.view.dialog.BuyDialog;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.List;

public class ChapterListAdapter extends BaseExpandableListAdapter {
    private final int typeOne = 1;
    private final int typeTwo = 2;
    private final int typeThree = 3;
    /**
     * The activity passed as context, cast once in the constructor; it supplies reading settings,
     * VIP state, menu hiding and chapter jumps.
     */
    private UpAndDownView.ReaderHost host;
    private UpAndDownManager manager;
    private Context context;
    /**
     * Position of the group whose header view was requested most recently, updated in getGroupView
     * and read through getGroupIndex.
     */
    private int groupIndex;
    private BookInfo bookInfo;
    /**
     * Created lazily by getChildrenCount the first time a book without a local path needs its
     * chapter looked up.
     */
    private ChapterDao chapterDao;
    /**
     * Kept so that a new bulk-buy click replaces the open dialog and resetBulkDialog can reach it.
     */
    private BookBulkBuyDialog bulkBuyDialog;
    /**
     * Kept so that a new recharge click cancels the previous dialog first and cancelDialogs can
     * close it.
     */
    BuyDialog buyDialog;

    /**
     * Receives the ResponseInfo of whole-book purchases started by the order panel's buttons. The
     * no-argument Handler constructor binds it to the looper of the thread that constructs the
     * adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ResponseInfo responseInfo = (ResponseInfo) msg.obj;
            // Status 100 shows the success toast and hides the reader menu, 141 only hides the
            // menu, and any other status shows the server's own message.
            switch (responseInfo.getStatus()) {
                case 100:
                    AppUtils.showToast(AppUtils.getStringRes(R.string.serial_book_buy_sucess_message), false);
                    host.hideMenu();
                    break;
                case 141:
                    host.hideMenu();
                    break;
                default:
                    AppUtils.showToast(responseInfo.getMessage(), false);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Leaves host, context and manager unset, so only members that don't touch them can be used on
     * an adapter built this way.
     */
    public ChapterListAdapter() {

    }

    public ChapterListAdapter(Context context) {
        // Row views call host for settings, VIP state and jumps, so a context that isn't a
        // ReaderHost is rejected here instead of failing later during binding.
        if (!(context instanceof UpAndDownView.ReaderHost)) {
            throw new RuntimeException("构造ExpendadbleAdapter的Context必须实现BookActivityBean");
        }
        host = (UpAndDownView.ReaderHost) context;
        this.context = context;
    }

    /**
     * Requires setManager to have been called already when bookInfo is non-null, because
     * updateManagerBook dereferences manager.
     */
    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
        updateManagerBook();
    }

    public void setManager(UpAndDownManager manager) {
        this.manager = manager;
    }

    /**
     * A null book leaves the manager's book unchanged. Otherwise a fresh Book wrapper is built on
     * each call.
     */
    private void updateManagerBook() {
        BookInfo book = bookInfo;
        if (book != null) {
            manager.setBook(new Book(book));
        }
    }

    @Override
    public int getChildTypeCount() {
        // Android requires every value returned by getChildType to lie below this count so
        // recycled views are matched by kind.
        return LineType.TYPES.length;
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    /**
     * The shared ReaderSettings instance is updated even when no manager is set yet. Only the
     * relayout and the list refresh depend on the manager, and a failing relayout is logged and
     * swallowed.
     */
    public void applySettings(BookSettingInfo settings) {
        ReaderSettings.getInstance().applySettings(settings);
        try {
            if (manager != null) {
                manager.applySettings(settings);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getGroupCount() {
        // Without a manager, or when counting fails, the list shows no chapters at all.
        try {
            if (manager != null)
                return manager.getChapterCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            if (manager != null) {
                // A book with a local path uses that path as the chapter name and has no chapter
                // id. Only a book without a path is looked up chapter by chapter.
                String name = bookInfo.getBookPath();
                String chapterId = null;
                if (TextUtils.isEmpty(name)) {
                    if (chapterDao == null) {
                        chapterDao = new ChapterDao();
                    }
                    // The chapter is fetched by book id and group position. When no record exists,
                    // name stays empty and chapterId stays null, and the manager is still asked
                    // for a count.
                    ChapterInfo info = chapterDao.getChapter(bookInfo.getBookId(), groupPosition);
                    if (info != null) {
                        name = info.getChapterName();
                        chapterId = info.getChapterId();
                    }
                }
                // The Chapter built here is a lookup key that only carries name, position and id
                // into the manager's line count.
                return manager.getLineCount(new Chapter(name, groupPosition, chapterId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, including one from a null bookInfo, makes the chapter show zero rows.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups carry no data of their own; the only content of a chapter is its rows.
        return "";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getLine(groupPosition, childPosition);
    }

    /**
     * Returns null when there is no manager or the manager throws, so callers must handle a
     * missing row.
     */
    public Line getLine(int groupPosition, int childPosition) {
        try {
            if (manager != null) {
                return manager.getLine(groupPosition, childPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getLineOffset(int groupPosition, int childPosition) {
        // The first row of a chapter always starts at offset 0, so the manager isn't consulted for
        // it.
        if (childPosition == 0)
            return 0;
        try {
            if (manager != null) {
                return manager.getLineOffset(groupPosition, childPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The row of the chapter that holds the given character offset: the last row starting at or
     * before it.
     */
    public int getChildPosition(int groupPosition, int chapterOffset) {
        int count = getChildrenCount(groupPosition);
        int position = 0;
        // Row 0 is the default and scanning starts at row 1. For example, with row offsets 40, 85
        // and 130 and chapterOffset 100, rows 1 and 2 qualify and row 3 stops the loop, so 2 is
        // returned.
        for (int i = 1; i < count; i++) {
            if (getLineOffset(groupPosition, i) > chapterOffset) {
                break;
            }
            position = i;
        }
        return position;
    }

    /**
     * Lays every cached chapter out again, for instance after a chapter was bought.
     */
    public void reloadChapters() {
        if (manager != null) {
            // Passing null relays out with the manager's current settings instead of applying new
            // ones.
            manager.applySettings(null);
            notifyDataSetChanged();
        }
    }

    public List<Line> getLinesAt(int groupPosition, int childPosition) {
        try {
            // A missing manager or row throws inside the try, so the caller gets null instead of
            // an exception.
            return manager.getNextLines(getLine(groupPosition, childPosition), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable, so the list never treats a tap on a row as an item click; the
        // buttons on order and no-network rows handle their own clicks.
        return false;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids repeat across chapters, which is allowed only because hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The header is an empty view with visibility GONE, so chapters join into one scroll with
        // no visible separators.
        if (convertView == null) {
            convertView = new View(parent.getContext());
            convertView.setVisibility(View.GONE);
        }
        // Runs every time the list binds a header, so groupIndex follows the list's layout passes
        // instead of any explicit selection.
        groupIndex = groupPosition;
        return convertView;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Line line = getLine(groupPosition, childPosition);
        if (line != null)
            return line.type;
        // Type 0 is used when the row is missing, and getChildView then takes the plain-row
        // branch.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        // The row is fetched again here and may be null. type is derived from the same row, so the
        // two agree.
        final Line line = getLine(groupPosition, childPosition);
        int type = getChildType(groupPosition, childPosition);
        // Type 6 rows are rendered with the order layout and its holder of purchase views.
        if (type == 6) {
            final Chapter chapter = line.getChapter();
            // A positive only-whole flag switches the whole panel to whole-book pricing, text and
            // buttons.
            final boolean wholeBook = chapter.getIsOnlyWhole() > 0;
            OrderHolder holder;
            // A recycled view is reused only when it is an OrderView, and its tag then holds the
            // matching OrderHolder.
            if (convertView == null || !(convertView instanceof OrderView)) {
                holder = new OrderHolder();
                view = LayoutInflater.from(context).inflate(R.layout.book_updown_order_view, null);
                holder.titleView = (TextView) view.findViewById(R.id.book_order_title_tv);
                holder.balanceView = (TextView) view.findViewById(R.id.book_order_balance_tv);
                holder.priceView = (TextView) view.findViewById(R.id.book_order_price_tv);
                holder.autoLayout = view.findViewById(R.id.book_order_auto_layout);
                holder.autoBuyCheckBox = (CheckBox) view.findViewById(R.id.book_order_autobuy_cb);
                holder.leftButton = (Button) view.findViewById(R.id.book_order_left_btn);
                holder.rightButton = (Button) view.findViewById(R.id.book_order_right_btn);
                holder.costPriceView = (TextView) view.findViewById(R.id.book_order_costprice_tv);
                holder.vipImage = (ImageView) view.findViewById(R.id.book_order_vip_iv);
                holder.rightLayout = (RelativeLayout) view.findViewById(R.id.book_order_right_rl);
                holder.topView = (TextView) view.findViewById(R.id.book_order_top_tv);
                holder.titleLine = view.findViewById(R.id.book_order_title_line);
                holder.priceText = (TextView) view.findViewById(R.id.book_order_price_text);
                holder.priceTadouText = (TextView) view.findViewById(R.id.book_order_price_tadou_text);
                // The layout's default texts are captured once per holder so that a recycled panel
                // can switch back from the whole-book wording.
                holder.topDefaultText = holder.topView.getText();
                holder.priceTadouDefaultText = holder.priceTadouText.getText();
                holder.balanceTipView = (TextView) view.findViewById(R.id.book_order_balance_tip_tv);
                holder.autoBuyTipView = (TextView) view.findViewById(R.id.book_order_autobuy_tip_tv);
                holder.rightIcon = (ImageView) view.findViewById(R.id.book_order_right_icon_iv);
                view.setTag(holder);
            } else {
                holder = (OrderHolder) convertView.getTag();
            }
            if (line != null) {
                // VIP chapters use the line's order height and all other chapters use the ordinary
                // line height.
                view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), host.isVipChapter()? line.getOrderHeight(): line.height));
            }

            if (wholeBook) {
                holder.topView.setText("本书只支持全本购买，请购买后阅读");
            } else {
                holder.topView.setText(holder.topDefaultText);
            }

            holder.titleView.setText(chapter.getChapterName());
            // Theme 4 is treated exactly like night mode here and in every color choice below.
            if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.book_night_h1_color));
            } else {
                holder.titleView.setTextColor(host.getSettingInfo().getFontColor());
            }
            setTextColorByLevel(holder.priceView, 3);
            if (wholeBook) {
                holder.priceView.setText(chapter.getWholePrice() + "");
                holder.priceTadouText.setText("塔豆(全本)");
            } else {
                holder.priceView.setText(chapter.getPrice());
                holder.priceTadouText.setText(holder.priceTadouDefaultText);
            }
            // The crossed-out original price shows in two cases: a single chapter with a non-empty
            // cost price, or a whole book with a positive only-whole price. A whole book with
            // only-whole price 0, or a single chapter with an empty cost price, hides it.
            if (!TextUtils.isEmpty(chapter.getCostprice()) && !wholeBook || wholeBook && chapter.getOnlyWholePrice() > 0) {
                setTextColorByLevel(holder.costPriceView, 2);
                holder.costPriceView.setVisibility(View.VISIBLE);
                String originPrice;
                if (wholeBook) {
                    originPrice = chapter.getOnlyWholePrice() + "";
                } else {
                    originPrice = chapter.getCostprice();
                }
                holder.costPriceView.setText(originPrice + "塔豆");
                // The strike-through flag is ORed into the existing paint flags, so other flags
                // such as antialiasing are kept.
                holder.costPriceView.getPaint().setFlags(holder.costPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.costPriceView.setVisibility(View.GONE);
            }

            if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                holder.vipImage.setBackgroundResource(R.drawable.book_order_vip_night);
            } else {
                holder.vipImage.setBackgroundResource(R.drawable.book_order_vip);
            }
            // Same two-way condition as the original price, with the VIP price standing in for
            // the single-chapter side.
            holder.vipImage.setVisibility(chapter.getVipPrice() > 0 && !wholeBook || wholeBook && chapter.getOnlyWholePrice() > 0 ? View.VISIBLE : View.GONE);
            setTextColorByLevel(holder.balanceView, 1);
            // The balance string is filled with the chapter's tadou and taquan account amounts.
            holder.balanceView.setText(context.getString(R.string.user_balance_start_text, chapter.getAccountTadou(), chapter.getAccountTaquan()));
            // Auto-buy only makes sense chapter by chapter, so whole-book mode hides the row.
            if (!wholeBook) {
                holder.autoLayout.setVisibility(View.VISIBLE);
                Drawable checkDrawable;
                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    checkDrawable = context.getResources().getDrawable(R.drawable.book_order_checkbox_night_selector);
                    holder.autoBuyCheckBox.setTextColor(context.getResources().getColor(R.color.book_night_h1_color));
                } else {
                    checkDrawable = context.getResources().getDrawable(R.drawable.book_order_checkbox_selector);
                    holder.autoBuyCheckBox.setTextColor(context.getResources().getColor(R.color.comm_text_h1_color));
                }
                // setCompoundDrawables draws nothing for a drawable without bounds, so its minimum
                // size is set explicitly.
                checkDrawable
                        .setBounds(0, 0, checkDrawable.getMinimumWidth(), checkDrawable.getMinimumHeight());
                holder.autoBuyCheckBox.setCompoundDrawables(checkDrawable, null, null, null);
                // The auto-buy preference is stored per book id, so every chapter of a book shares
                // one checkbox state.
                if (PrefUtil.isAutoBuy(line.getBook().getBookId())) {
                    holder.autoBuyCheckBox.setChecked(true);
                } else {
                    holder.autoBuyCheckBox.setChecked(false);
                }
                // Each bind installs a new listener that writes the preference for this row's book
                // and confirms with a toast.
                holder.autoBuyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PrefUtil.setAutoBuy(line.getBook().getBookId(), isChecked);
                        AppUtils.showToast(AppUtils.getStringRes(R.string.book_order_autobuy_toast), false);
                    }
                });
            } else {
                // INVISIBLE keeps the row's space, so the panel layout does not shift in
                // whole-book mode.
                holder.autoLayout.setVisibility(View.INVISIBLE);
            }

            // A positive recharge need turns the left button into recharge-and-pay. Otherwise it buys
            // directly.
            if (chapter.getNeedRecharge() > 0) {
                holder.leftButton.setText(AppUtils.getStringRes(R.string.wholebookbuy_rechrageandpay));
                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    holder.leftButton.setBackgroundResource(R.drawable.comm_selector_button_rechargeandpay_order_night);
                    ColorStateList colors = context.getResources().getColorStateList(
                            R.color.book_order_recharge_text_night_selector);
                    holder.leftButton.setTextColor(colors);
                } else {
                    holder.leftButton.setBackgroundResource(R.drawable.comm_selector_button_rechargeandpay_order);
                    ColorStateList colors = context.getResources().getColorStateList(
                            R.color.book_order_recharge_text_selector);
                    holder.leftButton.setTextColor(colors);
                }

                holder.leftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventTracker.track("Purchasechapter_singlechapter_recharge");
                        // Any earlier recharge dialog is cancelled first, so at most one is open.
                        if (buyDialog != null) {
                            buyDialog.cancel();
                            buyDialog = null;
                        }
                        // The dialog reports a Boolean result. null or false does nothing, and
                        // true continues with the same purchase the plain buy button would start.
                        buyDialog = new BuyDialog((BookActivity) context, 1, new CallBackInterface() {

                            @Override
                            public Object callBack(Object object) {
                                if (null == object) {
                                    return null;
                                }
                                boolean isOK = (Boolean) object;
                                if (isOK) {
                                    // Whole-book purchases report through the adapter's handler,
                                    // which shows the toast and hides the menu.
                                    if (wholeBook) {
                                        UserService service = new UserService();
                                        service.downloadBookCover((BookActivity) context, getBookInfo().getBookId(),
                                                handler);
                                    } else {
                                        UserService service = new UserService();
                                        // The single chapter is subscribed with the book's current
                                        // auto-buy preference, and the result callback does
                                        // nothing.
                                        service.subscribeChapter((BookActivity) context, getBookInfo().getBookId(),
                                                line.getChapter().getChapterId(), PrefUtil.isAutoBuy(getBookInfo().getBookId()), false,
                                                true, new CallBackInterface() {

                                                    @Override
                                                    public Object callBack(Object result) {
                                                        return null;
                                                    }
                                                });
                                    }
                                }
                                return null;
                            }
                        });
                        buyDialog.show();
                    }
                });
            } else {
                // Without a recharge need the left button buys directly, with wording and styling
                // that depend on whole-book mode and theme.
                if (wholeBook){
                    holder.leftButton.setText("购买本书");
                }else {
                    holder.leftButton.setText(AppUtils.getStringRes(R.string.book_order_buy));
                }
                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    if (wholeBook) {
                        holder.leftButton.setTextColor(context.getResources().getColor(R.color.book_night_h1_color));
                        holder.leftButton.setBackgroundResource(R.drawable.comm_selector_button_style1_night);
                    } else {
                        ColorStateList colors = context.getResources().getColorStateList(
                                R.color.book_order_buy_text_night_selector);
                        holder.leftButton.setTextColor(colors);
                        holder.leftButton.setBackgroundResource(R.drawable.comm_selector_button_border_style2_night);
                    }
                } else {
                    if (wholeBook) {
                        holder.leftButton.setTextColor(context.getResources().getColor(R.color.comm_white));
                        holder.leftButton.setBackgroundResource(R.drawable.bookorder_selector_button_style);
                    } else {
                        ColorStateList colors = context.getResources().getColorStateList(
                                R.color.book_order_buy_text_selector);
                        holder.leftButton.setTextColor(colors);
                        holder.leftButton.setBackgroundResource(R.drawable.bookorder_selector_button_border);
                    }
                }
                holder.leftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventTracker.track("Purchasechapter_singlechapter_buy");
                        // Same branching as the recharge path, but no dialog is shown first, and
                        // the chapter subscription gets a null callback.
                        if (wholeBook) {
                            UserService service = new UserService();
                            service.downloadBookCover((BookActivity) context, getBookInfo().getBookId(), handler);
                        } else {
                            UserService service = new UserService();
                            service.subscribeChapter((BookActivity) context, getBookInfo().getBookId(),
                                    line.getChapter().getChapterId(), PrefUtil.isAutoBuy(getBookInfo().getBookId()), false, true,
                                    null);
                        }
                    }
                });
            }

            // The last chapter, or whole-book mode, hides the bulk-buy area entirely.
            if (chapter.getIsLastChapter() == 1 || wholeBook) {
                holder.rightLayout.setVisibility(View.GONE);
            } else {
                // The bulk-buy area uses the same theme-dependent button styling as the
                // single-chapter buy button.
                holder.rightLayout.setVisibility(View.VISIBLE);

                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    ColorStateList colors = context.getResources().getColorStateList(
                            R.color.book_order_buy_text_night_selector);
                    holder.rightButton.setTextColor(colors);
                    holder.rightButton.setBackgroundResource(R.drawable.comm_selector_button_border_style2_night);
                } else {
                    ColorStateList colors = context.getResources().getColorStateList(
                            R.color.book_order_buy_text_selector);
                    holder.rightButton.setTextColor(colors);
                    holder.rightButton.setBackgroundResource(R.drawable.bookorder_selector_button_border);
                }

                holder.rightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventTracker.track("Purchasechapter_chapters");
                        // Any earlier bulk dialog is cancelled and replaced, so it always starts
                        // from the clicked chapter.
                        if (bulkBuyDialog != null) {
                            bulkBuyDialog.cancel();
                            bulkBuyDialog = null;
                        }
                        // Only the chapter number and id are copied, as the starting point the
                        // bulk dialog works from.
                        ChapterInfo chapterInfo = new ChapterInfo();
                        chapterInfo.setChapterNum(line.getChapter().getChapterNum());
                        chapterInfo.setChapterId(line.getChapter().getChapterId());
                        bulkBuyDialog = new BookBulkBuyDialog((BaseActivity) context, getBookInfo(), chapterInfo,
                                new CallBackInterface() {

                                    @Override
                                    public Object callBack(Object result) {
                                        return null;
                                    }
                                });
                        bulkBuyDialog.show();
                    }
                });
            }

            // Fixed captions are recolored on every bind, so a recycled panel picks up a theme
            // change.
            setTextColorByLevel(holder.topView, 1);
            setTextColorByLevel(holder.priceText, 1);
            setTextColorByLevel(holder.priceTadouText, 1);
            setTextColorByLevel(holder.balanceTipView, 2);
            setTextColorByLevel(holder.autoBuyTipView, 2);

            // The sale icon and the title divider follow the theme. In day mode the divider uses
            // the reader's font color, matching the chapter title.
            if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                holder.rightIcon.setBackgroundResource(R.drawable.book_order_sale_night);
                holder.titleLine.setBackgroundColor(context.getResources().getColor(R.color.book_night_h1_color));
            } else {
                holder.rightIcon.setBackgroundResource(R.drawable.book_order_sale);
                holder.titleLine.setBackgroundColor(host.getSettingInfo().getFontColor());
            }
            ((OrderView) view).bindLine(line);
        } else if (type == 8) {
            line.getChapter();
            NoNetHolder holder;
            // Type 8 rows use the no-network layout. A recycled view is reused only when it is a
            // NoNetView.
            if (convertView == null || !(convertView instanceof NoNetView)) {
                holder = new NoNetHolder();
                view = (NoNetView) LayoutInflater.from(context).inflate(R.layout.book_updown_nonet_view, null);
                if (line != null) {
                    view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), line.height));
                }
                holder.bottomButton = (Button) view.findViewById(R.id.book_nonet_bottom_btn);
                holder.topView = (TextView) view.findViewById(R.id.book_nonet_top_tv);
                view.setTag(holder);
            } else {
                holder = (NoNetHolder) convertView.getTag();
                // A recycled view gets its height reset on each bind, because the same view can
                // serve rows of different heights.
                view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), line.height));
            }
            // Here only night mode switches the heading color; theme 4 keeps the day color.
            if (host.getSettingInfo().isNightMode())
                holder.topView.setTextColor(context.getResources().getColor(R.color.book_night_text_color));
            else
                holder.topView.setTextColor(context.getResources().getColor(R.color.comm_text_h1_color));

            holder.bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The jump targets this row's chapter by number and id at offset 0.
                    host.jumpToChapter(line.getChapter().getChapterNum(), line.getChapter().getChapterId(), 0, true, false);
                }
            });
            ((NoNetView) view).bindLine(line);
        } else {
            // Every other type is a plain text row drawn by its Line.
            if (convertView != null && convertView instanceof ChapterLineView) {
                view = convertView;
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
                // Layout params are replaced only when the height really changed, which avoids a
                // needless relayout while scrolling.
                if (line != null && params.height != line.height) {
                    params.height = line.height;
                    view.setLayoutParams(params);
                }
            } else {
                // New plain rows take the parent's full width and the line's height.
                view = new ChapterLineView(parent.getContext());
                if (line != null) {
                    view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), line.height));
                }
            }
            ((ChapterLineView) view).setLine(line);
        }
        return view;
    }

    /**
     * Caches the order panel's views, plus the two default texts captured at inflation, so a
     * recycled panel can be rebound without repeated findViewById calls.
     */
    private class OrderHolder {
        public TextView titleView;
        public TextView priceView;
        public TextView balanceView;
        public View autoLayout;
        public CheckBox autoBuyCheckBox;
        public Button leftButton;
        public Button rightButton;
        public TextView costPriceView;
        public ImageView vipImage;
        public RelativeLayout rightLayout;
        public TextView topView;
        public View titleLine;
        public TextView priceText;
        public TextView priceTadouText;
        public CharSequence topDefaultText;
        public CharSequence priceTadouDefaultText;
        public TextView balanceTipView;
        public TextView autoBuyTipView;
        public ImageView rightIcon;
    }

    /**
     * Caches the no-network panel's heading and button.
     */
    private class NoNetHolder {
        public TextView topView;
        public Button bottomButton;
    }

    /**
     * A list row that paints its bound Line onto the canvas itself, in both the view's own draw
     * pass and its children's pass, and draws nothing extra when no line is bound.
     */
    public class ChapterLineView extends BaseView {

        public ChapterLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (line != null) {
                line.draw(c);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (line != null) {
                line.draw(canvas);
            }
        }

        public void setLine(Line newLine) {
            // Only stores the line and doesn't call invalidate; the new content appears when the
            // list redraws the row.
            line = newLine;
        }

        public Line getLine() {
            return line;
        }
    }

    /**
     * Unlike the buy dialog, the bulk dialog is only reset and its reference is kept.
     */
    public void cancelDialogs() {
        if (buyDialog != null) {
            buyDialog.cancel();
            buyDialog = null;
        }
        resetBulkDialog();
    }

    /**
     * Leaves the dialog open and held, calling only its own reset.
     */
    public void resetBulkDialog() {
        if (bulkBuyDialog != null) {
            bulkBuyDialog.reset();
        }
    }

    /**
     * Level 1 is for headings, 2 for small hint text and 3 for prices. Any other level leaves the
     * color unchanged.
     */
    private void setTextColorByLevel(TextView textView, int level) {
        switch (level) {
            case 1://标题文本，H1
                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    textView.setTextColor(context.getResources().getColor(R.color.book_night_h1_color));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.comm_text_h1_color));
                }
                break;
            case 2://小字文本H2
                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    textView.setTextColor(context.getResources().getColor(R.color.book_night_h2_color));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.comm_text_tip_color));
                }
                break;
            case 3://价格
                if (host.getSettingInfo().isNightMode() || host.getSettingInfo().getTheme() == 4) {
                    textView.setTextColor(context.getResources().getColor(R.color.book_night_price_color));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.book_order_price));
                }
                break;
        }
    }
}
