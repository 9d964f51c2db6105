/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: the engine's built-in map sources (stand-in, see README) */
package com.alrelia.mapapi;

public enum MapType {
	ARCGIS_ONLINE_CHINA_OUTLINE,
	TIANDITU_YINXIANG,
	TIANDITU_ZHONGWENZHUJI
}
