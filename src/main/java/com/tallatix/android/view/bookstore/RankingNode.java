/*
 * Holds the category tree shown by RankingListFragment: each node has a title, a request key, an
 * id, a description, its children and a selected flag. RankingTreeFactory.createRankingTree builds
 * one of four fixed trees, chosen by an int. addChild links a child to its parent, and equality
 * compares titles only.
 */
package com.tallatix.android.view.bookstore;

import android.text.TextUtils;

import com.tallatix.android.common.util.PrefUtil;

import java.util.ArrayList;

public class RankingNode {
    /**
     * Set only by addChild, so a root node keeps null.
     */
    private RankingNode parent;
    private String title = "";
    private String key = "";
    private String id = "";
    private String description = "";

    /**
     * Created in the constructor and never null; callers index into it without null checks.
     */
    private ArrayList<RankingNode> children;
    private boolean selected;

    public RankingNode(String title, String key, String id, String description) {
        children = new ArrayList<RankingNode>();
        this.title = title;
        this.key = key;
        this.id = id;
        this.description = description;
    }

    public RankingNode getParent() {
        return this.parent;
    }

    public String getTitle() {
        return this.title;
    }

    public ArrayList<RankingNode> getChildren() {
        return children;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    private void addChild(RankingNode node) {
        children.add(node);
        node.parent = this;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The fourth argument is stored as the node's description.
     */
    private void addChild(String title, String key, String id, String type) {
        addChild(new RankingNode(title, key, id, type));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RankingNode) {
            // Two nodes with the same title are equal, whatever their key, id or children.
            return TextUtils.equals(this.title, ((RankingNode) o).title);
        }
        return false;
    }

    public static class RankingTreeFactory {
        /**
         * Indexed by the tree key that RankingListFragment passes as rankingType, so valid keys
         * for requests are 0 to 3.
         */
        public final static int[] RANKING_TYPE_IDS = new int[]{98, 122, 79, 270};

        /**
         * Argument bundle keys, read by RankingListFragment.onViewCreated.
         */
        public static final String KEY_NAME = "name";
        public static final String KEY_LOAD = "load";
        public static final String KEY_ARG = "key";
        public static final String KEY_BEHAVIOR = "behavior";

        /**
         * 1:女生榜；2:出版榜；3:二次元；否则:男生榜
         */
        public static RankingNode createRankingTree(int key) {
            PrefUtil.getInt(PrefUtil.getString("readLike"), 0);
            RankingNode root;
            // Keys 1, 2 and 3 pick their own trees; any other value, 0 included, gets the default
            // tree, and key 1's children match the default's. Every tree is one level deep, so
            // each child draws as a leaf group. Key 3 children carry ids with empty keys, while
            // the others carry keys with empty ids.
            switch (key) {
                case 1:
                    root = new RankingNode("女生榜", "", "", "");
                    root.addChild("热度榜", "manHot", "", "");
                    root.addChild("新书榜", "manNew", "", "");
                    root.addChild("好评榜", "manPraised", "", "");
                    root.addChild("畅销榜", "sale", "", "");
                    root.addChild("全本榜", "wholebook", "", "");
                    root.addChild("免费榜", "free", "", "");
                    break;
                case 2:
                    root = new RankingNode("出版榜", "", "", "");
                    root.addChild("畅销榜", "sale", "", "");
                    root.addChild("人气榜", "popularity", "", "");
                    root.addChild("免费榜", "free", "", "");
                    break;
                case 3:
                    root = new RankingNode("二次元", "", "", "");
                    root.addChild("异能·幻想榜", "", "271", "");
                    root.addChild("校园·青春榜", "", "272", "");
                    root.addChild("动漫·同人榜", "", "273", "");
                    root.addChild("日常·变身榜", "", "274", "");
                    root.addChild("剑与魔法榜", "", "275", "");
                    break;
                default:
                    root = new RankingNode("男生榜", "", "", "");
                    root.addChild("热度榜", "manHot", "", "");
                    root.addChild("新书榜", "manNew", "", "");
                    root.addChild("好评榜", "manPraised", "", "");
                    root.addChild("畅销榜", "sale", "", "");
                    root.addChild("全本榜", "wholebook", "", "");
                    root.addChild("免费榜", "free", "", "");
                    break;
            }
            return root;
        }
    }
}
