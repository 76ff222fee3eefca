/*
 * Draws a selection over UpAndDownExpandableListView lines and edits it by touch. SelectionFactory
 * chooses the first and last selected line indices and opens the share/copy menu. onDraw paints
 * the highlight, repaints the lines on top of it, and draws the two handles. It also recomputes
 * the handle hit rectangles, so a drag can only start after at least one draw. In onTouchEvent,
 * DOWN picks a handle, MOVE moves that end through updateSelection, and UP rebuilds the selected
 * text and menu through showSelectionMenu.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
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
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

//长按选中文字时覆盖在列表上的选区视图
public class TextSelectionView extends View {


    /**
     * Builds a selection that starts at a line near the touch point and ends at the last line that
     * fits. It returns null when the list has no lines or when the start would come after the end.
     */
    public static class SelectionFactory {

        public static TextSelectionView create(Context context, UpAndDownExpandableListView listView, Point touchDownPoint) {

            ArrayList<Line> lines = listView.lines;

            if (AppUtils.isListEmpty(lines)) {
                return null;
            }

            Line firstLine = lines.get(0);

            // When the first line's upper edge (getBaseline() minus height) is above the list top, the
            // default start skips it to the next line.
            int firstIndex = firstLine.getBaseline() - firstLine.getHeight() < 0 ? 1 : 0;

            int lastIndex = 0;

            int currentIndex;

            for (currentIndex = 0; currentIndex < lines.size(); currentIndex++) {

                Line line = lines.get(currentIndex);

                // Only lines of type 2 or 3 can become the start, and the first such line whose
                // top is not above the touch y stops the whole scan. For example, with touch y 300
                // and such lines with tops 200, 260 and 320, the line with top 260 is the start.
                if (line.type == 3 || line.type == 2) {

                    if (line.getBaseline() - line.getHeight() < touchDownPoint.y) {

                        firstIndex = currentIndex;

                    } else {
                        break;
                    }

                }

                // The end is the last line scanned whose getBaseline() is within the list height and
                // whose type is neither 4 nor 5.
                if (line.getBaseline() <= listView.getHeight() && line.type != 5 && line.type != 4) {

                    lastIndex = currentIndex;
                }

            }


            // This happens, for example, when the first line is skipped and no later line fits the
            // filter, so lastIndex stays 0 while firstIndex is 1.
            if (firstIndex > lastIndex) {
                return null;
            }

            Line startLine = lines.get(firstIndex);

            Line endLine = lines.get(lastIndex);

            TextSelectionView selectionView = new TextSelectionView(context, lines, listView, touchDownPoint);

            selectionView.currentStartIndex = firstIndex;

            selectionView.currentEndIndex = lastIndex;


            // The first selection covers whole lines, from the start line's left edge to the end
            // line's right edge; both y values are baselines.
            selectionView.startPoint.x = startLine.getLeft();

            selectionView.startPoint.y = startLine.getBaseline();


            selectionView.endPoint.x = endLine.right;

            selectionView.endPoint.y = endLine.getBaseline();


            // The menu appears as soon as the view is created, and this call also sets startLine
            // and endLine before any touch reads them.
            selectionView.showSelectionMenu();

            return selectionView;
        }

    }

    /**
     * x is a position within the line and y is that line's getBaseline(), both in list coordinates
     * with offsetX and offsetY removed.
     */
    Point startPoint = new Point();


    Point endPoint = new Point();


    /**
     * These are indices into lines; the factory and updateSelection keep start at or below end.
     */
    private int currentStartIndex;


    private int currentEndIndex;


    private Line startLine;


    private Line endLine;


    /**
     * handleSpacing is how far the highlight and handles reach below the baseline; handleWidth is
     * the width of the handle bars.
     */
    private float handleSpacing = AppUtils.dpToPx(5.0F);


    private float handleWidth = AppUtils.dpToPx(2.0F);


    private List<Line> lines;


    private Paint highlightPaint;


    private Paint handlePaint;


    private Bitmap handleBitmap;


    private Point touchDownPoint = new Point();


    /**
     * These are the drag hit areas, rebuilt on every onDraw; until the first draw they are empty,
     * so no touch matches them.
     */
    private Rect topHandleBounds;


    private Rect bottomHandleBounds;


    /**
     * These hold the list's left and top at construction; both the canvas and the touch points are
     * shifted by them, so drawing and hit tests share list coordinates.
     */
    private int offsetX;


    private int offsetY;


    private UpAndDownExpandableListView listView;


    private int touchSlop;


    /**
     * This is half the side of the square hit area around each handle.
     */
    private int handleTouchRadius;


    /**
     * The handle the current gesture drags; it is set on DOWN and read on MOVE and UP.
     */
    private HandleType handleType;


    private PopupWindow popupWindow;

    /**
     * Rebuilt on each showSelectionMenu call and read by both popup buttons.
     */
    public StringBuilder selectedText;


    private TextSelectionView(Context context, ArrayList<Line> lines, UpAndDownExpandableListView listView, Point touchPoint) {


        super(context);

        this.highlightPaint = new Paint();

        this.handlePaint = new Paint();

        this.topHandleBounds = new Rect();

        this.bottomHandleBounds = new Rect();

        this.handleType = HandleType.NORMAL;

        this.selectedText = new StringBuilder();

        this.handleTouchRadius = AppUtils.dpToPx(20.0F);

        this.offsetX = listView.getLeft();

        this.offsetY = listView.getTop();

        this.listView = listView;

        this.lines = lines;

        BookSettingInfo bookSettingInfo = listView.readerController.getSettingInfo();

        // Theme 4 outside night mode gets the orange handle and its colours; every other case uses
        // the grey set.
        if (!bookSettingInfo.isNightMode() && bookSettingInfo.getTheme() == 4) {

            this.handleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.point_orange);

            this.handlePaint.setColor(0xffcd7a22);

            this.highlightPaint.setColor(0xc76c6f48);

        } else {

            this.handleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.point_black);

            this.handlePaint.setColor(0xff555555);

            this.highlightPaint.setColor(0xff999999);
        }

        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {


        canvas.translate(offsetX, offsetY);

        startLine = lines.get(currentStartIndex);

        endLine = lines.get(currentEndIndex);


        if (currentEndIndex == currentStartIndex) {

            // getBaseline() is used as the line's lower edge, so each highlight runs from getBaseline()
            // minus height down to handleSpacing below getBaseline().
            canvas.drawRect(startPoint.x, startPoint.y - startLine.getHeight(), endPoint.x, endPoint.y + handleSpacing, highlightPaint);

        } else {

            //第一行,起点到行尾画一个矩形
            canvas.drawRect(startPoint.x, startPoint.y - startLine.getHeight(), startLine.right, startPoint.y + handleSpacing, highlightPaint);

            //最后一行,从行首到终点画一个矩形
            canvas.drawRect(endLine.getLeft(), endPoint.y - endLine.getHeight(), endPoint.x, endPoint.y + handleSpacing, highlightPaint);


            //如果起始行与终止行隔开超过1.则说明中间还有完全选中的行.


            if (currentStartIndex + 1 < currentEndIndex) {
                for (int i = currentStartIndex + 1; i < currentEndIndex; i++) {

                    Line l = lines.get(i);

                    canvas.drawRect(l.getLeft(), l.getBaseline() - l.getHeight(), l.right, l.getBaseline() + handleSpacing, highlightPaint);
                }
            }
        }
        // Clipping happens in translated coordinates, so the repainted lines stay inside a box
        // inset by offsetX and offsetY on each side. The lines are painted after the highlight, so
        // their text shows on top of it.
        canvas.save();

        //限制文字被屏幕外区域遮挡
        canvas.clipRect(new Rect(0, 0, getWidth() - offsetX * 2, getHeight() - offsetY * 2));

        //绘制文字
        for (Line line : lines) {
            // A line paints in its own box, so the canvas moves to the row's top first.
            canvas.save();
            canvas.translate(0, line.getBaseline() - line.getOffsetY());
            line.draw(canvas);
            canvas.restore();
        }

        //移除绘制文字的区域限制
        canvas.restore();


        //绘制起点拖动锚点
        canvas.drawRect(startPoint.x - handleWidth, startPoint.y - startLine.getHeight(), startPoint.x, startPoint.y + handleSpacing, handlePaint);

        canvas.drawBitmap(handleBitmap, startPoint.x - handleWidth / 2 - handleBitmap.getWidth() / 2, startPoint.y - startLine.getHeight() - handleBitmap.getHeight(), handlePaint);


        //绘制终点拖动锚点
        canvas.drawRect(endPoint.x, endPoint.y - endLine.getHeight(), endPoint.x + handleWidth, endPoint.y + handleSpacing * 2, handlePaint);

        canvas.drawBitmap(handleBitmap, endPoint.x + handleWidth / 2 - handleBitmap.getWidth() / 2, endPoint.y + handleSpacing, handlePaint);


        // The start hit square is centred on startPoint, then raised by half the bitmap width plus
        // the line height. For example, with radius 60, startPoint (100,500), line height 40 and
        // bitmap width 30, the rect (40,440,160,560) moves to (40,385,160,505).
        topHandleBounds.left = startPoint.x - handleTouchRadius;

        topHandleBounds.top = startPoint.y - handleTouchRadius;

        topHandleBounds.right = startPoint.x + handleTouchRadius;

        topHandleBounds.bottom = startPoint.y + handleTouchRadius;

        topHandleBounds.offset(0, -handleBitmap.getWidth() / 2 - startLine.getHeight());


        bottomHandleBounds.left = endPoint.x - handleTouchRadius;

        bottomHandleBounds.top = endPoint.y - handleTouchRadius;

        bottomHandleBounds.right = endPoint.x + handleTouchRadius;

        bottomHandleBounds.bottom = endPoint.y + handleTouchRadius;

        // The end hit square is lowered by half the bitmap width, toward the bitmap drawn under
        // the end line.
        bottomHandleBounds.offset(0, handleBitmap.getWidth() / 2);

        super.onDraw(canvas);

    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Offsets are removed so touches compare directly with the points and hit rects.
        int x = (int) (event.getX() - offsetX);

        int y = (int) (event.getY() - offsetY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Every new touch closes the menu; UP reopens it unless the gesture is CLOSE.
                dismissPopup();

                if (topHandleBounds.contains(x, y)) {

                    handleType = HandleType.TOP;

                } else if (bottomHandleBounds.contains(x, y)) {

                    handleType = HandleType.BOTTOM;

                } else {

                    // A touch above the start line's top or below the end baseline ends the whole
                    // selection through the list. A touch inside that span is NORMAL, which later
                    // moves nothing.
                    if (y > endPoint.y || y < startPoint.y - startLine.getHeight()) {

                        listView.dismissHoldDown();

                        handleType = HandleType.CLOSE;

                    } else {

                        handleType = HandleType.NORMAL;

                    }
                }

                touchDownPoint.set(x, y);

                break;

            case MotionEvent.ACTION_MOVE:

                // The selection changes only after the finger passes the touch slop.
                // touchDownPoint is then reset, so each step is measured from the last update.
                if (Math.abs(x - touchDownPoint.x) > touchSlop || Math.abs(y - touchDownPoint.y) > touchSlop) {

                    updateSelection(x, y);

                    postInvalidate();

                    touchDownPoint.set(x, y);
                }

                break;
            case MotionEvent.ACTION_UP:

                // CLOSE means dismissHoldDown already ran on DOWN, so no menu is shown.
                if (handleType != HandleType.CLOSE) {

                    showSelectionMenu();
                }

                break;
        }

        return true;
    }



    /**
     * Only TOP and BOTTOM change anything; NORMAL and CLOSE leave the selection as it is. The new
     * x comes from line.getXAt(x) on the chosen line.
     */
    private void updateSelection(int x, int y) {

        int i;

        Line line;

        switch (handleType) {

            case TOP:

                for (i = 0; i <= currentEndIndex; i++) {

                    line = lines.get(i);

                    // Picks the first line, up to the current end, whose vertical middle is below
                    // the finger and whose upper edge is not above 0. For example, getBaseline() 140
                    // and height 40 give a middle of 120, so a finger at y 110 selects that line.
                    // If nothing matches, the start stays put, and start never passes end.
                    if (line.getBaseline() - line.getHeight() / 2 > y && line.getBaseline() - line.getHeight() >= 0) {

                        currentStartIndex = i;//起点更新于此处

                        startPoint.set(line.getXAt(x), line.getBaseline());

                        break;
                    }
                }

                break;

            case BOTTOM:

                // The scan runs from the last line back to the current start, so end never drops
                // below start. It takes the lowest line whose middle is above the finger and that
                // passes the factory's fit and type filter; for example, a middle of 120 with the
                // finger at y 130 picks that line.
                for (i = lines.size() - 1; i >= currentStartIndex; i--) {

                    line = lines.get(i);


                    if (line.getBaseline() - line.getHeight() / 2 < y && line.getBaseline() <= listView.getHeight() && line.type != 5 && line.type != 4) {

                        currentEndIndex = i;//终点更新于此处

                        endPoint.set(line.getXAt(x), line.getBaseline());

                        break;
                    }
                }

                break;
        }
    }



    /**
     * This recycles the handle bitmap and closes the menu. onDraw draws handleBitmap, so the view
     * must not be drawn after release.
     */
    void release() {

        if (handleBitmap != null) {

            handleBitmap.recycle();

            handleBitmap = null;
        }

        dismissPopup();
    }



    private void showSelectionMenu() {

        startLine = lines.get(currentStartIndex);

        endLine = lines.get(currentEndIndex);

        // The buffer is cleared so that each call builds the text from the current indices only.
        selectedText.setLength(0);

        if (currentEndIndex == currentStartIndex) {

            selectedText.append(startLine.getTextBetween(startPoint.x, endPoint.x));

        } else if (currentEndIndex > currentStartIndex) {

            selectedText.append(startLine.getTextBetween(startPoint.x, startLine.right));

            for (int i = currentStartIndex; i < currentEndIndex; i++) {

                if (i + 1 >= currentEndIndex) continue;

                Line line = lines.get(i + 1);
                String lineStr = line.toString();
                selectedText.append(lineStr);
            }

            selectedText.append(endLine.getTextBetween(0, endPoint.x));
        }

        // The menu goes 20dp below the end line if 66dp more still fits in the list height.
        // Otherwise it goes 46dp above the start line's text, and if that is less than 10dp from
        // the top it is centred vertically. For example, at 3x density with list height 1000 and
        // end y 950, 950 + 60 + 198 overflows, so it moves above.
        PopupPosition popupPosition = PopupPosition.BOTTOM;

        int top = endPoint.y + offsetY + AppUtils.dpToPx(20.0F);

        if (top + AppUtils.dpToPx(66.0F) > listView.getHeight()) {

            top = startPoint.y + offsetY - startLine.textOffset - AppUtils.dpToPx(46.0F);

            popupPosition = PopupPosition.TOP;

            if (top < AppUtils.dpToPx(10.0F)) {

                popupPosition = PopupPosition.CENTER;

                top = listView.getHeight() / 2 - AppUtils.dpToPx(30.0F);
            }
        }

        // Any earlier popup is closed before the field is replaced.
        dismissPopup();

        View popupView = View.inflate(getContext(), R.layout.dialog_selecttext_layout, null);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView share = (TextView) popupView.findViewById(R.id.dialog_selecttext_layout_btn_1);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("reader_holddown_share");

                // Share needs at least one char other than a space or U+3000 after trim. trim
                // removes only chars up to ' ', so U+3000 survives it and needs this loop.
                String shareText = selectedText.toString().trim();

                boolean canshare = false;

                if (shareText != null && !"".equals(shareText)) {
                    for (int i = 0; i < shareText.length(); i++) {
                        if (shareText.charAt(i) != 0x3000 && shareText.charAt(i) != ' ') {
                            canshare = true;
                            break;
                        }
                    }

                }

                if (canshare) {

                    // After a successful share the whole hold-down selection is closed.
                    AppUtils.showSharePopup(listView.chapterAdapter.getBookInfo(), (BaseActivity) listView.getContext(), null, shareText, 4);

                    listView.dismissHoldDown();

                } else {

                    AppUtils.showToast(getContext().getString(R.string.book_activity_send_sms_no_content), false);
                }


            }
        });


        TextView copy = (TextView) popupView.findViewById(R.id.dialog_selecttext_layout_btn_2);
        copy.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {


                EventTracker.track("reader_holddown_copy");

                String shareText = selectedText.toString().trim();

                boolean canshare = false;

                if (shareText != null && !"".equals(shareText)) {
                    for (int i = 0; i < shareText.length(); i++) {
                        if (shareText.charAt(i) != 0x3000 && shareText.charAt(i) != ' ') {
                            canshare = true;
                            break;
                        }
                    }

                }

                if (canshare) {

                    // Below API 11 the old text clipboard is used; otherwise a ClipData with an
                    // empty label is set.
                    if (Build.VERSION.SDK_INT < 11) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(shareText.trim());
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData data = ClipData.newPlainText("", shareText.trim());
                        clipboard.setPrimaryClip(data);
                    }

                    AppUtils.showToast(getContext().getString(R.string.menu_select_text_copy_tip), false);


                    listView.dismissHoldDown();

                } else {

                    AppUtils.showToast(getContext().getString(R.string.book_activity_send_sms_no_content), false);
                }
            }
        });

        View arrow = popupView.findViewById(R.id.dialog_selecttext_layout_upon);

        // TOP uses one arrow background, and both BOTTOM and CENTER use the other.
        if (popupPosition == PopupPosition.TOP) {
            arrow.setBackgroundResource(R.drawable.bg_share_copy_t);
        } else {
            arrow.setBackgroundResource(R.drawable.bg_share_copy_b);
        }

        arrow.getBackground().setAlpha(250);


        // top is a y offset from the window top, with the popup centred horizontally.
        popupWindow.showAtLocation(listView, Gravity.CENTER | Gravity.TOP, 0, top);

        if (Build.VERSION.SDK_INT < 24) {
            popupWindow.update();
        }

    }


    /**
     * The field is cleared only when a showing popup was dismissed.
     */
    private void dismissPopup() {

        if (popupWindow != null && popupWindow.isShowing()) {

            popupWindow.dismiss();

            popupWindow = null;
        }
    }




    /**
     * TOP and BOTTOM drag the two ends, NORMAL is a touch inside the selection, and CLOSE is a
     * touch outside it.
     */
    private enum HandleType {
        TOP,
        BOTTOM,
        NORMAL,
        CLOSE,
    }


    enum PopupPosition {

        TOP,
        CENTER,
        BOTTOM

    }
}
