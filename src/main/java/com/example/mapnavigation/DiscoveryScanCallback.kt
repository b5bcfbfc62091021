/*
 * Forwards each BLE scan result's device to addDiscoveredDevice, together with the device-name
 * cache, the discovered-device list state and the preferences that the callback was built with, so
 * that all scan hits pass through that one shared routine.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class DiscoveryScanCallback internal constructor(
    private val discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    private val discoveredDevicesDelegate: MutableState<List<BluetoothDevice>>,
    private val sharedPrefs: SharedPreferences,
) : ScanCallback() {

    /**
     * Every callback type takes the same path; only result.device is passed on, and the rest of
     * the ScanResult is ignored.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        addDiscoveredDevice(
            discoveredDeviceNameCache,
            discoveredDevicesDelegate,
            sharedPrefs,
            result.device,
        )
    }
}
