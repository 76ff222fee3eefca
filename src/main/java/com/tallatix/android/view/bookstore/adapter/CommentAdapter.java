/*
 * Feeds a RecyclerView with comment rows followed by one footer row, so the item count is always
 * the comment count plus one and the last position is the footer. Callers load the list with
 * setData and append pages with addComments, and both rebind every row. Each comment row shows
 * avatar, nickname, author badge, title, counts and tagged text. Tapping the like area of a row
 * flips that comment's like state locally, sends the change to BookApi and plays or cancels the
 * like animation. Taps on comment rows and on the footer go to the listener given to
 * setClickListener, which must be set before any tap.
 */
package com.tallatix.android.view.bookstore.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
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

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; the two
     * values only need to differ.
     */
    private final int TYPE_COMMENT = 1;
    private final int TYPE_FOOT = 2;

    private String bookId;
    /**
     * Owned by the adapter: setData and addComments copy items into it rather than keeping the
     * caller's list.
     */
    private List<CommentInfo> comments = new ArrayList<>();
    private ApplicationData applicationData = ApplicationData.instance;
    private Activity activity;
    private boolean hasMore = true;

    public OnItemClickListener clickListener;
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public CommentAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * A null list keeps the current rows, but bookId is still replaced and every row is still
     * rebound; a non-null list replaces all rows.
     */
    public void setData(List<CommentInfo> hotComments,String bookId) {
        this.bookId = bookId;
        if (hotComments != null){
            comments.clear();
            comments.addAll(hotComments);
        }
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Appends a page after the existing rows; a null list only triggers a rebind.
     */
    public void addComments(List<CommentInfo> commentInfos){
        if (commentInfos != null){
            comments.addAll(commentInfos);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so edits made through it show only after the adapter is next
     * notified.
     */
    public List<CommentInfo> getComments(){
        return comments;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still yields one row.
        return comments.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Both row kinds pass the holder's current position to the listener; for the footer that
        // position is comments.size().
        if(viewType==TYPE_COMMENT){
            final View view = LayoutInflater.from(applicationData).inflate(R.layout.bookend_comment_adapter, parent,false);
            final CommentItemViewHolder holder = new CommentItemViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(holder.getPosition());
                }
            });
            viewHolder = holder;
        }else if(viewType==TYPE_FOOT){
            final View view = LayoutInflater.from(applicationData).inflate(R.layout.bookend_comment_foot_view, parent,false);
            final FootViewHolder holder = new FootViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(holder.getPosition());
                }
            });
            viewHolder = holder;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderView, int position) {
        // Only comment rows have data to bind; at the footer position comments.get would be out of
        // range.
        if (holderView instanceof CommentItemViewHolder) {
            final CommentItemViewHolder holder = (CommentItemViewHolder) holderView;
            final CommentInfo commentInfo = comments.get(position);
            Glide.with(activity).load(commentInfo.getUserHeadImage()).dontAnimate().placeholder(R.drawable.book_info_default_icon).into(holder.headImage);
            // 设置昵称
            holder.nameView.setText(commentInfo.getNickname());
            if (commentInfo.isAuthor()) {
                holder.authorBadge.setVisibility(View.VISIBLE);
            } else {
                holder.authorBadge.setVisibility(View.GONE);
            }
            if (commentInfo.isZanStatus()) {
                holder.zanIcon.setSelected(true);
            } else {
                holder.zanIcon.setSelected(false);
            }
            // The listener is set again on every bind, so it uses this row's current CommentInfo
            // and holder, not the ones a recycled view last showed.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTime = AppUtils.getCurrentTimeMillis();
                    // lastClickTime is one field for the whole adapter, so a second tap on any row
                    // within 300 ms is ignored. It starts at 0, so the first tap always passes.
                    if (currentTime - lastClickTime < 300) return;
                    // The animation origin sums layout offsets. Horizontally it is the icon's
                    // centre: item layout left, plus icon left, plus half the icon width.
                    // Vertically it is the message layout top, raised by 20 dp, plus the icon top.
                    final float x = holder.itemLayout.getLeft() + holder.zanIcon.getLeft() + holder.zanIcon.getWidth()/2;
                    float oriheigh = AppUtils.dpToPx(20);
                    final float y = holder.messageLayout.getTop() - oriheigh + holder.zanIcon.getTop();
                    EventTracker.track("bookdetail_bookreview_like");
                    // Updated only after the guard passes, so ignored taps do not extend the 300
                    // ms window.
                    lastClickTime = currentTime;
                    holder.zanIcon.performClick();
                    // Bind sets the icon's selected state from the stored like status, so a
                    // selected icon means the comment is already liked. This tap then unlikes it
                    // (status 0, count minus one); otherwise it likes it (status 1, count plus
                    // one). Example: a liked comment with 12 likes becomes unliked with 11.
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
                    // Rebinding redraws the count and icon state from the changed CommentInfo.
                    notifyDataSetChanged();
                }
            });
            // With a title shown, the body gets 3 lines instead of 4.
            if (!TextUtils.isEmpty(comments.get(position).getCommentTitle())) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(comments.get(position).getCommentTitle());
                holder.contentView.setMaxLines(3);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.contentView.setMaxLines(4);
            }
            holder.zanCountView.setText(AppUtils.formatCount(commentInfo.getZanCount()));
            holder.replyView.setText(AppUtils.formatCount(commentInfo.getReplyCount()) + "人回复");

            // 对评论进行处理标签 TAG
            String text = commentInfo.getComment();
            // Bit flags passed to CommentTextView: 2 for isTop, 4 for isHighLight, 8 for isTip.
            // Example: a comment with isTop and isTip gives 2 | 8 = 10.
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
            holder.contentView.setCommentText(text,flag);
        }
    }

    private long lastClickTime;

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, because getItemCount adds one slot.
        if (position == getItemCount() - 1){
            return TYPE_FOOT;
        }else {
            return TYPE_COMMENT;
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View convertView) {
            super(convertView);
        }
    }

    /**
     * Looks up every child view once per inflated row, so binding only sets values.
     */
    private class CommentItemViewHolder extends RecyclerView.ViewHolder{
        public CommentItemViewHolder(View convertView){
            super(convertView);
            headImage = (ImageView) convertView.findViewById(R.id.bookend_comment_head);
            nameView = (TextView) convertView.findViewById(R.id.bookend_comment_name);
            authorBadge = (ImageView) convertView.findViewById(R.id.bookend_comment_author);
            zanIcon = (ImageView) convertView.findViewById(R.id.bookend_comment_zan);
            itemLayout = (LinearLayout) convertView.findViewById(R.id.bookend_comment_layout);
            // Enlarges the tappable area around the like layout by 100 pixels on each side.
            expandTouchArea(itemLayout, 100);
            messageLayout = (RelativeLayout) convertView.findViewById(R.id.comment_mes);
            zanAnimation = (ZanAnimation)convertView.findViewById(R.id.bookend_comment_zan_layout);
            zanCountView = (TextView) convertView.findViewById(R.id.bookend_comment_zan_count);
            titleView = (TextView) convertView.findViewById(R.id.bookend_comment_title);
            contentView = (CommentTextView) convertView.findViewById(R.id.bookend_comment_content);
            replyView = (TextView) convertView.findViewById(R.id.bookend_comment_reply);
        }

        ImageView headImage;
        TextView nameView;
        ImageView authorBadge;
        TextView zanCountView;
        ImageView zanIcon;
        ZanAnimation zanAnimation;
        TextView titleView;
        CommentTextView contentView;
        TextView replyView;

        RelativeLayout messageLayout;
        LinearLayout itemLayout;
    }

    /**
     * The request runs without waiting for a reply. The callers here always pass commentType 0,
     * and zanStatus 1 to like or 0 to unlike. onSuccess does nothing, so the status and count the
     * caller set locally stay as they are, whatever the response.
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
     * Posts to the parent so the hit rectangle is read after layout has given the view its real
     * bounds; the view must already have a parent when this is called. Padding is in pixels.
     * Example: a hit rect of (10, 20, 60, 70) with padding 100 becomes (-90, -80, 160, 170). The
     * new delegate replaces any delegate the parent had before.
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

    /**
     * Must be set before any row is tapped; the click handlers call the listener directly.
     */
    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
