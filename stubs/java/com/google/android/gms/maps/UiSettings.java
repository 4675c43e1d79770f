// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps;

public class UiSettings {
  private boolean zoom = true;
  public boolean isZoomControlsEnabled() { return zoom; }
  public void setZoomControlsEnabled(boolean on) { zoom = on; }
}
