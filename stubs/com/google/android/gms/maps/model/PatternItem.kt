// Stands in for play-services-maps' PatternItem, Dash and Gap (stroke pattern pieces, lengths in pixels).
package com.google.android.gms.maps.model

open class PatternItem internal constructor(@JvmField val length: Float)

class Dash(length: Float) : PatternItem(length)

class Gap(length: Float) : PatternItem(length)
