/*
 * Tears down Bluetooth discovery when the Compose effect that returned it is disposed. It cancels
 * classic discovery when discovery is running and the scan permission check passes, then stops the
 * BLE scan through stopBleScan, and finally unregisters the discovery receiver.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

@SuppressLint("MissingPermission")
class ScanDisposable(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val context: Context,
    private val receiver: DiscoveryReceiver,
    private val bleScanner: BluetoothLeScanner?,
    private val bleScanCallback: DiscoveryScanCallback?,
) : DisposableEffectResult {
    override fun dispose() {
        if (
            bluetoothAdapter?.isDiscovering == true &&
            context.hasBluetoothPermission(Manifest.permission.BLUETOOTH_SCAN)
        ) {
            // The smart cast is valid here because the condition above already proved the adapter
            // is non-null.
            bluetoothAdapter.cancelDiscovery()
        }
        stopBleScan(context, bleScanner, bleScanCallback)
        // Unregistering a receiver that is not registered throws IllegalArgumentException. Each
        // instance must therefore pair with exactly one earlier registerReceiver of the same
        // receiver.
        context.unregisterReceiver(receiver)
    }
}
