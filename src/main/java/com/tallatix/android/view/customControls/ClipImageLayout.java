/*
 * Lets the user place a picture under a round mask and cut out the square around the hole. A
 * matrix-scaled ImageView holds the picture and a border view is stacked on it; the first layout
 * after a bitmap is set fits the picture to the hole, then drags and pinches change the shared
 * matrix, and applyMatrix pushes it back onto the image so the hole stays covered. The minimum
 * scale found when fitting bounds every pinch, and the modified flag records changes until the
 * caller clears it.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 头像裁剪: the picture, which can be moved and pinched, under a mask with a round hole. The hole
 * is as wide as the view less the padding on each side; clip returns the square around it. The
 * picture always covers the hole.
 */
public class ClipImageLayout extends RelativeLayout {
    /**
     * Gap in dp between each side of the view and the hole; at density 2 it is 40 pixels, so a
     * 1080-pixel-wide view gets a 1000-pixel hole.
     */
    private static final int HORIZONTAL_PADDING_DP = 20;
    /**
     * Pinches can enlarge the picture to four times its fitted scale, no more.
     */
    private static final float MAX_SCALE_TIMES = 4f;

    private final ImageView imageView;
    private final int horizontalPadding;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minScale;
    private float lastX;
    private float lastY;
    private int lastPointerCount;
    private boolean modified;
    /**
     * Set once the current bitmap has been fitted; setBitmap clears it so the next layout fits
     * again.
     */
    private boolean fitted;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        horizontalPadding = (int) (HORIZONTAL_PADDING_DP * getResources().getDisplayMetrics().density);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the image, so it draws above it.
        ClipImageBorderView borderView = new ClipImageBorderView(context);
        borderView.setHorizontalPadding(horizontalPadding);
        addView(borderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                float factor = detector.getScaleFactor();
                // The wanted scale is clamped to between minScale and four times it, and the
                // factor recomputed from it: at scale 2 with minScale 1, a factor of 3 becomes 4 /
                // 2 = 2.
                float target = Math.max(minScale, Math.min(minScale * MAX_SCALE_TIMES, scale * factor));
                factor = target / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        fitted = false;
        modified = true;
        requestLayout();
    }

    public boolean isModified() {
        return modified;
    }

    public void resetModified() {
        modified = false;
    }

    /**
     * The square of the picture behind the round hole, as shown.
     */
    public Bitmap clip() {
        int width = getWidth();
        int height = getHeight();
        Bitmap whole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(whole));
        int side = width - 2 * horizontalPadding;
        // Only the image view is drawn into the view-sized bitmap, so the mask is left out; the
        // square starts at the padding and is centred vertically, e.g. 1000 pixels from y 460 in a
        // 1920-pixel-tall view.
        return Bitmap.createBitmap(whole, horizontalPadding, (height - side) / 2, side, side);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Fitting waits until the view has a width, since the hole size comes from it.
        if (!fitted && imageView.getDrawable() != null && getWidth() > 0) {
            fitted = true;
            fitToHole();
        }
    }

    /**
     * Scales the picture so its shorter side spans the hole, and centres it.
     */
    private void fitToHole() {
        Drawable drawable = imageView.getDrawable();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        float side = getWidth() - 2 * horizontalPadding;
        // The larger ratio makes the shorter side span the hole: a 2000x1000 picture and a
        // 1000-pixel hole give max(0.5, 1) = 1.
        minScale = Math.max(side / dw, side / dh);
        matrix.reset();
        matrix.postScale(minScale, minScale);
        matrix.postTranslate((getWidth() - dw * minScale) / 2f, (getHeight() - dh * minScale) / 2f);
        imageView.setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only uniform scales and translations go into the matrix, so its x scale is the picture's
        // scale.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the picture over the whole hole, then shows it.
     */
    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float side = getWidth() - 2 * horizontalPadding;
        float holeLeft = horizontalPadding;
        float holeTop = (getHeight() - side) / 2f;
        float dx = 0;
        float dy = 0;
        // The scale never drops below minScale, so the picture is at least as large as the hole
        // and at most one edge per axis needs pulling in.
        if (rect.left > holeLeft) {
            dx = holeLeft - rect.left;
        } else if (rect.right < holeLeft + side) {
            dx = holeLeft + side - rect.right;
        }
        if (rect.top > holeTop) {
            dy = holeTop - rect.top;
        } else if (rect.bottom < holeTop + side) {
            dy = holeTop + side - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
        modified = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // The focus of all fingers moves the picture.
        float x = 0;
        float y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // When a finger is added or lifted the centre jumps, so the reference point is reset
        // instead of moving the picture.
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
        }
        lastPointerCount = pointerCount;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                applyMatrix();
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so the first event of the next gesture resets the reference point.
                lastPointerCount = 0;
                break;
            default:
                break;
        }
        // Taking every event lets the view receive the rest of the gesture after the down.
        return true;
    }
}
