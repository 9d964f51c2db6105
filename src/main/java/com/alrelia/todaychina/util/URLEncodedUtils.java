package com.alrelia.todaychina.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLEncodedUtils {

	/**
	 * The query of uri as name -> value, decoded with charset, e.g. "?x=116.4&y=39.9" gives
	 * {x=116.4, y=39.9}. A name without "=" gets "", a repeated name keeps its last value.
	 */
	public static Map<String, String> parse(URI uri, String charset) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The raw query keeps "%26" inside a value encoded until after the split on "&".
		String query = uri.getRawQuery();
		if (query == null || query.length() == 0) {
			return map;
		}
		try {
			for (String pair : query.split("&")) {
				// Skips empty pieces, e.g. the middle one of "a=1&&b=2".
				if (pair.length() == 0) {
					continue;
				}
				// Splits on the first "=", so "k=a=b" gives k -> "a=b".
				int eq = pair.indexOf('=');
				if (eq < 0) {
					map.put(URLDecoder.decode(pair, charset), "");
				} else {
					map.put(URLDecoder.decode(pair.substring(0, eq), charset),
							URLDecoder.decode(pair.substring(eq + 1), charset));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown charset stops parsing; the pairs read so far are still returned.
			e.printStackTrace();
		}
		return map;
	}
}
