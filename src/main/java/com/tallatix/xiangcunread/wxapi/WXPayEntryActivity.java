/*
 * Receives WeChat payment results and reports them to the app. onCreate and onNewIntent hand the
 * incoming intent to the WeChat API object, which calls back into onResp. onResp reads the
 * callback and its failure and success parameters from the shared pay info and calls back with one
 * of them according to the error code. It then clears the pay info and finishes the activity.
 */
package com.tallatix.xiangcunread.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.ActivityUtils;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.xiangcunread.AppConstants;
import com.tallatix.xiangcunread.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate, so onNewIntent depends on onCreate having run first.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                && ActivityUtils.isTranslucentOrFloating(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, AppConstants.WX_APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this newer intent rather than the one
		// that started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// The pay info and its result are read for every response, before the type check, so both
		// must be non-null whenever a response arrives.
		Object[] objects = new Object[3];
		objects[0] = ApplicationData.instance.getPayInfo().getCallBack();
		objects[1] = ApplicationData.instance.getPayInfo().getResult().getFailureParam();
		objects[2] = ApplicationData.instance.getPayInfo().getResult().getSuccessParam();

		// payment response
		if (resp.getType() == 5) {

			switch (resp.errCode) {
				case 0:
					if (objects[0] != null) {
						// A null success parameter is not equal to the empty string, so the
						// callback still runs and receives null.
						if (!"".equals(objects[2])) {
							EventBus.getDefault().post("event_update_refresh_pensoncenter");
							((CallBackInterface) objects[0]).callBack(objects[2]);
                            if (ApplicationData.instance.getMainActivity() != null)
                                ApplicationData.instance.getMainActivity().refreshAllPages();
                        }
                    }

                    break;
                case -2:
                    AppUtils.showResToast(R.string.pay_user_cancel, true);
                    if (objects[0] != null) {
                        if (!"".equals(objects[1])) {
                            ((CallBackInterface) objects[0]).callBack(objects[1]);
                        }
                    }
                    break;
                default:
                    AppUtils.showResToast(R.string.pay_failed, true);
                    if (objects[0] != null) {
                        if (!"".equals(objects[1])) {
                            ((CallBackInterface) objects[0]).callBack(objects[1]);
                        }
                    }
                    break;

            }
            // Runs after any of the three branches; responses of other types leave the pay info in
            // place and the activity open.
            ApplicationData.instance.getPayInfo().clear();
            finish();
        }
    }

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}
