/*
 * Keeps one shared list of longitude/latitude rectangles and answers whether a point lies in any
 * of them. init requests a whitespace-separated list of numbers over the network. If the request
 * reports an error or cannot be queued, it reads the same format from the bundled bounds.txt
 * asset. Each group of four numbers becomes one Bounds. Both reads finish later, so inBounds may
 * see an empty or partly filled list.
 */
package com.alrelia.todaychina.db;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alrelia.mapapi.Bounds;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.action.CommonRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Loads bounds data from the network, or from assets if the request cannot be made
 */
public class Cities {
    public static Cities instance;

    /**
     * The query value is the time in milliseconds divided by 100000, fixed at class load, so it
     * changes every 100 seconds; for example 1,234,500,000 ms gives 12345.
     */
    public static final String URL = "http://cdn.satmap.example/bounds.txt?=" + System.currentTimeMillis() / 100000;

    private List<Bounds> bounds;

    CommonRequest commonRequest;

    /**
     * Last rectangle that matched in inBounds, tested before the list is scanned.
     */
    private Bounds curBounds = new Bounds();

    static {
        getInstance();
    }

    private Cities() {
        init();
    }

    public static Cities getInstance() {
        if (instance == null) {
            instance = new Cities();
            instance.init();
        }
        return instance;
    }

    /**
     * load bounds data and store in a list(form assets or network)
     */
    public void init() {
        bounds = new ArrayList<>();
        if (commonRequest == null)
            commonRequest = CommonRequest.getInstance();
        // A failed request is reported to this listener, not thrown, so both paths read the assets.
        Response.ErrorListener assets = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    //assets
                    InputStream is = MyApplication.getInstance().getAssets().open("bounds.txt");
                    Scanner scanner = new Scanner(is);
                    // Numbers are read in fours as west, south, east, north; a trailing group
                    // shorter than four makes nextDouble throw, and the catch keeps the rectangles
                    // read so far.
                    while (scanner.hasNextDouble()) {
                        double WestLon = scanner.nextDouble();
                        double southLat = scanner.nextDouble();
                        double eastLon = scanner.nextDouble();
                        double northLat = scanner.nextDouble();
                        bounds.add(new Bounds(WestLon, southLat, eastLon, northLat));
                    }
                    scanner.close();
                    is.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
        try {
            //network
            commonRequest.addRequest(new StringRequest(URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String boundsStr) {
                    Scanner scanner = new Scanner(boundsStr);
                    while (scanner.hasNextDouble()) {
                        double WestLon = scanner.nextDouble();
                        double southLat = scanner.nextDouble();
                        double eastLon = scanner.nextDouble();
                        double northLat = scanner.nextDouble();
                        bounds.add(new Bounds(WestLon, southLat, eastLon, northLat));
                    }
                    scanner.close();
                }
            }, assets));
        } catch (Exception e) {
            // If queuing the request throws, the asset file is read at once; the listener ignores
            // its argument, so null is passed.
            assets.onErrorResponse(null);
            e.printStackTrace();

        }
    }


    //judge search area is in bounds list or not
    public boolean inBounds(GeoPoint point) {
        // The first matching rectangle in list order wins and is cached; before either read fills
        // the list, this returns false unless the cached rectangle holds the point.
        if (!curBounds.containsLonLat(point)) {
            for (int i = 0; i < bounds.size(); i++) {
                if (bounds.get(i).containsLonLat(point)) {
                    curBounds = bounds.get(i);
                    return true;
                }
            }
            return false;
        } else
            return true;
    }
}
