/*
 * An ImageSpan whose width comes from the drawable's bounds or is a multiple of the paint's width
 * for the character 宽. It centres the drawable on the font's line box when built with
 * CUSTOM_ALIGNMENT.
 */
package com.tallatix.android.view.customControls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class ScalableImageSpan extends ImageSpan {

  /** 自定义竖直对齐方式 */
  public static final int CUSTOM_ALIGNMENT = -100;

  private int measuredWidth;

  /** 相对于汉字的宽度的倍数 */
  private float widthRatio = -1;

  private boolean useDrawableBounds = false;

  public ScalableImageSpan(Drawable b, int verticalAlignment) {
    super(b, verticalAlignment);
  }

  /**
   * 设置相对于汉字宽度的倍数，小于0时忽略
   */
  public ScalableImageSpan(Drawable d, int verticalAlignment, float ratio) {
    this(d, verticalAlignment);
    if (ratio >= 0) {
      this.widthRatio = ratio;
    }
  }

  @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                               Paint.FontMetricsInt fm) {

    if(useDrawableBounds){
      Drawable d = getDrawable();
      Rect rect = d.getBounds();
      // Takes bounds.right as the width, which equals the drawable's width only when its left
      // bound is 0; fm is not adjusted in this branch.
      measuredWidth = rect.right;
    } else {
      measuredWidth = super.getSize(paint, text, start, end, fm);
    }

    // A positive ratio overrides either width: 宽 at 20 px with ratio 1.5 gives 30; a ratio of
    // exactly 0 is stored but ignored here.
    if (widthRatio > 0) {
      float ww = paint.measureText("宽");
      measuredWidth = (int) (ww * widthRatio);
    }

    return measuredWidth;
  }

  @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                             int bottom, Paint paint) {


    if (mVerticalAlignment == CUSTOM_ALIGNMENT) {
      Drawable b = getDrawable();
      canvas.save();

      Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
      // Offset from baseline y: font top -30, bottom 8 and drawable height 20 give y - 30 + (38 -
      // 20) / 2 = y - 21.
      int transY = y + metrics.top + (metrics.bottom - metrics.top - (b.getBounds().bottom - b.getBounds().top)) / 2;
      canvas.translate(x, transY);
      b.draw(canvas);
      canvas.restore();
    } else {
      super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }
  }

  public void setUseDrawableBounds(boolean useDrawableBounds) {
    this.useDrawableBounds = useDrawableBounds;
  }

}
