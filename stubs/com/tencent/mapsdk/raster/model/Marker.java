// Stand-in for the Tencent raster map SDK's Marker: a point on the map with a title and a snippet.
package com.tencent.mapsdk.raster.model;

public class Marker {
    private LatLng position;
    private float rotation;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private final Object tag;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.tag = options.tag;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Only stored; nothing draws it, unlike the SDK, which turns the marker's icon.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
