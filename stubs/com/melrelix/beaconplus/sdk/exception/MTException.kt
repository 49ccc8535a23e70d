// Stand-in for the BeaconPlus SDK's exception.MTException.
package com.melrelix.beaconplus.sdk.exception

class MTException(message: String) : Exception(message)
