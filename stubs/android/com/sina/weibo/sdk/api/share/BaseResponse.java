/* Stand-in for the Weibo share SDK's BaseResponse: the result code and message of a share (plain stand-in, see README) */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
