/* Stand-in for the Weibo share SDK's IWeiboShareAPI: hands the share result that the Weibo app returns in an intent to the Response (plain stand-in, see README) */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
