// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps.model;

public class LatLng {
  public final double latitude, longitude;
  /**
   * No latitude clamping or longitude wrapping, unlike Maps.
   */
  public LatLng(double lat, double lng) { latitude = lat; longitude = lng; }
  @Override public boolean equals(Object o) { return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude; }
  @Override public int hashCode() { return java.util.Objects.hash(latitude, longitude); }
}
