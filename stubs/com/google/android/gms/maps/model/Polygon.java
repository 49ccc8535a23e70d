// Stands in for play-services-maps' Polygon: keeps its points in order.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private List<LatLng> points;

    public Polygon(List<LatLng> points) {
        setPoints(points);
    }

    /** A mutable copy of the points, as the real one hands out. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
