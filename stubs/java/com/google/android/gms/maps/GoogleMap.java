// Stand-in for Google Maps (needs Play services): keeps markers and camera, loads at once.
package com.google.android.gms.maps;

import android.os.*;
import com.google.android.gms.maps.model.*;
import java.util.*;

public class GoogleMap {
  public interface OnMapLoadedCallback { void onMapLoaded(); }
  private final UiSettings ui = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private CameraUpdate camera;
  public UiSettings getUiSettings() { return ui; }
  public void setOnMapLoadedCallback(OnMapLoadedCallback cb) { new Handler(Looper.getMainLooper()).post(cb::onMapLoaded); }
  public void moveCamera(CameraUpdate u) { camera = u; }
  public CameraUpdate getCamera() { return camera; }
  /**
   * Maps has no marker list getter; here markers stay readable and removable.
   */
  public List<Marker> getMarkers() { return markers; }
  public Marker addMarker(MarkerOptions o) {
    Marker m = new Marker(o, markers);
    markers.add(m);
    return m;
  }
}
