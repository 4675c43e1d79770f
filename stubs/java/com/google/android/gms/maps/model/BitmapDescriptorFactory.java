// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
  public static BitmapDescriptor fromBitmap(android.graphics.Bitmap b) { return new BitmapDescriptor(b); }
}
