/*
 * Binds comments into ListView rows and reuses a holder kept in each view's tag. Like toggling and
 * comment tags work as in the RecyclerView comment list, but there is no footer row. Instead the
 * last row changes its look from hasMore and showEndStyle: a full row when nothing more is
 * available, or a collapsed preview with an end view while more exists. setData replaces the rows
 * and turns the end style on, and addComments appends rows and sets the end style from its
 * argument. setShowDivider can hide the divider under the last row.
 */
package com.tallatix.android.view.bookstore.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.net.api.service.BookApi;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.json.CommentInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.bookstore.widget.CommentTextView;
import com.tallatix.android.view.customControls.ZanAnimation;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {

    private Activity activity;
    private List<CommentInfo> comments = new ArrayList<>();
    /**
     * Read only for the last row; false makes its divider invisible.
     */
    private boolean showDivider = true;
    /**
     * Whether the last row is drawn collapsed; getView tests it after hasMore, so it matters only
     * while more comments exist.
     */
    private boolean showEndStyle;
    private String bookId;
    private ApplicationData applicationData = ApplicationData.instance;
    /**
     * Set only by setData; addComments leaves it unchanged.
     */
    private boolean hasMore;

    public CommentListAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Also turns the end style on, so after a fresh load with more pages the last row is
     * collapsed. A null list keeps the old rows but still updates the flags and bookId.
     */
    public void setData(List<CommentInfo> hotComments, boolean hasMore,String bookId) {
        this.hasMore = hasMore;
        showEndStyle = true;
        this.bookId = bookId;
        if (hotComments != null){
            comments.clear();
            comments.addAll(hotComments);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify; the change appears on the next rebind.
     */
    public void setShowDivider(boolean show) {
        showDivider = show;
    }

    /**
     * Appends a page; the caller decides whether the new last row takes the collapsed end style.
     */
    public void addComments(List<CommentInfo> commentInfos,boolean showEndStyle){
        this.showEndStyle = showEndStyle;
        if (commentInfos != null){
            comments.addAll(commentInfos);
        }
        notifyDataSetChanged();
    }

    /**
     * Live backing list, so edits through it show only after the next notify.
     */
    public List<CommentInfo> getComments(){
        return comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    public CommentInfo getComment(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    /**
     * Shared by all rows, so the 300 ms tap guard applies across the whole list.
     */
    private long lastClickTime;

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        CommentListViewHolder vh;
        // Child lookups and the touch-area expansion run only when a row view is first inflated;
        // recycled rows reuse the holder stored in the tag.
        if (contentView == null) {
            vh = new CommentListViewHolder();
            contentView = LayoutInflater.from(applicationData).inflate(R.layout.comment_adapter, null);
            vh.headImage = (ImageView) contentView.findViewById(R.id.comment_head);
            vh.nameView = (TextView) contentView.findViewById(R.id.comment_name);
            vh.authorBadge = (ImageView) contentView.findViewById(R.id.comment_author);
            vh.zanIcon = (ImageView) contentView.findViewById(R.id.comment_zan);
            vh.itemLayout = (LinearLayout) contentView.findViewById(R.id.comment_layout);
            expandTouchArea(vh.itemLayout, 100);
            vh.zanAnimation = (ZanAnimation)contentView.findViewById(R.id.comment_zan_layout);
            vh.zanCountView = (TextView) contentView.findViewById(R.id.comment_zan_count);
            vh.titleView = (TextView) contentView.findViewById(R.id.comment_title);
            vh.contentView = (CommentTextView) contentView.findViewById(R.id.comment_content);
            vh.timeView = (TextView) contentView.findViewById(R.id.comment_time);
            vh.replyView = (TextView) contentView.findViewById(R.id.comment_reply);
            vh.dividerView = contentView.findViewById(R.id.comment_divider);
            vh.lastItemView = contentView.findViewById(R.id.comment_last_item_style);
            vh.messageLayout = (RelativeLayout) contentView.findViewById(R.id.comment_mes);
            contentView.setTag(vh);
        } else {
            vh = (CommentListViewHolder) contentView.getTag();
        }

        final CommentInfo commentInfo = comments.get(position);

        Glide.with(activity).load(commentInfo.getUserHeadImage()).dontAnimate().placeholder(R.drawable.book_info_default_icon).into(vh.headImage);
        // 设置昵称
        vh.nameView.setText(commentInfo.getNickname());
        if (commentInfo.isAuthor()) {
            vh.authorBadge.setVisibility(View.VISIBLE);
        } else {
            vh.authorBadge.setVisibility(View.GONE);
        }
        if (commentInfo.isZanStatus()) {
            vh.zanIcon.setSelected(true);
        } else {
            vh.zanIcon.setSelected(false);
        }
        final CommentListViewHolder holder = vh;
        // Set again on every getView so the handler acts on this position's CommentInfo, not the
        // one the recycled view last showed.
        vh.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = AppUtils.getCurrentTimeMillis();
                // Taps within 300 ms of the last accepted tap are ignored; the first tap passes
                // because lastClickTime starts at 0.
                if (currentTime - lastClickTime < 300) return;
                // Animation origin: horizontally the icon centre, vertically the message layout
                // top raised by 20 dp plus the icon top.
                final float x = holder.itemLayout.getLeft() + holder.zanIcon.getLeft() + holder.zanIcon.getWidth()/2;
                float oriheigh = AppUtils.dpToPx(20);
                final float y = holder.messageLayout.getTop() - oriheigh + holder.zanIcon.getTop();
                EventTracker.track("bookdetail_bookreview_like");
                lastClickTime = currentTime;
                holder.zanIcon.performClick();
                // A selected icon means the comment is already liked, so the tap unlikes it
                // (status 0, count minus one). Otherwise it likes it (status 1, count plus one).
                // Every row is then rebound to show the new count.
                if (holder.zanIcon.isSelected()) {
                    commentInfo.setZanStatus(false);
                    zanComment(bookId, commentInfo.getCommentId(), 0, 0);
                    commentInfo.setZanCount(commentInfo.getZanCount() - 1);
                    holder.zanAnimation.cancelZan();
                } else {
                    commentInfo.setZanStatus(true);
                    zanComment(bookId, commentInfo.getCommentId(), 0, 1);
                    commentInfo.setZanCount(commentInfo.getZanCount() + 1);
                    holder.zanAnimation.playZan(applicationData, x, y);
                }
                notifyDataSetChanged();
            }
        });

        if (!TextUtils.isEmpty(comments.get(position).getCommentTitle())) {
            vh.titleView.setVisibility(View.VISIBLE);
            vh.titleView.setText(comments.get(position).getCommentTitle());
        } else {
            vh.titleView.setVisibility(View.GONE);
        }

        // The no-more case is tested first, so it wins when both flags hold. Example: with 5
        // comments, hasMore true and showEndStyle true, row 4 gets a hidden message layout, 2 body
        // lines and the end view. With hasMore false, row 4 is a normal row.
        if (position == comments.size() - 1 && !hasMore) {
            vh.messageLayout.setVisibility(View.VISIBLE);
            vh.contentView.setMaxLines(TextUtils.isEmpty(comments.get(position).getCommentTitle()) ? 4 : 3);
            vh.lastItemView.setVisibility(View.GONE);
        } else if (position == comments.size() - 1 && showEndStyle) {
            vh.messageLayout.setVisibility(View.GONE);
            vh.contentView.setMaxLines(2);
            vh.lastItemView.setVisibility(View.VISIBLE);
        } else {
            // Every other row is full size: 3 body lines with a title, 4 without, the same as the
            // no-more last row.
            vh.lastItemView.setVisibility(View.GONE);
            vh.messageLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(comments.get(position).getCommentTitle())) {
                vh.contentView.setMaxLines(3);
            } else {
                vh.contentView.setMaxLines(4);
            }
        }
        vh.zanCountView.setText(AppUtils.formatCount(commentInfo.getZanCount()));
        vh.timeView.setText(commentInfo.getSubmitDate());
        vh.replyView.setText(AppUtils.formatCount(commentInfo.getReplyCount()) + "人回复");

        // 对评论进行处理标签 TAG
        String text = commentInfo.getComment();
        // Tag bits passed to CommentTextView: 2 for isTop, 4 for isHighLight, 8 for isTip,
        // combined with OR.
        int flag = 0;
        if (commentInfo.isTop()) {
            flag = flag | 2;
        }
        if (commentInfo.isHighLight()) {
            flag = flag | 4;
        }
        if (commentInfo.isTip()) {
            flag = flag | 8;
        }
        vh.contentView.setCommentText(text,flag);

        // INVISIBLE rather than GONE keeps the last row's height the same when its divider is
        // hidden.
        if (position == getCount() - 1 && !showDivider) {
            vh.dividerView.setVisibility(View.INVISIBLE);
        } else {
            vh.dividerView.setVisibility(View.VISIBLE);
        }
        return contentView;
    }

    /**
     * Plain holder stored in the row view's tag; its fields are filled once, when the row is
     * inflated.
     */
    private class CommentListViewHolder {
        ImageView headImage;
        TextView nameView;
        ImageView authorBadge;
        TextView zanCountView;
        ImageView zanIcon;
        ZanAnimation zanAnimation;
        TextView titleView;
        CommentTextView contentView;
        TextView timeView;
        TextView replyView;
        View dividerView;
        View lastItemView;
        RelativeLayout messageLayout;
        LinearLayout itemLayout;
    }

    /**
     * The request runs without waiting for a reply: zanStatus is 1 to like or 0 to unlike, and
     * onSuccess does nothing, so the local status and count the caller set stay as they are.
     */
    private void zanComment(String bookId, String commentId, int commentType, int zanStatus) {
        ApiClient.getInstance().create(BookApi.class).zanComment(bookId, commentId, commentType, zanStatus)
                .compose(RxSchedulers.applySchedulers())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<Object>(activity) {
                    @Override
                    protected void onSuccess(Object data) {
                    }
                });
    }

    /**
     * Posts to the parent so the hit rectangle is read after layout. It then grows that rectangle
     * by padding pixels on each side and replaces the parent's touch delegate with one for the
     * grown area.
     */
    public static void expandTouchArea(final View view,final int padding){
        final View parent = (View) view.getParent();
        parent.post( new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= padding;
                bounds.bottom += padding;
                bounds.left -= padding;
                bounds.right += padding;
                parent.setTouchDelegate( new TouchDelegate( bounds , view));
            }
        } );
    }
}
