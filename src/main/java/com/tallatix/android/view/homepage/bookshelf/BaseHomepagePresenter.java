package com.tallatix.android.view.homepage.bookshelf;

/**
 * Bookshelf item actions with empty defaults, so a listener overrides only what it handles. A
 * book tap, a book long press and the new-folder item are also passed on as onItemClick,
 * onItemLongClick and onCreateFolderClick.
 */
public abstract class BaseHomepagePresenter implements BookShelfAdapter.BookShelfListener {

    @Override
    public void onBookClick(int position) {
        onItemClick(position);
    }

    @Override
    public void onBookLongClick(int position) {
        onItemLongClick(position);
    }

    @Override
    public void onFolderClick(int position) {
    }

    @Override
    public void onFolderLongClick(int position) {
    }

    @Override
    public void onAdClick(int position) {
    }

    @Override
    public void onFeedbackClick(int position) {
    }

    @Override
    public void onBookStoreClick(int position) {
    }

    @Override
    public void onBannerClick(int position) {
    }

    @Override
    public void onNewFolderClick(int position) {
        onCreateFolderClick(position);
    }

    public void onItemClick(int position) {
    }

    public void onItemLongClick(int position) {
    }

    public void onCreateFolderClick(int position) {
    }

    public void onReadBookClick(int position) {
    }
}
