// Stand-in for Google Maps' BitmapDescriptor: remembers the bitmap or drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given to fromBitmap; null for a fromResource icon. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource id given to fromResource; 0 for a fromBitmap icon. */
    public int getResourceId() {
        return resourceId;
    }
}
