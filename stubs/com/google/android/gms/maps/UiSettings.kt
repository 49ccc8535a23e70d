// Stands in for play-services-maps' UiSettings.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isScrollGesturesEnabled = true
}
