/*
 * Logs each WeChat SDK response's error code and text, posts a WEIXINLOGINCANCEL event on the
 * global event bus when the user cancelled, then passes every response to the base class.
 */
package com.bellatro.meets.wxapi;

import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.LogUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
	@Override
	public void onResp(BaseResp baseResp) {

		LogUtils.e("errCode:" + String.valueOf(baseResp.errCode));
		LogUtils.e("errStr:" + baseResp.errStr);
		if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {

			LogUtils.e("sned weixin cancel to Launchactivity");

			EventBusMode eventBusMode = new EventBusMode();
			eventBusMode.setType(EventBusMode.WEIXINLOGINCANCEL);
			EventBusManager.getInstance().getGlobalEventBus().post(eventBusMode);
		}
		// Runs for every response, cancelled or not, after any cancel event has been posted.
		super.onResp(baseResp);
	}

}
