/*
 * Computes the haversine great-circle distance in km between two LngLat points, on a sphere with
 * the mean Earth radius.
 */
package com.talriza.watchbase.service.sportservice.utils;

import com.talriza.watchbase.service.sportservice.bean.LngLat;

public class DisUtils {

    private static final double EARTH_RADIUS_KM = 6371.0088;

    /**
     * Great-circle distance in km; 0 when either point has no fix yet (0, 0), so a ride's first
     * fix adds nothing.
     */
    public static double calculateLineDistance(LngLat start, LngLat end) {
        if (isUnset(start) || isUnset(end)) {
            return 0;
        }
        double lat1 = Math.toRadians(start.getLatitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(end.getLongitude() - start.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Math.min keeps rounding from pushing asin's argument above 1. For example, going from
        // latitude 36.00 to 36.01 at the same longitude is 0.01°, about 1.745e-4 rad, and times
        // 6371.0088 gives about 1.112 km.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static boolean isUnset(LngLat p) {
        // A real fix at exactly (0, 0) is also treated as unset.
        return p.getLongitude() == 0 && p.getLatitude() == 0;
    }
}
