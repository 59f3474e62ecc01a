package com.ixdavan.common.utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public final class SSMapUtils {

    private SSMapUtils() {
    }

    /**
     * Camera centred on the given point at the given zoom level.
     */
    public static CameraUpdate getMapCameraUpdate(double latitude, double longitude, float zoom) {
        return CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
    }
}
