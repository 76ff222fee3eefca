/*
 * Paints a reader page's advert straight onto the page canvas by copying the look of the views
 * inside the activity's screen advert view. For each part it reads the view's window position and
 * size, turns its drawable or text into a bitmap or a text draw, and paints that at the same spot.
 * drawAdvert chooses one of three results: one scaled image, a fixed-size banner, or a full layout
 * of background, button, description, label, title, image and logo. The scroll flags and
 * lastOffsetY are shared state that shift every computed y by the status bar height; the flags are
 * cleared after a full layout draw and on pages without an advert.
 */
package com.tallatix.android.view.reader.advert;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.component.ad.sdk.model.TDReaderScreenWrapper;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

/**
 * 功能：绘制广告
 */
public class AdvertBlock extends PageBlock {

	/**
	 * Renderer contentTop stored by the last drawAdvert call on an advert page. Below API 21,
	 * drawAdvertBackground compares the layout's y against it to tell the scroll direction.
	 */
	private float lastOffsetY = -1;

	/**
	 * When one of these is set, getLocationOnScreen moves every y up (scrollingUp) or down
	 * (scrollingDown) by the status bar height. Every assignment sets both flags together, so at
	 * most one is true.
	 */
	private boolean scrollingUp = false;
	private boolean scrollingDown = false;

	/**
	 * Synchronized because it writes the scroll flags and lastOffsetY, which every position lookup
	 * reads. Any exception that escapes the steps below is logged and passed to
	 * drawFallbackAdvert, which may paint a banner over whatever was already drawn.
	 */
	public synchronized void drawAdvert(final Canvas canvas, final Paint paint, final Paint paint1, 
			final BookActivity bookActivity, final ChapterPage2 chapterPage) {
		try {
			// Only pages that carry an advert and have pageIndex above 1 are drawn. Any other
			// page clears the scroll flags and returns.
			if (chapterPage.isAdvertPage() && chapterPage.pageIndex > 1) {
				lastOffsetY = bookActivity.getRenderer().contentTop;
			} else {
				scrollingUp = false;
				scrollingDown = false;
				return;
			}
			boolean isAdvertLoading = true;
			try {
				// True when this page is the session's current page, compared as chapterId plus
				// pageIndex. If the lookup throws, it stays true.
				isAdvertLoading = (chapterPage.getChapterId() +
						chapterPage.pageIndex).equals(bookActivity.getReaderSession().getCurrentPage().getChapterId() +
								bookActivity.getReaderSession().getCurrentPage().pageIndex);
			} catch (Exception e) {

			}
			TDReaderScreenWrapper wrapper = bookActivity.getScreenAdvertView().renderAdvert(chapterPage.getChapterId(),
					String.valueOf(chapterPage.pageIndex), false, isAdvertLoading);
            // Image-only and default adverts are a single picture. It is stretched to fill
            // advert_layout when that view has a width above 0; otherwise it is drawn as the
            // fixed-size banner at contentTop.
            if (wrapper.isOnlyImgStyle() || wrapper.isDefaultAdvert()) {
				final View empty = bookActivity.getScreenAdvertView().findViewById(R.id.advert_layout);
				if (empty.getWidth() > 0) {
					drawScaledDrawable(canvas, paint, bookActivity, empty, wrapper.glideDrawable);
					if (bookActivity.getSettingInfo().isNightMode())
						drawShadow(canvas, paint1, empty, bookActivity);
				} else {
					drawErrorBanner(canvas, paint, wrapper.glideDrawable, bookActivity);
				}
				return;
			}

			// drawAdvertBackground returns true only when advert_layout has zero height, so no
			// position can be taken from it and the banner is drawn instead.
			if (drawAdvertBackground(canvas, paint1, bookActivity)) {
				drawErrorBanner(canvas, paint, wrapper.glideDrawable, bookActivity);
				return;
			}

			TextView description = (TextView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_desc);
			final TextView ad = (TextView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_word);
			TextView title = (TextView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_title);
			final TextView creative = (TextView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_creative);

			final Resources res = bookActivity.getResources();
			final int descTextColor;
			final int titleTextColor;
			int creativeTextColor;
			final int adTextColor;
			final int adViewBg;
			final int creativeButtonBg;
			// Resource ids are chosen here, not colours; each id is resolved through Resources
			// where it is used.
			if (bookActivity.getSettingInfo().isNightMode()) {
				adTextColor = R.color.advert_night_ad;
				adViewBg = R.drawable.shape_advert_night_shadow;
				descTextColor = R.color.advert_night_desc;
				titleTextColor = R.color.advert_night_title;
				creativeButtonBg = R.drawable.orange_radius_night_button;
				creativeTextColor = R.color.advert_night_creative;
			} else {
				adTextColor = R.color.white;
				adViewBg = R.drawable.shape_advert_shadow;
				descTextColor = R.color.comm_text_h2_color;
				titleTextColor = R.color.comm_text_h1_color;
				creativeButtonBg = R.drawable.orange_radius_button;
				creativeTextColor = R.color.white;
			}
			// If applying the colours throws, the same settings are retried later through
			// View.post, which queues them on the view's message queue. Drawing carries on
			// meanwhile with whatever colours the views already have.
			try {
				ad.setBackground(bookActivity.getResources().getDrawable(adViewBg));
				ad.setTextColor(res.getColor(adTextColor));
				description.setTextColor(res.getColor(descTextColor));
				title.setTextColor(res.getColor(titleTextColor));
			} catch (Exception e) {
				final TextView finalTitle = title;
				final TextView finalDescription = description;
				ad.post(() -> applyAdvertColors(ad, bookActivity,
						adViewBg, finalDescription, res,
						descTextColor, adTextColor,
						finalTitle, titleTextColor));
			}
			// The button is drawn only when its view exists and the wrapper gives it text. It is
			// painted twice: drawTextBackground uses the view's text and colour from before the
			// updates below, then drawTextWithBackground paints the background, new text and new
			// colour on top.
			if (creative != null &&
					!TextUtils.isEmpty(wrapper.getCreativeText())) {
				final Drawable creativeBg = res.getDrawable(creativeButtonBg);
				try {
					creative.setBackground(creativeBg);
					drawTextBackground(canvas, paint, bookActivity, creative);
					// Text and colour are set only when they differ, so an unchanged view is left
					// as it is.
					if (!creative.getText().equals(wrapper.getCreativeText())) {
						creative.setText(wrapper.getCreativeText());
					}
					if (creative.getCurrentTextColor() !=
							res.getColor(creativeTextColor)) {
						creative.setTextColor(res.getColor(creativeTextColor));
					}
					drawTextWithBackground(canvas, paint, bookActivity, creative, creativeBg);
				} catch (Exception e) {
					final int finalCreativeTextColor = creativeTextColor;
					final Resources finalRes = res;
					final TextView finalCreative = creative;
					final Drawable finalCreativeBg = creativeBg;
					final TDReaderScreenWrapper finalWrapper = wrapper;
					creative.post(() -> drawCreative(finalCreative, finalCreativeBg, canvas, paint,
							bookActivity, finalWrapper,
							finalRes, finalCreativeTextColor));
				}
			}
			// The description comes from the wrapper; the view's current text is used only when
			// the wrapper is null.
			String descStr = wrapper != null ? wrapper.getDescription() : description.getText().toString();
			drawEllipsizedText(canvas, bookActivity, description, descStr, descTextColor);

			// The ad label is drawn here and again after the image and logo, so the second pass
			// lands above anything painted over it in between.
			try {
				drawTextBackground(canvas, paint, bookActivity, ad);
			} catch (Exception e) {
				ad.post(()-> drawTextView(canvas, paint, bookActivity, ad));
			}
			String titleStr = wrapper != null ? wrapper.getTitle() : title.getText().toString();
			drawEllipsizedText(canvas, bookActivity, title, titleStr, titleTextColor);

			// The wrapper's drawable is rendered at advert_img's size and drawn at its position.
			final ImageView img = (ImageView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_img);
			try {
				drawDrawableInView(canvas, paint, bookActivity, img, wrapper != null ?
						wrapper.glideDrawable : img.getDrawable());
			} catch (Exception e) {
				final ImageView finalImg = img;
				final TDReaderScreenWrapper finalWrapper = wrapper;
				img.post(() -> drawAdvertImage(canvas, paint, bookActivity, finalImg, finalWrapper));
			}

			ImageView logo = null;
			// Only adverts that are not own adverts get a logo; findLogoView picks which logo view
			// to copy.
			if (!wrapper.isOwnAdvert()) {
				logo = findLogoView(wrapper, bookActivity);
				try {
					drawDrawableInView(canvas, paint, bookActivity, logo, logo.getDrawable());
				} catch (Exception e) {
					final ImageView finalLogo = logo;
					logo.post(() -> drawImageView(canvas, paint, bookActivity, finalLogo));
				}
			}
			try {
				drawTextBackground(canvas, paint, bookActivity, ad);
			} catch (Exception e) {
				ad.post(() -> drawTextLayer(canvas, paint, bookActivity, ad));
			}
			// In night mode, a translucent overlay is laid over the image area as the last step.
			if (bookActivity.getSettingInfo().isNightMode()) {
				drawShadow(canvas, paint1, img, bookActivity);
			}
			// Clearing the flags here lets the next page start without a status bar shift.
			scrollingUp = false;
			scrollingDown = false;
		} catch (Exception e) {
			Logger.e("BookView draw advert fail, the msg is: " + e.getMessage());
			drawFallbackAdvert(bookActivity, chapterPage, canvas, paint, paint1);
		}
	}

	/**
	 * Retry that View.post queues when setting the label background or text colours throws. A
	 * second failure is swallowed and the views keep their previous look.
	 */
	private static void applyAdvertColors(TextView ad, BookActivity bookActivity, int adViewBg,
										  TextView description, Resources res, int descTextColor,
										  int adTextColor, TextView title, int titleTextColor) {
		try {
			ad.setBackground(bookActivity.getResources().getDrawable(adViewBg));
			description.setTextColor(res.getColor(descTextColor));
			ad.setTextColor(res.getColor(adTextColor));
			title.setTextColor(res.getColor(titleTextColor));
		} catch (Exception e1) {
		}
	}

	/**
	 * Posted retry of the button draw. It paints onto the canvas captured at the first attempt and
	 * ignores any failure.
	 */
	private void drawCreative(TextView creative, Drawable creativeBg, Canvas canvas, Paint paint,
							  BookActivity bookActivity, TDReaderScreenWrapper wrapper, Resources res,
							  int creativeTextColor) {
		try {
			creative.setBackground(creativeBg);
			drawTextBackground(canvas, paint, bookActivity, creative);
			if (!creative.getText().equals(wrapper.getCreativeText())) {
				creative.setText(wrapper.getCreativeText());
			}
			if (creative.getCurrentTextColor() !=
					res.getColor(creativeTextColor)) {
				creative.setTextColor(res.getColor(creativeTextColor));
			}
			drawTextWithBackground(canvas, paint, bookActivity, creative, creativeBg);
		} catch (Exception e) { }
	}

	/**
	 * Posted retry of the first ad label pass; like the other posted retries below, it swallows
	 * its exception.
	 */
	private void drawTextView(Canvas canvas, Paint paint, BookActivity bookActivity, TextView ad) {
		try {
			drawTextBackground(canvas, paint, bookActivity, ad);
		} catch (Exception e) { }
	}

	/**
	 * Posted retry of the advert image draw; it uses the wrapper's drawable when there is a
	 * wrapper, otherwise the image view's own drawable.
	 */
	private void drawAdvertImage(Canvas canvas, Paint paint, BookActivity bookActivity, ImageView img, TDReaderScreenWrapper wrapper) {
		try {
			drawDrawableInView(canvas, paint, bookActivity, img, wrapper != null ?
					wrapper.glideDrawable : img.getDrawable());
		} catch (Exception e) {

		}
	}

	/**
	 * Posted retry of the logo draw, using the logo view's own drawable.
	 */
	private void drawImageView(Canvas canvas, Paint paint, BookActivity bookActivity, ImageView img) {
		try {
			drawDrawableInView(canvas, paint, bookActivity, img, img.getDrawable());
		} catch (Exception e) { }
	}

	/**
	 * Posted retry of the second ad label pass.
	 */
	private void drawTextLayer(Canvas canvas, Paint paint, BookActivity bookActivity, TextView ad) {
		try {
			drawTextBackground(canvas, paint, bookActivity, ad);
		} catch (Exception e) { }
	}

	/**
	 * Recovery path after drawAdvert fails. It fetches the local wrapper for the same page and
	 * draws the fixed-size banner only for an own or default advert; in any other case it draws
	 * nothing. Errors are printed, not rethrown.
	 */
	private void drawFallbackAdvert(BookActivity bookActivity, ChapterPage2 chapterPage, Canvas canvas, Paint paint, Paint shadowPaint) {
		try {
            TDReaderScreenWrapper wrapper = bookActivity.getScreenAdvertView().getLocalAdTypeWrapper(chapterPage.getChapterId(),
                    String.valueOf(chapterPage.pageIndex));
            View empty = bookActivity.getScreenAdvertView().findViewById(R.id.advert_layout);
            if (wrapper.isOwnAdvert() || wrapper.isDefaultAdvert()) {
                drawErrorBanner(canvas, paint, wrapper.glideDrawable, bookActivity);
                if (bookActivity.getSettingInfo().isNightMode()) {
                    drawShadow(canvas, shadowPaint, empty, bookActivity);
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks advert_logo_csj when the wrapper reports isCsjAdvert, otherwise advert_logo_gdt.
	 */
	private ImageView findLogoView(TDReaderScreenWrapper wrapper, BookActivity bookActivity) {
		return wrapper.isCsjAdvert() ? (ImageView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_logo_csj) :
				(ImageView) bookActivity.getScreenAdvertView().findViewById(R.id.advert_logo_gdt);
	}

	/**
	 * Also prepares the paint: night mode uses text_def, day mode uses white at alpha 102 of 255,
	 * about 40% opaque.
	 */
	private boolean drawAdvertBackground(Canvas canvas, Paint paint, BookActivity bookActivity) {
		paint.setTextAlign(Paint.Align.LEFT);
		if (bookActivity.getSettingInfo().isNightMode()) {
			paint.setColor(bookActivity.getResources().getColor(R.color.text_def));
		} else {
			paint.setColor(Color.WHITE);
			paint.setAlpha(102);
		}
		View empty = bookActivity.getScreenAdvertView().findViewById(R.id.advert_layout);
		if (empty.getHeight() == 0) {
			return true;
		}
		int[] startPosition = getLocationOnScreen(empty, bookActivity);
		// Below API 21 the scroll direction is taken by comparing the layout's y with lastOffsetY:
		// a larger y sets scrollingUp, a smaller one sets scrollingDown. The position is then read
		// again so the new status bar shift applies; for example, y 300 against 250 with a 60 px
		// status bar gives 240.
		if (!AppUtils.isApiAtLeast21()) {
			if (startPosition[1] > lastOffsetY) {
				scrollingUp = true;
				scrollingDown = false;
				startPosition = getLocationOnScreen(empty, bookActivity);
			} else if (startPosition[1] < lastOffsetY) {
				scrollingUp = false;
				scrollingDown = true;
				startPosition = getLocationOnScreen(empty, bookActivity);
			} else {
				scrollingUp = false;
				scrollingDown = false;
			}
		}
		int screenWidth = bookActivity.getScreenAdvertView().getWidth();
		int screenHeight = bookActivity.getScreenAdvertView().getHeight();
		// The rectangle is inset by the layout's x on both sides: with x 40 and a screen advert
		// view 1080 wide, it spans 40 to 1040. Its bottom is y plus the full height of the advert
		// view.
		int left = startPosition[0];
		int right = screenWidth - startPosition[0];
		int top = startPosition[1];
		int bottom = screenHeight + startPosition[1];
		if (empty.getHeight() == 0) {
			left = AppUtils.dpToPx(20.0F);
			right = AppUtils.getScreenWidth() - AppUtils.dpToPx(20.0F);
		}
		canvas.drawRoundRect(new RectF(left, top, right, bottom), 17f, 17f, paint);
		return false;
	}

	/**
	 * Sets the colour on the caller's paint, and that colour stays on the paint after this call
	 * returns.
	 */
	private void drawShadow(Canvas canvas, Paint paint, View view, BookActivity bookActivity) {
		paint.setColor(0x8C130E04);
		int[] startPosition = getLocationOnScreen(view, bookActivity);
		canvas.drawRect(startPosition[0], startPosition[1], startPosition[0] + view.getWidth(),
				startPosition[1] + view.getHeight(),
				paint);
	}

	/**
	 * Draws one line, cut with an ellipsis to fit the view width, using the view's own TextPaint;
	 * that paint's flags are replaced with anti-alias only and its colour is changed in place. The
	 * StaticLayout serves only to give a height for centring the baseline: with height 40 and font
	 * metrics top -30, bottom 8, the baseline is y + 20 - (-22)/2 = y + 31. drawAdvert ignores the
	 * returned string.
	 */
	private String drawEllipsizedText(Canvas canvas, BookActivity bookActivity, TextView empty, String text,
			int descTextColor) {
		TextPaint tp = empty.getPaint();
		tp.setFlags(Paint.ANTI_ALIAS_FLAG);
		int[] startPosition = getLocationOnScreen(empty, bookActivity);
		tp.setColor(bookActivity.getResources().getColor(descTextColor));
		int availableWidth = empty.getWidth();
		String ellipsizedText = TextUtils.ellipsize(text, tp, availableWidth, TextUtils.TruncateAt.END).toString();
		StaticLayout descriptionStaticText = new StaticLayout(ellipsizedText, tp, availableWidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
		Paint.FontMetricsInt fontMetrics = tp.getFontMetricsInt();
		canvas.drawText(ellipsizedText,
				startPosition[0],
				startPosition[1] + (descriptionStaticText.getHeight() / 2 - (fontMetrics.top + fontMetrics.bottom) / 2),
				tp);
		return ellipsizedText;
	}

	/**
	 * Stretches the drawable to exactly the view's size without keeping its aspect ratio: a
	 * 600x300 bitmap in a 1000x400 view is scaled by 1.67 across and 1.33 down.
	 */
	private void drawScaledDrawable(Canvas canvas, Paint paint, BookActivity bookActivity, View view, Drawable drawable) {
		Logger.log("Advert block draw img.");
		Bitmap bitmap = AppUtils.drawableToBitmap(drawable);

		int[] startPosition = getLocationOnScreen(view, bookActivity);

		Matrix matrix = new Matrix();
		float scaleX = (float)view.getWidth();
		float scaleY = (float)view.getHeight();
		matrix.postScale(scaleX / bitmap.getWidth(), scaleY / bitmap.getHeight());

		Bitmap newb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

		canvas.drawBitmap(newb, startPosition[0], startPosition[1], paint);
	}

	/**
	 * Draws the drawable 20 dp from the left at contentTop, stretched to the screen width minus 40
	 * dp (20 dp each side) and 224 dp high, without using any view's layout.
	 */
	private void drawErrorBanner(Canvas canvas, Paint paint, Drawable drawable, BookActivity bookActivity) {
		Logger.log("Advert block draw img error.");
		Bitmap bitmap = AppUtils.drawableToBitmap(drawable);
		int[] startPosition = new int[]{
				AppUtils.dpToPx(20.0F),
				(int) bookActivity.getRenderer().contentTop
		};
		Matrix matrix = new Matrix();
		float scaleX = (float) (AppUtils.getScreenWidth() - AppUtils.dpToPx(40.0F));
		float scaleY = AppUtils.dpToPx(224.0F);
		matrix.postScale(scaleX / bitmap.getWidth(), scaleY / bitmap.getHeight());

		Bitmap newb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

		canvas.drawBitmap(newb, startPosition[0], startPosition[1], paint);
	}

	/**
	 * Renders the drawable at the view's own width and height and places it at the view's window
	 * position.
	 */
	private void drawDrawableInView(Canvas canvas, Paint paint, BookActivity bookActivity, View view, Drawable drawable) {
		Bitmap bitmap = AppUtils.drawableToBitmap(drawable, view.getWidth(), view.getHeight());
		int[] startPosition = getLocationOnScreen(view, bookActivity);
		canvas.drawBitmap(bitmap, startPosition[0], startPosition[1], paint);
	}

	/**
	 * Paints a TextView's background drawable at the view's size and position, then its text on
	 * top through drawEllipsizedTitle. Callers catch any exception it throws and post a retry.
	 */
	private void drawTextBackground(Canvas canvas, Paint paint, BookActivity bookActivity, TextView view) throws Exception {
		Bitmap bitmap = AppUtils.drawableToBitmap(view.getBackground(), view.getWidth(), view.getHeight());
		int[] startPosition = getLocationOnScreen(view, bookActivity);
		canvas.drawBitmap(bitmap, startPosition[0], startPosition[1], paint);
		drawEllipsizedTitle(canvas, bookActivity, view);
	}

	/**
	 * Same as drawTextBackground, except the background drawable is passed in explicitly.
	 */
	private void drawTextWithBackground(Canvas canvas, Paint paint, BookActivity bookActivity, TextView view, Drawable drawable) {
		Bitmap bitmap = AppUtils.drawableToBitmap(drawable, view.getWidth(), view.getHeight());
		int[] startPosition = getLocationOnScreen(view, bookActivity);
		canvas.drawBitmap(bitmap, startPosition[0], startPosition[1], paint);
		drawEllipsizedTitle(canvas, bookActivity, view);
	}

	/**
	 * Centres the text across by treating each character as textSize wide: width 200, textSize 30
	 * and 4 characters give x + 100 - 60 = x + 40. Vertical centring uses the view height with the
	 * same font-metric formula as drawEllipsizedText, and the ellipsis limit is the view width
	 * less 10 px.
	 */
	private void drawEllipsizedTitle(Canvas canvas, BookActivity bookActivity, TextView title) {
		int[] startPosition = getLocationOnScreen(title, bookActivity);
		TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tp.setTextSize(title.getTextSize());
		tp.setColor(title.getCurrentTextColor());
		int availableWidth = title.getWidth() - 10;
		CharSequence titleText = TextUtils.ellipsize(title.getText().toString(), tp, availableWidth, TextUtils.TruncateAt.END);
		Paint.FontMetricsInt fontMetrics = tp.getFontMetricsInt();
		float count = titleText.toString().length();
		canvas.drawText(titleText.toString(), startPosition[0] + (title.getWidth() / 2 - title.getTextSize() * (count / 2)),
				startPosition[1] + (title.getHeight() / 2 - (fontMetrics.top + fontMetrics.bottom) / 2), tp);
	}

	/**
	 * Reads the window position, not the screen position. With the status bar setting on, the
	 * bar's height is taken off y only when y is greater than that height, so the result stays
	 * positive; each scroll flag then adds or removes one more bar height.
	 */
	private int[] getLocationOnScreen(View view, BookActivity bookActivity) {
		int[] res = new int[2];
		view.getLocationInWindow(res);
		if (bookActivity != null &&
				bookActivity.getSettings() != null &&
				bookActivity.getSettings().isStatebar() &&
				res[1] > AppUtils.getStatusBarHeight(bookActivity)) {
			res[1] -= AppUtils.getStatusBarHeight(bookActivity);
		}
		if (scrollingUp) {
			res[1] -= AppUtils.getStatusBarHeight(bookActivity);
		} else if (scrollingDown) {
			res[1] += AppUtils.getStatusBarHeight(bookActivity);
		}
		res[1] += 0;
		return res;
	}

	@Override
	public int getType() {
		return TYPE_ADVERT;
	}

	/**
	 * Empty; this block paints only through drawAdvert, handles no touches and reports no parent.
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {

	}

	@Override
	public void drawAt(Canvas canvas, Paint paint, float x, float y) {

	}

	@Override
	public boolean onTouch(MotionEvent event) {
		return false;
	}

	@Override
	public PageBlock getParentBlock() {
		return null;
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {

	}
}
