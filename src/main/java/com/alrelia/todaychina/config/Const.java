/*
 * Holds app-wide constants: a keyStore name, share summary text, two build switches, a
 * phone-number pattern and server base URLs. Several request URLs join a base and a path whose
 * last parameter is left empty, so the caller appends the value.
 */
package com.alrelia.todaychina.config;

public interface Const {
    String keyStore = "todaychina";
    String share_qqzone_summary = "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。";


    boolean USE_TESTAPI = true;
    boolean RELEASE_VERSION = false;

    /**
     * Matches exactly eleven digits: an allowed three-digit prefix followed by eight more.
     */
    String REG_PHONE = "^((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

    String GEOSERVICE_HOST = "http://203.0.113.10:8084/mapsrv/services/rest/geoService/";
    String BEIJING_ = "http://api.satmap.example/v1/";//beijing server
    String SEARCH_AREA = GEOSERVICE_HOST + "searchAreaList?_type=json&key=&name=";
    String SEARCH_AREA_BYADMINID = BEIJING_ + "search_area_byadminid?adminid=";
    String TEST_HOST1 = "http://testapi.satmap.example:8088/v1/";
    String TEST_HOST2 = "http://10.0.82.148:8080/";
    String RELEASE_HOST = "http://192.168.101.51:8080/";

    String AQI_REQUEST_URL_PREFIX = "http://map.satmap.example/geo-monitor/realearth/wms?REQUEST=GetFeatureInfo&INFO_FORMAT=application/json&EXCEPTIONS=application/json&FEATURE_COUNT=1&Srs=EPSG:900913&WIDTH=256&HEIGHT=256&BBOX=";


}
