// Stand-in for the BeaconPlus SDK's enums (enums.BluetoothState, ConnectionStatus, FrameType).
package com.melrelix.beaconplus.sdk.enums

enum class BluetoothState { BluetoothStateNotSupported, BluetoothStatePowerOff, BluetoothStatePowerOn }

/** In the order a connection goes through them, up to COMPLETED. */
enum class ConnectionStatus {
    CONNECTING, CONNECTED, READINGINFO, DEVICEVALIDATING, PASSWORDVALIDATING, SYNCHRONIZINGTIME,
    READINGCONNECTABLE, READINGFEATURE, READINGFRAMES, READINGTRIGGERS, COMPLETED, CONNECTFAILED, DISCONNECTED
}

enum class FrameType { FrameiBeacon }
