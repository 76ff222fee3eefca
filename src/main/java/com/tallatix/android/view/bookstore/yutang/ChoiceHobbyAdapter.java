/*
 * Feeds a RecyclerView with three sections of checkable hobby labels: boy labels, then genre
 * labels, then girl labels, each preceded by a title row. Position arithmetic in getItemViewType,
 * bindHobbyViewHolder and the click handlers maps adapter positions back to list indexes, so these
 * must change together. A label's type string holds its state, with "0" meaning unchecked, and
 * bindLabel keeps checkedButtons, keyed by button id, in step with it. Each toggle rewrites the
 * type, rebinds the view and reports the size of checkedButtons to the SelectionListener. When
 * attached to a GridLayoutManager, the title rows span every column.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.YuTangNativeButton;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceHobbyAdapter extends RecyclerView.Adapter {

    static final int TYPE_TITLE = 1;

    static final int TYPE_GIRL  = 2;

    static final int TYPE_BOY   = 3;

    static final int TYPE_GENRE = 4;

    private static final int FIRST_POSITION = 0;

    private static final int HIDDEN = View.GONE;

    List<YuTangNativeButton> boyButtons   = new ArrayList<>();

    List<YuTangNativeButton> girlButtons  = new ArrayList<>();

    List<YuTangNativeButton> genreButtons = new ArrayList<>();

    Context                  context;

    private SelectionListener selectionListener;

    public BoyLabelListener boyListener;

    public GenreLabelListener genreListener;

    public GirlLabelListener  girlListener;

    /**
     * Ids of labels that were checked when last bound or toggled; its size is the total passed to
     * SelectionListener. Labels never bound are not counted, even if their type already reads as
     * checked.
     */
    private Map<String, Boolean> checkedButtons = new HashMap<>();

    public interface BoyLabelListener {

        void onBoyLabelSelected(int position);
    }

    public interface GenreLabelListener {

        void onGenreLabelSelected(int position);
    }

    public interface GirlLabelListener {

        void onGirlLabelSelected(int position);
    }

    public interface SelectionListener {

        void notify(int total);
    }

    /**
     * One holder class serves both layouts; the view type decides which fields are looked up, so
     * title fields stay null in label holders and label fields stay null in title holders.
     */
    public class ChoiceHobbyViewHolder extends RecyclerView.ViewHolder {

        /** 条目类型: TYPE_TITLE, TYPE_GIRL, TYPE_BOY, TYPE_GENRE */
        int viewType;

        View  titleRow;

        ImageView titleIcon;

        TextView titleText;

        CheckedTextView boyLabel;

        CheckedTextView girlLabel;

        CheckedTextView genreLabel;

        public ChoiceHobbyViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (TYPE_TITLE != viewType) {
                boyLabel = (CheckedTextView) itemView.findViewById(R.id.choice_hobby_boy_label_text);
                girlLabel = (CheckedTextView) itemView.findViewById(R.id.choice_hobby_gril_label_text);
                genreLabel = (CheckedTextView) itemView.findViewById(R.id.choice_hobby_genre_label_text);
            } else {
                titleRow = itemView.findViewById(R.id.choice_type);
                titleIcon = (ImageView) itemView.findViewById(R.id.choice_hobby_title_icon);
                titleText = (TextView) itemView.findViewById(R.id.choice_hobby_title_text);
            }
            setupClickListeners();
        }

        /**
         * Only the three label types get a click listener; a title holder just logs at debug
         * level.
         */
        private void setupClickListeners() {
            switch (viewType) {
                case TYPE_BOY:
                    boyLabel.setOnClickListener(view -> onBoyLabelClick(view));
                    break;
                case TYPE_GENRE:
                    genreLabel.setOnClickListener(view -> onGenreLabelClick(view));
                    break;
                case TYPE_GIRL:
                    girlLabel.setOnClickListener(view -> onGirlLabelClick(view));
                    break;
                default:
                    Logger.debug("acme-reader", "Can not has this type in handleListener: " + viewType);
                    break;
            }
        }

        private void onBoyLabelClick(View view) {
            // Boy labels start at position 1, so position p maps to boyButtons index p - 1.
            // getAdapterPosition() returns -1 while the item is being removed, which this check
            // also rejects. Boy clicks act whether or not boyListener is set.
            if (getAdapterPosition() < 1) {// 减去 title 的类别占位
                return;
            }
            YuTangNativeButton boy = boyButtons.get(getAdapterPosition() - 1);// 减去 title
                                                                              // 的类别占位
            toggleLabel(boyLabel, boy);
        }

        private void onGenreLabelClick(View view) {
            // Genre and girl clicks act only once their listener has been set, though the listener
            // itself is never called here.
            if (genreListener != null) {
                // Genres come after position 0, the boys and the second title: with 3 boys, the
                // first genre is position 5 and maps to index 5 - 3 - 2 = 0.
                if (getAdapterPosition() < boyButtons.size() + 1 + 1) {// 减去 title 的类别占位
                    return;
                }
                YuTangNativeButton genre = genreButtons.get(getAdapterPosition() - boyButtons.size() - 1 - 1);
                toggleLabel(genreLabel, genre);
            }
        }

        private void onGirlLabelClick(View view) {
            if (girlListener != null) {
                // Girls come after three title rows: with 3 boys and 2 genres, the first girl is
                // position 8 and maps to index 8 - 3 - 2 - 3 = 0.
                if (getAdapterPosition() < boyButtons.size() + genreButtons.size() + 1 + 1 + 1) {
                    return;
                }
                YuTangNativeButton girl = girlButtons.get(getAdapterPosition() - boyButtons.size() - genreButtons.size() - 1 - 1 - 1);
                toggleLabel(girlLabel, girl);
            }
        }

        private void toggleLabel(CheckedTextView boyCateLinear, YuTangNativeButton buttonBean) {
            // Sets "0" when isChecked() reports true and "1" otherwise; bindLabel then reads the
            // new type to update the view and checkedButtons.
            buttonBean.setType(buttonBean.isChecked() ? "0" : "1");
            bindLabel(boyCateLinear, buttonBean);
            // setSelectionListener must have been called before any label click reaches this line.
            selectionListener.notify(checkedButtons.size());
        }

        /**
         * title text 根据图标显示
         */
        protected void bindTitle(int iconInt, int colorInt, String title) {
            titleIcon.setImageResource(iconInt);
            titleText.setTextColor(context.getResources().getColor(colorInt));
            titleText.setText(title);
        }

        protected void bindLabel(CheckedTextView textView, YuTangNativeButton buttonBean) {
            // When AppUtils.getScreenWidth() exceeds 500, the label width is fixed at 75dp;
            // otherwise the layout's own width stays.
            if (AppUtils.getScreenWidth() > 500) {
                textView.getLayoutParams().width = AppUtils.dpToPx(75.0F);
            }
            boolean checked;
            int colorRes;
            // Only "0" means unchecked; any other type string shows as checked in the link colour.
            if (buttonBean.getType().equals("0")) {
                checked = false;
                colorRes = R.color.dark_gray;
            } else {
                checked = true;
                colorRes = R.color.text_link;
            }
            textView.setChecked(checked);
            textView.setText(buttonBean.getName());
            textView.setTextColor(context.getResources().getColor(colorRes));
            // Keeps checkedButtons in step with the displayed state; the containsKey test only
            // skips removing an id that is absent.
            if (checked) {
                checkedButtons.put(buttonBean.getId(), checked);
            } else if (checkedButtons.containsKey(buttonBean.getId())) {
                checkedButtons.remove(buttonBean.getId());
            }
        }

        protected void setLabelVisibility(int boyVisibility, int girlVisibility, int genreVisibility) {
            boyLabel.setVisibility(boyVisibility);
            girlLabel.setVisibility(girlVisibility);
            genreLabel.setVisibility(genreVisibility);
        }
    }

    /**
     * The lists are stored as given, not copied, so the caller's later changes show on the next
     * bind.
     */
    public ChoiceHobbyAdapter(Context context, List<YuTangNativeButton> boys, List<YuTangNativeButton> girls, List<YuTangNativeButton> genres) {
        this.context = context;
        this.boyButtons = boys;
        this.girlButtons = girls;
        this.genreButtons = genres;
    }

    public ChoiceHobbyViewHolder createHobbyViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_BOY:
            case TYPE_GIRL:
            case TYPE_GENRE:
                view = View.inflate(context, R.layout.adapter_choice_hobby_label, null);
                break;
            case TYPE_TITLE:
                view = View.inflate(context, R.layout.adapter_choice_hobby_title, null);
                break;
            default:
                // Any view type other than the four constants throws.
                throw new NullPointerException("Can not has this type: " + viewType);
        }
        return new ChoiceHobbyViewHolder(view, viewType);
    }

    public void bindHobbyViewHolder(ChoiceHobbyViewHolder holder, int position) {
        switch (holder.viewType) {
            case TYPE_TITLE:// 标签或类别占位符显示
                // Only the first title row is shown, with the male icon and text; the genre and
                // girl title rows are bound hidden.
                if (position == FIRST_POSITION) {
                    holder.titleRow.setVisibility(View.VISIBLE);
                    holder.bindTitle(R.drawable.choice_hobby_male, R.color.text_link, "男生");
                } else if (position == boyButtons.size() + 1) {
                    holder.titleRow.setVisibility(HIDDEN);
                } else {
                    holder.titleRow.setVisibility(HIDDEN);
                }
                break;
            case TYPE_BOY:// 男生标签;
                YuTangNativeButton boy = boyButtons.get(position - 1);
                holder.setLabelVisibility(View.VISIBLE, HIDDEN, HIDDEN);
                holder.bindLabel(holder.boyLabel, boy);
                break;
            case TYPE_GENRE:// 流派标签
                // The genre index is the position minus the boys and two title rows.
                YuTangNativeButton genre = genreButtons.get(position - boyButtons.size() - 2);
                holder.setLabelVisibility(HIDDEN, HIDDEN, View.VISIBLE);
                holder.bindLabel(holder.genreLabel, genre);
                break;
            case TYPE_GIRL:// 女生标签
                // The girl index is the position minus the boys, the genres and all three title
                // rows.
                YuTangNativeButton girl = girlButtons.get(position - boyButtons.size() - genreButtons.size() - 3);
                holder.setLabelVisibility(HIDDEN, View.VISIBLE, HIDDEN);
                holder.bindLabel(holder.girlLabel, girl);
                break;
            default:
                Logger.debug("acme-reader", "Can not has this type in onBindViewHolder: " + holder.viewType);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Three title rows plus every label: 3 boys, 2 genres and 4 girls give 12 items.
        return boyButtons.size() + girlButtons.size() + genreButtons.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Title rows sit at 0, after the boys and after the genres. With 3 boys and 2 genres,
        // titles are at 0, 4 and 7, boys at 1 to 3, genres at 5 and 6, and girls from 8 on.
        if (position == FIRST_POSITION || position == boyButtons.size() + 1 || position == boyButtons.size() + genreButtons.size() + 2) {
            return TYPE_TITLE;
        } else if (position <= boyButtons.size()) {
            return TYPE_BOY;
        } else if (position <= boyButtons.size() + genreButtons.size() + 1) {
            return TYPE_GENRE;
        } else {
            return TYPE_GIRL;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        /*
         * 使标题条目占满所有 span
         */
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
        if (mgr instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = ((GridLayoutManager) mgr);
            final GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            // Wraps the existing lookup so title rows take the full span count and every other row
            // keeps its previous span size.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    if (getItemViewType(position) == TYPE_TITLE) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return lookup.getSpanSize(position);
                }
            });
            gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setBoyListener(BoyLabelListener listener) {
        boyListener = listener;
    }

    public void setGenreListener(GenreLabelListener listener) {
        genreListener = listener;
    }

    public void setGirlListener(GirlLabelListener listener) {
        girlListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHobbyViewHolder((ChoiceHobbyViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHobbyViewHolder(parent, viewType);
    }
}
