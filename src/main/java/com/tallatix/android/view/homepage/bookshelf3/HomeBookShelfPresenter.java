/*
 * Presenter for the homepage bookshelf grid. It turns taps from the view into calls on the shared
 * BookShelfManager singleton, which holds the shelf items, the current selection and the folders.
 * The editing flag decides whether a tap selects a book or opens it. setEditMode(true) and
 * showBatchMenu are called in that order to start a batch edit, and exitEditMode undoes both. Open
 * books go to the manager, open folders to BookshelfMenuController, and other screens are reached
 * through the HomepageView.
 */
package com.tallatix.android.view.homepage.bookshelf3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.view.account.FeedBackTXActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.homepage.bookshelf.BaseHomepagePresenter;
import com.tallatix.android.view.homepage.presenter.HomepageView;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class HomeBookShelfPresenter extends BaseHomepagePresenter
		implements AdapterView.OnItemClickListener {
	/**
	 * Every UI call goes through this view, so a null view raises NullPointerException;
	 * setEditMode and the click handlers catch and print it.
	 */
	private HomepageView view = null;
	private BookShelfManager bookShelfManager;
	private BookshelfMenuController menuHelper = null;
	/**
	 * While true, tapping a book changes its selection instead of opening it.
	 */
	private boolean editing = false;
	/**
	 * Cleared when a tap opens an item outside edit mode, and set again by exitEditMode.
	 */
	private boolean editable = true;

	public HomeBookShelfPresenter(HomepageView view) {
		super();
		this.view = view;
		// The menu controller gets this presenter so its bottom menu and folder screens can call
		// the package-private folder and selection methods.
		this.menuHelper = new BookshelfMenuController(this);
		this.bookShelfManager = BookShelfManager.getInstance();
	}

	public List<BookShelfItemInfo> getItems() {
		return bookShelfManager.getShelfItems();
	}

	public boolean isAllChecked() {
		return bookShelfManager.hasShelfItems();
	}

	void moveToFolder(BookShelfFolderInfo folder) {
		bookShelfManager.moveSelectionIntoFolder(folder);
	}

	void createFolder(String folderName) {
		bookShelfManager.createFolderFromSelection(folderName);
	}

	void renameItem(int position, String name) {
		bookShelfManager.renameFolder(position, name);
	}

	void notifyDataChanged() throws NullPointerException {
		view.loadBooks();
	}

	public void reload() {
		bookShelfManager.reload();
	}

	void deleteSelected() {
		this.bookShelfManager.deleteSelected();
	}

	List<BookShelfFolderInfo> getFolders() {
		return this.bookShelfManager.getFolderList();
	}

	boolean hasFolder(String folderName) {
		return this.bookShelfManager.hasFolderNamed(folderName);
	}

	public boolean isEditing() {
		return editing;
	}

	public void commitChanges() {
		this.bookShelfManager.saveShelf();
	}

	/**
	 * The flag is set before branching. Entering edit mode restores the main view, locks scrolling
	 * and refreshes the select-all button. Both branches then reload the books, and a
	 * NullPointerException from a missing view is only printed.
	 */
	public void setEditMode(boolean editing) {
		try {
			this.editing = editing;
			if (!editing) {
				exitEditMode();
			} else {
				view.resumeMain();
				view.setScrollEnabled(false);
				menuHelper.updateSelectAllButton(null);
			}
			notifyDataChanged();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Anchors the bottom menu to the view's root. hideBatchMenu undoes this and lets the view
	 * decide whether check-in reappears.
	 */
	public void showBatchMenu() {
		menuHelper.showBottomMenu(view.getRootView());
		view.hideCheckIn();
	}

	private void hideBatchMenu() {
		menuHelper.dismissBottomMenu();
		view.updateCheckInVisibility();
	}

	public BookshelfMenuController getMenuHelper() {
		return this.menuHelper;
	}

	/**
	 * Clears the flag without a final loadBooks, so setEditMode(false) is the call that also
	 * refreshes the view. Shelf data is reloaded before the selection is cleared.
	 */
	public void exitEditMode() throws NullPointerException {
		editing = false;
		hideBatchMenu();
		view.setScrollEnabled(true);
		setEditable(true);
		reload();
		bookShelfManager.clearSelected(true);
		view.pauseMain();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Positions past the item list, such as an extra trailing cell, are ignored. With 5
			// items, position 5 returns here. A negative position is not checked, and the
			// exception from get is printed by the catch below.
			if (position >= bookShelfManager.getShelfItems().size()) {
				return;
			}
			// In edit mode a book tap toggles its check mark. The count is
			// refreshed afterwards so the edit bar matches. Folders still open in edit mode.
			if (editing) {
				BookShelfItemInfo bookInfo = bookShelfManager.getShelfItems()
						.get(position);
				if (bookInfo instanceof BookInfo) {
					setBookChecked((BookInfo) bookInfo, true);
					menuHelper.updateBottomMenuButtons();
				} else if (bookInfo instanceof BookShelfFolderInfo) {
					openFolder((BookShelfFolderInfo) bookInfo);
				}
			} else {
				// Outside edit mode a tap opens the item, so the presenter is marked not editable
				// until exitEditMode runs.
				setEditable(false);
				BookShelfItemInfo bookInfo = bookShelfManager.getShelfItems()
						.get(position);
				if (bookInfo instanceof BookInfo) {
					openBook((BookInfo) bookInfo);
				} else if (bookInfo instanceof BookShelfFolderInfo) {
					openFolder((BookShelfFolderInfo) bookInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setBookChecked(BookInfo book, boolean checked) {
		bookShelfManager.toggleSelect(book, checked);
	}

	void setBooksChecked(List<BookInfo> books, boolean checked) {
		bookShelfManager.addSelected(books, checked);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * The long-press book dialog selects its book; once the dialog closes that selection is dropped.
	 */
	void setBookDialogShowing(boolean showing) {
		// Only closing the dialog acts here. It passes false to clearSelected, while exiting edit
		// mode and deselect-all pass true.
		if (!showing) {
			bookShelfManager.clearSelected(false);
		}
	}

	/**
	 * Selects every item or clears the whole selection, the same clear that exitEditMode performs.
	 */
	public void setSelectAll(boolean selectAll) {
		if (selectAll) {
			bookShelfManager.selectAll();
		} else {
			bookShelfManager.clearSelected(true);
		}
	}

	void deselectBooks(List<BookInfo> books) {
		bookShelfManager.deselectBooks(books);
	}

	/**
	 * Returns the selected books, not every book on the shelf.
	 */
	public List<BookInfo> getBooks() {
		return bookShelfManager.getSelectedBooks();
	}

	public void openBook(BookInfo bookInfo) {
		// The tracked event name depends on whether the view reports the first tab.
		EventTracker.track(view.isOnFirstTab() ? "bookshelf_reader" : "bookstore_bookshelf_reader");
		openBookIn(view.getMainActivity(), bookInfo);
	}

	public void openBookIn(Activity activity, BookInfo bookInfo) {
		bookShelfManager.openBook(activity, bookInfo);
	}

	private void openFolder(BookShelfFolderInfo bookInfo) {
		menuHelper.showFolderDetail(bookInfo);
	}

	public void openReader(BookInfo book) {
		openBookIn(view.getMainActivity(), book);
	}

    HomepageView getView() {
        return view;
    }

	@Override
	public void onBookClick(int position) {
		try {
			if (position >= bookShelfManager.getShelfItems().size()) {
				return;
			}
			if (editing) {
				BookShelfItemInfo bookInfo = bookShelfManager.getShelfItems()
						.get(position);
				if (bookInfo instanceof BookInfo) {
					setBookChecked((BookInfo) bookInfo, true);
					menuHelper.updateBottomMenuButtons();
				}
			} else {
				setEditable(false);
				BookShelfItemInfo bookInfo = bookShelfManager.getShelfItems()
						.get(position);
				if (bookInfo instanceof BookInfo) {
					openBook((BookInfo) bookInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFolderClick(int position) {
		try {
			if (position >= bookShelfManager.getShelfItems().size()) {
				return;
			}
			// A folder opens in both modes; outside edit mode the presenter is also marked not
			// editable.
			if (!editing) {
				setEditable(false);
			}
			BookShelfItemInfo bookInfo = bookShelfManager.getShelfItems().get(position);
			if (bookInfo instanceof BookShelfFolderInfo) {
				openFolder((BookShelfFolderInfo) bookInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFolderLongClick(int position) {
		try {
			if (position >= bookShelfManager.getShelfItems().size()) {
				return;
			}
			// A long press on a folder first starts a batch edit with its menu, unless one is
			// running, and then opens the folder.
			if (!editing) {
				setEditable(false);
				setEditMode(true);
				showBatchMenu();
			}
			BookShelfItemInfo bookInfo = bookShelfManager.getShelfItems().get(position);
			if (bookInfo instanceof BookShelfFolderInfo) {
				openFolder((BookShelfFolderInfo) bookInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReadBookClick(int position) {
		super.onReadBookClick(position);
		try {
			if (position >= bookShelfManager.getShelfItems().size()) {
				return;
			}
			// Leaves edit mode before opening the reader. If the position holds a folder, the cast
			// throws ClassCastException and the catch prints it.
			exitEditMode();
			BookInfo book = (BookInfo) bookShelfManager.getShelfItems()
					.get(position);
			openReader(book);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFeedbackClick(int position) {
		super.onFeedbackClick(position);
		// Without a network connection only a toast is shown.
		if(!AppUtils.getNetworkInfo().isConnectToNetwork())
		{
			AppUtils.showToast(AppUtils.getStringRes(R.string.network_exception), false);
			return;
		}
		Intent intent = new Intent(view.getMainActivity(), FeedBackTXActivity.class);
		// A user id made only of spaces trims to length 0 and counts as logged out, so the login
		// prompt appears. The intent built above is used only for a logged-in user.
		if (ApplicationData.instance.getUserManager().getUserId().trim()
				.length() <= 0) {// 没有登录
			AppDialogUtil.showLoginPromptDialog((Activity) view.getMainActivity(),
					"您还没有登录哦~", "取消", "去登录");
		} else {
			view.getMainActivity().startActivity(intent);
		}

	}

	@Override
	public void onBookStoreClick(int position)
	{
		// Saves the current time under this preference key, then posts a plain string event on the
		// default EventBus for listeners to handle.
		PrefUtil.putLong("bookshelf_item_into_store",System.currentTimeMillis());
		EventBus.getDefault().post("enent_into_book_store_from_book_shelf");
	}

	/**
	 * Does the same save as commitChanges.
	 */
	public void persistShelf() {
		bookShelfManager.saveShelf();
		
	}
}
