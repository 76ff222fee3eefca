/*
 * Drives the bookshelf's menus through the HomeBookShelfPresenter given to the constructor. The
 * menus are a bottom sheet listing one folder's books, with an inline rename field and an
 * edit/select-all button, a long-press dialog for one book, a move-to-folder picker, a
 * create-folder form, a delete confirmation, and a bottom bar with delete and move buttons.
 * Selection, edit mode and folder changes are read and made through the presenter, while this
 * class builds views, routes clicks and keeps labels in step. Views built by showFolderDetail and
 * showBottomMenu are kept in fields so later updates and the dismiss helpers can reach them.
 * Deletion runs on an RxJava io thread and finishes on the main thread.
 */
package com.tallatix.android.view.homepage.bookshelf3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.EpubFileModel;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookstore.BookInfoActivity;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.android.view.homepage.bookshelf.BaseHomepagePresenter;
import com.tallatix.android.view.homepage.bookshelf.BookShelfAdapter;
import com.tallatix.android.view.homepage.widget.BottomSheetLayout;
import com.tallatix.xiangcunread.R;

import java.text.DecimalFormat;
import java.util.List;

import org.geometerplus.fbreader.book.Book;

/**
 * Holds one bookshelf screen's menu state: the open folder sheet, the bottom bar and the dialogs.
 * Nearly every action calls back into the presenter for selection and folder data.
 */
public class BookshelfMenuController {

    /**
     * Set by showBottomMenu, so updateBottomMenuButtons only finds it after that method has run.
     */
    private TextView moveToButton;
    private TextView deleteButton;
    /**
     * The folder-sheet views are reassigned each time showFolderDetail runs, so they always point
     * at the most recently opened folder sheet.
     */
    private EditText editBookName = null;
    private TextView bookNameText = null;
    private ImageView clearIcon = null;
    private TextView selectAllButton = null;
    private View bottomMenuView = null;

    /**
     * The folder name trimmed at the moment the title was tapped for editing; canHide restores it
     * when the editor is left empty.
     */
    private String originalBookName;
    private PopupDialog bookDetailsDialog = null;
    private PopupDialog moveToDialog = null;
    private PopupDialog createFolderDialog = null;
    /**
     * Non-null only while the bottom bar is shown. showBottomMenu uses this to avoid building a
     * second bar, and dismissBottomMenu clears it.
     */
    private PopupWindow bottomMenu = null;
    /**
     * Looked up from the presenter's root view in showFolderDetail; it stays null before the first
     * folder is opened, which the helpers that check it for null allow for.
     */
    private BottomSheetLayout bottomSheet;
    private HomeBookShelfPresenter controller = null;

    public BookshelfMenuController(HomeBookShelfPresenter controller) {
        this.controller = controller;
    }

    /**
     * 跳转Bookshelf详情
     *
     * @param folderInfo 文件夹信息
     */
    void showFolderDetail(BookShelfFolderInfo folderInfo) {
        String folderName = folderInfo.getFolderName();

        // A fresh adapter per opened folder, with the presenter passed in for item state. Its
        // click listener below is bound to this folder's book list.
        BookShelfAdapter adapter = new BookShelfAdapter(controller.getView().getMainActivity(), controller);
        View view = View.inflate(controller.getView().getMainActivity(), R.layout.dialog_bookshelf_common, null);
        bottomSheet = (BottomSheetLayout) controller.getView().getRootView()
                .findViewById(R.id.bookshelf_bottom_popup_layout);
        RelativeLayout popupLayoutBg = (RelativeLayout) controller.getView()
                .getRootView().findViewById(R.id.bookshelf_bottom_popup_layout_bg);

        bookNameText = (TextView) view.findViewById(R.id.text_book_name);
        editBookName = (EditText) view.findViewById(R.id.edit_book_name);
        clearIcon = (ImageView) view.findViewById(R.id.edit_clear_icon);
        selectAllButton = (TextView) view.findViewById(R.id.text_check_all);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Books are laid out in a three-column grid.
        recyclerView.setLayoutManager(new GridLayoutManager(controller.getView().getMainActivity(), 3));

        // The sheet opens in display mode: plain title visible, editor and clear icon hidden until
        // the title is tapped.
        editBookName.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        bookNameText.setText(folderName);
        bookNameText.setVisibility(View.VISIBLE);

        // Links the sheet to the dimmed background layout found above.
        bottomSheet.attach(popupLayoutBg);
        bottomSheet.setListener(new BottomSheetLayout.BottomSheetCallback() {
            @Override
            public boolean canHide() {
                // While the rename editor is open, an attempt to hide only closes the editor and
                // returns false, so the sheet stays up. A later attempt, with the editor gone,
                // passes and also turns the float layer off.
                if (editBookName.getVisibility() != View.GONE) {
                    String inputName =editBookName.getText().toString().trim();
                    if (!TextUtils.isEmpty(inputName)) {
                        bookNameText.setText(inputName);
                        editBookName.setVisibility(View.GONE);
                        clearIcon.setVisibility(View.GONE);
                        bookNameText.setVisibility(View.VISIBLE);

                        // Trimmed from the same text as inputName, so the two match. The
                        // comparison uses folderName as it was when the sheet opened, so renaming
                        // back to that original name changes nothing. For example, with a folder
                        // opened as "A", typing "B" when no folder "B" exists updates the local
                        // folder object and calls renameItem with its id.
                        String editName = editBookName.getText().toString().trim();
                        if (!editName.equals(folderName)) {
                            if (!controller.hasFolder(editName)) {
                                folderInfo.setFolderName(inputName);
                                controller.renameItem(folderInfo.getFolderId(), editName);
                            } else {
                                // When the name is taken, the title still shows the typed name,
                                // but the folder object and presenter keep the old one.
                                AppUtils.showToast("重命名失败，分类名已存在！", false);
                            }
                        }
                    } else if (!TextUtils.isEmpty(originalBookName)) {
                        bookNameText.setText(originalBookName);
                        editBookName.setVisibility(View.GONE);
                        clearIcon.setVisibility(View.GONE);
                        bookNameText.setVisibility(View.VISIBLE);
                    } else {
                        AppUtils.showResToastShort(R.string.menu_create_floder_tip, false);
                    }

                    return false;
                } else {
                    controller.getView().getMainActivity().setFloatLayerVisible(false);
                    return true;
                }
            }

            @Override
            public void onHide() {

            }
        });

        adapter.setOnItemActionListener(new BaseHomepagePresenter() {
            @Override
            public void onItemClick(int index) {
                // The index is read against folderInfo's list, which is the list handed to the
                // adapter in setItems below.
                final BookInfo bookInfo = folderInfo.getBookInfos().get(index);

                // Outside edit mode, a tap closes the sheet and opens the book 300 ms later, so
                // the hide starts before the reader is launched. In edit mode it changes the
                // book's checked state and refreshes both the select-all label and the bottom bar
                // counts.
                if (!controller.isEditing()) {
                    closeEditingNameSheet();
                    hideBottomSheet();
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controller.openBook(bookInfo);
                        }
                    }, 300);
                } else {
                    controller.setBookChecked(bookInfo, false);
                    updateSelectAllButton(folderInfo);
                    updateBottomMenuButtons();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(int index) {
                super.onItemLongClick(index);
                BookInfo bookInfo = folderInfo.getBookInfos().get(index);
                // A long press leaves edit mode first, so the book dialog opens over a normal,
                // non-editing grid.
                controller.exitEditMode();
                updateSelectAllButton(folderInfo);
                adapter.notifyDataSetChanged();
                showBookDialog(controller.getView().getMainActivity(), bookInfo);
            }
        });

        bookNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the shown name into the editor and remembers it in originalBookName
                // before swapping the title for the editor. The cursor is placed at the end of the
                // text.
                editBookName.setText(bookNameText.getText().toString().trim());
                originalBookName = bookNameText.getText().toString().trim();
                bookNameText.setVisibility(View.GONE);
                clearIcon.setVisibility(View.VISIBLE);
                editBookName.setSelection(bookNameText.getText().toString().trim().length());
                editBookName.setVisibility(View.VISIBLE);
                // Requesting focus fires the focus listener below, which brings up the soft
                // keyboard.
                editBookName.requestFocus();
                editBookName.setFocusableInTouchMode(true);
            }
        });

        editBookName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME action buttons deliver no key event
                return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        // Shows the soft keyboard when the editor gains focus and hides it when focus leaves.
        editBookName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                InputMethodManager imm = (InputMethodManager) editBookName.getContext().getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                if (focused) {
                    imm.showSoftInput(editBookName, 0);
                } else {
                    imm.hideSoftInputFromWindow(editBookName.getWindowToken(), 0);
                }
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editBookName.setText("");
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branches compare the button's visible text with these literal labels. They
                // only match when the edit, select_all and cancel string resources show exactly
                // these words, because updateSelectAllButton sets the button's text from those
                // resources.
                if (TextUtils.equals(selectAllButton.getText(), "编辑")) {
                    // From "edit", this enters edit mode, turns the label to "select all" and asks
                    // the presenter to show the batch menu.
                    controller.setEditMode(true);
                    selectAllButton.setText(R.string.select_all);
                    controller.showBatchMenu();
                } else if (TextUtils.equals(selectAllButton.getText(), "全选")) {
                    controller.setBooksChecked(folderInfo.getBookInfos(), false);
                    selectAllButton.setText(R.string.cancel);
                    updateBottomMenuButtons();
                } else if (TextUtils.equals(selectAllButton.getText(), "取消")) {
                    controller.deselectBooks(folderInfo.getBookInfos());
                    selectAllButton.setText(R.string.select_all);
                    updateBottomMenuButtons();
                }
                // Runs after every branch so the grid redraws the changed check state.
                adapter.notifyDataSetChanged();
            }
        });

        // The adapter is attached before its items are set. The select-all label is then computed
        // from the current selection and edit mode.
        recyclerView.setAdapter(adapter);
        adapter.setItems(folderInfo.getBookInfos());
        updateSelectAllButton(folderInfo);
        controller.getView().getMainActivity().setFloatLayerVisible(true);
        // Earlier content is cleared before the sheet animates in, so only this folder's view is
        // inside it.
        bottomSheet.removeAllViews();
        bottomSheet.animateShow();
        bottomSheet.addView(view);
    }

    /**
     * Acts only when the rename editor exists and is visible and the sheet is showing. The editor
     * is created in the same method that sets bottomSheet, so bottomSheet is non-null here. Unlike
     * hideBottomSheet, this also removes the sheet's views.
     */
    private void closeEditingNameSheet() {
        if (editBookName != null && editBookName.getVisibility() != View.GONE) {
            if (bottomSheet.isShowing()) {
                bottomSheet.animateHide();
                bottomSheet.removeAllViews();
            }
        }
    }

    /**
     * 展示书籍操作弹窗
     *
     * @param activity 依赖的Activity
     * @param bookInfo 长按的书籍
     */
    void showBookDialog(final BaseActivity activity, final BookInfo bookInfo) {
        // Marks the long-pressed book through the presenter before the dialog is built. The
        // details, share and delete handlers below read controller.getBooks() rather than the
        // bookInfo parameter.
        controller.setBookChecked(bookInfo, false);

        View dialogView = View.inflate(activity, R.layout.dialog_edit_book, null);
        ImageView bookCoverView = (ImageView) dialogView.findViewById(R.id.book_cover);
        TextView bookNameView = (TextView) dialogView.findViewById(R.id.book_name);
        TextView bookAuthorView = (TextView) dialogView.findViewById(R.id.book_author);
        TextView bookProgressView = (TextView) dialogView.findViewById(R.id.book_progress);
        View itemBookDetailsView = dialogView.findViewById(R.id.item_book_details);
        View lineDetailsView = dialogView.findViewById(R.id.line_details);
        View itemBookShareView = dialogView.findViewById(R.id.item_book_share);
        View lineShareView = dialogView.findViewById(R.id.line_share);

        bookDetailsDialog = new PopupDialog(activity, dialogView, true, true, false);
        View detailsView = dialogView.findViewById(R.id.item_book_details);
        detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<BookInfo> books = controller.getBooks();

                // Book details open only when the presenter's list holds exactly one book; the
                // dialog is dismissed in every case.
                if (books != null && books.size() == 1) {
                    EventTracker.track("bookshelf_holddown_bookdetail");
                    dismissBottomSheet();
                    Intent intent = new Intent(activity, BookInfoActivity.class);
                    intent.putExtra("bookId", books.get(0).getBookId());
                    activity.startActivity(intent);
                }
                bookDetailsDialog.dismiss();
            }
        });
        View moveToView = dialogView.findViewById(R.id.item_book_move_to);
        moveToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("bookshelf_holddown_move");
                showMoveToDialog(activity, controller.getFolders());
            }
        });
        View shareView = dialogView.findViewById(R.id.item_book_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<BookInfo> books = controller.getBooks();
                EventTracker.track("bookshelf_holddown_share");

                // Sharing also needs exactly one book. The second check dismisses the dialog when
                // the share branch was skipped.
                if (controller.getBooks() != null && books.size() == 1) {
                    bookDetailsDialog.dismiss();
                    AppUtils.showSharePopup(books.get(0), activity, null, null, 1);
                }

                if (bookDetailsDialog.isShowing()) {
                    bookDetailsDialog.dismiss();
                }
            }
        });

        View deleteView = dialogView.findViewById(R.id.item_book_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null list does nothing. An empty list shows a "select a book to delete" toast.
                // Otherwise the confirmation is shown with the list's size as the count.
                if (controller.getBooks() != null) {
                    if (controller.getBooks().size() >= 1) {
                        EventTracker.track("bookshelf_holddown_delete");
                        showDeleteConfirmDialog(controller.getView().getMainActivity(), controller.getBooks().size());
                    } else {
                        AppUtils.showResToastShort(R.string.plase_select_delete_book, false);
                    }
                }
            }
        });

        // However the dialog closes, the presenter is told it is no longer showing.
        bookDetailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                controller.setBookDialogShowing(false);
            }
        });

        boolean nativeBook = bookInfo.isNativeBook();
        String bookAuthor = bookInfo.getBookAuthor();

        // Local books get their cover from the file path through EpubFileModel. Online books load
        // from the cover URL. Both use the default local cover as placeholder and on error.
        if (nativeBook) { // 是否本地
            String bookPath = bookInfo.getBookPath();
            Glide.with(activity).from(EpubFileModel.class).fitCenter()
                    .load(new EpubFileModel(bookPath))
                    .placeholder(bookInfo.getDefaultNativeBookCover())
                    .error(bookInfo.getDefaultNativeBookCover()).into(bookCoverView);
        } else {
            Glide.with(activity).load(bookInfo.getBookCoverPicUrl()).centerCrop()
                    .error(bookInfo.getDefaultNativeBookCover())
                    .placeholder(bookInfo.getDefaultNativeBookCover()).into(bookCoverView);
        }

        bookNameView.setText(bookInfo.getBookName());
        // Details, share and their divider lines are hidden for local books. The author row needs
        // an online book with a non-empty author.
        itemBookDetailsView.setVisibility(nativeBook ? View.GONE : View.VISIBLE);
        lineDetailsView.setVisibility(nativeBook ? View.GONE : View.VISIBLE);
        itemBookShareView.setVisibility(nativeBook ? View.GONE : View.VISIBLE);
        lineShareView.setVisibility(nativeBook ? View.GONE : View.VISIBLE);
        bookAuthorView.setVisibility((!nativeBook && !TextUtils.isEmpty(bookAuthor)) ?
                View.VISIBLE : View.GONE);
        bookAuthorView.setText(bookInfo.getBookAuthorAppend());

        String bookProgress;
        try {
            // For local books, progress comes from the reading library's book record as a fraction
            // times 100 with two decimals; for example 0.4567 shows as 45.67%. Online books show
            // the chapter name only when a chapter number above zero is recorded. A missing
            // record, a missing chapter or any exception falls back to the same fixed text.
            if (nativeBook) { // 是否本地
                Book book = ApplicationData.instance.getBookCollection().getBookById(bookInfo.getBookIndex());
                DecimalFormat df = new DecimalFormat("0.00");
                if (book != null) {
                    bookProgress = "观看至" + df.format(book.getProgress().toFloat() * 100) + "%";
                } else {
                    bookProgress = "观看至" + "版权信息";
                }
            } else {
                if (bookInfo.getChapterInfo() != null &&
                        bookInfo.getChapterInfo().getChapterNum() > 0) {
                    bookProgress = "观看至" + bookInfo.getChapterInfo().getChapterName();
                } else {
                    bookProgress = "观看至" + "版权信息";
                }
            }
        } catch (Exception e) {
            bookProgress = "观看至" + "版权信息";
        }

        bookProgressView.setText(bookProgress);
        bookDetailsDialog.show();
    }

    /**
     * 展示文件夹
     *
     * @param activity 依赖的Activity
     * @param folders folders
     */
    private void showMoveToDialog(final Activity activity, final List<BookShelfFolderInfo> folders) {
        BookShelfAdapter adapter = new BookShelfAdapter(controller.getView().getMainActivity(), controller);
        View dialogView = View.inflate(activity, R.layout.dialog_bookshelf_move_to, null);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);

        // The dialog is shown first; its grid is filled right after.
        moveToDialog = new PopupDialog(activity, dialogView, true, true, false);
        moveToDialog.show();

        recyclerView.setLayoutManager(new GridLayoutManager(controller.getView().getMainActivity(), 3));
        recyclerView.setAdapter(adapter);
        adapter.setItems(folders, true);
        // Picking a folder moves the presenter's selected books, closes the picker, folder sheet
        // and book dialog, leaves edit mode and shows a success toast.
        adapter.setOnItemActionListener(new BaseHomepagePresenter() {
            @Override
            public void onFolderClick(int index) {
                BookShelfFolderInfo folderNew = folders.get(index);
                controller.moveToFolder(folderNew);
                dismissMoveToDialog();
                dismissBottomSheet();
                dismissDetailsDialog();
                controller.setEditMode(false);
                AppUtils.showToast(activity.getString(R.string.move_folder_success), true);
            }

            @Override
            public void onCreateFolderClick(int position) {
                super.onCreateFolderClick(position);
                EventTracker.track("bookshelf_suspend_edit_move_new");
                // The create-folder form opens on top of this picker, which stays open until a
                // folder is created.
                showCreateFolderDialog(activity);
            }
        });

        // Tapping the dialog's root view closes the picker.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissMoveToDialog();
            }
        });
    }

    // 新建分类
    private void showCreateFolderDialog(final Activity activity) {
        try {
            View dialog = View.inflate(activity, R.layout.dialog_single_edittext_layout, null);
            Button button = (Button) dialog.findViewById(R.id.button_confirm);
            Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);
            final EditText editText = (EditText) dialog.findViewById(R.id.edit_book_name);

            createFolderDialog = new PopupDialog(activity, dialog, true, true, false);
            createFolderDialog.show();

            // An empty name shows a tip, and a name already used shows an "exists" toast; both
            // keep the form open. A new name creates the folder, closes every open menu, leaves
            // edit mode and commits the change through the presenter.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventTracker.track("bookshelf_suspend_edit_move_new_confirm");
                    final String editString = editText.getText().toString().trim();

                    if (TextUtils.isEmpty(editString)) {
                        AppUtils.showToast(activity.getString(R.string.menu_create_floder_tip), true);
                    } else if (!controller.hasFolder(editString)) {
                        controller.createFolder(editString);
                        dismissCreateFolderDialog();
                        dismissMoveToDialog();
                        dismissBottomSheet();
                        dismissDetailsDialog();
                        controller.setEditMode(false);
                        controller.commitChanges();
                        AppUtils.showToast(activity.getString(R.string.create_folder_success), true);
                    } else {
                        AppUtils.showToast(activity.getString(R.string.menu_rename_floder_exist), true);
                    }
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.track("bookshelf_suspend_edit_move_new_cancel");
                    createFolderDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除dialog
     *
     * @param activity 依赖的Activity
     */
    private void showDeleteConfirmDialog(final Activity activity, final int count) {
        View dialog = View.inflate(activity, R.layout.dialog_exit_layout, null);
        Button button = (Button) dialog.findViewById(R.id.button_confirm);
        Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);
        TextView contentTextView = (TextView) dialog.findViewById(R.id.content);
        final PopupDialog dialogPopup = new PopupDialog(activity, dialog, true, true, false);
        dialogPopup.show();

        // The count is coloured red by position. The fixed prefix before it is seven characters,
        // so the span starts at index 7 and covers the count's digits; for 12 books it covers
        // indices 7 to 9.
        String numberCount = String.valueOf(count);
        String message = "确认删除选中的" + count + "本书？";
        SpannableStringBuilder builder = new SpannableStringBuilder(message.trim());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#ff4c4c"));
        builder.setSpan(redSpan, 7, 7 + numberCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTextView.setText(builder);
        button.setText(R.string.certain);
        buttonCancel.setText(R.string.cancel);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("bookshelf_suspend_edit_delete_confirm");
                dialogPopup.dismiss();
                dismissBottomSheet();
                // The loading dialog stays up until onComplete dismisses it after the delete
                // finishes.
                AppUtils.showLoadingDialogDefault((Context) activity, activity.getString(R.string.batch_download_data_process));
                // deleteSelected() runs on the io scheduler. Completion is handled on the main
                // thread, where views are touched.
                Completable.create(emitter -> deleteSelectedBooks(emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onComplete() {
                        // Runs on the main thread after deletion: it commits the change, clears
                        // the loading dialog, leaves edit mode and closes the long-press dialog if
                        // one was opened.
                        controller.commitChanges();
                        AppUtils.dismissLoadingDialog();
                        controller.exitEditMode();
                        if (bookDetailsDialog != null) {
                            bookDetailsDialog.dismiss();
                        }
                        AppUtils.showResToastShort(R.string.book_favorites_delete_success, true);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
            }

            // Runs on the io thread and signals completion after deleteSelected() returns.
            private void deleteSelectedBooks(CompletableEmitter emitter) throws Exception {
                controller.deleteSelected();
                emitter.onComplete();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("bookshelf_suspend_edit_delete_cancel");
                dialogPopup.dismiss();
            }
        });
    }

    /**
     * 底部删除移动试图
     *
     * @param anchor anchor
     */
    void showBottomMenu(View anchor) {
        // Only one bar is built. Later calls return at once until dismissBottomMenu clears the
        // field.
        if (bottomMenu != null) {
            return;
        }

        bottomMenuView = View.inflate(anchor.getContext(), R.layout.bookshelf_bottom_menu, null);
        deleteButton = (TextView) bottomMenuView.findViewById(R.id.delete);
        moveToButton = (TextView) bottomMenuView.findViewById(R.id.move_to);

        // The bar spans the screen width and takes its height from the bottom_bar_height
        // dimension.
        int height = anchor.getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
        // These starting values are replaced at once by updateBottomMenuButtons, which reads the
        // current selection.
        deleteButton.setEnabled(false);
        deleteButton.setText("删除(0)");

        bottomMenu = new PopupWindow(bottomMenuView, AppUtils.getScreenWidth(), height);
        updateBottomMenuButtons();
        bottomMenu.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rules as the long-press delete: null does nothing, empty shows a toast,
                // otherwise the count goes to the confirmation.
                if (controller.getBooks() != null) {
                    if (controller.getBooks().size() >= 1) {
                        EventTracker.track("bookshelf_suspend_edit_delete");
                        showDeleteConfirmDialog(controller.getView().getMainActivity(), controller.getBooks().size());
                    } else {
                        AppUtils.showResToastShort(R.string.plase_select_delete_book, false);
                    }
                }
            }
        });

        moveToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("bookshelf_suspend_edit_move");
                // Any open rename sheet is closed before the picker opens. The cast requires the
                // anchor's context to be an Activity.
                closeEditingNameSheet();
                showMoveToDialog((Activity) anchor.getContext(), controller.getFolders());
            }
        });
    }

    /**
     * 根据选中状态更新全选按钮
     *
     * @param bookShelfFolderInfo BookShelfFolderInfo
     */
    void updateSelectAllButton(BookShelfFolderInfo bookShelfFolderInfo) {
        // Counts the presenter's books that belong to this folder. A null list or folder leaves
        // the count at zero. For example, a folder of 3 books with all 3 in the list gives 3, so
        // the label reads "cancel"; with 2 it reads "select all".
        boolean hasBookSelected = false;
        int selectedCount = 0; //直属的BookInfo被选中的数量
        if (controller.getBooks() != null && bookShelfFolderInfo != null) {
            for (int i = 0; i < controller.getBooks().size(); i++) {
                BookInfo bookInfo = controller.getBooks().get(i);
                if (bookShelfFolderInfo.getBookInfos().contains(bookInfo)) {
                    hasBookSelected = true;
                    selectedCount++;
                }
            }
        }

        if (controller.isEditing()) {
            if (selectAllButton != null) {
                if (hasBookSelected) {
                    // This line runs only when hasBookSelected is true, which needs a non-null
                    // folder, so the size call has a folder to read.
                    if (selectedCount == bookShelfFolderInfo.getBookInfos().size()) {
                        selectAllButton.setText(R.string.cancel);
                    } else {
                        selectAllButton.setText(R.string.select_all);
                    }
                } else {
                    selectAllButton.setText(R.string.select_all);
                }
                selectAllButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside edit mode the button offers to start editing.
            if (selectAllButton != null) {
                selectAllButton.setText(R.string.edit);
                selectAllButton.setVisibility(View.VISIBLE);
            }
        }

        // The button is made visible in every branch once it exists.
        if (selectAllButton != null) {
            selectAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Labels the bottom bar from the size of controller.getBooks(). Sizes 1 to 9 are shown as a
     * number, above 9 as "+", and null or empty disables both buttons. For example, 12 books give
     * "删除(+)".
     */
    public void updateBottomMenuButtons() {
        try {
            List<BookInfo> selectedBooks = controller.getBooks();

            if (selectedBooks != null) {
                if (selectedBooks.size() == 1) {
                    deleteButton.setText("删除(" + selectedBooks.size() + ")");
                    moveToButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                } else if (selectedBooks.size() > 1) {
                    if (selectedBooks.size() <= 9) {
                        deleteButton.setText("删除(" + selectedBooks.size() + ")");
                    } else {
                        deleteButton.setText("删除(+)");
                    }

                    deleteButton.setEnabled(true);
                    moveToButton.setEnabled(true);
                } else {
                    deleteButton.setText("删除(0)");
                    moveToButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                }
            } else {
                deleteButton.setText("删除(0)");
                moveToButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the fields lets the next showBottomMenu call build a new bar.
     */
    void dismissBottomMenu() {
        if (bottomMenu != null) {
            bottomMenu.dismiss();
            bottomMenu = null;
            bottomMenuView = null;
        }
    }

    /**
     * Starts the hide animation and also empties the sheet, so the next showFolderDetail starts
     * from an empty container.
     */
    private void dismissBottomSheet() {
        if (bottomSheet != null) {
            bottomSheet.animateHide();
            bottomSheet.removeAllViews();
        }
    }

    /**
     * The dismiss helpers act only on a dialog that is showing, and they clear the field only in
     * that case.
     */
    private void dismissDetailsDialog() {
        if (bookDetailsDialog != null && bookDetailsDialog.isShowing()) {
            bookDetailsDialog.dismiss();
            bookDetailsDialog = null;
        }
    }

    private void dismissMoveToDialog() {
        if (moveToDialog != null && moveToDialog.isShowing()) {
            moveToDialog.dismiss();
            moveToDialog = null;
        }
    }

    private void dismissCreateFolderDialog() {
        if (createFolderDialog != null && createFolderDialog.isShowing()) {
            createFolderDialog.dismiss();
            createFolderDialog = null;
        }
    }

    /**
     * False until a folder sheet has been opened at least once.
     */
    public boolean isBottomSheetShowing() {
        return bottomSheet != null ? bottomSheet.isShowing() : false;
    }

    /**
     * Unlike dismissBottomSheet, this leaves the sheet's views in place.
     */
    public void hideBottomSheet() {
        if (bottomSheet != null) {
            bottomSheet.animateHide();
        }
    }
}
