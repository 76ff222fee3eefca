/*
 * Shows one book's bookmarks in a list and lets the user open, delete or clear them. The arguments
 * pick one of two sources: the app's own bookmark DAO keyed by bookId, or, when
 * isFromMyBookActivity is set, the FBReader book collection, which is queried page by page on a
 * worker thread. onActivityCreated starts the first load once initViews has found the list and
 * empty views. The long-press menu's delete and clear actions reload through the same path. A tap
 * opens the reader at the bookmark's chapter and offset, then finishes the host activity.
 */
package com.tallatix.android.view.listPage.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookMarkDao;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookMarkInfo;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.android.view.listPage.adapter.BookmarkAdapter;
import com.tallatix.android.view.listPage.adapter.BookmarkListAdapter;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.api.FBReaderIntents;
import org.geometerplus.android.util.UIMessageUtil;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.book.BookmarkQuery;

/**
 * The fragment is its own click and long-click listener; initViews registers both on the list.
 */
public class BookmarkFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * 书签数据列表
	 */
	private List<BookMarkInfo> bookmarks = new ArrayList<BookMarkInfo>();
	/**
	 * 书签适配器
	 */
	private BookmarkAdapter bookmarkAdapter;
	/**
	 * 书签的元数据
	 */
	private volatile Book book;
	/**
	 * Adapter for collection bookmarks; showBookmarks creates it only when isFromMyBookActivity is
	 * set, so it stays null in DAO mode.
	 */
	private BookmarkListAdapter allBookmarkAdapter;
	/**
	 * 是否加载完毕
	 */
	private boolean loaded = false;
	/**
	 * listView控件
	 */
	private ListView listView = null;
	/**
	 * emptyView
	 */
	private View emptyView;
	/**
	 * bookId
	 */
	private String bookId;
	/**
	 * isFromBookActivity
	 */
	private boolean isFromBookActivity = false;
	/**
	 * isFromMyBookActivity
	 */
	private boolean isFromMyBookActivity = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be read before onActivityCreated loads anything, because loadBookmarks
		// needs bookId and the mode flags; getArguments() is used without a null check, so an
		// arguments Bundle is required.
		readArguments();
		View view = inflater.inflate(R.layout.markfragment_layout, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onViewCreated(View view,  Bundle savedInstanceState) {

	}

	/**
	 * 读取传入的参数
	 */
	private void readArguments() {
		Bundle args = getArguments();
		bookId = args.getString("bookId");
		isFromBookActivity = args.getBoolean("isFromBookActivity");
		isFromMyBookActivity = args.getBoolean("isFromMyBookActivity");
		// The Book comes from the host activity's intent and is the target of the paged query in
		// loadAllBookmarks.
		book = FBReaderIntents.getBookExtra(getActivity().getIntent(), ApplicationData.instance.getBookCollection());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading waits until here so that listView and emptyView, set in initViews, exist before
		// showBookmarks touches them.
		loadBookmarks();
	}

	/**
	 * 初始化控件
	 */
	private void initViews(View view) {
		emptyView = (View) view.findViewById(R.id.markfragment_layout_iv_nodata);
		listView = (ListView) view.findViewById(R.id.markfragment_layout_lv);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	/**
	 * 加载并显示书签
	 */
	private void loadBookmarks() {
		BookMarkDao bookMarkDao = new BookMarkDao();
		// In collection mode the DAO is not read and bookmarks keeps its earlier contents;
		// showBookmarks then takes the collection branch instead.
		if (!isFromMyBookActivity) {
			bookmarks = bookMarkDao.getBookmarks(bookId);
		}
		// (0, 0) places the first row flush with the top of the list.
		showBookmarks(0, 0);
	}

	/**
	 * 显示列表
	 */
	private void showBookmarks(int index, int top) {
		if (isFromMyBookActivity) {
			allBookmarkAdapter = new BookmarkListAdapter(this, getActivity(), listView);
			loadAllBookmarks();
		} else {
			if (bookmarks != null && bookmarks.size() != 0) {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// The adapter is built once; later reloads hand the new list to setData, so the
				// scroll position set by setSelectionFromTop applies only the first time.
				if (bookmarkAdapter == null) {
					bookmarkAdapter = new BookmarkAdapter(bookmarks, loaded, new BookmarkAdapter.OnItemListener() {

						@Override
						public void onItemAction(int position) {
						}
					});
					listView.setAdapter(bookmarkAdapter);
					listView.setSelectionFromTop(index, top);

				} else {
					bookmarkAdapter.setData(bookmarks, loaded);
				}
			} else {
				// Null and empty lists are treated alike; the empty view takes focus while the
				// list is hidden.
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				emptyView.setFocusable(true);
				emptyView.requestFocus();
			}
		}

	}

	/**
	 * Guards the worker threads started by loadAllBookmarks, so that overlapping reloads, such as
	 * after quick deletes, run their queries one at a time.
	 */
	private final Object lock = new Object();

	/**
	 * 加载所有的书签
	 */
	private void loadAllBookmarks() { // 所有的书签加载
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					List<Bookmark> allBookmarks = new ArrayList<Bookmark>();
					// The query fetches at most 50 bookmarks per call, and q.next() moves to the
					// following page. For example, 120 bookmarks come back as 50, 50 and 20, and a
					// fourth, empty page ends the loop.
					BookmarkQuery q = new BookmarkQuery(book, 50);
					while (true) {
						List<Bookmark> thisBookBookmarks = ApplicationData.instance.getBookCollection()
								.bookmarks(q);
						if (thisBookBookmarks.isEmpty())
							break;
						allBookmarks.addAll(thisBookBookmarks);
						q = q.next();
					}
					final List<Bookmark> Marks = allBookmarks;
					// Results are posted through the host activity and dropped if the fragment is
					// no longer attached when the query finishes.
					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This runs on the UI thread, so the views are touched only here and
							// not from the worker thread.
							if (allBookmarks.size() == 0) {
								showEmpty();
							} else {
								emptyView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								allBookmarkAdapter.setData(Marks);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 显示empty
	 */
	public void showEmpty() {
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyView.setFocusable(true);
		emptyView.requestFocus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		EventTracker.track("catalog_bookmark_click");

		// position indexes the DAO list that showBookmarks handed to bookmarkAdapter.
		BookMarkInfo bookmarkInfo = bookmarks.get(position);
		if (!isFromMyBookActivity) {
			// From the reader, the existing BookActivity instance is used as the context; the last
			// argument is false there and true otherwise.
			if (isFromBookActivity) {
				AppDialogUtil.openBookActivity(BookActivity.getInstance(), bookId, bookmarkInfo.getChapterNum(), bookmarkInfo.getChapterID(), bookmarkInfo.getOffset(), -1, !isFromBookActivity);
			} else {
				AppDialogUtil.openBookActivity(getActivity(), bookId, bookmarkInfo.getChapterNum(), bookmarkInfo.getChapterID(), bookmarkInfo.getOffset(), -1, !isFromBookActivity);
			}
		}
		// The host finishes after every tap, including in collection mode, where no book is opened
		// here.
		getActivity().finish();

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		EventTracker.track("catalog_bookmark_holddown");
		showLongPressMenu(position);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	public void showLongPressMenu(final int position) {
		View view = View.inflate(getActivity(), R.layout.markfragment_longitem_view, null);
		TextView itemDelete = (TextView) view.findViewById(R.id.mark_long_item_delete);
		TextView itemClearAll = (TextView) view.findViewById(R.id.mark_long_item_clearall);
		final PopupDialog dialog = new PopupDialog(getActivity(), view, true, true, false);
		dialog.show();
		itemDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.track("catalog_bookmark_holddown_delete");
				dialog.cancel();
				BookMarkDao bookMarkDao = new BookMarkDao();
				// Reader mode deletes through the book collection and reloads in the background.
				// Otherwise the DAO row is deleted by _id, the list reloads, and the open reader
				// redraws its page so its marks refresh.
				if (isFromMyBookActivity) {
					// position indexes the adapter's collection list; showBookmarks then rebuilds
					// that adapter and queries again in the background.
					Bookmark bookmark = allBookmarkAdapter.getBookmark(position);
					ApplicationData.instance.getBookCollection().deleteBookmark(bookmark);
					showBookmarks(0, 0);
				} else {
					// get_id() is the DAO row key of the tapped entry.
					bookMarkDao.delete(bookmarks.get(position).get_id());
					loadBookmarks();
					if (isFromBookActivity) {
						BookActivity.getInstance().refreshPage(false);
					}
				}
			}
		});
		itemClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.track("catalog_bookmark_holddown_clearall");
				dialog.cancel();
				View viewDialog = View.inflate(getActivity(), R.layout.markfragment_longitem_clearall, null);
				Button clearAllCertain = (Button) viewDialog.findViewById(R.id.markfragment_clearall_certain);
				Button clearAllCancel = (Button) viewDialog.findViewById(R.id.markfragment_clearall_cancel);
				final PopupDialog clearAllDialog = new PopupDialog(getActivity(), viewDialog, true, true, false);
				clearAllDialog.show();
				clearAllCertain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						clearAllDialog.cancel();
						BookMarkDao bookMarkDao = new BookMarkDao();
						if (isFromMyBookActivity) {
							List<Bookmark> marks = allBookmarkAdapter.getBookmarks();
							// Each bookmark is deleted one by one, then the adapter is cleared so
							// the list empties before the reload finishes.
							for (int i = 0; i < marks.size(); i++) {
								ApplicationData.instance.getBookCollection().deleteBookmark(marks.get(i));
							}
							allBookmarkAdapter.clear();
						} else {
							// Removes every DAO row stored for this book.
							bookMarkDao.deleteAll(bookId);
							if (isFromBookActivity) {
								BookActivity.getInstance().refreshPage(false);
							}
						}
						// This runs in both modes. In collection mode it starts a fresh background
						// query, which shows the empty view once it returns no rows.
						loadBookmarks();
						AppUtils.showToast(getActivity().getString(R.string.bookmark_delete_success), false);

					}
				});
				clearAllCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventTracker.track("catalog_bookmark_holddown_cancel");
						clearAllDialog.cancel();
					}
				});
			}
		});
	}

	/**
	 * The bookmark is marked accessed and saved before it is opened, so the stored access state is
	 * updated even if the book lookup then fails. The book is found by bookmark.BookId; if it is
	 * not found, the "cannotOpenBook" error message is shown instead.
	 */
	public void openBookmark(Bookmark bookmark) {
		bookmark.markAsAccessed();
		ApplicationData.instance.getBookCollection().saveBookmark(bookmark);

		final Book bookToOpen = ApplicationData.instance.getBookCollection().getBookById(bookmark.BookId);
		if (bookToOpen != null) {
			FBReader.openBookActivity(getActivity(), bookToOpen, bookmark);
		} else {
		UIMessageUtil.showErrorMessage(getActivity(), "cannotOpenBook");

		}
	}
}
