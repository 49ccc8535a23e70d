// Stand-in for the BeaconPlus SDK's listener interfaces (package interfaces).
package com.melrelix.beaconplus.sdk.interfaces

import android.bluetooth.BluetoothDevice
import com.melrelix.beaconplus.sdk.MTPeripheral
import com.melrelix.beaconplus.sdk.enums.BluetoothState
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus
import com.melrelix.beaconplus.sdk.exception.MTException

fun interface ScanResultListener { fun onScanResult(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) }

fun interface OnBluetoothStateChangedListener { fun onStateChanged(state: BluetoothState) }

interface MTCentralManagerListener { fun onScanedPeripheral(peripherals: List<MTPeripheral>) }

interface ConnectionStatueListener {
    fun onUpdateConnectionStatus(status: ConnectionStatus, getPasswordListener: GetPasswordListener?)
    fun onError(e: MTException)
}

fun interface GetPasswordListener { fun getPassword(password: String) }

fun interface MTCOperationCallback { fun onOperation(isSuccess: Boolean, exception: MTException?) }
