/*
 * Guesses whether the system draws notifications on a dark background. It builds a throwaway
 * notification titled DUMMY_TITLE, inflates its standard layout and reads the title text colour. A
 * title colour far from black is taken to mean a dark background, and DownloadNotification uses
 * the answer to pick its dark or light layouts.
 */
package com.tallatix.android.common.download;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NotificationColorHelper
{
	private static String DUMMY_TITLE = "DUMMY_TITLE";

	/**
	 * 判断黑暗背景
	 */
	public static boolean isDarkBackground(Context context)
	{
		// Any failure while building, inflating or reading the layout falls back to false, which
		// selects the light layouts.
		try
		{
			return !isColorSimilar(Color.BLACK, getTitleTextColor(context));
		} catch (Exception e)
		{
			return false;
		}
	}

	private static int getTitleTextColor(Context context)
	{
		// try to get color via hack
		int titleTextColor;
		titleTextColor = detectTitleTextColor(context);
		return titleTextColor;
	}

	private static int titleTextColor;

	/**
	 * 计算标题文字颜色
	 */
	private static int detectTitleTextColor(Context context)
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(DUMMY_TITLE);
		Notification n = builder.build();

		final ViewGroup view = (ViewGroup) n.contentView.apply(context, new FrameLayout(context));
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);

		// When no view has the standard title id, the tree is searched for the TextView showing
		// DUMMY_TITLE. The colour goes into the static field because the anonymous visitor cannot
		// assign a local. If no view matches, the value from an earlier call, or 0, is returned.
		if (titleView == null)
		{
			// find by trial
			traverseViews(view, new ViewVisitor()
			{
				@Override
				public void visit(View v)
				{
					if (v instanceof TextView)
					{
						TextView tv = (TextView) v;

						if (DUMMY_TITLE.equals(tv.getText().toString()))
						{
							titleTextColor = tv.getCurrentTextColor();
						}
					}
				}
			});
		} else
		{
			return titleView.getCurrentTextColor();
		}
		return titleTextColor;
	}

	private interface ViewVisitor
	{
		void visit(View v);
	}


	private static void traverseViews(View v, ViewVisitor vv)
	{
		if (v == null || vv == null)
		{
			return;
		}

		vv.visit(v);

		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();

			for (int i = 0; i < count; i++)
				traverseViews(vg.getChildAt(i), vv);
		}
	}

	private static final double COLOR_DISTANCE_THRESHOLD = 180;

	/**
	 * 校验颜色区别
	 */
	private static boolean isColorSimilar(int color1, int color2)
	{
		// Alpha is forced to opaque so only RGB counts. The distance is Euclidean in RGB: black
		// against white gives about 441.7 and against mid grey 128 about 221.7, both above 180, so
		// neither counts as similar.
		color1 |= 0xFF000000;
		color2 |= 0xFF000000;

		int dr = Color.red(color1) - Color.red(color2);
		int dg = Color.green(color1) - Color.green(color2);
		int db = Color.blue(color1) - Color.blue(color2);

		double distance = Math.sqrt(dr * dr + dg * dg + db * db);

		return distance < COLOR_DISTANCE_THRESHOLD;
	}
}
