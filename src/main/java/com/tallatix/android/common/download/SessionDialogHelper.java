/*
 * Holds two helpers for session-bound network work: one builds a Retrofit instance, and the other
 * tells the user a login is needed.
 */
package com.tallatix.android.common.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.view.dialog.MessageDialog;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.xiangcunread.R;

import retrofit2.Retrofit;

public class SessionDialogHelper
{

	/**
	 * Builds a new Retrofit on each call, with Gson conversion, the app's base address and an
	 * OkHttp client that HttpClientHelper configures for the given bean.
	 */
	public Retrofit buildRequest(BaseBeen baseBeen)
	{
		return new Retrofit.Builder()
				.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
				.baseUrl(AppUtils.getHttpAddress())
				.client(HttpClientHelper.newBuilder(baseBeen).build())
				.build();
	}

	public void showLoginRequiredDialog(final Activity activity)
	{
		final MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(R.string.connect_message);
		dialog.setMessage(R.string.no_session);
		dialog.setPositiveButton("去登录", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismisses the dialog first, then opens LoginActivity from the given activity.
				dialog.cancel();
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Back cancels the dialog and returns true to consume the key; other keys return
				// false so normal handling continues.
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dialogInterface.cancel();
						return true;
					default:
						return false;
				}
			}
		});
		dialog.show();
	}
}
