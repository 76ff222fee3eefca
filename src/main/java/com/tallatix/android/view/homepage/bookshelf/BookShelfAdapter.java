/*
 * Drives a RecyclerView bookshelf from one LinkedList of mixed item models, where each model's
 * getType() picks the layout and holder. setItems rebuilds that list: the banner and
 * bookstore-entry tiles go at the head and are counted in mHeaderCount, an optional ad goes at the
 * very front, and the new-folder and feedback tiles go at the tail. The adapter then refreshes
 * everything. When binding, each holder gets the position minus mHeaderCount and the listener, so
 * click callbacks receive that shifted index. Edit state and selected books come from the
 * presenter. Tile height is measured once and reused by the feedback tile's padding math.
 */
package com.tallatix.android.view.homepage.bookshelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.DateUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.ad.gdt.view.BookShelfBannerAdView;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookAdInfo;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookNewFolderInfo;
import com.tallatix.android.model.BookShelfBannerInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.model.EpubFileModel;
import com.tallatix.android.model.FeedBackInfo;
import com.tallatix.android.model.IntoBookStoreInfo;
import com.tallatix.android.view.TDMainActivity;
import com.tallatix.android.view.homepage.adapter.AdvertViewHolder;
import com.tallatix.android.view.homepage.adapter.BookUpdateViewHolder;
import com.tallatix.android.view.homepage.adapter.FeedbackViewHolder;
import com.tallatix.android.view.homepage.adapter.FolderViewHolder;
import com.tallatix.android.view.homepage.adapter.BookstoreEntryViewHolder;
import com.tallatix.android.view.homepage.adapter.BookViewHolder;
import com.tallatix.android.view.homepage.adapter.NameViewHolder;
import com.tallatix.android.view.homepage.adapter.SimpleViewHolder;
import com.tallatix.android.view.homepage.bookshelf3.HomeBookShelfPresenter;
import com.tallatix.xiangcunread.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookShelfAdapter<T extends BookShelfItemInfo> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Passed to every holder on bind; stays null until setOnItemActionListener is called.
	 */
	private BookShelfListener mListener;
	/**
	 * Single source for item count, view types and bound data. Unchecked casts also put banner,
	 * store, ad, folder-tile and feedback models in here beside T.
	 */
	private LinkedList<T> mItems = new LinkedList<>();
	private LayoutInflater mInflater;
	private TDMainActivity mActivity;
	/**
	 * Natural height of the first tile measured; 0 means not measured yet, and later binds reuse
	 * the cached value.
	 */
	private int mItemHeight;
	/**
	 * Stays 0 until setColumnCount is called; bindFeedback uses a nonzero value directly as its
	 * minimum height.
	 */
	private int mColumnCount;
	/**
	 * Answers isEditing() and holds the selected books that drive checkbox state.
	 */
	private HomeBookShelfPresenter mPresenter;
	/**
	 * 头部条目数量 (广告banner与书城入口)
	 */
	private int mHeaderCount;

	/**
	 * The inflater is taken from the activity, so layouts inflate with the activity's theme.
	 */
	public BookShelfAdapter(TDMainActivity activity, HomeBookShelfPresenter presenter) {
		mActivity = activity;
		mPresenter = presenter;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(List<T> items) {
		setItems(items, false);
	}

	/**
	 * Adds only the optional new-folder tile; no ad, feedback, store entry or banner.
	 */
	public void setItems(List<T> items, boolean hasNewFolder) {
		setItems(items, false, hasNewFolder, false, false, false);
	}

	/**
	 * Every optional tile except the ad; hasAd is always false through this overload.
	 */
	public void setItems(List<T> items, boolean hasNewFolder, boolean hasFeedback, boolean hasIntoStore, boolean hasBanner) {
		setItems(items, false, hasNewFolder, hasFeedback, hasIntoStore, hasBanner);
	}

	/**
	 * Order matters: banner first, then store entry, so the entry lands after the banner. E.g.
	 * books [A,B] with all flags set give [Ad, Banner, Store, A, B, NewFolder, Feedback] and
	 * mHeaderCount 2.
	 */
	public void setItems(List<T> items, boolean hasAd, boolean hasNewFolder, boolean hasFeedback, boolean hasIntoStore, boolean hasBanner) {
		// Reset because the header tiles are re-added from scratch on every call.
		mHeaderCount = 0;

		// A null list gives an empty shelf; the items are copied, so later changes to the caller's
		// list don't reach the adapter.
		if (items != null) {
			mItems.clear();
			mItems.addAll(items);
		} else {
			mItems.clear();
		}
		if (hasBanner) {
			// 广告banner
			addBannerItem();
			mHeaderCount++;
		}
		if (hasIntoStore) {
			addIntoStoreItem();
			mHeaderCount++;
		}
		// The ad is prepended but not counted in mHeaderCount, so it shifts the adjusted positions
		// of everything after it.
		if (hasAd) {
			insertAdInfo(null);
		}
		if (hasNewFolder) {
			addNewFolderItem();
		}
		if (hasFeedback) {
			addFeedbackItem();
		}
		notifyDataSetChanged();
	}

	public void setOnItemActionListener(BookShelfListener listener) {
		mListener = listener;
	}

	/**
	 * Updates the head ad in place or prepends one, then rebinds every row.
	 */
	private void refreshAd(BookAdInfo bookAdInfo) {
		insertAdInfo(bookAdInfo);
		notifyDataSetChanged();
	}

	/**
	 * If the head is already an ad, the new data is copied into it (a null argument leaves it
	 * unchanged). Otherwise the given ad, or the default one when null, is prepended.
	 */
	private void insertAdInfo(BookAdInfo bookAdInfo) {
		if (!mItems.isEmpty()) {
			BookShelfItemInfo itemInfo = mItems.get(0);
			if (itemInfo instanceof BookAdInfo) {
				if (bookAdInfo != null) {
					BookAdInfo.copyAdInfo((BookAdInfo) itemInfo, bookAdInfo);
				}
			} else {
				if (bookAdInfo != null) {
					mItems.addFirst((T) bookAdInfo);
				} else {
					mItems.addFirst((T) BookAdInfo.getDefaultAdInfo());
				}
			}
		} else {
			mItems.addFirst((T) BookAdInfo.getDefaultAdInfo());
		}
	}

	/**
	 * Only the last element is checked, so a duplicate is skipped only when the new-folder tile is
	 * currently last.
	 */
	private void addNewFolderItem() {
		if (mItems.isEmpty() || !(mItems.getLast() instanceof BookNewFolderInfo)) {
			mItems.addLast((T) BookNewFolderInfo.getDefaultItem());
		}
	}

	/**
	 * Same tail guard as the new-folder tile, checked against the current last element.
	 */
	private void addFeedbackItem() {
		if (mItems.isEmpty() || !(mItems.getLast() instanceof FeedBackInfo)) {
			mItems.addLast((T) FeedBackInfo.getDefaultItem());
		}
	}

	/**
	 * Goes at index 1 when a banner heads the list, otherwise at 0; nothing stops a second entry
	 * from being added.
	 */
	private void addIntoStoreItem() {
		boolean hasBanner = !mItems.isEmpty() && mItems.getFirst() instanceof BookShelfBannerInfo;
		mItems.add(hasBanner ? 1 : 0, (T) IntoBookStoreInfo.getDefaultItem());
	}

	/**
	 * Prepends the banner only when the head is not already a banner.
	 */
	private void addBannerItem() {
		if (mItems.isEmpty() || !(mItems.getFirst() instanceof BookShelfBannerInfo)) {
			mItems.addFirst((T) BookShelfBannerInfo.getDefaultItem());
		}
	}

	public boolean isFirstPosition(int position) {
		return position == 0;
	}

	public boolean isLastPosition(int position) {
		return position == mItems.size() - 1;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The model's type must match a case in onCreateViewHolder and onBindViewHolder; any other
		// value falls into the online-book default.
		return mItems.get(position).getType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		View v;
		// Types 5, 3, 2, 6, 7, 8 and 9 have their own layouts; every other value inflates the
		// online-book tile.
		switch (viewType) {
			case 5:
				v = mInflater.inflate(R.layout.item_main_native_book, parent, false);
				holder = new BookViewHolder(v);
				break;
			case 3:
				v = mInflater.inflate(R.layout.item_main_ad, parent, false);
				holder = new NameViewHolder(v);
				break;
			case 2:
				v = mInflater.inflate(R.layout.item_main_folder, parent, false);
				holder = new FolderViewHolder(v);
				break;
			case 6:
				v = mInflater.inflate(R.layout.item_main_add_new_folder, parent, false);
				holder = new SimpleViewHolder(v);
				break;
			case 7:
				v = mInflater.inflate(R.layout.item_main_feedback, parent, false);
				holder = new FeedbackViewHolder(v);
				break;
			case 8:
				v = mInflater.inflate(R.layout.item_into_bookstore, parent, false);
				holder = new BookstoreEntryViewHolder(v);
				break;
			case 9:
				v = mInflater.inflate(R.layout.item_bookshelf_banner, parent, false);
				holder = new AdvertViewHolder(v);
				break;
			default:
				v = mInflater.inflate(R.layout.item_main_book, parent, false);
				holder = new BookUpdateViewHolder(v);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		BookShelfItemInfo item = mItems.get(position);
		// 调整position, 获取正确的数据索引值
		int adjustPosition = position - mHeaderCount;
		switch (holder.getItemViewType()) {
			case 5:
				BookViewHolder bookViewHolder = (BookViewHolder) holder;
				BookInfo bookInfo = (BookInfo) item;
				bookViewHolder.bind(adjustPosition, mListener);
				bindNativeBook(bookViewHolder, bookInfo);
				break;
			case 3:
				NameViewHolder adViewHolder = (NameViewHolder) holder;
				BookAdInfo ad = (BookAdInfo) item;
				bindAd(adViewHolder, ad);
				break;
			case 2:
				FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
				BookShelfFolderInfo folder = (BookShelfFolderInfo) item;
				folderViewHolder.bind(adjustPosition, mListener);
				bindFolder(folderViewHolder, folder);
				break;
			case 6:
				SimpleViewHolder newFolderHolder = (SimpleViewHolder) holder;
				BookNewFolderInfo newFolderInfo = (BookNewFolderInfo) item;
				newFolderHolder.bind(adjustPosition, mListener);
				bindNewFolder(newFolderHolder, newFolderInfo);
				break;
			case 7:
				FeedbackViewHolder feedbackHolder = (FeedbackViewHolder) holder;
				FeedBackInfo feedbackInfo = (FeedBackInfo) item;
				feedbackHolder.bind(adjustPosition, mListener);
				bindFeedback(feedbackHolder, feedbackInfo);
				break;
			case 8:
				final BookstoreEntryViewHolder bookstoreEntryViewHolder = (BookstoreEntryViewHolder) holder;
				final IntoBookStoreInfo bookStoreInfo = (IntoBookStoreInfo) item;
				// The store-entry holder also gets the adapter itself.
				bookstoreEntryViewHolder.bind(adjustPosition, mListener, this);
				bindIntoStore(bookstoreEntryViewHolder, bookStoreInfo);
				break;
			case 9:
				final AdvertViewHolder advertViewHolder = (AdvertViewHolder) holder;
				final BookShelfBannerInfo bannerInfo = (BookShelfBannerInfo) item;
				advertViewHolder.bind(adjustPosition, mListener);
				bindBanner(advertViewHolder, bannerInfo);
				break;
			// The default branch casts to BookInfo, so an unmapped type that is not a BookInfo
			// throws ClassCastException here.
			default:
				BookUpdateViewHolder onlineBookHolder = (BookUpdateViewHolder) holder;
				BookInfo onlineBook = (BookInfo) item;
				onlineBookHolder.bind(adjustPosition, mListener);
				bindBook(onlineBookHolder, onlineBook);
				break;
		}
	}

	/**
	 * The cover is loaded from the local book file through the EpubFileModel Glide source. The
	 * placeholder and error image are picked by file extension.
	 */
	private void bindNativeBook(BookViewHolder holder, final BookInfo bookInfo) {
		final String bookPath = bookInfo.getBookPath();
		measureItemHeight(holder.itemView);
		holder.name.setText(bookInfo.getBookName());
		Glide.with(mActivity).from(EpubFileModel.class).fitCenter()
				.load(new EpubFileModel(bookPath))
				.placeholder(getDefaultCoverRes(bookPath)).error(getDefaultCoverRes(bookPath))
				.into(holder.cover);
		// Hidden and unchecked first because holders are recycled. In edit mode it is checked only
		// if the presenter's selection contains this book.
		holder.checkBox.setVisibility(View.INVISIBLE);
		if (mPresenter.isEditing()) {
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.VISIBLE);
			List<BookInfo> books = mPresenter.getBooks();
			if (books != null && books.size() > 0) {
				holder.checkBox.setChecked(books.contains(bookInfo));
			}
		}
	}

	/**
	 * Uses the last path segment of the cover URL as a file name in the local cover folder, e.g.
	 * "x/y/c.jpg" becomes storage root + BOOK_COVER_DIR + "c.jpg". A value of "/" splits to zero
	 * parts, so the length check skips it.
	 */
	private void loadCover(ImageView cover, String coverPic) {
		if (TextUtils.isEmpty(coverPic)) {
			return;
		}
		String[] split = coverPic.split("/");
		if (split.length > 0) {
			String path = AppUtils.getStorageRoot() + AppPaths.BOOK_COVER_DIR + split[split.length - 1];
			Glide.with(mActivity).load(path).centerCrop().error(R.drawable.bookshelf_bookcover_def)
					.placeholder(R.drawable.bookshelf_bookcover_def)
					.into(cover);
		}
	}

	/**
	 * The network cover is tried first; on failure the overriding target falls back to loadCover
	 * on the same ImageView.
	 */
	private void bindBook(BookUpdateViewHolder holder, final BookInfo bookInfo) {
		holder.name.setText(bookInfo.getBookName());
		measureItemHeight(holder.itemView);

		Glide.with(mActivity).load(bookInfo.getBookCoverPicUrl()).centerCrop().error(R.drawable.bookshelf_bookcover_def)
				.placeholder(R.drawable.bookshelf_bookcover_def)
				.into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(holder.cover) {
					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						// 网络封面加载失败时改用本地缓存的封面
						loadCover((ImageView) view, bookInfo.getBookCoverPicUrl());
					}
				});
		// INVISIBLE rather than GONE keeps the tile layout fixed, whether or not the update badge
		// shows.
		holder.updateHint.setVisibility(isBookUpdated(bookInfo) ? View.VISIBLE : View.INVISIBLE);
		holder.checkBox.setVisibility(View.INVISIBLE);
		if (mPresenter.isEditing()) {
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.VISIBLE);
			List<BookInfo> books = mPresenter.getBooks();
			if (books != null && books.size() > 0) {
				holder.checkBox.setChecked(books.contains(bookInfo));
			}
		}
	}

	/**
	 * The new-folder tile's view has no per-item data; only the holder's listener is bound.
	 */
	private void bindNewFolder(SimpleViewHolder holder, BookNewFolderInfo newFolderInfo) {
	}

	/**
	 * Fills the four fixed child ImageViews of folderLayout in order with the folder's first four
	 * books. Books past the fourth get no preview.
	 */
	private void bindFolder(FolderViewHolder holder, BookShelfFolderInfo folder) {
		List<BookInfo> books = folder.getBookInfos();
		measureItemHeight(holder.itemView);

		for (int i = 0; i < 4; i++) {
			ImageView coverView = (ImageView) holder.folderLayout.getChildAt(i);
			// Slots beyond the book count are hidden yet still get a non-native request with a
			// null cover. That replaces any earlier Glide request left on the recycled view.
			boolean isNativeBook = false;
			String bookPath = null;
			String coverPic = null;
			if (i < books.size()) {
				BookInfo bookInfo = books.get(i);
				bookPath = bookInfo.getBookPath();
				isNativeBook = bookInfo.isNativeBook();
				coverPic = bookInfo.getBookCoverPicUrl();
				coverView.setVisibility(View.VISIBLE);
			} else {
				coverView.setVisibility(View.INVISIBLE);
			}
			if (isNativeBook) {
				Glide.with(mActivity).from(EpubFileModel.class).fitCenter()
						.load(new EpubFileModel(bookPath))
						.placeholder(getDefaultCoverRes(bookPath)).error(getDefaultCoverRes(bookPath))
						.into(coverView);
			} else {
				Glide.with(mActivity).load(coverPic).centerCrop().error(R.drawable.bookshelf_bookcover_def)
						.placeholder(R.drawable.bookshelf_bookcover_def)
						.into(coverView);
			}
		}

		// The folder shows its badge if any contained book is updated; the loop stops at the first
		// one found.
		boolean isUpdated = false;
		for (int i = 0; i < books.size(); i++) {
			BookInfo book = books.get(i);
			if (isBookUpdated(book)) {
				isUpdated = true;
				break;
			}
		}
		holder.updateHint.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
		holder.folderName.setText(folder.getFolderName());
	}

	private void bindAd(NameViewHolder viewHolder, BookAdInfo adInfo) {
		String name = adInfo.getName();
		viewHolder.name.setText(name);
		measureItemHeight(viewHolder.itemView);
	}

	/**
	 * Counts book rows assuming three columns and two non-book items, e.g. getItemCount() 8 gives
	 * 6 books and ceil(6/3) = 2 rows.
	 */
	private void bindFeedback(FeedbackViewHolder holder, FeedBackInfo feedBackInfo) {
		int bookCount = getItemCount() - 2;
		double rows = Math.ceil(bookCount / 3d);
		String feedbackText = mActivity.getString(R.string.book_shelf_feedback);
		SpannableStringBuilder ssb = new SpannableStringBuilder(feedbackText);
		UnderlineSpan us = new UnderlineSpan();
		ssb.setSpan(us, 0, feedbackText.length(), Spannable
				.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.feedbackText.setText(ssb);
		// 用顶部留白把反馈入口推到书架底部
		double minHeight = mColumnCount == 0 ? 3 * mItemHeight : mColumnCount;
		double remainHeight = minHeight - rows * mItemHeight - rows * mActivity.getResources()
				.getDimension(R.dimen.book_list_space) - mActivity.getResources().getDimension(R
				.dimen.check_in_image_margin_bottom) - mActivity.getResources().getDimension(R
				.dimen.bookshelf_top_padding) - mActivity.getResources().getDimension(R.dimen
				.check_in_image_height);
		// A negative remainder means the shelf already fills the space, so the padding clamps to
		// 0.
		int bottomPadding = Math.max(0, (int) remainHeight);
		holder.rootView.setPadding(0, bottomPadding, 0, 0);
	}

	private void bindIntoStore(BookstoreEntryViewHolder bookstoreEntryViewHolder, IntoBookStoreInfo bookStoreInfo) {
		// The timestamp stored under "bookshelf_item_into_store" (0 when absent) is compared with
		// now. A different day selects the red icon.
		boolean isSameDay = DateUtil.isSameDay(PrefUtil.getLong("bookshelf_item_into_store", 0L).longValue(), System.currentTimeMillis());
		bookstoreEntryViewHolder.storeIcon.setBackgroundResource(isSameDay ? R.drawable.bookshelf_go_bookstore : R.drawable.bookshelf_go_bookstore_red);
		// The same-day flag is kept on the icon's tag for code that reads it later.
		bookstoreEntryViewHolder.storeIcon.setTag(isSameDay);
	}

	/**
	 * The banner view is created only while the container is empty, so a recycled holder keeps its
	 * existing ad view instead of stacking another.
	 */
	private void bindBanner(final AdvertViewHolder advertViewHolder, BookShelfBannerInfo bookStoreInfo) {
		if (advertViewHolder.advertLayout.getChildCount() == 0) {
			advertViewHolder.advertLayout.addView(new BookShelfBannerAdView(mActivity,
					(isSuccess) -> BookShelfAdapter.hideBanner(advertViewHolder, isSuccess),
					(isSuccess) -> BookShelfAdapter.showBanner(advertViewHolder, isSuccess))
			);
		}
	}

	/**
	 * Hides the advert regardless of the reported result.
	 */
	private static void hideBanner(final AdvertViewHolder advertViewHolder, boolean isSuccess) {
		advertViewHolder.setAdvertVisible(false);
	}

	/**
	 * Reveals the advert only when the load reports success.
	 */
	private static void showBanner(final AdvertViewHolder advertViewHolder, boolean isSuccess) {
		if (isSuccess) {
			advertViewHolder.setAdvertVisible(true);
		}
	}

	/**
	 * Online, the app's in-memory update map keyed by book id decides; offline, a preference
	 * boolean stored under the book id does, defaulting to false.
	 */
	private boolean isBookUpdated(BookInfo book) {
		if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
			Map<String, Boolean> map = ApplicationData.getUpdateWarnInfo().isUpdateList;
			return map != null && !map.isEmpty() && map.containsKey(book.getBookId()) && map.get(book.getBookId());
		} else {
			Log.v("Update", "bookid=" + book.getBookId() + " isUpdate=" + PrefUtil.getBoolean(book.getBookId(), false));
			return PrefUtil.getBoolean(book.getBookId(), false);
		}
	}

	/**
	 * measure(0, 0) passes UNSPECIFIED for both dimensions, so the view reports its natural
	 * height. That height is cached and never recomputed while nonzero.
	 */
	private void measureItemHeight(View itemView) {
		if (mItemHeight == 0) {
			itemView.measure(0, 0);
			mItemHeight = itemView.getMeasuredHeight();
		}
	}

	/**
	 * Case-insensitive extension match, e.g. "Book.TXT" gives the txt cover; empty or other paths
	 * get the generic cover.
	 */
	private int getDefaultCoverRes(String bookPath) {
		int errorResId = R.drawable.bookshelf_bookcover_def;
		if (!TextUtils.isEmpty(bookPath)) {
			if (bookPath.toLowerCase().endsWith(".txt")) {
				errorResId = R.drawable.cover_default_txt;
			} else if (bookPath.toLowerCase().endsWith(".epub")) {
				errorResId = R.drawable.cover_default_epub;
			}
		}
		return errorResId;
	}

	/**
	 * A full rebind lets the feedback tile recompute its padding from the new value.
	 */
	public void setColumnCount(int columnCount) {
		mColumnCount = columnCount;
		notifyDataSetChanged();
	}

	/**
	 * Positions given to these callbacks are the shifted indices passed to each holder's bind, not
	 * raw adapter positions.
	 */
	public interface BookShelfListener {

		void onBookClick(int position);

		void onBookLongClick(int position);

		void onFolderClick(int position);

		void onFolderLongClick(int position);

		void onAdClick(int position);

		void onFeedbackClick(int position);

		void onBookStoreClick(int position);

		void onBannerClick(int position);

		void onNewFolderClick(int position);
	}

	/**
	 * Case-insensitive; null or empty paths return false.
	 */
	public boolean isEpubPath(String filePath) {
		return !TextUtils.isEmpty(filePath) && filePath.toLowerCase().endsWith(".epub");
	}
}
