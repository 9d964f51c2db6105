/* Stand-in for xUtils 2's ResponseInfo: the answer's text, status and headers (replacement, see README) */
package com.lidroid.xutils.http;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

public class ResponseInfo<T> {

	public final T result;
	public final int statusCode;
	public final String reasonPhrase;
	private final Header[] headers;

	public ResponseInfo(T result, int statusCode, String reasonPhrase, Header[] headers) {
		this.result = result;
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.headers = headers;
	}

	/** The headers with this name (case-insensitive), in the order the server sent them. */
	public Header[] getHeaders(String name) {
		List<Header> found = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				found.add(header);
			}
		}
		return found.toArray(new Header[found.size()]);
	}

	public Header getFirstHeader(String name) {
		Header[] found = getHeaders(name);
		return found.length > 0 ? found[0] : null;
	}
}
