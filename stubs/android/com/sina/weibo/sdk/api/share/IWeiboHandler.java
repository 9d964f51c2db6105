/* Stand-in for the Weibo share SDK's IWeiboHandler: Response is told the result of a share (plain stand-in, see README) */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
