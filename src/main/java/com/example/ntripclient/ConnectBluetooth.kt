package com.example.ntripclient

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Picks the appropriate BLE / Bluetooth-Classic NMEA "source" connector based
 * on the device type.
 *
 * Devices reporting `DEVICE_TYPE_LE` (2) or `DEVICE_TYPE_DUAL` (3) are handled
 * via [NtripClient.connectToBle] (BLE); every other type goes through
 * [NtripClient.connectToBluetoothOnly].
 */
internal suspend fun connectBluetooth(
    device: BluetoothDevice,
    client: NtripClient,
    context: Context,
    callbacks: ConnectionCallbacks,
) {
    // BLE and dual-mode devices connect via GATT.
    when (device.type) {
        // Dual-mode devices take the BLE path even though they also support Classic; unknown (0)
        // and Classic (1) fall to the socket path below.
        BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.DEVICE_TYPE_DUAL -> client.connectToBle(context, device, callbacks)

        // Any other type → Bluetooth Classic socket connection
        else -> client.connectToBluetoothOnly(device, callbacks)
    }
}
