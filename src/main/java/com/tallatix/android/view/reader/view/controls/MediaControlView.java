package com.tallatix.android.view.reader.view.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Shows a picture of a page block over the whole reader, growing out of the block's place on the
 * page. A tap closes it and tells the DismissListener.
 */
public class MediaControlView extends FrameLayout {

    public interface DismissListener {
        void onDismiss();
    }

    private static final int DURATION = 250;

    private DismissListener dismissListener;
    private Bitmap bitmap;

    /**
     * Builds the view and shows it at once.
     *
     * @param zipPath  archive holding the picture
     * @param zipEntry the picture's entry in the archive
     */
    public MediaControlView(Activity activity, String zipPath, String zipEntry, float left, float top, float width,
                            float height) {
        super(activity);
        setBackgroundColor(0xE6000000);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bitmap = decode(zipPath, zipEntry);
        image.setImageBitmap(bitmap);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int rootWidth = Math.max(root.getWidth(), 1);
        int rootHeight = Math.max(root.getHeight(), 1);
        ScaleAnimation grow = new ScaleAnimation(Math.max(width / rootWidth, 0.01f), 1f,
                Math.max(height / rootHeight, 0.01f), 1f,
                left + width / 2, top + height / 2);
        grow.setDuration(DURATION);
        startAnimation(grow);
    }

    private static Bitmap decode(String zipPath, String zipEntry) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            InputStream in = zip.getInputStream(zip.getEntry(zipEntry));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
