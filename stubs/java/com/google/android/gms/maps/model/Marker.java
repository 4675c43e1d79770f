// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
  private final MarkerOptions o;
  private final List<Marker> map;
  public Marker(MarkerOptions o, List<Marker> map) { this.o = o; this.map = map; }
  /**
   * Reads the options live; Maps copies them.
   */
  public LatLng getPosition() { return o.position; }
  public String getTitle() { return o.title; }
  public String getSnippet() { return o.snippet; }
  public void remove() { map.remove(this); }
}
