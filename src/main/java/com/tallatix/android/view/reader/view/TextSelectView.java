/*
 * Overlays the reader page while text is being selected: it repaints the current page with a
 * highlighted range between two draggable handles, extracts that range's text and offers share and
 * copy in a popup. The constructor runs initSelection, which uses the PageView's last touch event
 * to select the paragraph under the finger, taking lines flagged with paragraph spacing as
 * paragraph starts. onTouchEvent then chains handleTouchDown (is the press near the selection,
 * which handle), handleTouchMove (move that handle) and, on release, refreshSelection (new text,
 * popup). Every step reads and writes the shared start/end line, block index and coordinate fields
 * that onDraw paints from. Block geometry is read as getMarginTop for a block's left x,
 * getMarginTop plus getMarginLeft for its right x, and getMarginBottom for its top y.
 */
package com.tallatix.android.view.reader.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.android.view.reader.advert.AdvertBlock;
import com.tallatix.android.view.reader.advert.ChapterPage2;
import com.tallatix.android.view.reader.advert.ChapterSource;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.PageLine;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.xiangcunread.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextSelectView extends View {
	private BookActivity activity = null;
	/**
	 * Taken from drawData.bookmark in initSelection and drawn by drawCornerIcon only when the page
	 * has a bookmark.
	 */
	private Bitmap backgroundBitmap = null;
	private Paint selectPaint = null;
	private Paint bgPaint = null;
	private Paint handlePaint = null;//句柄画笔
	private Bitmap handleBitmap;//句柄图片
	private int handleBitmapWidth;
	private int handleBitmapHeight;
	/**
	 * Source of the initial press position (lastEvent raw coordinates) and the anchor view for the
	 * popup.
	 */
	private PageView drawData = null;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Recomputed by initSelection and refreshSelection; both popup buttons read it when clicked.
	 */
	private String selectedText = "";

	/**
	 * startY is the top of the start line with any paragraph gap removed; endY is the bottom of
	 * the end line; both are view coordinates.
	 */
	private float startY = 0;
	private float endY = 0;
	private int startLine = 0;
	/**
	 * True when the last press was above endY, so moves drag the start handle; false means the end
	 * handle.
	 */
	private boolean draggingTop = false;
	private float endX;//结束句柄的X轴位置
	private float startX;//开始句柄的X轴位置
	/**
	 * Captured once in initSelection; drawing and hit-testing use this page even if the session's
	 * current page changes later.
	 */
	public ChapterPage2 page = null;
	private float startLineHeight = 0;
	private float endLineHeight = 0;
	/**
	 * startChar and endChar are inclusive block indices within startLine and endLine respectively.
	 */
	private int startChar = 0;
	private int endChar = 0;
	private int endLine = 0;
	private PageUpdateListener callback;

	private int handleStrokeWidth = 0;  //句柄竖线的宽度
	private Bitmap baseBitmap;//当前页背景图片

	/**
	 * Only TOP changes the popup's background drawable; CENTER and BOTTOM share the other one.
	 */
	enum PopupPosition {
		TOP, CENTER, BOTTOM
	}
	private PopupWindow popupWindow;

	public TextSelectView(Context context) {
		super(context);
	}

	/**
	 * 初始化
	 */

	public TextSelectView(BookActivity context, PageView drawData, PageUpdateListener callback) {
		// touchSlop is assigned after initSelection, which does not read it.
		super(context);
		this.activity = context;
		// Clears the will-not-draw flag so onDraw is called for this view.
		this.setWillNotDraw(false);
		this.callback = callback;
		initSelection(drawData);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	/**
	 * 初始化选区功能
	 *
	 */
	private void initSelection(PageView drawData) {
		// Every step is inside one try, so an exception part way leaves the selection fields
		// partly set and only prints the trace.
		try {
			this.drawData = drawData;
			backgroundBitmap = drawData.bookmark;
			baseBitmap = drawData.background;
			selectPaint = new Paint();

			// Copies the text paint but paints it in the page background colour, so selected
			// glyphs show in background colour over the highlight rectangle.
			bgPaint = new Paint(activity.getRenderer().textPaint);
			bgPaint.setColor(activity.getSettings().getBgColor());

			handlePaint = new Paint();
			page = activity.getReaderSession().getCurrentPage();
			handleStrokeWidth = AppUtils.dpToPx(2);
			// Theme 4 outside night mode gets orange handles and an olive highlight; every other
			// case gets grey.
			if (!activity.getSettings().isNightMode() && activity.getSettings().getTheme() == 4) {
				handleBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.point_orange);
				handlePaint.setColor(0xffcd7a22);
				selectPaint.setColor(0xc76c6f48);
			} else {
				handleBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.point_black);
				handlePaint.setColor(0xff555555);
				selectPaint.setColor(0xff999999);
			}
			handleBitmapWidth = handleBitmap.getWidth();
			handleBitmapHeight = handleBitmap.getHeight();
			startLine = 0;
			startChar = 0;
			boolean lineFound = false;
			for (int lineIndex = 0; lineIndex < page.getLineCount(); lineIndex++) {
				endLine = lineIndex;
				PageLine line = page.getLine(lineIndex);
				PageBlock block = line.getBlock(0);
				// Adds the status bar height because lastEvent gives raw screen coordinates while
				// block positions are in page coordinates.
				float y = activity.getRenderer().statusBarHeight + block.getMarginBottom();
				// A press above the first line ends the search with lineFound false, which turns
				// selection off below.
				if (lineIndex == 0 && y > this.drawData.lastEvent.getRawY()) {
					break;
				}
				if (!lineFound) {
					if (line.hasParagraphSpacing()) {
						this.startLine = lineIndex;
					}
					//找到手指点下位置的行
					if (y + line.getHeight() > this.drawData.lastEvent.getRawY()) {
						// A press left of the first block's left edge or right of the last block's
						// left edge still counts as finding the line but clears hasSelection.
						if (line.getBlock(line.getBlockCount() - 1).getMarginTop() < drawData.lastEvent.getRawX() || line.getBlock(0).getMarginTop() > drawData.lastEvent.getRawX())
							hasSelection = false;
						lineFound = true;
					}
				} else if (line.hasParagraphSpacing()) {  //点下位置之后的下一段开始
					if (lineIndex - 1 >= this.startLine) {
						this.endLine = lineIndex - 1;  //结束行取下一段开始前的最后一行
						break;
					}
				}
			}
			if (!lineFound) {  //点击位置不在任何行中，则取消选中功能
				hasSelection = false;
			}
			if (!hasSelection) {
				return;
			}
			// These locals shadow the int fields of the same name, hence the explicit this. on the
			// fields below.
			PageLine startLine = page.getLine(this.startLine);
			PageBlock startBlock = startLine.getBlock(0);
			// startChar is 0 here, so the selection begins at the start paragraph's first block.
			this.startX = startBlock.getMarginTop();
			this.startY = startBlock.getMarginBottom();
			this.startLineHeight = startLine.getHeight();
			//第一行有段间距时，需要截取段间距
			if (startLine.hasParagraphSpacing()) {
				// Moves the highlight below the paragraph gap. Example: paragraphLineHeight 60 and
				// lineHeight 45 push startY down by 15 and cut startLineHeight by 15.
				this.startY = startY + activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight;
				this.startLineHeight = startLineHeight - (activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight);
			}
			PageLine endLine = page.getLine(this.endLine);
			// The end handle sits after the last block, so the whole end line is selected.
			this.endChar = endLine.getBlockCount() - 1;
			selectedText = getSelectedText();
			// End x is the right edge of the last block: its left x plus its getMarginLeft.
			this.endX = endLine.getBlock(endLine.getBlockCount() - 1).getMarginTop() + (endLine.getBlock(endLine.getBlockCount() - 1)).getMarginLeft();
			this.endY = endLine.getTop() + endLine.getHeight();
			this.endLineHeight = endLine.getHeight();
			//最后一行有段间距时，需要截取段间距
			if (endLine.hasParagraphSpacing()) {
				//首尾行不为同一行，需要增加一个段间距
				if (this.startLine != this.endLine)
					this.endY = endY + activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight;
				this.endLineHeight = endLineHeight - (activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight);
			}
			redraw();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the handle bitmap and closes the popup; drawStatusBar draws handleBitmap, so the
	 * view must not be drawn after this.
	 */
	public void recycle() {
		if (handleBitmap != null) {
			handleBitmap.recycle();
			handleBitmap = null;
		}
		dismissPopup();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			drawSelectionBackground(canvas);
			drawPageText(canvas, page);
			activity.getBookView().drawChapterTitle(canvas, page);
			drawStatusBar(canvas, page);
			drawCornerIcon(canvas, page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints the page background, then one highlight rectangle per selected line; each rectangle
	 * is extended handleMargin below its line.
	 */
	private void drawSelectionBackground(Canvas canvas) {
		//绘制选中背景
		try {
			// A missing or recycled background bitmap is ignored so the highlight still draws.
			canvas.drawBitmap(this.baseBitmap, 0, 0, null);
		} catch (Exception e) {
		}
		PageLine startLine = page.getLine(this.startLine);
		PageLine endLine = page.getLine(this.endLine);
		// Single line: one rectangle from the start handle to the end handle.
		if (this.endLine == this.startLine) {
			canvas.drawRect(startX, startY, endX, endY + handleMargin, selectPaint);
		} else if (this.startLine + 1 == this.endLine) {  //起始行和结束行相差1行
			canvas.drawRect(this.startX, startY, startLine.getBlock(startLine.getBlockCount() - 1).getMarginTop() + (startLine.getBlock(startLine.getBlockCount() - 1)).getMarginLeft(), startY + startLineHeight + handleMargin, selectPaint);
			// The end line's top comes from its first block, moved down by the paragraph gap when
			// it starts a paragraph.
			canvas.drawRect(endLine.getBlock(0).getMarginTop(), endLine.hasParagraphSpacing() ? (endLine.getBlock(0).getMarginBottom() + (activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight)) : endLine.getBlock(0).getMarginBottom(), endX, endY + handleMargin, selectPaint);
		} else {
			canvas.drawRect(this.startX, startY, startLine.getBlock(startLine.getBlockCount() - 1).getMarginTop() + (startLine.getBlock(startLine.getBlockCount() - 1)).getMarginLeft(), startY + startLineHeight + handleMargin, selectPaint);
			// Middle lines are fully highlighted, each lineHeight tall below its top, again
			// skipping any paragraph gap.
			for (int lineIndex = this.startLine + 1; lineIndex < this.endLine; lineIndex++) {
				PageLine line = page.getLine(lineIndex);
				float y = line.hasParagraphSpacing() ? (line.getBlock(0).getMarginBottom() + (activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight)) : line.getBlock(0).getMarginBottom();
				float x1 = line.getBlock(0).getMarginTop();
				canvas.drawRect(x1, y, line.getBlock(line.getBlockCount() - 1).getMarginTop() + (line.getBlock(line.getBlockCount() - 1)).getMarginLeft(), y + activity.getRenderer().lineHeight + handleMargin, selectPaint);
			}
			// The last rectangle's top is endY minus endLineHeight, i.e. the end line's trimmed
			// top.
			canvas.drawRect(page.getLine(this.endLine).getBlock(0).getMarginTop(), this.endY - endLineHeight, this.endX, this.endY + handleMargin, selectPaint);
		}
	}

	/**
	 * 5dp used to extend highlight rectangles below lines and to offset the handles.
	 */
	private float handleMargin = AppUtils.dpToPx(5);
	/**
	 * Draws every line's blocks; blocks inside the selection use bgPaint, the rest use the normal
	 * text paint.
	 */
	private void drawPageText(Canvas canvas, ChapterPage2 page) {
		for (int lineIndex = 0; lineIndex < page.getLineCount(); lineIndex++) {
			PageLine line = page.getLine(lineIndex);
			int size = line.getBlockCount();
			for (int charIndex = 0; charIndex < size; charIndex++) {
				// A block is selected when its line lies between startLine and endLine, with
				// startChar bounding the first line and endChar the last (both inclusive).
				if (lineIndex >= this.startLine && lineIndex <= this.endLine) {
					if (this.startLine == this.endLine) {
						if (charIndex >= startChar && charIndex <= endChar)
							line.getBlock(charIndex).draw(canvas, bgPaint);
						else
							line.getBlock(charIndex).draw(canvas, activity.getRenderer().textPaint);
					} else {
						if (lineIndex == this.startLine) {
							if (charIndex >= startChar)
								line.getBlock(charIndex).draw(canvas, bgPaint);
							else
								line.getBlock(charIndex).draw(canvas, activity.getRenderer().textPaint);
						} else if (lineIndex == this.endLine) {
							if (charIndex <= endChar)
								line.getBlock(charIndex).draw(canvas, bgPaint);
							else
								line.getBlock(charIndex).draw(canvas, activity.getRenderer().textPaint);
						} else {
							line.getBlock(charIndex).draw(canvas, bgPaint);
						}
					}
				} else {
					// Outside the selection only TextBlock instances are drawn, while inside it
					// every block type is drawn.
					if (line.getBlock(charIndex) instanceof TextBlock) {
						line.getBlock(charIndex).draw(canvas, activity.getRenderer().textPaint);
					}
				}
			}
		}
		try {
			// On an advert page the first block of the first line is cast to AdvertBlock; a failed
			// cast or draw is swallowed.
			if (page.isAdvertPage()) {
				AdvertBlock block = (AdvertBlock) ((PageLine) page.getLines().get(0)).getBlocks().get(0);
				if (block instanceof AdvertBlock)
					(block).drawAdvert(canvas, drawData.bitmapPaint, drawData.textPaint, activity, page);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the bookmark bitmap at the top edge, 13dp in from the right page edge.
	 */
	private void drawCornerIcon(Canvas canvas, ChapterPage2 p) {
		try {
			if (p.hasBookmark())
				canvas.drawBitmap(this.backgroundBitmap, activity.getRenderer().pageWidth - this.backgroundBitmap.getWidth() - AppUtils.dpToPx(13), 0, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Footer: page index/count on the left, HH:mm time on the right, a battery icon, and then both
	 * selection handles.
	 */
	private void drawStatusBar(Canvas canvas, ChapterPage2 p) {

		// footerPaint belongs to the renderer and is changed here (align, stroke, style); it is
		// left right-aligned in FILL style.
		activity.getRenderer().footerPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(p.pageIndex + "/" + p.pageCount, activity.getRenderer().marginLeft, activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap, activity.getRenderer().footerPaint);

		activity.getRenderer().footerPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(timeFormat.format(new Date()), activity.getRenderer().pageWidth - activity.getRenderer().marginRight, activity.getRenderer().pageHeight - activity.getRenderer().marginTop - activity.getRenderer().footerGap, activity.getRenderer().footerPaint);

		// Battery outline is 16x8dp, its left edge 52dp in from the right margin, its bottom
		// footerGap above the bottom margin.
		int batteryWidth = AppUtils.dpToPx(16);
		int batteryHeight = AppUtils.dpToPx(8);
		int batteryLeft = (int) (activity.getRenderer().pageWidth - activity.getRenderer().marginRight - AppUtils.dpToPx(52));
		int batteryTop = (int) (activity.getRenderer().pageHeight - activity.getRenderer().marginTop) - batteryHeight - activity.getRenderer().footerGap;
		int batteryHeadWidth = AppUtils.dpToPx(2);
		int batteryHeadHeight = AppUtils.dpToPx(3);
		int batteryMargin = AppUtils.dpToPx(1);
		int revisePx = batteryMargin * 2; //修正宽度
		activity.getRenderer().footerPaint.setStrokeWidth(1);
		activity.getRenderer().footerPaint.setAntiAlias(true);
		activity.getRenderer().footerPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(new Rect(batteryLeft, batteryTop, batteryLeft + batteryWidth, batteryTop + batteryHeight), activity.getRenderer().footerPaint);
		// Example: batteryLevel 50 gives 0.5; the fill runs from left+1dp to left-1dp+8dp, i.e.
		// 6dp wide, and at 100 it stops 1dp inside the outline.
		float level = (float) BookActivity.batteryLevel / 100;
		activity.getRenderer().footerPaint.setStyle(Paint.Style.FILL);
		// A level of exactly 0 draws no fill rectangle.
		if (level != 0) {
			canvas.drawRect(new Rect(batteryLeft + batteryMargin, batteryTop + batteryMargin, batteryLeft + batteryMargin - revisePx + (int) (batteryWidth * level), batteryTop + batteryMargin + batteryHeight - revisePx), activity.getRenderer().footerPaint);
		}
		// The 2x3dp terminal sits on the outline's right edge, centred vertically with integer
		// division.
		canvas.drawRect(new Rect(batteryLeft + batteryWidth, batteryTop + batteryHeight / 2 - batteryHeadHeight / 2, batteryLeft + batteryWidth + batteryHeadWidth, batteryTop + batteryHeight / 2 - batteryHeadHeight / 2 + batteryHeadHeight), activity.getRenderer().footerPaint);

		//绘制开始区域
		canvas.drawRect(startX - handleStrokeWidth, startY - handleMargin, startX, startY + startLineHeight + handleMargin, handlePaint);
		canvas.drawBitmap(handleBitmap, startX - handleStrokeWidth / 2 - handleBitmapWidth / 2, startY - handleBitmapHeight, handlePaint);

		//绘制结束区域
		canvas.drawRect(endX, endY - endLineHeight, endX + handleStrokeWidth, endY + handleMargin * 2, handlePaint);
		canvas.drawBitmap(handleBitmap, endX + handleStrokeWidth / 2 - handleBitmapWidth / 2, endY + handleMargin, handlePaint);
	}

	/**
	 * Concatenates the text of TextBlock and ChapterSource blocks in the selected range with no
	 * separator between lines; other block types add nothing.
	 */
	private String getSelectedText() {
		StringBuffer selectedText = new StringBuffer();
		if (this.startLine == this.endLine) {
			PageLine line = page.getLine(this.startLine);
			PageBlock block;
			for (int i = startChar; i <= endChar; i++) {
				block = line.getBlock(i);
				if (block instanceof TextBlock)
					selectedText.append(((TextBlock) block).getText());
				else if (block instanceof ChapterSource)
					selectedText.append(((ChapterSource) block).getText());
			}

		} else {
			for (int lineIndex = this.startLine; lineIndex <= this.endLine; lineIndex++) {
				PageLine line = page.getLine(lineIndex);
				PageBlock block;
				if (lineIndex == this.startLine) {
					for (int i = startChar; i < line.getBlockCount(); i++) {
						block = line.getBlock(i);
						if (block instanceof TextBlock)
							selectedText.append(((TextBlock) block).getText());
						else if (block instanceof ChapterSource)
							selectedText.append(((ChapterSource) block).getText());
					}
				} else if (lineIndex == this.endLine) {
					// Only the end-line loop skips null blocks.
					for (int i = 0; i <= endChar; i++) {
						block = line.getBlock(i);
						if (block != null) {
							if (block instanceof TextBlock)
								selectedText.append(((TextBlock) block).getText());
							else if (block instanceof ChapterSource)
								selectedText.append(((ChapterSource) block).getText());
						}
					}
				} else {
					for (int i = 0; i < line.getBlockCount(); i++) {
						block = line.getBlock(i);
						if (block instanceof TextBlock)
							selectedText.append(((TextBlock) block).getText());
						else if (block instanceof ChapterSource)
							selectedText.append(((ChapterSource) block).getText());
					}
				}
			}
		}
		return selectedText.toString();
	}

    /*
         * 滑动事件逻辑部分
         */

	private boolean longPressed = false; //标识开始和结束句柄是否处于激活状态,true为已选中，等待拖动
	private int downX = -1;
	private int downY = -1;
	private int touchSlop;
	/**
	 * Starts true; initSelection clears it when the press is above every line, outside the touched
	 * line's block span, or on no line.
	 */
	public boolean hasSelection = true;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// With no current page or an empty one, every event is consumed and ignored.
			if (activity.getReaderSession().getCurrentPage() == null || activity.getReaderSession().getCurrentPage().getLineCount() == 0) {
				return true;
			}
			switch (event.getAction()) {
				// Returning false on ACTION_DOWN stops Android delivering the rest of this gesture
				// here, so MOVE and UP only arrive after a press near the selection.
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getX();
					downY = (int) event.getY();
					handleTouchDown(event);
					if (longPressed) {
						// 手指按下
						return true;
					}
					// A press away from the selection closes the book view's select popup and lets
					// the event pass on.
					activity.getBookView().dismissSelectPopup();
					longPressed = false;
					return false;
				// Travel is measured from the down point, so once the finger leaves the slop
				// square, every later move is handled.
				case MotionEvent.ACTION_MOVE:
					// Horizontal and vertical travel are each compared with touchSlop, so a drag
					// within the slop on both axes does not move a handle.
					if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
						handleTouchMove(event);
					break;
				case MotionEvent.ACTION_UP:
					if (longPressed)
						refreshSelection();
					longPressed = false;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 当用户按下屏幕时触发，判断用户点下的是句柄还是文字区域
	 *
	 */
	private void handleTouchDown(MotionEvent event) {
		//用户点下时，菜单窗口消失
		dismissPopup();
		int px = (int) event.getY();  //event.getY()为当前点Y值
		//手指点击位置靠近选区时标识句柄处于激活状态
		float density = 1;
		if (AppUtils.getScreenDensity() > 0) {
			density = AppUtils.getScreenDensity();
		}
		// Example: startY 200, endY 500, density 3: the band is 110 to 590px; a press at 300 drags
		// the start handle, at 520 the end handle.
		if (px < endY + density * 30 && px > this.startY - density * 30) {
			longPressed = true;
		}
		draggingTop = px < this.endY;  //draggingTop为点击Y坐标与结束点Y坐标大小关系
	}

	/**
	 * 用户移动时触发的事件，主要处理start控制点和end控制点的对调。
	 *
	 */
	private void handleTouchMove(MotionEvent event) {
		//用户移动时，菜单窗口消失
		dismissPopup();
		// Moves one handle to the block under the finger; the start handle can never pass below
		// endY and the end handle never above startY.
		float px = event.getX();  //px为当前触控X坐标
		float py = event.getY();
		// 移动过程中不能超过结束控制点，超过时设为结束坐标
		if (draggingTop) {
			if (py > endY)
				py = endY;
			float lastLineBottom = -1;  //每次初始化最后一行底部坐标
			for (int lineIndex = 0; lineIndex < page.getLineCount(); lineIndex++) {
				PageLine line = page.getLine(lineIndex);
				if (py > lastLineBottom && py <= line.getTop() + line.getHeight()) {
					// Unlike initSelection, startY starts from getTop here before the paragraph
					// gap is removed.
					this.startY = line.getTop();
					this.startLineHeight = line.getHeight();
					if (line.hasParagraphSpacing()) {
						this.startY = this.startY + (activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight);
						this.startLineHeight = this.startLineHeight - (activity.getRenderer().paragraphLineHeight - activity.getRenderer().lineHeight);
					}
					this.startLine = lineIndex;
					// On the end line the start cannot pass the end block: a pointer right of the
					// preceding block's right edge collapses the range onto endChar.
					if (this.endLine == lineIndex) {
						if (endChar == 0) {  //当前行结束坐标在本行第一个匹配点，直接赋值
							startX = line.getBlock(endChar).getMarginTop();
							startChar = endChar;
						} else {
							int endCharX = endChar - 1;
							PageBlock endBlock = line.getBlock(endCharX);
							float endRightX = (endBlock).getMarginTop() + (endBlock).getMarginLeft();
							if (px > endRightX) {  //超过结束字符前一个字符时，取结束字符的起始X坐标
								startX = line.getBlock(endChar).getMarginTop();
								startChar = endChar;
							} else {  //否则遍历匹配点
								lastLineBottom = -1;
								// Picks the first block before endChar whose right edge is at or
								// beyond px.
								for (int charIndex = 0; charIndex < endChar; charIndex++) {
									PageBlock block = line.getBlock(charIndex);
									if (px > lastLineBottom && px <= block.getMarginTop() + (block).getMarginLeft()) {
										startX = (block).getMarginTop();
										startChar = charIndex;
										break;
									}
									lastLineBottom = block.getMarginTop() + (block).getMarginLeft();
								}
							}
						}
					} else {
						// On other lines a pointer at or past the last block's left edge selects
						// that block; an empty line puts the handle at the left margin with block
						// 0.
						if (line.getBlockCount() > 0) {
							PageBlock lastStartBlock = line.getBlock(line.getBlockCount() - 1);
							if (px >= (lastStartBlock).getMarginTop()) {  //超过最后一个块的起始坐标时，取最后一个块
								startX = (line.getBlock(line.getBlockCount() - 1)).getMarginTop();
								startChar = line.getBlockCount() - 1;
							} else {
								lastLineBottom = -1;
								for (int charIndex = 0; charIndex < line.getBlockCount(); charIndex++) {
									PageBlock block = line.getBlock(charIndex);
									if (px > lastLineBottom && px <= block.getMarginTop() + (block).getMarginLeft()) {
										startX = (block).getMarginTop();
										startChar = charIndex;
										break;
									}
									lastLineBottom = block.getMarginTop() + (block).getMarginLeft();
								}
							}
						} else {
							startX = activity.getRenderer().marginLeft;
							startChar = 0;
						}
					}
					break;
				}
				lastLineBottom = line.getTop() + line.getHeight();
			}
		} else {
			// 移动过程中不能超过开始控制点
			if (py < startY)
				py = startY;
			// Scans upward for the last line whose top is at or above py; endY becomes that line's
			// bottom with no paragraph adjustment.
			for (int lineIndex = page.getLineCount() - 1; lineIndex >= 0; lineIndex--) {
				PageLine line = page.getLine(lineIndex);
				if (py >= line.getTop()) {
					this.endLine = lineIndex;
					this.endY = line.getTop() + line.getHeight();
					// On the start line the end cannot precede startChar: if the start block is
					// last, or the pointer is left of the next block, the range collapses onto
					// startChar.
					if (this.startLine == lineIndex) {
						if (this.startChar == line.getBlockCount() - 1) {  //起始字符为本行最后一个块时，结束字符与起始字符相同
							PageBlock startBlock = line.getBlock(startChar);
							this.endX = (startBlock).getMarginTop() + (startBlock).getMarginLeft();
							this.endChar = startChar;
						} else {
							//触控点在起始字符的下一个块之前
							if (px < (line.getBlock(startChar + 1)).getMarginTop()) {
								PageBlock startBlock = line.getBlock(startChar);
								this.endX = (startBlock).getMarginTop() + (startBlock).getMarginLeft();
								this.endChar = this.startChar;
							} else {
								// Otherwise the end takes the rightmost block after startChar
								// whose left edge is at or left of px.
								for (int charIndex = line.getBlockCount() - 1; charIndex > this.startChar; charIndex--) {
									PageBlock char2 = line.getBlock(charIndex);
									if (px >= char2.getMarginTop()) {
										this.endX = (char2).getMarginTop() + (char2).getMarginLeft();
										this.endChar = charIndex;
										break;
									}
								}
							}
						}
					} else {
						if (line.getBlockCount() > 0) {
							PageBlock endChar0 = line.getBlock(0);
							// On other lines a pointer at or left of the first block selects block
							// 0; otherwise the rightmost block starting at or before px.
							if (px <= endChar0.getMarginTop()) {
								this.endX = endChar0.getMarginTop() + endChar0.getMarginLeft();
								this.endChar = 0;
							} else {
								for (int charIndex = line.getBlockCount() - 1; charIndex >= 0; charIndex--) {
									PageBlock char2 = line.getBlock(charIndex);
									if (px >= char2.getMarginTop()) {
										this.endX = (char2).getMarginTop() + (char2).getMarginLeft();
										this.endChar = charIndex;
										break;
									}
								}
							}
						} else {
							endX = activity.getRenderer().marginLeft;
							endChar = 0;
						}
					}
					break;
				}
			}
		}
		redraw();
	}

	/**
	 * 滑动完成时触发此事件
	 *
	 */
	public void refreshSelection() {
		//获取新选中的区域
		selectedText = getSelectedText();
		//显示分享、复制菜单
		showPopupMenu();
	}

	/**
	 * 显示弹窗
	 *
	 */
	private void showPopupMenu() {

		// Prefers 20dp below endY; if that plus 86dp passes pageHeight it goes 76dp above startY
		// (TOP), and if that falls under 10dp it is centred at half height minus 30dp.
		int py = 0;
		PopupPosition position = PopupPosition.BOTTOM;
		py = (int) (endY + AppUtils.dpToPx(20));
		// Example at density 3 with pageHeight 1920: endY 1800 gives 1860, and 1860+258 overflows,
		// so startY 1500 gives 1272 in TOP.
		if (py + AppUtils.dpToPx(86) > activity.getRenderer().pageHeight) {  //y坐标放在屏幕下面显示被遮挡
			py = (int) (startY - AppUtils.dpToPx(76));
			//判断放到上面，是否显示被遮挡
			position = PopupPosition.TOP;
			if (py < AppUtils.dpToPx(10)) {
				position = PopupPosition.CENTER;
				//求屏幕中心
				py = (int) ((float) activity.getRenderer().pageHeight / 2 - AppUtils.dpToPx(30));
			}
		}
		// A showing popup is replaced by a fresh one each time.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		View view = View.inflate(activity, R.layout.dialog_selecttext_layout, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView share = (TextView) view.findViewById(R.id.dialog_selecttext_layout_btn_1);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.track("reader_holddown_share");
				// Sharing needs at least one character that is neither an ASCII space nor the
				// ideographic space; otherwise a no-content toast is shown.
				String text = selectedText.trim();
				boolean canShare = false;
				if (text != null && !"".equals(text)) {
					for (int textCharIndex = 0; textCharIndex < text.length(); textCharIndex ++) {
						if (text.charAt(textCharIndex) != '　' && text.charAt(textCharIndex) != ' ') {
							canShare = true;
							break;
						}
					}
				}
				if (canShare) {
					// After a successful share the callback's onUpdate runs.
					AppUtils.showSharePopup(activity.getReaderSession().getBookInfo(),activity, null, text, 4);
					callback.onUpdate();
				}
				else
					AppUtils.showToast(activity.getString(R.string.book_activity_send_sms_no_content), false);
			}
		});
		TextView copy = (TextView) view.findViewById(R.id.dialog_selecttext_layout_btn_2);
		copy.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				EventTracker.track("reader_holddown_copy");
				String text = selectedText.trim();
				boolean canShare = false;
				if (text != null && !"".equals(text)) {
					for (int textCharIndex = 0; textCharIndex < text.length(); textCharIndex ++) {
						if (text.charAt(textCharIndex) != '　' && text.charAt(textCharIndex) != ' ') {
							canShare = true;
							break;
						}
					}
				}
				if (canShare) {
					// Below API 11 the older android.text clipboard is used; otherwise a
					// plain-text ClipData with an empty label is set.
					if (Build.VERSION.SDK_INT < 11) {
						ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(text.trim());
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("", text.trim());
						clipboard.setPrimaryClip(clip);
					}
					AppUtils.showToast(activity.getString(R.string.menu_select_text_copy_tip), false);
					callback.onUpdate();
				}
				else
					AppUtils.showToast(activity.getString(R.string.book_activity_send_sms_no_content), false);
			}
		});
		if (position == PopupPosition.TOP)
			view.findViewById(R.id.dialog_selecttext_layout_upon).setBackgroundResource(R.drawable.bg_share_copy_t);
		else
			view.findViewById(R.id.dialog_selecttext_layout_upon).setBackgroundResource(R.drawable.bg_share_copy_b);
		// Alpha 250 out of 255 leaves the background almost opaque.
		view.findViewById(R.id.dialog_selecttext_layout_upon).getBackground().setAlpha(250);
		// The status bar height is added so py, computed in page coordinates, lands correctly
		// relative to the top of the window.
		popupWindow.showAtLocation(drawData, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, py + activity.getRenderer().statusBarHeight);
		// Below API 24 update() is called right after showing.
		if (Build.VERSION.SDK_INT < 24) {
			popupWindow.update();
		}
	}
	/**
	 * 消失弹窗
	 *
	 */
	private void dismissPopup() {
		// Nulls the field so the next showPopupMenu builds a new window.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public void redraw() {
		// postInvalidate schedules onDraw and may be called from any thread.
		postInvalidate();
	}
}
