// Stand-in for Google Maps (needs Play services): an empty FrameLayout.
package com.google.android.gms.maps;

import android.os.*;
import android.view.*;

public class SupportMapFragment extends androidx.fragment.app.Fragment {
  private final GoogleMap map = new GoogleMap();
  @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return new android.widget.FrameLayout(i.getContext()); }
  public void getMapAsync(OnMapReadyCallback cb) { new Handler(Looper.getMainLooper()).post(() -> cb.onMapReady(map)); }
}
