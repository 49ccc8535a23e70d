/*
 * Runs a Bluetooth LE scan from one process-wide instance and passes each advertisement to a
 * single registered listener. getInstance creates the instance once and records the context later
 * used to reach the system Bluetooth service. The constructor fixes low-latency settings with
 * immediate reporting and picks filters by platform level. startScan fetches the adapter's LE
 * scanner on each call and starts it with the shared callback, which forwards the device, signal
 * strength and raw record bytes; stopScan stops that same callback on the scanner from the latest
 * start. The listener can be set before or after starting, because the callback reads the field on
 * every result.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BleScanner {

    public BluetoothLeScanner scanner;
    private ScanResultListener scanResultListener;

    /**
     * Below API 27 neither branch in the constructor adds a filter, so the list stays empty and
     * the scan runs unfiltered.
     */
    private List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanSettings scanSettings;

    private static Context appContext;

    private static volatile BleScanner instance;

    private BleScanner() {
        // A report delay of 0 delivers each result through onScanResult as it arrives instead of
        // batching results into onBatchScanResults.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        // 设置广播UUID过滤器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, only advertisements carrying one of these five service UUIDs
            // are reported.
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build());
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")).build());
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fe6f-0000-1000-8000-00805f9b34fb")).build());
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffaa-0000-1000-8000-00805f9b34fb")).build());
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27: scan with a single empty filter
            scanFilters = Collections.singletonList(new ScanFilter.Builder().build());
        }
    }

    public static BleScanner getInstance(Context context) {
        // The volatile field lets this unsynchronized first check see a fully built object, so the
        // lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    // The context is stored only on the first call, before the instance is
                    // published. Contexts passed to later calls are ignored.
                    appContext = context;
                    instance = new BleScanner();
                }
            }
        }
        return instance;
    }

    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Reassigned on every start so that stopScan acts on the latest scanner;
        // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan begins.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    public void setScanResultListener(ScanResultListener listener) {
        this.scanResultListener = listener;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        // Failures and batched results go only to the base class, so the listener never hears
        // about them.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Forward the device, RSSI and raw advertisement bytes to the listener
            if (scanResultListener != null) {
                scanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };


    /**
     * Does nothing if startScan has not yet obtained a scanner.
     */
    public void stopScan() {
        if (scanner != null) {
            if (scanCallback!=null) {
                scanner.stopScan(scanCallback);
            }
        }
    }
}
