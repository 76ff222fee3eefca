/*
 * Draws one character at the position PageLine.layoutBlocks stored in its margin slots, with
 * optional size change, bold and italic. Tagged blocks are drawn in a fixed grey. getParentBlock
 * copies the style and tag but not the position. isShowable tells PageLine.draw whether to
 * underline the character.
 */
package com.tallatix.android.view.reader.advert;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

public class TextBlock extends PageBlock {
	private char text;
	private float textSizeDelta;
	private boolean bold = false;
	private boolean italic = false;
	private boolean blankLine = false;
	private boolean forceShow = false;
	private boolean highlighted = false;

	public void setTextSizeDelta(float textSizeDelta) {
		this.textSizeDelta = textSizeDelta;
	}
	public float getTextSizeDelta() {
		return textSizeDelta;
	}

	public void setText(char text) {
		this.text = text;
	}
	public char getText() {
		return text;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		Paint p = paint;
		float s = paint.getTextSize();
		// Copies the paint only when a setting will change, so the shared paint passed in by
		// PageLine keeps its size, typeface and colour for the next block.
		if (0 != textSizeDelta || bold || italic || isClickable()) {
			p = new Paint(paint);
		}
		if (0 != textSizeDelta) {
			// The delta adds to the incoming size: 36 with a delta of -4 draws at 32.
			p.setTextSize(s+textSizeDelta);
		}
		if (bold) {
			p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		}
		if (italic) {
			// A negative skew makes the glyphs lean right.
			p.setTextSkewX(-0.25f);
		}

		if (isClickable()) {
			p.setColor(0xff777777);
		}
		// x comes from marginTop and the baseline from marginBottom plus marginRight, the fields
		// that PageLine.layoutBlocks fills with the offset, baseY and height.
		canvas.drawText(""+text, getMarginTop(), getMarginBottom()+getMarginRight(), p);
	}
	@Override
	public PageBlock getParentBlock() {
		TextBlock tb = new TextBlock();
		tb.setText(text);
		tb.setTextSizeDelta(textSizeDelta);
		tb.setViewState(getViewState());
		tb.setBold(bold);
		tb.setItalic(italic);
		tb.setBlankLine(blankLine);
		tb.setForceShow(forceShow);
		tb.setHighlighted(highlighted);
		tb.setMarginRight(getMarginRight());
		tb.setTag(getTag());
		return tb;
	}
	@Override
	public void drawAt(Canvas canvas, Paint paint, float marginLeft, float marginTop) {
		Paint p = paint;
		float s = paint.getTextSize();
		if (0 != textSizeDelta || bold || italic || isClickable()) {
			p = new Paint(paint);
		}
		if (0 != textSizeDelta) {
			p.setTextSize(s+textSizeDelta);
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
		canvas.drawText(""+text, getMarginTop()+marginLeft, getMarginBottom()+getMarginRight()+marginTop, p);
	}
	@Override
	public boolean isClickable() {
		String tag = getTag();
		return (null != tag) && (tag.length()>0);
	}
	@Override
	public boolean 			onTouch(MotionEvent e) { return false; }
	@Override
	public int getType() { return 0; }
	@Override
	public void onShow() {
	}
	@Override
	public void onHide() {
	}

	public int measureWidth(Paint paint) {
		// Always returns 0 whatever the paint.
		return 0;
	}
	
	public void setBold(boolean bold) {
		this.bold = bold;
	}
	public boolean isBold() {
		return this.bold;
	}
	public void setItalic(boolean italic) {
		this.italic = italic;
	}
	public boolean isItalic() {
		return this.italic;
	}
	/**
	 * A blank-line block stands for an empty line; its marginRight is that line's height.
	 */
	public void setBlankLine(boolean blankLine) {
		this.blankLine = blankLine;
	}
	public boolean isBlankLine() {
		return this.blankLine;
	}
	public void setForceShow(boolean forceShow) {
		this.forceShow = forceShow;
	}
	public boolean isShowable() {
		String tag = getTag();
		// A non-empty tag makes it showable; otherwise forceShow decides.
		return (null != tag && tag.length()>0) ? true : forceShow;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}
}
