// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps;

public class CameraUpdateFactory {
  public static CameraUpdate newLatLngZoom(com.google.android.gms.maps.model.LatLng l, float z) { return new CameraUpdate(l, z); }
}
