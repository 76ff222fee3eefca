package com.tallatix.android.view.reader.advert;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

/**
 * A run of text drawn as one block, such as an English word that must not be split over lines.
 * Placement follows TextBlock: x in marginTop, top in marginBottom, baseline offset in marginRight,
 * width in marginLeft.
 */
public class ChapterSource extends PageBlock {
	private String text = "";
	private float textSize;
	private boolean bold = false;
	private boolean italic = false;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * The size is an offset added to the paint's size, as in TextBlock.
	 */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isBold() {
		return bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isItalic() {
		return italic;
	}

	/**
	 * A tagged run is a link and gets underlined.
	 */
	public boolean isShowable() {
		String tag = getTag();
		return null != tag && tag.length() > 0;
	}

	private Paint stylePaint(Paint paint) {
		if (0 == textSize && !bold && !italic && !isClickable()) {
			return paint;
		}
		Paint p = new Paint(paint);
		if (0 != textSize) {
			p.setTextSize(paint.getTextSize() + textSize);
		}
		if (bold) {
			p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		}
		if (italic) {
			p.setTextSkewX(-0.25f);
		}
		if (isClickable()) {
			p.setColor(0xff777777);
		}
		return p;
	}

	@Override
	public int getType() {
		return TYPE_TEXT;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		canvas.drawText(text, getMarginTop(), getMarginBottom() + getMarginRight(), stylePaint(paint));
	}

	@Override
	public void drawAt(Canvas canvas, Paint paint, float offsetX, float offsetY) {
		canvas.drawText(text, getMarginTop() + offsetX, getMarginBottom() + getMarginRight() + offsetY, stylePaint(paint));
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		return false;
	}

	@Override
	public PageBlock getParentBlock() {
		ChapterSource copy = new ChapterSource();
		copy.setText(text);
		copy.setTextSize(textSize);
		copy.setBold(bold);
		copy.setItalic(italic);
		copy.setViewState(getViewState());
		copy.setMarginRight(getMarginRight());
		copy.setMarginLeft(getMarginLeft());
		copy.setTag(getTag());
		return copy;
	}

	@Override
	public boolean isClickable() {
		String tag = getTag();
		return null != tag && tag.length() > 0;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}
}
