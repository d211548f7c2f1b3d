// Plain stand-in for Google Maps (map rendering needs Play services; the served maps library is AndroidX-only).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
