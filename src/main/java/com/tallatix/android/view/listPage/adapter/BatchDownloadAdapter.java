/*
 * Backs the batch-download chapter picker: chapter records are shown as an expandable list, and
 * row clicks flip chapter numbers in a checked set. Every change to that set is followed by
 * notifyDataSetChanged and postSelection, which rebuilds the selection list and sends it to the
 * handler, so the page receives the current count and the paid or free state of the selection.
 * markAllPurchased, markPurchased and setDownloadStatus only edit chapter records and bookkeeping
 * sets, so the caller must call refreshSelection or notifyDataSetChanged afterwards to redraw and
 * post again. canSelect is the single test of whether a chapter may be checked.
 */
package com.tallatix.android.view.listPage.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;
import com.tallatix.android.view.listPage.BatchDownloadActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 批量下载的章节列表：每组 20 章，已下载（2）和等待下载（3）的章节不能勾选。
 * 勾选变化时向页面发 1001（arg1 选中数量，arg2 为 1 表示选中的都不用付费，obj 选中的章节），
 * 点选单章后另发 1004（obj 为是否已全选）。选中的章节始终放在同一个列表对象里，清空选择时原地清空。
 */
public class BatchDownloadAdapter extends BaseExpandableListAdapter {

    /**
     * setDownloadStatus 的状态：0 恢复为未下载，1 重新勾选，2 已下载，3 等待下载
     */
    public static final int STATE_NONE = 0;
    /**
     * Only this value leaves the chapter's own status alone; every other value is written into the
     * chapter record by setDownloadStatus.
     */
    public static final int STATE_CHECKED = 1;

    private final Context context;
    /**
     * The outer list gives the group order and each inner list the chapters in display order; the
     * chapter records are changed in place, so the caller's list sees every status change.
     */
    private final List<List<BatchDownloadListResultInfo>> groups;
    /**
     * Numbers of chapters that setDownloadStatus left uncheckable; a set passed in is used
     * directly, so the caller sees its changes, and null is replaced by an empty set of the
     * adapter's own.
     */
    private final Set<Integer> existingChapterNums;
    private final Handler handler;
    /**
     * Number of chapters in the waiting state, seeded from pendingCount and afterwards changed
     * only when setDownloadStatus moves a chapter into or out of that state.
     */
    private int downloadingCount;
    /**
     * Keyed by chapter number, so two records with the same number are checked and unchecked
     * together.
     */
    private final Set<Integer> checkedNums = new HashSet<>();
    private final List<BatchDownloadListResultInfo> selectedChapters = new ArrayList<>();

    /**
     * pendingCount should be the number of chapters already waiting, because isDownloading answers
     * from this count alone.
     */
    public BatchDownloadAdapter(Context context, List<List<BatchDownloadListResultInfo>> groups, Set<Integer> existingChapterNums,
                                Handler handler, String bookId, int pendingCount) {
        this.context = context;
        this.groups = groups;
        this.existingChapterNums = existingChapterNums != null ? existingChapterNums : new HashSet<Integer>();
        this.handler = handler;
        this.downloadingCount = pendingCount;
    }

    /**
     * Free, purchased and unpurchased chapters all pass; only downloaded and waiting chapters are
     * refused.
     */
    private static boolean canSelect(BatchDownloadListResultInfo chapter) {
        int status = chapter.getStatus();
        return status != BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DONE
                && status != BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING;
    }

    /**
     * 是否还有章节在等待下载
     */
    public boolean isDownloading() {
        return downloadingCount > 0;
    }

    /**
     * 是否还有可以勾选下载的章节
     */
    public boolean hasUndownloaded() {
        // Stops at the first checkable chapter; with no groups or only empty groups the answer is
        // false.
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                if (canSelect(chapter)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void selectAll() {
        // Clearing first drops stale numbers, such as a chapter checked before it began waiting,
        // so afterwards the set holds exactly the checkable chapters.
        checkedNums.clear();
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                if (canSelect(chapter)) {
                    checkedNums.add(chapter.getChapterNum());
                }
            }
        }
        notifyDataSetChanged();
        postSelection();
    }

    public void unselectAll() {
        checkedNums.clear();
        notifyDataSetChanged();
        postSelection();
    }

    /**
     * 去掉已不能勾选的章节后重新通知页面（余额或价格变化后用）
     */
    public void refreshSelection() {
        // Only removes numbers and never adds newly checkable ones; a number that matches no
        // chapter stays in the set but never reaches the selection list.
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                if (!canSelect(chapter)) {
                    checkedNums.remove(chapter.getChapterNum());
                }
            }
        }
        notifyDataSetChanged();
        postSelection();
    }

    /**
     * 整本购买后，所有未购买的章节记为已购买
     */
    public void markAllPurchased() {
        // Neither redraws nor posts, so the row labels and the free flag of the next 1001 message
        // change only after notifyDataSetChanged or postSelection has run.
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                if (chapter.getStatus() == BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_NOT_BUY) {
                    chapter.setStatus(BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_BUY_YET);
                }
            }
        }
    }

    /**
     * Matches by chapter ID rather than by number; chapterIds must not be null, and redrawing and
     * posting again are left to the caller.
     */
    public void markPurchased(Set<String> chapterIds) {
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                if (chapterIds.contains(chapter.getChapterId())) {
                    chapter.setStatus(BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_BUY_YET);
                }
            }
        }
    }

    /**
     * @param status STATE_NONE、STATE_CHECKED、已下载（2）或等待下载（3）
     */
    public void setDownloadStatus(Set<Integer> chapterNums, int status) {
        // Null or empty input changes nothing, not even the waiting count.
        if (chapterNums == null || chapterNums.isEmpty()) {
            return;
        }
        // Matches by number, so every record carrying a listed number is updated; no redraw or
        // message is sent from here.
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                Integer num = chapter.getChapterNum();
                if (!chapterNums.contains(num)) {
                    continue;
                }
                // Checking again leaves the status alone and skips chapters that are downloaded or
                // waiting.
                if (status == STATE_CHECKED) {
                    if (canSelect(chapter)) {
                        checkedNums.add(num);
                    }
                    continue;
                }
                // Any other status unchecks the chapter first, so a chapter that becomes waiting
                // or downloaded cannot stay in the selection.
                checkedNums.remove(num);
                // The waiting count compares the state before and after the write, so repeating a
                // status does not count twice: a waiting chapter set to downloaded (2) lowers the
                // count by one, and setting it to downloaded again changes nothing.
                boolean wasDownloading = chapter.getStatus() == BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING;
                chapter.setDownloadStatus(status);
                boolean downloading = chapter.getStatus() == BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING;
                if (wasDownloading && !downloading) {
                    downloadingCount--;
                } else if (!wasDownloading && downloading) {
                    downloadingCount++;
                }
                // Follows the chapter's checkability after the write, whatever status
                // setDownloadStatus on the record produced.
                if (canSelect(chapter)) {
                    existingChapterNums.remove(num);
                } else {
                    existingChapterNums.add(num);
                }
            }
        }
    }

    /**
     * Called from a row click; a row that cannot be checked does nothing and sends no message.
     */
    private void toggle(BatchDownloadListResultInfo chapter) {
        if (!canSelect(chapter)) {
            return;
        }
        Integer num = chapter.getChapterNum();
        // remove returns false when the number was not checked, which makes this a flip.
        if (!checkedNums.remove(num)) {
            checkedNums.add(num);
        }
        notifyDataSetChanged();
        // 1001 is queued before 1004 on the same handler, so the page gets the new count before
        // the select-all state.
        postSelection();
        // Example: chapters 1, 3 and 4 are checkable and 1 and 3 are checked; clicking 4 leaves no
        // checkable chapter unchecked, so 1004 carries true, and clicking 4 again sends false.
        boolean allChecked = true;
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo item : group) {
                if (canSelect(item) && !checkedNums.contains(item.getChapterNum())) {
                    allChecked = false;
                }
            }
        }
        Message.obtain(handler, BatchDownloadActivity.MSG_SELECT_ALL_STATE, Boolean.valueOf(allChecked && !checkedNums.isEmpty())).sendToTarget();
    }

    private void postSelection() {
        // Rebuilt in display order, not click order.
        selectedChapters.clear();
        // Stays true unless a checked chapter is unpurchased, so an empty selection is reported as
        // count 0 with arg2 1, and one unpurchased chapter makes arg2 -1.
        boolean free = true;
        for (List<BatchDownloadListResultInfo> group : groups) {
            for (BatchDownloadListResultInfo chapter : group) {
                if (checkedNums.contains(chapter.getChapterNum())) {
                    selectedChapters.add(chapter);
                    if (chapter.getStatus() == BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_NOT_BUY) {
                        free = false;
                    }
                }
            }
        }
        Message.obtain(handler, BatchDownloadActivity.MSG_UPDATE_SELECTION, selectedChapters.size(), free ? 1 : -1,
                selectedChapters).sendToTarget();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public List<BatchDownloadListResultInfo> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public BatchDownloadListResultInfo getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; hasStableIds returns false, so the list does not tie an
        // id to one chapter.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setTextColor(context.getResources().getColor(R.color.comm_text_h1_color));
            // Sizes are dp multiplied by the screen density, e.g. on a density of 2 the 40 dp left
            // padding is 80 px.
            textView.setPadding((int) (40 * density), (int) (14 * density), (int) (16 * density), (int) (14 * density));
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        List<BatchDownloadListResultInfo> group = groups.get(groupPosition);
        if (group.isEmpty()) {
            textView.setText("");
        } else {
            // The title spans the first and last chapter numbers of the group, e.g. chapters 21 to
            // 40 read 第21-40章; an empty group gets blank text.
            textView.setText("第" + group.get(0).getChapterNum() + "-" + group.get(group.size() - 1).getChapterNum() + "章");
        }
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            holder = new ChildHolder();
            holder.checkBox = new CheckBox(context);
            // The checkbox takes neither focus nor clicks, so touches reach the row, whose
            // listener below does the toggling.
            holder.checkBox.setFocusable(false);
            holder.checkBox.setClickable(false);
            row.addView(holder.checkBox);
            holder.name = new TextView(context);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.name.setSingleLine(true);
            holder.name.setEllipsize(TextUtils.TruncateAt.END);
            holder.name.setTextColor(context.getResources().getColor(R.color.comm_text_h1_color));
            row.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            holder.state = new TextView(context);
            holder.state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(holder.state);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        final BatchDownloadListResultInfo chapter = getChild(groupPosition, childPosition);
        boolean selectable = canSelect(chapter);
        holder.name.setText(chapter.getChapterName());
        holder.checkBox.setEnabled(selectable);
        // Downloaded and waiting chapters show a checked, disabled box; all other chapters reflect
        // checkedNums.
        holder.checkBox.setChecked(!selectable || checkedNums.contains(chapter.getChapterNum()));
        int stateColor = R.color.comm_text_h2_color;
        // Downloaded, waiting, free and purchased chapters get fixed labels in the secondary
        // color; any other status shows the price and its unit in the accent color.
        switch (chapter.getStatus()) {
            case BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DONE:
                holder.state.setText("已下载");
                break;
            case BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING:
                holder.state.setText("等待下载");
                break;
            case BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_FREE:
                holder.state.setText("免费");
                break;
            case BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_BUY_YET:
                holder.state.setText("已购买");
                break;
            default:
                holder.state.setText(chapter.getPrice() + "塔豆");
                stateColor = R.color.comm_color;
                break;
        }
        holder.state.setTextColor(context.getResources().getColor(stateColor));
        // A new listener is set on every bind, so a recycled row toggles the chapter it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(chapter);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Kept in the row's tag, so recycled rows skip rebuilding their children.
     */
    private static class ChildHolder {
        CheckBox checkBox;
        TextView name;
        TextView state;
    }
}
