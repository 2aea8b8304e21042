// Stand-in for Google Maps' CameraUpdate: a plain record of the requested target and zoom, or bounds and padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The centre of a newLatLngZoom update; null for a newLatLngBounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom of a newLatLngZoom update; 0 for a newLatLngBounds update. */
    public float getZoom() {
        return zoom;
    }

    /** The bounds of a newLatLngBounds update; null for a newLatLngZoom update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** The padding in pixels of a newLatLngBounds update; 0 for a newLatLngZoom update. */
    public int getPadding() {
        return padding;
    }
}
