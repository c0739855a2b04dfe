// Stand-in for the Tencent raster map SDK's Circle: a filled circle on the map (centre and radius in metres).
package com.tencent.mapsdk.raster.model;

public class Circle {
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final float strokeWidth;

    /**
     * Nothing draws the circle here, so its fill colour and stroke are only kept.
     */
    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    // Read by tests: where the circle stands and how large it is.
    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
