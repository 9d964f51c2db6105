package com.alrelia.todaychina.util;

import com.alrelia.mapapi.GeoPoint;

/**
 * Mercator projection and tile boundary box util
 */
public class MercatorUtil {
    private static final double Radius = 20037508.342787; //EARTH_CIRCUMFERENCE / 2
    private static final double OriginX = -Radius;
    private static final double OriginY = Radius;
    private GeoPoint geoPt;
    private int geoZoom;

    double[] Ratios;
    BBoxPos bBoxPos = new BBoxPos();

    public MercatorUtil() {
        Ratios = new double[18];
        for (int i = 0; i < Ratios.length; i++) {
            // Metres per pixel per level; index i is zoom level i+1, so Ratios[0] is half the
            // level-0 value.
            Ratios[i] = 156543.033928 / Math.pow(2, i+1 ) ;
        }
    }

    /**
     * get tile boundary box pos including map inner pos of a GeoPoint in a specified zoom level.
     *
     * @param pt map point represented by GeoPoint
     * @param zoom map zoom value
     * @return the shared boundary box, recomputed only when the point or zoom changes
     */
    public BBoxPos getBBoxPos(GeoPoint pt, int zoom) {
        if (pt == null) throw new NullPointerException();

        // Cache hit returns the previous box only for the same point and zoom.
        if (pt.equals(geoPt) && zoom == geoZoom) return bBoxPos;

        else geoPt = pt;
        geoZoom = zoom;

        double mx = pt.getLongitude() * Radius / 180,
               my = Math.log(Math.tan((90D + pt.getLatitude()) * Math.PI / 360D)) / Math.PI;
        my = my * Radius;

        // A tile is 256 pixels; zoom must be 0 to 17 or the array index throws.
        double size = Ratios[zoom] * 256; //get current tile size in this zoom level

        // Tiles count from the top-left origin, x growing east and y growing south.
        int xtile = (int)(Math.abs(OriginX - mx) / size);
        int ytile = (int)(Math.abs(OriginY - my) / size);

        bBoxPos.left = OriginX + xtile * size;
        bBoxPos.top = OriginY - ytile * size;
        bBoxPos.right = OriginX + (xtile+1) * size;
        bBoxPos.bottom = OriginY - (ytile+1) * size;
        // Divides by metres per pixel to give a 0 to 255 pixel offset within the tile.
        bBoxPos.innerX = (int)((mx - bBoxPos.left) / Ratios[zoom]);
        bBoxPos.innerY = (int)((bBoxPos.top - my) / Ratios[zoom]);

        return bBoxPos;
    }
}
