/*
 * Computes the reader's page geometry and text paints from a BookSettingInfo plus screen and
 * device metrics, and stores them in public fields that other reader code reads. The one- and
 * two-argument applySettings overloads pass a height into the synchronized three-argument version.
 * That version works out the status bar and page height, then the dp-based header, footer and
 * title gaps, then line spacing from the font size and line-space index. It then sets the
 * typeface, copies textPaint into the derived paints, and sizes the text area. Any exception
 * inside is caught and printed, so fields set before the throw keep their new values. loadChapter
 * asks the book view to lay out a chapter title.
 */
package com.tallatix.android.view.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.DeviceUtil2;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.BookSettingInfo;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

/**
 * 设置好控件参数
 * 
 */
public class PageLayoutConfig
{

	/**
	 * Supplies screen metrics, VIP and advert state, and the page container; every applySettings
	 * run dereferences it.
	 */
	private BookActivity activity;
	public int backgroundColor = 0;
	public float pageHeight;// 内容总高度
	public float contentWidth;// 内容总宽度
	public float lineSpacing = 0;// 行间距
	public float paragraphLineHeight = 0;//段落间距
	public float charSpacing = 0;// 字间距
	public float marginLeft;// 页面左边距
	public float marginRight;// 页面右边距
	public float pageWidth; // 页面宽度
	public float paddingLeft; // internal padding, left margin start from
	public float contentTop;// 内容顶部
	public float textAreaHeight;
	public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 主内容画笔
	public int lineHeight;
	public float remainingWidth; // 行尾每行可复用的空白
	public int linesPerPage = 0;
	public float spareSpace = 0;
	public int statusBarHeight = 0;
	public int topInset = 0;
	public int maxHeight = 0;// 用于限制屏幕高度
	public float pageGap = 0;

	public final float lineSpaceRatios[] = { 0.4f, 0.7f, 0.9f, 1.1f };
	public final float lineHeightRatios[] = { 2f, 2.5f, 3f, 3.5f };
	/**
	 * Only the -1 height passed by the one-argument overload keeps this true; any other value,
	 * including 0, clears it.
	 */
	public boolean useDefaultHeight = true;
	// screen density, set by BookActivity before applySettings
	public float density = 1;
	/**
	 * 57dp in VIP chapters, otherwise 0; it is subtracted from textAreaHeight.
	 */
	public int extraTopOffset = 0;

	public PageLayoutConfig(BookActivity activity) {
		super();
		this.activity = activity;
	}

	public void applySettings(BookSettingInfo bookSettingInfo)
	{
		applySettings(bookSettingInfo, -1, false);
	}

	public void applySettings(BookSettingInfo bookSettingInfo, int height)
	{
		applySettings(bookSettingInfo, height, false);
	}

	/**
	 * @param bookSettingInfo
	 * 注意：该方法作为初始化换行使用不要随意更改
	 */
	public synchronized void applySettings(BookSettingInfo bookSettingInfo, int setheight, boolean isReCalPageSize)
	{
		// The boolean flag passed by the overloads is not read anywhere in this method.
		useDefaultHeight = setheight == -1;
		try {

			if (bookSettingInfo.isStatebar()) {
				statusBarHeight = AppUtils.getStatusBarHeight(activity);
				topInset = 0;
			}
			else {
				// maxHeight is only refreshed on this branch, so a value from an earlier call
				// persists when the status bar is later shown.
				statusBarHeight = DeviceUtil2.shouldReserveStatusBar() ? AppUtils.getStatusBarHeight(activity) : 0;
				topInset = AppUtils.getNavigationBarHeight((Context) activity);
				maxHeight = AppUtils.getRealScreenHeight(activity);
			}
			backgroundColor = bookSettingInfo.getBgColor();
			pageWidth = AppUtils.getScreenWidth();
			// A positive explicit height is used as is and skips the status-bar zeroing and the
			// maxHeight clamp.
			if (setheight > 0) {
				pageHeight = setheight;
			}
			else {
				// statusBarHeight is kept only when both device checks allow it; otherwise it is
				// zeroed so nothing is subtracted from the screen height.
				if (((bookSettingInfo.isStatebar() && !DeviceUtil2.keepsStatusBarInFullScreen()) || !DeviceUtil2.isStatusBarOverlay())
												&& (bookSettingInfo.isStatebar() || !DeviceUtil2.hidesStatusBarSpace())) {
					if (bookSettingInfo.isStatebar() && DeviceUtil2.isStatusBarHidden(activity)) {
						statusBarHeight = 0;
					}
				}
				else {
					statusBarHeight = 0;
				}
				pageHeight = AppUtils.getScreenHeightFromContext((Context) activity) - statusBarHeight + topInset;//这里增加预留navigationBar高度  方便隐藏虚拟按键后重排版读取高度
				// Example: a screen height of 2000 with status 0 and inset 120 gives 2120; with
				// maxHeight 2100 the page height is clamped to 2100.
				if (maxHeight != 0 && pageHeight > maxHeight) {
					pageHeight = maxHeight;
				}
			}
			if (activity.isVipChapter()) {
				extraTopOffset = AppUtils.dpToPx(57.0F);//vip章节的时候。正文区域需要向下偏移
			}
			else {
				extraTopOffset = 0;
			}

			Logger.info("Book paint src height: " + pageHeight, new Object[0]);
			//任何屏幕尺寸按照原尺寸计算值定义
			marginTop = AppUtils.dpToPx(10.0F);
			footerGap = AppUtils.dpToPx(14.0F);

			tipHeight = AppUtils.dpToPx(120.0F);

			smallTextSize = AppUtils.dpToPx(11.0F);//顶部/底部字体尺寸
			// This is the full band for the small footer text: marginTop, then the small text
			// size, then footerGap.
			headerFooterHeight = marginTop+smallTextSize+footerGap;//底部文字实际预留整个高度

			titleTop = marginTop;//标题的上边距
			titleBottom = AppUtils.dpToPx(14.0F);//标题栏底部预留距离
			headerGap = smallTextSize;

			contentTopOffset = titleTop+smallTextSize+titleBottom;//内容顶部预留

			// The font size, in dp, becomes both the text size and one line's height in px.
			lineHeight = AppUtils.dpToPx((float) bookSettingInfo.getFontSize());
			// getLineSpace() indexes both ratio arrays, so it must be 0..3. Example: lineHeight
			// 48, index 1 gives (int)33.6 = 33.
			lineSpacing = (int) (lineHeight * lineSpaceRatios[bookSettingInfo.getLineSpace()]);//行间距
			// lineSpacing plus this equals about lineHeight × lineHeightRatio. Example: (int)(48 ×
			// 2.5 - 33) = 87.
			paragraphLineHeight = (int) (lineHeight * lineHeightRatios[bookSettingInfo.getLineSpace()] - lineSpacing);//段落间距
			marginLeft = AppUtils.dpToPx(22.0F);// 页面左边距
			marginRight = AppUtils.dpToPx(22.0F);// 页面右边距

			textPaint.setTextSize(lineHeight);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setColor(bookSettingInfo.getFontColor());

			//应用普通画笔
			separatorPaint = new Paint();
			separatorPaint.setColor(Color.parseColor("#42505050"));


			// Typeface
			// 根据字体配置文件,获取字体Type,设置字体
			if (TextUtils.equals(bookSettingInfo.getFontStyle(), "default")) {
				textPaint.setTypeface(Typeface.SANS_SERIF);

			}
			else {
				try {
					// The font is looked up as the font dir plus the style plus ".ttf"; on failure
					// the style reverts to "default" and is saved, but this call keeps the paint's
					// previous typeface.
					textPaint.setTypeface(Typeface.createFromFile(AppPaths.getFontDir()
													+ bookSettingInfo.getFontStyle() + ".ttf"));
				}
				catch (Exception e) {
					e.printStackTrace();
					bookSettingInfo.setFontStyle("default");
					PrefUtil.saveSettings(bookSettingInfo);
				}
			}

			// Example: 1080 px wide gives a gap of 108.
			pageGap = pageWidth * 0.1F;

			// The derived paints copy textPaint, so they must come after its size, colour and
			// typeface are set.
			coverPaint = new Paint(textPaint);
			coverPaint.setTextSize(AppUtils.dpToPx(30.0F));
			coverPaint.setTextAlign(Paint.Align.CENTER);
			coverPaint.setAntiAlias(true);
			coverPaint.setDither(true);
			coverPaint.setColor(bookSettingInfo.getFontColor());



			titlePaint = new Paint(textPaint);
			titlePaint.setTextSize((float) (textPaint.getTextSize() * 1.3));
			titlePaint.setFakeBoldText(true);

			headerPaint = new Paint(textPaint);
			headerPaint.setTextSize(smallTextSize);
			headerPaint.setColor(bookSettingInfo.getFontColor());
			if (bookSettingInfo.getTheme() == 4) {//目前只有牛皮纸设置上层标题颜色
				headerPaint.setColor(activity.getResources().getColor(R.color.book_brown_toptext_color));
			}
			// An alpha of 153 out of 255 draws at 60% opacity.
			headerPaint.setAlpha(153);

			footerPaint = new Paint(textPaint);
			footerPaint.setTextSize(smallTextSize);
			footerPaint.setColor(bookSettingInfo.getFontColor());
			footerPaint.setAlpha(153);

			paddingLeft = marginLeft;
			// Example: 1080 with 66 px margins gives 948.
			contentWidth = pageWidth - marginLeft - marginRight;

			// 计算每行最大占用的字数

			int maxLineWordsCount = (int) (contentWidth / lineHeight - (float) 1.0);

			//适应英文版本和特殊字符的宽度，让每行字符数相同
			charSpacing = (contentWidth - lineHeight * maxLineWordsCount) / (maxLineWordsCount-1);//字顾左   行满

			// Example: pageHeight 2000, titleTop 30, headerGap 33, titleBottom 42, marginTop 30,
			// smallTextSize 33, footerGap 42 and offset 0 give 2000 - 210 = 1790.
			textAreaHeight = pageHeight  - titleTop - headerGap - titleBottom - marginTop - smallTextSize-footerGap-extraTopOffset;

			contentTop = contentTopOffset;

            // In advert mode the page container's top margin follows contentTop, and the layout
            // params are rewritten only when the two differ.
            if(activity.isAdvertAndScreen()){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.getPageContainer().getLayoutParams();
                if (layoutParams.topMargin != contentTop) {
                    layoutParams.setMargins(0, (int) contentTop, 0, 0);
                    activity.getPageContainer().setLayoutParams(layoutParams);
                }
            }

			// 注意，行尾一般应该是这个形式，这里目的就是使得行尾有空白
			remainingWidth = contentWidth - lineHeight;
			//每页显示的字数
			linesPerPage = (int) ((textAreaHeight + lineSpacing) / (lineHeight + lineSpacing)) * (int) (contentWidth / lineHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadChapter(ChapterInfo chapterInfo)
	{
		try {
			// Null chapters and chapter numbers of 0 or below skip title layout.
			if (chapterInfo != null && chapterInfo.getChapterNum() > 0) {
				activity.getBookView().layoutChapterTitle(chapterInfo);
			}
		} catch (Exception e) {
			// Any exception during title layout leaves the book.
			activity.leaveBook();
		}
	}

	/**
	 * Only applySettings writes these fields; each paint stays null until a run gets past its
	 * creation.
	 */
	public int headerFooterHeight = 0;
	public Paint separatorPaint = null;
	public Paint titlePaint = null;

	public int marginTop = 0;// 顶部预留

	public int footerGap = 0;

	public int tipHeight = 0;

	public int smallTextSize = 0;//顶部/底部字体尺寸

	public Paint headerPaint = null;
	public Paint footerPaint = null;

	public Paint coverPaint = null;

	public int contentTopOffset = 0;//顶底预留所有高度
	public int titleTop = 0;
	public int titleBottom = 0;
	public int headerGap = 0;
}
