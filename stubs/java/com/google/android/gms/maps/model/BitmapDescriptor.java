// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
  public final android.graphics.Bitmap bitmap;
  BitmapDescriptor(android.graphics.Bitmap b) { bitmap = b; }
}
