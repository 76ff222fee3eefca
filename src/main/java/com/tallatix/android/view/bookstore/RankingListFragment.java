/*
 * Drives a ranking screen: an expandable list of ranking categories built from a RankingNode tree,
 * next to a paged list of books for the selected category. onViewCreated reads the fragment
 * arguments, builds the tree and its adapter, and may call loadRanking. A tap on a node runs
 * RankingViewHolder.onNodeClicked, then reloadRanking, then requestRanking, which cancels any
 * pending call and enqueues a new paged request. Pages pile up in the shared rankingResult, whose
 * book list backs bookAdapter. Pull-to-refresh and load-more re-enter requestRanking with page 1
 * or page + 1. The host activity must be both a RankingListener and a BaseActivity, because
 * onAttach and requestRanking cast to them.
 */
package com.tallatix.android.view.bookstore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.download.api.service.RankingApi;
import com.tallatix.android.common.update.ReaderPreferences;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.component.analytics.tracker.events.AnalyticsEvent;
import com.tallatix.android.component.analytics.tracker.events.ExposureTracker;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.RankingBeen;
import com.tallatix.android.model.json.result.RankingListResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.bookstore.adapter.RankingBookAdapter;
import com.tallatix.android.view.customControls.ObservableListView;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreContainer;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreHandler;
import com.tallatix.android.view.customControls.pulltorefresh.LoadMoreListViewContainer;
import com.tallatix.android.view.customControls.pulltorefresh.PtrClassicFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrFrameLayout;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHandler;
import com.tallatix.android.view.customControls.pulltorefresh.PtrHelper;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;

public class RankingListFragment extends BaseFragment implements AdapterView.OnItemClickListener, ObservableListView.OnScrollListener, PtrHandler, LoadMoreHandler {
    TDStatusView statusView;
    ObservableListView listView;
    ExpandableListView expandList;
    /**
     * Last page number that loaded successfully. Only onSuccess updates it, so after a failed
     * page, the next load-more asks for that same page again.
     */
    private int page = 1;
    private RankingAdapter adapter;
    private RankingBookAdapter bookAdapter;
    /**
     * Holds every page fetched since the last clear. bookAdapter was created over its book list,
     * so the field is cleared and added to but never reassigned after onViewCreated.
     */
    private RankingListResult rankingResult;
    private int rankingType;
    private LoadMoreListViewContainer loadMoreContainer;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * The request in flight. requestRanking cancels it before building another, so a superseded
     * category or page request does not keep running.
     */
    private retrofit2.Call<RetrofitResult<RankingListResult>> currentCall;
    private String userId;
    /**
     * Set by the first loadRanking call and never reset in this class. Later loadRanking calls
     * skip the fetch and only report the current rankingKey to the listener.
     */
    private boolean loading;
    private String selectedName;
    /**
     * Replaced by the KEY_BEHAVIOR argument in onViewCreated and sent unchanged with every
     * request.
     */
    private String behavior = "";
    boolean groupClick = true;
    int ageParam;
    /**
     * Group index that findNode wants expanded. findNode sets it while the adapter is being
     * constructed, before expandList has an adapter, so onViewCreated applies it after setAdapter
     * and resets it to -1.
     */
    private int pendingExpandGroup = -1;
    private ImageView shadowView;

    private void loadUserId() {
        userId = ReaderPreferences.getInstance().getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rankinglist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // userId has to be in place before any request, because requestRanking sends it as the
        // last parameter.
        loadUserId();
        expandList = (ExpandableListView) view.findViewById(R.id.elv);
        listView = (ObservableListView) view.findViewById(R.id.lv);
        listView.setScrollListener(this);
        statusView = (TDStatusView) view.findViewById(R.id.tdsv);
        shadowView = (ImageView) view.findViewById(R.id.ranking_shadow);
        loadMoreContainer = (LoadMoreListViewContainer) view.findViewById(R.id.load_more_list_view);
        // These handlers route load-more to onLoadMore, and pull-down to checkCanDoRefresh and
        // onRefreshBegin.
        loadMoreContainer.setLoadMoreHandler(this);
        refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.lv_search_result);
        refreshLayout.setPtrHandler(this);
        // Starts empty. The book adapter is bound to this result's list, so addList followed by
        // notifyDataSetChanged is enough to show new rows.
        rankingResult = new RankingListResult();
        bookAdapter = new RankingBookAdapter((BaseActivity) getActivity(), rankingResult.getBookList());
        listView.setAdapter(bookAdapter);
        listView.setOnItemClickListener(this);
        loadMoreContainer.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The shadow changes only while row 0 is the first visible row: it is hidden when
                // that row sits flush at the top and shown once it scrolls up. Further down, the
                // last state is kept.
                if (firstVisibleItem == 0) {
                    View firstChildView = listView.getChildAt(0);
                    if (firstChildView != null && firstChildView.getTop() == 0) {
                        shadowView.setVisibility(View.GONE);
                    } else {
                        shadowView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Puts the status view into the same state reloadRanking sets at the start of each load.
        statusView.setStatus(48);
        // Stored preference with a default of 1; it is passed as the age parameter on every
        // ranking request.
        ageParam = PrefUtil.getInt("bookAgeParamKey", 1);
        // The fragment needs arguments. rankingType also indexes the four-entry RANKING_TYPE_IDS
        // in requestRanking, so it must be 0 to 3, even though the tree factory accepts any int.
        rankingType = getArguments().getInt(RankingNode.RankingTreeFactory.KEY_ARG);
        behavior = getArguments().getString(RankingNode.RankingTreeFactory.KEY_BEHAVIOR);
        selectedName = getArguments().getString(RankingNode.RankingTreeFactory.KEY_NAME);
        // Constructing the adapter runs findNode, which picks selectedNode by selectedName and may
        // set pendingExpandGroup, so this must come before the expand check below.
        adapter = new RankingAdapter(RankingNode.RankingTreeFactory.createRankingTree(rankingType));
        expandList.setAdapter(adapter);
        if (pendingExpandGroup >= 0) {
            expandList.expandGroup(pendingExpandGroup);
            pendingExpandGroup = -1;
        }
        statusView.setOnStatusClickListener(new TDStatusView.StatusClickListener() {
            @Override
            public void onStatusClick(int errorStatus, boolean noNetStatusShowing) {
                // Only status 32, the state onError sets when a first page fails, retries the load
                // on tap.
                if (errorStatus == 32)
                    reloadRanking();
            }
        });
        boolean autoReload = getArguments().getBoolean(RankingNode.RankingTreeFactory.KEY_LOAD);

        // Gives the book adapter the selected node's key before any books arrive.
        bookAdapter.setRankingKey(adapter.selectedNode.getKey());
        if (autoReload) {
            loadRanking();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is cast directly, so attaching to a host that does not implement
        // RankingListener throws ClassCastException.
        listener = (RankingListener) activity;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging, ObservableListView.ScrollCallback scrollState) {
        // Every scroll change is reported with a key for this activity and fragment and a key for
        // the ranking type.
        ExposureTracker.INSTANCE.track(scrollY, ExposureTracker.INSTANCE.keyFor(getActivity(), this), ExposureTracker.INSTANCE.keyFor(rankingType));
    }

    @Override
    public void onUpOrCancelMotionEvent(ObservableListView.ScrollCallback scrollState) {

    }

    /**
     * Starts over from page 1. Clearing the books and notifying the adapter empties the list at
     * once, and the selected node's title is logged before page 1 is requested.
     */
    public void reloadRanking() {
        statusView.setStatus(48);
        rankingResult.clear();
        bookAdapter.notifyDataSetChanged();
        EventTracker.track(AnalyticsEvent.INSTANCE.create(rankingType, adapter.selectedNode.getTitle()));
        requestRanking(1);
    }

    public interface RankingListener {
        void onRankingSelected(RankingNode node, String k);

        String getRankingKey();
    }

    RankingListener listener;
    String rankingKey;

    /**
     * Only the first call tells the listener about the selected node with "week" and fetches. Any
     * later call re-reports the node with the current rankingKey and fetches nothing.
     */
    public void loadRanking() {
        if (!loading) {
            loading = true;
            listener.onRankingSelected(adapter.selectedNode, "week");
            reloadRanking();
        } else {
            listener.onRankingSelected(adapter.selectedNode, rankingKey);
        }
        // Redraws the category list; binding the rows re-applies the selected highlight.
        adapter.notifyDataSetChanged();
    }

    private void requestRanking(final int pageNumber) {
        // cancel the previous request if it is still running
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
            currentCall = null;
        }
        // The period key is read from the host at request time and kept in rankingKey, which
        // loadRanking later passes back to the listener.
        rankingKey = listener.getRankingKey();
        // Parameters come from the selected node's key, id and description, plus a type id. For
        // example, rankingType 3 with the node whose id is "271" sends RANKING_TYPE_IDS[3], which
        // is 270, together with id "271" and an empty key.
        currentCall = new SessionDialogHelper().buildRequest((BaseBeen) null).create(RankingApi.class).call(adapter.selectedNode.getKey(),
                rankingKey, adapter.selectedNode.getId(), RankingNode.RankingTreeFactory.RANKING_TYPE_IDS[rankingType],
                adapter.selectedNode.getDescription(), ageParam,
                pageNumber, behavior, userId);
        ((BaseActivity) getActivity()).addCall(currentCall);
        currentCall.enqueue(new ApiCallback<RankingListResult>() {
            @Override
            public void onSuccess(RetrofitResult<RankingListResult> data) {
                // Exposure tracking is bound and restarted only when a first page arrives; later
                // pages just append.
                if (pageNumber == 1) {
                    ExposureTracker.INSTANCE.bind(getActivity(), RankingListFragment.this);
                    ExposureTracker.INSTANCE.track(ExposureTracker.INSTANCE.keyFor(rankingType));
                }
                // The page counter advances only here, so onLoadMore after a success asks for the
                // next page.
                page = pageNumber;
                RankingListResult content = data.getData();
                // Appends the page. For page 1 the result was already cleared by reloadRanking or
                // onRefreshBegin, so the list holds just the new page.
                rankingResult.addList(content);
                // An empty or null book list after appending shows status 16 in place of the list.
                if (rankingResult.getBookList() == null || rankingResult.getBookList().size() == 0) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setStatus(16);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                bookAdapter.notifyDataSetChanged();

                // Passes whether the adapter is still empty and whether more pages remain, the
                // negation of content.isEnd(). The container keeps offering load-more until the
                // server marks the end.
                loadMoreContainer.loadMoreFinish(bookAdapter.isEmpty(), !content.isEnd());
                refreshLayout.refreshComplete();
                // Re-enables onLoadMore, which onNodeClicked disables before its reload.
                loadingMore = false;
            }

            @Override
            public void onError(Throwable t, Response<RetrofitResult<RankingListResult>> response) {
                // A failed first page switches to status 32, which the status click listener
                // treats as retryable. A failed later page keeps the shown books and reports more
                // pages as still available.
                if (pageNumber == 1) {
                    statusView.setStatus(32);
                } else {
                    loadMoreContainer.loadMoreFinish(bookAdapter.isEmpty(), true);
                }
                refreshLayout.refreshComplete();
                loadingMore = false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventTracker.track(AnalyticsEvent.INSTANCE.create(rankingType, adapter.selectedNode.getTitle(), true));
        EventTracker.track("rankinglist_bookdetail");
        Intent intent = new Intent(getContext(), BookInfoActivity.class);
        // Rows are RankingBeen items; the tapped item's id goes to BookInfoActivity as "bookId".
        intent.putExtra("bookId", ((RankingBeen) parent.getItemAtPosition(position)).getId());
        startActivity(intent);
    }

    /**
     * Blocks onLoadMore. onNodeClicked sets it before its reload, and both callbacks clear it, so
     * load-more waits until the new category's first page succeeds or fails. onLoadMore itself
     * does not set it.
     */
    boolean loadingMore = false;

    @Override
    public void onLoadMore(LoadMoreContainer loadMoreContainer) {
        if (loadingMore)
            return;
        requestRanking(page + 1);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout ptrLayout, View content, View header) {
        // Pull-down is allowed only when the book list can be pulled down at its top.
        return PtrHelper.checkContentCanBePulledDown(ptrLayout, listView, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrLayout) {
        // Same reset as reloadRanking but without the loading status or the analytics event, since
        // the refresh header already shows progress.
        rankingResult.clear();
        bookAdapter.notifyDataSetChanged();
        requestRanking(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind done when a first page succeeds.
        ExposureTracker.INSTANCE.unbind(getActivity(), this);
    }

    /**
     * Exposes the root node's children as groups and their children as rows. selectedNode is the
     * node whose key, id and description every request uses.
     */
    class RankingAdapter extends BaseExpandableListAdapter {

        RankingNode rootNode;
        RankingNode selectedNode;

        public RankingAdapter(RankingNode node) {
            rootNode = node;
            // Marking the found node selected lets bindNode highlight it on the first draw.
            selectedNode = findNode(node, selectedName);
            selectedNode.setSelected(true);
        }

        /**
         * Searches only the direct children of node for a title equal to name. If the match at
         * index 2 has children, pendingExpandGroup becomes 2 and its first child is returned. An
         * empty name or no match falls back to the first child, so node needs at least one child
         * or get(0) throws.
         */
        private RankingNode findNode(RankingNode node, String name) {
            RankingNode target = null;
            if (!TextUtils.isEmpty(name)) {
                ArrayList<RankingNode> children = node.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    RankingNode child = children.get(i);
                    if (TextUtils.equals(child.getTitle(), name)) {
                        // a matching group with children selects its first child and gets expanded
                        if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                            pendingExpandGroup = i;
                            child = child.getChildren().get(0);
                        }
                        target = child;
                        break;
                    }
                }
            }
            if (target == null) {
                target = node.getChildren().get(0);
            }
            return target;
        }

        @Override
        public int getGroupCount() {
            return rootNode.getChildren().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group with no children reports 0 and draws as a plain entry.
            return rootNode.getChildren().get(groupPosition).getChildren().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupNode(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildNode(groupPosition, childPosition);
        }

        public RankingNode getGroupNode(int groupPosition) {
            return rootNode.getChildren().get(groupPosition);
        }

        public RankingNode getChildNode(int groupPosition, int childPosition) {
            return rootNode.getChildren().get(groupPosition).getChildren()
                    .get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, with hasStableIds false, so the list does not rely on them across
            // data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            RankingViewHolder holder;
            if (convertView == null) {
                holder = new RankingViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_ranking_group, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (RankingViewHolder) convertView.getTag();
            }
            final RankingNode node = getGroupNode(groupPosition);
            final RankingViewHolder viewHolder = holder;
            holder.titleView.setText(node.getTitle());
            // A group without children is a selectable entry itself: its title gets the click
            // handler and the arrow is hidden.
            if (node.getChildren().size() == 0) {
                holder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        groupClick = true;
                        viewHolder.onNodeClicked(node);
                    }
                });
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.arrowView.setVisibility(View.VISIBLE);
                // Groups with children show an arrow that follows the expanded state.
                if (isExpanded) {
                    holder.arrowView.setImageResource(R.drawable.ranking_up);
                } else {
                    holder.arrowView.setImageResource(R.drawable.ranking_down);
                }
                // A recycled view may still carry a leaf group's click listener. Making the title
                // non-clickable lets the tap reach the list, which expands or collapses the group.
                holder.titleView.setClickable(false);
            }
            holder.bindNode(node, true);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            RankingViewHolder viewHolder1;
            if (convertView == null) {
                viewHolder1 = new RankingViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_ranking_child, parent, false);
                viewHolder1.titleView = (TextView) convertView.findViewById(R.id.tv);
                convertView.setTag(viewHolder1);
            } else {
                viewHolder1 = (RankingViewHolder) convertView.getTag();
            }
            final RankingNode node = getChildNode(groupPosition, childPosition);
            final RankingViewHolder viewHolder = viewHolder1;
            viewHolder.titleView.setText(node.getTitle());
            viewHolder.bindNode(node, false);
            // Child rows always take taps on their title and mark the click as a child click.
            viewHolder1.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupClick = false;
                    viewHolder.onNodeClicked(node);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are never selectable through the list; selection happens only via the
            // title click handlers.
            return false;
        }

        class RankingViewHolder {
            TextView titleView;
            ImageView arrowView;

            /**
             * A selected node is painted white with the accent colour, and it also becomes the
             * adapter's selectedNode and pushes its key to bookAdapter, so drawing rows keeps
             * selectedNode in step. Unselected titles use the h1 colour for groups and h2 for
             * children.
             */
            void bindNode(RankingNode node, boolean isGroup) {
                if (node.isSelected()) {
                    this.titleView.setBackgroundColor(Color.WHITE);
                    titleView.setTextColor(getActivity()
                            .getResources().getColor(R.color.comm_color));
                    selectedNode = node;
                    getOuterFragment().bookAdapter.setRankingKey(selectedNode.getKey());
                } else {
                    this.titleView.setBackgroundResource(R.drawable.selector_ranking_item);
                    if (isGroup) {
                        this.titleView.setTextColor(getActivity().getResources().getColor(R.color.comm_text_h1_color));
                    } else {
                        this.titleView.setTextColor(getActivity().getResources().getColor(R.color.comm_text_h2_color));
                    }
                }
            }

            /**
             * Tapping the node that is already selected does nothing. Otherwise the selected flag
             * moves, and bindNode paints this row and makes the tapped node selectedNode. The
             * listener is then told with "week", and the books reload from page 1.
             */
            void onNodeClicked(RankingNode anotherNode) {
                if (anotherNode.isSelected()) {
                    return;
                }
                selectedNode.setSelected(false);
                anotherNode.setSelected(true);
                bindNode(anotherNode, true);

                // requestRanking replaces rankingKey with listener.getRankingKey() before sending,
                // so this value lasts only until the request is built.
                rankingKey = "周榜";
                listener.onRankingSelected(selectedNode, "week");

                // Repaints the rows so the previously selected node loses its highlight.
                notifyDataSetChanged();
                // Set before the reload so onLoadMore stays blocked until the new first page
                // settles.
                loadingMore = true;
                reloadRanking();
            }
        }

        /**
         * Lets the view holder reach the fragment's bookAdapter when a node becomes selected.
         */
        final RankingListFragment getOuterFragment() {
            return RankingListFragment.this;
        }
    }
}
