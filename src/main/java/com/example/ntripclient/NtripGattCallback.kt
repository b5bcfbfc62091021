/*
 * Bridges a BLE UART-style device to the NTRIP client. On connect it runs service discovery,
 * stores the RX characteristic on the client for outgoing writes, and enables notifications on the
 * TX characteristic. Notification bytes are buffered and split into lines. Each non-empty line
 * goes to the NMEA handlers and is copied to the caster stream if one is open. Write confirmations
 * release the client's bleWriteDone, and every status, error and line handler is launched on
 * Dispatchers.Main.
 */
package com.example.ntripclient

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NtripGattCallback(
    private val onError: (String) -> Unit,
    private val onStatusUpdate: (String) -> Unit,
    private val onDisconnected: () -> Unit,
    private val client: NtripClient,
    private val onConnected: () -> Unit,
    private var nmeaBuffer: String,
    private val onNmeaLineReceived: (String) -> Unit,
    private val onNmeaReceived: (NmeaData) -> Unit
) : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    CoroutineScope(Dispatchers.Main).launch {
                        reportBleConnectedSearching(onStatusUpdate)
                    }
                    // Service discovery starts only after a successful connect, and its result
                    // arrives in onServicesDiscovered.
                    gatt.discoverServices()
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        reportBleConnectionError(onError, status)
                    }
                }
            }

            // Disconnection is reported whatever the status value is.
            BluetoothProfile.STATE_DISCONNECTED -> {
                CoroutineScope(Dispatchers.Main).launch {
                    reportBleDisconnected(onStatusUpdate, onDisconnected)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val uartService = gatt.getService(client.UART_SERVICE_UUID)
            val txCharacteristic = uartService?.getCharacteristic(client.UART_TX_CHARACTERISTIC_UUID)

            // This is set before the TX check, so it is null when the service or the RX
            // characteristic is missing.
            client.bleWriteCharacteristic =
                uartService?.getCharacteristic(client.UART_RX_CHARACTERISTIC_UUID)

            if (txCharacteristic != null) {
                gatt.setCharacteristicNotification(txCharacteristic, true)
                // Writing ENABLE_NOTIFICATION_VALUE to the config descriptor asks the device to
                // send notifications. If the descriptor is absent, only local notification is
                // enabled, and ready is still reported.
                val descriptor = txCharacteristic.getDescriptor(client.CLIENT_CHARACTERISTIC_CONFIG)
                if (descriptor != null) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    reportBleReady(onStatusUpdate, onConnected)
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    reportUnsupportedBle(onError)
                }
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                reportServiceDiscoveryFailure(onError, status)
            }
        }
    }

    // The next RTCM packet goes out only after this confirmation of the last one.
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // The release happens for every status, so a failed write also lets the next write
        // proceed.
        client.bleWriteDone.release()
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid == client.UART_TX_CHARACTERISTIC_UUID) {
            val chunk = characteristic.value.toString(Charsets.UTF_8)
            nmeaBuffer += chunk

            if (nmeaBuffer.contains("\n")) {
                // For example, "$GPGGA,1\r\n$GPR" splits into ["$GPGGA,1", "$GPR"]: the first
                // piece is handled and "$GPR" stays buffered. A buffer ending in a newline leaves
                // "" as the tail, which empties the buffer.
                val lines = nmeaBuffer.split("\r\n", "\n")
                // All but the last piece are complete lines
                for (i in 0 until lines.size - 1) {
                    // Trimming also removes stray whitespace, so whitespace-only pieces are
                    // skipped.
                    val line = lines[i].trim()
                    if (line.isNotEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            handleBleLine(line, onNmeaLineReceived, onNmeaReceived)
                        }
                        // Forward the sentence to the caster connection, if open
                        client.ntripOutputStream?.let { os ->
                            try {
                                // Each sentence is re-terminated with CRLF. Exceptions are
                                // swallowed so a stream failure does not stop the remaining lines
                                // from being handled.
                                os.write((line + "\r\n").toByteArray(Charsets.UTF_8))
                                os.flush()
                            } catch (_: Exception) {}
                        }
                    }
                }
                // Keep the unterminated tail for the next chunk
                nmeaBuffer = lines.last()
            }
        }
    }
}
