// Stand-in for the Google Maps renderer's GoogleMap: keeps its camera, circles and click listener,
// and hands a tap (click) to that listener; a long-click listener is accepted and not called. It
// draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
  public interface OnMapClickListener {
    void onMapClick(LatLng point);
  }

  public interface OnMapLongClickListener {
    void onMapLongClick(LatLng point);
  }

  public interface CancelableCallback {
    void onFinish();
  }

  private final List<Circle> circles = new ArrayList<>();
  private OnMapClickListener clickListener;
  private LatLng target;
  private float zoom;

  GoogleMap() {
  }

  public final void moveCamera(CameraUpdate update) {
    if (update.target != null)
      target = update.target;
    zoom = update.zoom;
  }

  public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    moveCamera(update);
    if (callback != null)
      callback.onFinish();
  }

  public final Circle addCircle(CircleOptions options) {
    Circle circle = new Circle(circles, options.getCenter(), options.getRadius());
    circles.add(circle);
    return circle;
  }

  public final void setOnMapClickListener(OnMapClickListener listener) {
    clickListener = listener;
  }

  public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
  }

  /** A tap on the map at this point. */
  public void click(LatLng point) {
    if (clickListener != null)
      clickListener.onMapClick(point);
  }
}
