package com.tallatix.android.view.reader.advert;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * 功能：页面块
 */
public abstract class PageBlock {

    /**
     * Type codes returned by getType; TYPE_ADVERT is the one used for advert blocks.
     */
    public final static int TYPE_TEXT = 0;
    public final static int TYPE_TITLE = 1;
    public final static int TYPE_IMAGE = 2;
    public final static int TYPE_BUTTON = 3;
    public final static int TYPE_ADVERT = 4;

    /**
     * Marks a value that has not been set; viewState starts with it.
     */
    public final static int NO_VALUE = -1;

    //设置ViewState属性是模式类型常量值
    public final static int MODE_NORMAL = 0;
    /**
     * Values for setViewState. setViewState does not check them, so any int is stored.
     */
    public final static int MODE_NIGHT = 1;

    //设置ViewState属是模式锁定设置常量值
    public final static int MODE_LOCKED = 2;

    //上下左右四边的Margin
    private float marginTop;
    /**
     * Margins default to 0 until set.
     */
    private float marginBottom;
    private float marginLeft;
    private float marginRight;

    //当前Block的绘制模式
    private int viewState = NO_VALUE;

    //块标签
    private String tag = "";

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    /**
     * Position and size as PageLine.layoutBlocks placed them: x in marginTop, the line top in
     * marginBottom, the width in marginLeft. The tag is the link of the block.
     */
    public float getX() {
        return marginTop;
    }

    public float getY() {
        return marginBottom;
    }

    public float getWidth() {
        return marginLeft;
    }

    public String getLink() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * 设置绘制模式
     */
    public void setViewState(int viewState) {
        this.viewState = viewState;
    }

    /**
     * 获得绘制模式
     */
    public int getViewState() {
       // Returns NO_VALUE until setViewState has been called.
       return viewState;
    }

    /**
     * 获得类型编号
     * @return 类型编号
     */
    public abstract int getType();

    /**
     * 绘制
     * @param canvas 画布
     * @param paint 笔
     */
    public abstract void draw(Canvas canvas, Paint paint);

    /**
     * 在指定坐标上绘制
     * @param canvas 画布
     * @param paint 笔
     * @param offsetX 偏移值
     * @param offsetY 偏移值
     */
    public abstract void drawAt(Canvas canvas, Paint paint, float offsetX, float offsetY);

    /**
     * 触摸监听
     * @param event 触发的事件
     * @return 是否对事件进行了处理
     */
    public abstract boolean onTouch(MotionEvent event);

    /**
     * 获取父节点
     * @return 父节点
     */
    public abstract PageBlock getParentBlock();

    /**
     * 是否有点击事件
     * @return 是否有点击事件
     */
    public abstract boolean isClickable();

    /**
     * 当被显示时
     */
    public abstract void onShow();

    /**
     * 当被隐藏时
     */
    public abstract void onHide();

}
