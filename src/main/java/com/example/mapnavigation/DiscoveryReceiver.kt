/*
 * Turns three Bluetooth broadcasts into updates of the Compose state handed to the constructor. A
 * found device goes to addDiscoveredDevice with the name cache, device list and preferences. A
 * switch to bonded shows a toast and reruns refreshPairedDevices. The end of discovery clears the
 * discovering flag, calls stopBleScan and shows a toast. The receiver keeps no state of its own;
 * every effect passes through the injected holders and helper functions.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class DiscoveryReceiver(
    private val discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    private val discoveredDevicesState: MutableState<List<BluetoothDevice>>,
    private val sharedPrefs: SharedPreferences,
    private val isDiscoveringState: MutableState<Boolean>,
    private val appContext: Context,
    private val bleScanner: BluetoothLeScanner?,
    private val bleScanCallback: ScanCallback,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val pairedDevicesState: MutableState<List<BluetoothDevice>>,
    private val selectedDeviceState: MutableState<BluetoothDevice?>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // From API 33 (TIRAMISU) the typed getParcelableExtra overload is used; older
                // releases fall back to the untyped, deprecated form.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // A missing device extra yields null, and the broadcast is then ignored.
                device?.let { dev ->
                    addDiscoveredDevice(discoveredDeviceNameCache, discoveredDevicesState, sharedPrefs, dev)
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // Only a change to BOND_BONDED acts; any other state, or a missing extra that
                // defaults to ERROR, is ignored.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(context, "페어링 성공", Toast.LENGTH_SHORT).show()
                    refreshPairedDevices(appContext, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevicesState, selectedDeviceState)
                }
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                isDiscoveringState.value = false
                // The BLE scan is stopped here so that it ends when classic discovery ends.
                stopBleScan(appContext, bleScanner, bleScanCallback)
                Toast.makeText(context, "검색 완료", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
