// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback { void onMapReady(GoogleMap map); }
