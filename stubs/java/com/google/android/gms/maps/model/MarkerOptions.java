// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps.model;

public class MarkerOptions {
  LatLng position;
  String title, snippet;
  BitmapDescriptor icon;
  /**
   * Null passes here; Maps throws on it.
   */
  public MarkerOptions position(LatLng p) { position = p; return this; }
  public MarkerOptions title(String t) { title = t; return this; }
  public MarkerOptions snippet(String s) { snippet = s; return this; }
  public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
}
