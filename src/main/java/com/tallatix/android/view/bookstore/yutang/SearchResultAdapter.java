/*
 * Adapts a list of search results for a ListView. Each row shows a result's content as its title,
 * with the first match of the keyword coloured, plus optional answer text, answer and follow
 * counts, and a row of label chips. Rows are recycled through a holder stored in the view's tag,
 * and the chip row is rebuilt on every bind. setKeyword changes how later binds colour titles and
 * chips.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.result.YuTangSearchResult;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	Context context;
	/**
	 * The constructor replaces this with its argument, kept by reference.
	 */
	List<YuTangSearchResult.SearchResult> results = new ArrayList<>();
	/**
	 * Null or empty turns off all title and chip highlighting.
	 */
	String keyword;

	public SearchResultAdapter(Context context, List<YuTangSearchResult.SearchResult> results) {
		this.context = context;
		this.results = results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultViewHolder holder;
		// A fresh row is inflated and its views cached once; recycled rows reuse the holder from
		// their tag.
		if(convertView == null) {
			holder = new SearchResultViewHolder();
			convertView = View.inflate(context, R.layout.yutang_search_adapter, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.yutang_search_result_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.yutang_search_result_content_text);
			holder.answerCountView = (TextView) convertView.findViewById(R.id.yutang_search_result_answerCount);
			holder.followCountView = (TextView) convertView.findViewById(R.id.yutang_search_result_followCount);
			holder.labelsLayout = (LinearLayout) convertView.findViewById(R.id.yutang_search_result_labels);
			convertView.setTag(holder);
		} else {
			holder = (SearchResultViewHolder) convertView.getTag();
		}

		if (!TextUtils.isEmpty(keyword)) {
			String titleStr = results.get(position).getContent();
			// Only the first occurrence is coloured: content "best fantasy" with keyword "fantasy"
			// colours offsets 5 to 12, end exclusive.
			if (titleStr.contains(keyword)) {
				highlightKeyword(titleStr, context.getResources().getColor(R.color.title_text_color_selcted),
						titleStr.indexOf(keyword), titleStr.indexOf(keyword) + keyword.length(), holder.titleView);
			} else {
				holder.titleView.setText(results.get(position).getContent());
			}
		} else {
			holder.titleView.setText(results.get(position).getContent());
		}

		// Rows without answer text hide the content view entirely.
		if (results.get(position).getAnswerContent() != null
				&& results.get(position).getAnswerContent().length() != 0) {
			holder.contentView.setVisibility(View.VISIBLE);
			holder.contentView.setText(results.get(position).getAnswerContent());
		} else {
			holder.contentView.setVisibility(View.GONE);
		}
		// Counts are turned into strings by concatenation, so setText gets text rather than
		// treating the number as a resource id.
		holder.answerCountView.setText(results.get(position).getAnswerCount() + "");
		holder.followCountView.setText(results.get(position).getFollowCount() + "");

		// Cleared first because a recycled row still holds the previous result's chips.
		holder.labelsLayout.removeAllViews();
		if (results.get(position).getLabels() != null && results.get(position).getLabels().size() > 0){
			for (String label : results.get(position).getLabels()) {
				TextView textView = new TextView(context);
				// Each chip is 15dp high; the 5 passed to setMargins is in pixels, not dp.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
						(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(15.0F));
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.setMargins(5, 0, 0, 0);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(layoutParams);
				textView.setPadding(AppUtils.dpToPx(7.0F), 0, AppUtils.dpToPx(7.0F), 0);
				// Text size 9 is in sp, the default unit for setTextSize.
				textView.setTextSize(9);

				if (!TextUtils.isEmpty(keyword)) {
					// Only a label equal to the whole keyword gets the accent text and border;
					// every other label gets the grey style.
					if(label.equals(keyword)) {
						textView.setTextColor(ContextCompat.getColor(context, R.color.comm_color));
						textView.setBackgroundDrawable(createRoundedBackground(3, 0.5f, Color.parseColor("#ffffff"), ContextCompat.getColor(context, R.color.comm_color)));
					} else {
						textView.setTextColor(Color.parseColor("#999999"));
						textView.setBackgroundDrawable(createRoundedBackground(3, 0.5f, Color.parseColor("#ffffff"), Color.parseColor("#c5c5c5")));
					}
				} else {
					textView.setTextColor(Color.parseColor("#999999"));
					textView.setBackgroundDrawable(createRoundedBackground(3, 0.5f, Color.parseColor("#ffffff"), Color.parseColor("#c5c5c5")));
				}
				textView.setText(label);
				holder.labelsLayout.addView(textView);
			}
		}
		return convertView;
	}

	static class SearchResultViewHolder {
		TextView titleView;
		TextView contentView;
		TextView answerCountView;
		TextView followCountView;
		LinearLayout labelsLayout;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * 创建 相对于原来边角比较圆滑一点的 背景
	 * @param dpRadius   圆角的半径，单位dp
	 * @param dpStroke   边线的宽度，单位dp
	 * @param bg_color   背景颜色
	 * @param stroke_color  边线颜色
	 */
	public GradientDrawable createRoundedBackground (int dpRadius, float dpStroke, int bg_color, int stroke_color){
		//动态修改TextView的Background，代码如下：
		GradientDrawable myGrad = new GradientDrawable();
		// Corner radius and stroke width are converted from dp to pixels; the fill and stroke
		// colours are used as given.
		myGrad.setShape(GradientDrawable.RECTANGLE);
		myGrad.setCornerRadius(AppUtils.dpToPx((float) dpRadius));//圆角半径
		myGrad.setColor(bg_color);
		myGrad.setStroke(AppUtils.dpToPx(dpStroke), stroke_color);//边线宽度, 颜色
		return myGrad;
	}

	//设置某些文字的颜色
	public void highlightKeyword(String text, int color, int start, int end, TextView textView) {
		// start and end are character offsets into text with end exclusive, so the span covers
		// exactly the match.
		SpannableString spannableTitle = new SpannableString(text);
		spannableTitle.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannableTitle);
	}
}
