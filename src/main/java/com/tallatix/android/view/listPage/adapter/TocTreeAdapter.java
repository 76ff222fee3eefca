/*
 * Shows a table-of-contents tree as a flat, indented list. openItems holds the expanded nodes and
 * rebuild turns it into visibleItems, a pre-order list of the children of every open node, so any
 * change to openItems must be followed by rebuild before the list redraws. The constructor expands
 * the path to the current entry and attaches itself to the ListView for clicks and long-press
 * menus, while selectItem sets the highlight. Choosing a leaf finishes the activity and posts the
 * entry on the EventBus.
 */
package com.tallatix.android.view.listPage.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.xiangcunread.R;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 阅读器（FBReader）书籍的目录树。构造时挂到 listView 上：点有子项的条目展开/收起，点叶子条目跳到该处阅读；
 * 长按菜单 0 同点击，1 直接跳到该条目。当前阅读所在的条目高亮。
 */
public class TocTreeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener {

    /**
     * Context menu item ids: expand or collapse, and read.
     */
    private static final int MENU_RUN = 0;
    private static final int MENU_OPEN = 1;

    private final Activity activity;
    private final ListView listView;
    private final TOCTree root;
    /**
     * Chosen once from the profile name; a name containing dark in any letter case selects the
     * fixed night text color.
     */
    private final boolean nightMode;
    /**
     * The root is added first because addVisible lists nothing under a node missing from this set.
     */
    private final Set<TOCTree> openItems = new HashSet<>();
    /**
     * Rows in display order; ListView positions index straight into this list.
     */
    private final List<TOCTree> visibleItems = new ArrayList<>();
    /**
     * Null until selectItem is called; the constructor expands the path to the current entry but
     * does not highlight it.
     */
    private TOCTree selectedItem;

    public TocTreeAdapter(Activity activity, ListView listView, TOCTree root, TOCTree current, String profileName) {
        this.activity = activity;
        this.listView = listView;
        this.root = root;
        this.nightMode = profileName != null && profileName.toLowerCase().contains("dark");
        openItems.add(root);
        if (current != null) {
            // Opens each ancestor of current, so its row is visible on first display.
            openPathTo(root, current);
        }
        rebuild();
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
    }

    /**
     * 高亮 item 并滚到它
     */
    public void selectItem(TOCTree item) {
        if (item == null) {
            return;
        }
        selectedItem = item;
        openPathTo(root, item);
        rebuild();
        // Stays -1 when the item is not in the tree, and then the list does not scroll.
        int position = visibleItems.indexOf(item);
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    /**
     * 有子项时展开或收起，否则跳到该条目阅读
     */
    public void runTreeItem(TOCTree item) {
        if (item.hasChildren()) {
            // remove returns false when the node was closed, so this flips its state.
            if (!openItems.remove(item)) {
                openItems.add(item);
            }
            rebuild();
        } else {
            openTreeItem(item);
        }
    }

    /**
     * 关闭目录页，阅读器跳到该条目
     */
    public void openTreeItem(TOCTree item) {
        // Finishes first, then posts the entry for any EventBus subscriber of TOCTree to act on.
        activity.finish();
        EventBus.getDefault().post(item);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        TOCTree item = visibleItems.get(position);
        float density = activity.getResources().getDisplayMetrics().density;
        // 16 dp plus 16 dp for each level below the first: a level-3 entry gets 48 dp, then scaled
        // by density.
        int indent = (int) ((16 + 16 * (levelOf(item) - 1)) * density);
        textView.setPadding(indent, (int) (14 * density), (int) (16 * density), (int) (14 * density));
        // "- " marks an open parent and "+ " a closed one; leaves get no prefix.
        String prefix = item.hasChildren() ? (openItems.contains(item) ? "- " : "+ ") : "";
        textView.setText(prefix + item.getText());
        int color;
        if (item == selectedItem) {
            color = activity.getResources().getColor(R.color.comm_color);
        } else {
            color = nightMode ? 0xFF999999 : activity.getResources().getColor(R.color.comm_text_h1_color);
        }
        textView.setTextColor(color);
        return textView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        runTreeItem(visibleItems.get(position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Long presses on list rows supply AdapterContextMenuInfo, whose position indexes
        // visibleItems.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        TOCTree item = visibleItems.get(position);
        menu.setHeaderTitle(item.getText());
        if (item.hasChildren()) {
            // Shown only for nodes with children, labelled by whether the node is open now.
            menu.add(0, MENU_RUN, 0, openItems.contains(item) ? "收起" : "展开");
        }
        menu.add(0, MENU_OPEN, 0, "阅读");
    }

    private void rebuild() {
        visibleItems.clear();
        // The root itself is never listed; listing starts with its children.
        addVisible(root);
        notifyDataSetChanged();
    }

    /**
     * Pre-order walk that stops at closed nodes: with the root open, A open over A1 and A2, and B
     * closed over B1, the rows are A, A1, A2, B.
     */
    private void addVisible(TOCTree tree) {
        if (!openItems.contains(tree)) {
            return;
        }
        for (TOCTree child : tree.subtrees()) {
            visibleItems.add(child);
            addVisible(child);
        }
    }

    /**
     * 展开从 tree 到 target 路径上的各级，找到时返回 true
     */
    private boolean openPathTo(TOCTree tree, TOCTree target) {
        // Marks only ancestors, so the target's own children stay hidden; when the target is not
        // under tree, nothing is opened and false is returned.
        for (TOCTree child : tree.subtrees()) {
            if (child == target || openPathTo(child, target)) {
                openItems.add(tree);
                return true;
            }
        }
        return false;
    }

    private int levelOf(TOCTree item) {
        // Searches from the root on every call, so each bound row walks the tree.
        return levelOf(root, item, 1);
    }

    private int levelOf(TOCTree tree, TOCTree item, int level) {
        for (TOCTree child : tree.subtrees()) {
            if (child == item) {
                return level;
            }
            int found = levelOf(child, item, level + 1);
            if (found > 0) {
                return found;
            }
        }
        // A subtree without the item reports 0 so the search goes on; only the outermost call on
        // root turns a miss into 1, giving unknown items the first-level indent. Children of the
        // root are level 1 and their children level 2.
        return tree == root ? 1 : 0;
    }
}
