// Stands in for a bonded Bluetooth GNSS receiver, Classic SPP (type 1) or BLE Nordic UART
// (type 2), under Robolectric's Bluetooth shadows: it plays NMEA lines to the app and keeps every
// byte the app writes to it (the RTCM corrections).
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
class GnssReceiverStandIn(
    name: String,
    private val type: Int,
    private val hasUart: Boolean = true,
    address: String = "00:11:22:33:44:55",
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** Every BLE characteristic write, one entry per write. */
    val bleWrites: MutableList<ByteArray> = CopyOnWriteArrayList()

    // One "radio" thread does the link work in order: connect, notifications, end. It stays alive
    // until stop(), so the SPP pipe never sees its writer die.
    private val radio = Executors.newSingleThreadExecutor()
    private val sppReceived = ByteArrayOutputStream()
    private val socket: BluetoothSocket? =
        // The shadow hands out one socket per test, so this is the one the app connects to.
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) device.createRfcommSocketToServiceRecord(SPP_UUID) else null
    private var drain: Thread? = null
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var appCallback: BluetoothGattCallback? = null
    private val tx = BluetoothGattCharacteristic(UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val rx = BluetoothGattCharacteristic(
        UART_RX,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(device).apply { setName(name); setType(type); setBondState(BluetoothDevice.BOND_BONDED) }
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            val sink = shadowOf(socket!!).outputStreamSink
            drain = thread(isDaemon = true, name = "receiver-spp-drain") {
                val buffer = ByteArray(1024)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { sink.read(buffer) } catch (e: IOException) {
                        // The pipe reports a writer thread that ended; wait for the next writer.
                        try { Thread.sleep(10) } catch (_: InterruptedException) { break }
                        continue
                    }
                    if (n < 0) break
                    synchronized(sppReceived) { sppReceived.write(buffer, 0, n) }
                }
            }
        } else {
            tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = if (hasUart) {
                BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                    addCharacteristic(tx); addCharacteristic(rx)
                }
            } else {
                BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            }
            shadowOf(device).setGattConnectionInterceptor { newGatt ->
                val shadowGatt = shadowOf(newGatt)
                val app = shadowGatt.gattCallback
                gatt = newGatt
                appCallback = app
                shadowGatt.addDiscoverableService(service)
                shadowGatt.setGattCallback(Link(app))
                radio.execute { shadowGatt.notifyConnection(device.address) }
            }
        }
    }

    /** All bytes the app wrote: the SPP stream, or the BLE writes joined. */
    fun received(): ByteArray =
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) synchronized(sppReceived) { sppReceived.toByteArray() }
        else bleWrites.fold(ByteArray(0)) { all, write -> all + write }

    fun play(file: File) = play(file.readLines().filter { it.isNotEmpty() })

    /** Sends the lines, CRLF-terminated: into the SPP stream, or as 20-byte UART notifications. */
    fun play(lines: List<String>) {
        val bytes = lines.joinToString("") { "$it\r\n" }.toByteArray(Charsets.US_ASCII)
        radio.execute {
            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                shadowOf(socket!!).inputStreamFeeder.apply { write(bytes); flush() }
            } else {
                val g = gatt ?: return@execute
                // A real receiver notifies only after the app enabled notifications in the CCCD.
                val enabled = tx.getDescriptor(CCCD).value
                if (!BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(enabled)) return@execute
                for (start in bytes.indices step CHUNK) {
                    val chunk = bytes.copyOfRange(start, minOf(start + CHUNK, bytes.size))
                    tx.value = chunk
                    appCallback?.onCharacteristicChanged(g, tx, chunk)
                }
            }
        }
    }

    /** Ends the link after what was played: SPP end of stream, or a BLE disconnection. */
    fun end() {
        radio.execute {
            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) shadowOf(socket!!).inputStreamFeeder.close()
            else gatt?.let { shadowOf(it).notifyDisconnection(device.address) }
        }
    }

    fun stop() {
        radio.shutdownNow()
        drain?.interrupt()
    }

    // Passes the shadow's calls on to the app's callback and keeps each write to the RX characteristic.
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        // Like a real link, one write at a time: the stack refuses others until this one is confirmed.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == UART_RX) bleWrites += characteristic.value.copyOf()
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            radio.execute {
                Thread.sleep(WRITE_TIME_MS)
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        }
    }

    companion object {
        private const val CHUNK = 20
        private const val WRITE_TIME_MS = 15L
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        private val UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        private val UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
    }
}
