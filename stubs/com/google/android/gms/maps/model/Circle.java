// Stand-in for the Google Maps renderer's Circle: one circle on a GoogleMap stand-in; remove()
// takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
  private final List<Circle> map;
  private final LatLng center;
  private final double radius;

  public Circle(List<Circle> map, LatLng center, double radius) {
    this.map = map;
    this.center = center;
    this.radius = radius;
  }

  public void remove() {
    map.remove(this);
  }

  public LatLng getCenter() {
    return center;
  }

  public double getRadius() {
    return radius;
  }
}
