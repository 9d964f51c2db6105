/* Stand-in for the Weibo share SDK's WeiboShareSDK: its API reads the result from the intent extras "_weibo_resp_errcode" and "_weibo_resp_errstr" (plain stand-in, see README) */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	public static final String EXTRA_ERRSTR = "_weibo_resp_errstr";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				if (intent == null || response == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
				resp.errMsg = intent.getStringExtra(EXTRA_ERRSTR);
				response.onResponse(resp);
				return true;
			}
		};
	}
}
