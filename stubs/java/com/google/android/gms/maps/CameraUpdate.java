// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
  public final LatLng target;
  public final float zoom;
  CameraUpdate(LatLng t, float z) { target = t; zoom = z; }
}
