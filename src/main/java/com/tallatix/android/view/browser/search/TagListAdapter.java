/*
 * Shows search suggestion Tags in a list. Each row shows an icon and a colored label chosen by the
 * tag type, plus the tag name with every occurrence of the current keyword colored. TagViewHolder
 * looks up the row's views once, is stored as the row's tag, and is reused on recycled rows.
 * setKeyword stores the keyword and re-binds the visible rows.
 */
package com.tallatix.android.view.browser.search;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.view.customControls.TagListView.Tag;
import com.tallatix.xiangcunread.R;

import java.util.List;

/**
 * 搜索提示标签列表适配器
 */
public class TagListAdapter extends BaseAdapter {
    public TagListAdapter(List<Tag> tags, Context context) {
        this.tags = tags;
        this.context = context;
    }

    List<Tag> tags;
    Context context;

    @Override
    public int getCount() {
        // The list is held by reference, so later changes to it appear after notifyDataSetChanged.
        // It must be non-null.
        return tags.size();
    }

    @Override
    public Object getItem(int i) {
        return getTag(i);
    }

    public Tag getTag(int p) {
        return tags.get(p);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TagViewHolder h = null;
        if (null == view) {
            h = new TagViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_search_tip, viewGroup, false);
            // findViews stores the holder as the row's tag, which the reuse branch reads back.
            h.findViews(view);
        } else {
            h = (TagViewHolder) view.getTag();
        }
        h.bind(i);
        return view;
    }

    private class TagViewHolder {
        ImageView icon;
        TextView nameView;
        TextView typeView;

        private void bind(int p) {
            Tag tag = getTag(p);
            // A new drawable on each bind keeps rows from sharing one mutable background.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AppUtils.dpToPx(5.0F));
            // Types 1, 2 and 5 show a colored label and 3 hides it. Other types show no icon and
            // no label.
            switch (tag.getType()) {
                case 1:
                    icon.setImageResource(R.drawable.icon_search_author);
                    typeView.setText("作者");
                    typeView.setVisibility(View.VISIBLE);
                    bg.setColor(0xFFFEA738);
                    typeView.setBackgroundDrawable(bg);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.icon_search_tip);
                    bg.setColor(0xFF99C938);
                    typeView.setBackgroundDrawable(bg);
                    typeView.setText("标签");
                    typeView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    icon.setImageResource(R.drawable.icon_tip_search);
                    typeView.setVisibility(View.GONE);
                    break;
                case 5:
                    icon.setImageResource(R.drawable.icon_search_tip);
                    bg.setColor(0xFFFF6160);
                    typeView.setBackgroundDrawable(bg);
                    typeView.setText("分类");
                    typeView.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Clearing the icon stops a recycled row from keeping another type's icon.
                    icon.setImageDrawable(null);
                    typeView.setVisibility(View.GONE);
                    break;
            }
            String source = tag.getName();
            int start = 0;
            SpannableString string = new SpannableString(source);
            if (!TextUtils.isEmpty(keyword)) {
                // Overlapping matches are colored because start moves forward by one. For example,
                // "ab" in "abcab" colors [0,2) and [3,5).
                while ((start = source.indexOf(keyword, start)) != -1) {
                    string.setSpan(new ForegroundColorSpan(0xFF007AFF), start, start + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start++;
                }
            }
            nameView.setText(string);
        }

        private void findViews(View view) {
            view.setTag(this);
            icon = (ImageView) view.findViewById(R.id.iv_type);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            typeView = (TextView) view.findViewById(R.id.tv_type);

        }
    }


    /**
     * Null until setKeyword is called, which leaves names without highlighting.
     */
    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }
}
