// Stands in for play-services-maps' OnMapReadyCallback (Java without nullness annotations: the app overrides it both ways).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
