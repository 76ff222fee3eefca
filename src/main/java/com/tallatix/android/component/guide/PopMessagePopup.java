/*
 * Shows a server-defined pop message as an image dialog, but only while the message is inside its
 * start and end time and has been shown fewer times than allowed. onAction checks those limits,
 * loads the picture with Glide over a placeholder, and wires the close and image clicks. The
 * dismiss listener records the show through PopMessageDao and ends the action. Tapping the image
 * tracks the click by show position and passes the follow-up type and open URL to handleFollowUp.
 * That method dismisses the dialog, then posts a download, opens a browser, starts an activity by
 * class name or opens a book.
 */
package com.tallatix.android.component.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.event.AppEventBus;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ormlite.dao.PopMessageDao;
import com.tallatix.android.common.database.ormlite.table.PopMessageModel;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.session.ReaderSession;
import com.tallatix.xiangcunread.R;

public class PopMessagePopup extends Action<PopMessageModel> {

    /**
     * Show styles read from the model. setImageSize sets dimen sizes for these two and leaves
     * other values at the layout's own size.
     */
    private static final int STYLE_LARGE = 0;
    private static final int STYLE_SMALL = 1;

    /**
     * Follow-up operation codes handled by handleFollowUp; any other code only dismisses the
     * dialog.
     */
    private static final int ACTION_POST_MESSAGE = 1;
    private static final int ACTION_BROWSER = 2;
    private static final int ACTION_ACTIVITY = 3;
    private static final int ACTION_BOOK = 4;
    private static final String SEPARATOR = "@#@";
    /**
     * Static, so once a message is shown in the reader position (show position 0) it stays true
     * across instances. Nothing here resets it.
     */
    public static boolean privilegeShown;
    private PopMessageDao popMessageDao;
    private BaseDialog popupDialog;

    public PopMessagePopup(Context context, PopMessageModel data) {
        super(context, data);
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }

    @Override
    public void onAction() {

        // A new DAO for each action, used only when the dialog is dismissed.
        popMessageDao = new PopMessageDao();
        final PopMessageModel model = getBadge();
        String coverUrl = model.getPictureUrl();
        long current = System.currentTimeMillis();
        long start = model.getLongStartDate();
        long end = model.getLongEndDate();
        int allowanceTime = model.getShowTimes();
        int currentTime = model.getLocalShownTimes();
        boolean everyDayCanShow = model.isShowEveryDay();
        // True when the last local show date falls on today's date in the device's time zone.
        boolean isToday = DateUtils.isToday(model.getLocalLatestShowDate());

        // Messages marked daily get a fresh count each day, both locally and on the model. For
        // example, showTimes 2, localShownTimes 2 and a last show yesterday give currentTime 0, so
        // the message shows again.
        if (everyDayCanShow && !isToday) {
            currentTime = 0;
            model.setLocalShownTimes(0);
        }

        // If the message has not started, has expired or is used up, the action finishes at once
        // without building a dialog, so no show is recorded.
        if (start > current || end < current || currentTime >= allowanceTime) {
            getListener().onActionFinish();
            return;
        }

        View view = View.inflate(getMContext(), R.layout.dialog_pop_massage, null);
        popupDialog = new BaseDialog(getMContext());
        ImageView close = (ImageView) view.findViewById(R.id.close);
        final ImageView coverImage = (ImageView) view.findViewById(R.id.pop_image);
        // The placeholder is centered at its own size until showCover switches to FIT_XY for the
        // loaded bitmap.
        coverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The size is set before loading, so both the placeholder and the picture use the style's
        // dimensions.
        setImageSize(coverImage, model.getShowStyle());
        coverImage.setImageResource(R.drawable.pop_message_cover);
        Glide.with(getMContext())
                .load(coverUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource,
                            GlideAnimation<? super Bitmap> glideAnimation) {
                        showCover(resource, glideAnimation);
                    }

                    public void showCover(Bitmap resource,
                            GlideAnimation<? super Bitmap> glideAnimation) {
                        // Corners are rounded with the pop_message_radius dimen. If the load never
                        // succeeds, the placeholder stays.
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(getMContext().getResources(), resource);
                        roundedBitmapDrawable.setCornerRadius(getMContext()
                                .getResources()
                                .getDimensionPixelOffset(R.dimen.pop_message_radius));
                        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        coverImage.setImageDrawable(roundedBitmapDrawable);
                    }
                });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // eventID 浮窗点击
                if (model.getShowPosition() == 1){
                    EventTracker.track("popup_mainpage_click");
                }else if (model.getShowPosition() == 0){
                    EventTracker.track("popup_reader_click");
                }
                handleFollowUp(model.getFollowUpOperation(),
                        model.getOpenUrl());
            }
        });

        // The count from before this show, after any daily reset; for example, 0 after a reset.
        // What recordShown stores from it is up to the DAO.
        final int temp = currentTime;
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                popMessageDao.recordShown(model.getUniqueId(),
                        temp);
                getListener().onActionFinish();
            }
        });
        popupDialog.setDialogView(view);
        // eventID 浮窗展示
        if (model.getShowPosition() == 1){
            EventTracker.track("popup_mainpage_popup");

        }else if (model.getShowPosition() == 0){
            EventTracker.track("popup_reader_popup");
            privilegeShown = true;
        }
        popupDialog.show();
    }

    private void setImageSize(ImageView imageView, int style) {
        // The cast assumes the image's parent is a FrameLayout. The params are changed before the
        // dialog is shown, so the first layout uses them.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        Resources resources = getMContext().getResources();

        if (style == STYLE_LARGE) {
            params.width = resources.getDimensionPixelOffset(R.dimen.pop_large_width);
            params.height = resources.getDimensionPixelOffset(R.dimen.pop_large_height);
        } else if (style == STYLE_SMALL) {
            params.width = resources.getDimensionPixelOffset(R.dimen.pop_small_width);
            params.height = resources.getDimensionPixelOffset(R.dimen.pop_small_height);
        }


    }

    @Override
    public void onDestroy() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

    private void handleFollowUp(int action, String path) {
        // Only a non-empty path is trimmed; a null path is passed on unchanged.
        if (!TextUtils.isEmpty(path)) {
            path = path.trim();
        }
        // Dismissing here means the dismiss listener records the show and ends the action,
        // whichever follow-up runs.
        popupDialog.dismiss();

        switch (action) {
            case ACTION_BOOK:
                // eventID 浮窗书籍跳转
                EventTracker.track("chaPing_reader");
                openBook(path);
                break;
            case ACTION_ACTIVITY:
                openActivityByName(path);
                // eventID 浮窗直投活动
                EventTracker.track("chaPing_click");
                break;
            case ACTION_BROWSER:
                EventTracker.track("chaPing_click");
                openBrowser(path);
                break;
            case ACTION_POST_MESSAGE:
                postMessage(path);
                EventTracker.track("chaPing_click");
                break;
            default:
                break;
        }
    }

    private void postMessage(String path) {
        // An empty path posts nothing. Otherwise a DownloadTask with the URL is posted on the app
        // event bus.
        if (!TextUtils.isEmpty(path)) {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.setUrl(path);
            AppEventBus.getInstance().post(downloadTask);
        }
    }

    private void openBrowser(String path) {
        ((BaseActivity)getMContext()).openPopBrowser(path);
    }

    private void openBook(String bookId) {
        Activity activity = (Activity) getMContext();

        // When the pop is shown inside the reader, the current book's progress is saved first. The
        // flags differ between reopening the same book and switching to another, and for another
        // book they also depend on whether it is on the shelf.
        if (activity instanceof BookActivity) {
            BookActivity bookActivity = (BookActivity) activity;
            ReaderSession session = bookActivity.getReaderSession();
            if (session != null) {
                if (session.getBookInfo() != null) {
                    if (bookId.equals(session.getBookInfo().getBookId())) {
                        bookActivity.saveBookProgress(false,
                                false, false, false, "");
                    } else {
                        if (!bookActivity.isBookOnShelf())
                            bookActivity.saveBookProgress(true, true, true, false,
                                    "");
                        else
                            bookActivity.saveBookProgress(true, false, true,
                                    false, "");
                    }
                }
            }
        }

        // A shelf entry supplies the saved chapter number, chapter id, offset and total size. A
        // book not on the shelf opens at chapter 0 with an empty chapter id, offset 0 and total
        // size -1.
        BookShelfDao bookShelfDao = new BookShelfDao();
        BookInfo model = bookShelfDao.getBookById(bookId);

        if (model != null) {
            AppDialogUtil.openBookActivity(activity, model.getBookId(),
                    model.getChapterInfo().getChapterNum(), model.getChapterInfo().getChapterId(),
                    model.getChapterInfo().getChapterOffset(), model.getChapterTotalSize(), false);
        } else {
            AppDialogUtil.openBookActivity(activity, bookId, 0, "", 0, -1, false);
        }
    }

    private void openActivityByName(String name) {
        // Any exception, such as an unknown class name, is printed and swallowed, so a bad name
        // opens nothing.
        try {
            if (getMContext() == null || TextUtils.isEmpty(name)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClassName(getMContext(), name);
            getMContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int createId() {
        // Id returned for this action, distinct from the other popups here.
        return 36864;
    }
}
