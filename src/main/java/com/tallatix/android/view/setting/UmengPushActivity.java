/*
 * Umeng notification-click activity: when the push SDK hands over a message, the JSON "body" extra
 * is parsed, the nested body's "custom" string becomes the action of an intent for
 * LoadingActivity, and this activity finishes. If parsing fails, the action stays null and
 * LoadingActivity is still started.
 */
package com.tallatix.android.view.setting;

import android.content.Intent;
import android.os.Bundle;

import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.view.LoadingActivity;
import com.tallatix.xiangcunread.R;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 友盟推送动作接管Activity 
 *
 */
public class UmengPushActivity extends UmengNotifyClickActivity{
	private static String logTag = "UmengPushActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_umeng_push);
	}
	@Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
		String body = intent.getStringExtra("body");
		Logger.debug(logTag, body);
		String action = null;
		try {
			JSONObject bodyJson = new JSONObject(body);
			JSONObject custom = bodyJson.getJSONObject("body");
			// Expects JSON of the form {"body":{"custom":"..."}}; a missing key throws
			// JSONException and leaves action null.
			action = custom.getString("custom");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.debug(logTag, action);
		Intent loading = new Intent(UmengPushActivity.this,LoadingActivity.class);
		loading.setAction(action);
		// Started in a new task because this activity finishes straight after launching it.
		loading.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(loading);
		finish();
	}
}
