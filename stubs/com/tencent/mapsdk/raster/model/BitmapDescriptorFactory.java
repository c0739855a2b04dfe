// Stand-in for the Tencent raster map SDK's BitmapDescriptorFactory: makes a marker image from a drawable resource.
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // Nothing is decoded here.
        return new BitmapDescriptor(resourceId);
    }
}
