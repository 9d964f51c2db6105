/*
 * Holds in-app debug helpers. test() returns at once unless allowTest is set. calArea keeps a
 * running minimum and maximum of the ground area spanned by a box and prints both on each call.
 */
package com.alrelia.todaychina.util;

import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.utils.DistanceUtil;

/**
 * App内内部测测试功能
 */
public class AppTest {
    private static boolean allowTest = false;
    /**
     * Starts high so the first measured area always replaces it.
     */
    private static double minArea = Integer.MAX_VALUE;
    private static double maxArea = 0D;
    public static void test(){
        if(!allowTest) return;
        AppTest test = new AppTest();
    }

    /**
     * dimx and dimy are spans centred on the point; the longitude distance is measured at the
     * centre latitude.
     */
    public static void calArea (GeoPoint center, double dimx, double dimy) {
        double latDist = DistanceUtil.getLatDistance(
                center.getLatitude() - dimy / 2, center.getLatitude() + dimy / 2);
        double lngDist = DistanceUtil.getLngDistance(
                center.getLongitude() - dimx / 2, center.getLongitude() + dimx / 2, center.getLatitude());
        double area = latDist * lngDist;
        if(area < minArea) minArea = area;
        if(area > maxArea) maxArea = area;
        // Writes the running extremes to standard output after each call.
        System.out.println("minArea:" + minArea + "  maxArea:" + maxArea);
    }

}
