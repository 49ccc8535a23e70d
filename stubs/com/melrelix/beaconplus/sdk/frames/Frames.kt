// Stand-in for the BeaconPlus SDK's slot frames (frames.MinewFrame, IBeaconFrame).
package com.melrelix.beaconplus.sdk.frames

import com.melrelix.beaconplus.sdk.enums.FrameType

/** A slot's frame as read from or written to the device. */
abstract class MinewFrame internal constructor(val frameType: FrameType) {
    var curSlot = 0
    var advInterval = 1000
    var advtxPower = -59
    var radiotxPower = 0
    var battery = 100

    internal abstract fun copy(): MinewFrame
    protected fun <T : MinewFrame> copySlotTo(f: T): T {
        f.curSlot = curSlot; f.advInterval = advInterval; f.advtxPower = advtxPower
        f.radiotxPower = radiotxPower; f.battery = battery
        return f
    }
}

class IBeaconFrame : MinewFrame(FrameType.FrameiBeacon) {
    var uuid = "00000000-0000-0000-0000-000000000000"
    var major = 0
    var minor = 0

    override fun copy(): IBeaconFrame = copySlotTo(IBeaconFrame()).also { it.uuid = uuid; it.major = major; it.minor = minor }
}
