/*
 * Bridges a GNSS receiver and an NTRIP caster. RTCM bytes read from the caster socket are pushed
 * to a classic Bluetooth SPP stream and/or a BLE characteristic, while NMEA lines read from the
 * SPP link are reported through callbacks and written back to the caster. connect and
 * connectBluetooth each start an IO coroutine, kept in ntripJob or bluetoothJob. The two
 * directions meet only through the nullable output stream fields, which each side sets after its
 * handshake and clears when it stops. The companion adds a one-shot mount-point query, a GGA
 * parser and fix-quality labels.
 */
package com.example.ntripclient

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance can hold one NTRIP session and one Bluetooth session at the same time, and each can
 * be torn down on its own through disconnectNtrip or disconnectBluetooth.
 */
@SuppressLint("MissingPermission")
class NtripClient {

    private var ntripSocket: Socket? = null
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Non-null only while a caster session has passed its handshake; the SPP read loop writes NMEA
     * lines here and skips the write while it is null.
     */
    internal var ntripOutputStream: OutputStream? = null
    /**
     * Non-null only while an SPP socket is connected; sendRtcmToBluetooth writes RTCM here first
     * and then uses the BLE path.
     */
    private var bluetoothOutputStream: OutputStream? = null

    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * sendRtcmToBluetooth uses the BLE path only when both this and bluetoothGatt are non-null.
     */
    internal var bleWriteCharacteristic: BluetoothGattCharacteristic? = null
    // Released by onCharacteristicWrite when the stack has finished a write.
    internal val bleWriteDone = Semaphore(0)

    internal val UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    internal val UART_TX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    internal val UART_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    internal val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private var bluetoothJob: Job? = null
    private var ntripJob: Job? = null

    fun connect(
        serverIp: String, port: Int, id: String, password: String, mountPoint: String,
        callbacks: ConnectionCallbacks
    ) {
        // The previous session is closed and awaited first so only one NTRIP loop writes to the
        // shared fields.
        val previousJob = ntripJob
        // The old job must be read before this call, because disconnectNtrip sets ntripJob to
        // null. Closing the old socket here unblocks its pending read, so the join below does not
        // wait on network I/O.
        disconnectNtrip()
        ntripJob = CoroutineScope(Dispatchers.IO).launch {
            // Joining lets the old session's finally block clear ntripSocket and ntripOutputStream
            // before the new session assigns them, rather than after.
            previousJob?.join()
            connectToNtripOnly(serverIp, port, id, password, mountPoint, callbacks)
        }
    }

    @SuppressLint("MissingPermission")
    fun connectBluetooth(context: Context, device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        // The previous job is cancelled but not joined, so its cleanup can overlap the new
        // connection attempt.
        bluetoothJob?.cancel()
        bluetoothJob = CoroutineScope(Dispatchers.IO).launch {
            // Runs inside the new coroutine, so the connection work happens on the IO dispatcher
            // and is cancelled by disconnectBluetooth.
            connectBluetooth(device, this@NtripClient, context, callbacks)
        }
    }

    fun disconnect() {
        disconnectNtrip()
        disconnectBluetooth()
    }

    fun disconnectNtrip() {
        // Cancelling alone cannot stop the blocking socket read in connectToNtripOnly. Closing the
        // socket makes that read throw, which the loop maps to -1, and the coroutine then ends.
        ntripJob?.cancel()
        ntripJob = null
        try {
            ntripSocket?.close()
            ntripSocket = null
            ntripOutputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnectBluetooth() {
        bluetoothJob?.cancel()
        bluetoothJob = null
        try {
            // Closing the RFCOMM socket likewise makes the blocking readLine in
            // connectToBluetoothOnly fail, which ends that loop.
            bluetoothSocket?.close()
            bluetoothSocket = null
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
            bluetoothGatt = null
            bluetoothOutputStream = null
            bleWriteCharacteristic = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("MissingPermission")
    internal suspend fun connectToBle(context: Context, device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        // ConnectionCallbacks is taken apart by position, so this order must match its component
        // order.
        val (onConnected, onDisconnected, onError, onStatusUpdate, onNmeaReceived, onNmeaLineReceived) = callbacks
        withContext(Dispatchers.Main) { reportBleConnecting(onStatusUpdate) }
        // A new callback, so each BLE connection starts with no leftover partial line.
        bluetoothGatt = device.connectGatt(
            context, false,
            NtripGattCallback(
                { onError(Exception(it)) }, onStatusUpdate, onDisconnected, this, onConnected, "",
                onNmeaLineReceived, onNmeaReceived
            )
        )
    }

    /** Connect only to classic Bluetooth SPP device + forward NMEA side */
    internal suspend fun connectToBluetoothOnly(
        device: BluetoothDevice,
        callbacks: ConnectionCallbacks
    ) {
        // Positional destructuring again; the seventh component, the RTCM callback, is not needed
        // on this side.
        val (onConnected, onDisconnected, onError, onStatusUpdate, onNmeaReceived, onNmeaLineReceived) = callbacks
        try {
            withContext(Dispatchers.Main) { onStatusUpdate("블루투스 클래식 SPP 연결 시도 중...") }
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            try {
                if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering) {
                    // Discovery is stopped before connecting, since an ongoing scan competes with
                    // the RFCOMM connection for the adapter. A SecurityException here is only
                    // logged and the connect still goes ahead.
                    bluetoothAdapter.cancelDiscovery()
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
            val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid)
            // Blocks the IO thread until the link is up or throws; a failure lands in the outer
            // catch, reports onError and still runs the finally cleanup.
            bluetoothSocket!!.connect()
            val btIn = bluetoothSocket!!.inputStream
            bluetoothOutputStream = bluetoothSocket!!.outputStream
            withContext(Dispatchers.Main) {
                onStatusUpdate("블루투스 SPP 연결 성공!")
                onConnected()
            }

            // 항상 BufferedReader로 NMEA 데이터를 수신한다
            val reader = btIn!!.bufferedReader()  // UTF-8, 8KB 고정 버퍼

            while (currentCoroutineContext().isActive) {
                // A read error is treated the same as end of stream, so a dropped link ends the
                // loop quietly instead of reaching onError.
                val nmeaLine: String? = try { reader.readLine() } catch (e: Exception) { null }

                // 스트림이 끝나면 수신을 종료한다
                if (nmeaLine == null) break

                // NMEA 줄을 처리
                withContext(Dispatchers.Main) {
                    onNmeaLineReceived(nmeaLine)
                    // A substring match, so both GPGGA and GNGGA sentences are parsed, as is any
                    // other line that happens to contain those letters.
                    if (nmeaLine.contains("GGA")) {
                        onNmeaReceived(parseGga(nmeaLine))
                    }
                }

                // 읽은 NMEA 줄을 NTRIP로 전송한다.
                try {
                    ntripOutputStream?.apply {
                        // readLine strips the terminator, so CRLF is appended again before the
                        // line goes to the caster. Nothing is written until a caster session has
                        // set ntripOutputStream.
                        write((nmeaLine + "\r\n").toByteArray(Charsets.UTF_8))
                        flush()
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            // Cancellation from disconnect is an expected way to stop, so it is neither logged nor
            // reported as an error.
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        } finally {
            // NonCancellable lets the cleanup and the main-thread callbacks run even when the
            // coroutine was cancelled, because a cancelled withContext would otherwise throw at
            // once.
            withContext(NonCancellable) {
                bluetoothSocket?.close()
                bluetoothSocket = null
                bluetoothOutputStream = null
                withContext(Dispatchers.Main) {
                    onDisconnected()
                    onStatusUpdate("블루투스 연결 끊김")
                }
            }
        }
    }

    /** NTRIP 데이터 전달용 단독 연결 */
    private suspend fun connectToNtripOnly(
        serverIp: String, port: Int, id: String, password: String,
        mountPoint: String, callbacks: ConnectionCallbacks
    ) {
        // Only disconnection, error, status and RTCM callbacks are used here; the underscores skip
        // the connect and NMEA slots by position.
        val (_, onDisconnected, onError, onStatusUpdate, _, _, onRtcmDataReceived) = callbacks
        try {
            withContext(Dispatchers.Main) { onStatusUpdate("Ntrip 서버 연결 시도...") }
            ntripSocket = Socket(serverIp, port)
            val ntripOut = ntripSocket!!.getOutputStream()
            val ntripIn = ntripSocket!!.getInputStream()
            // NO_WRAP keeps the Base64 value on one line, since a line break would end the
            // Authorization header early.
            val credentials = Base64.encodeToString("$id:$password".toByteArray(), Base64.NO_WRAP)
            val httpRequest = "GET /$mountPoint HTTP/1.1\r\nHost: $serverIp:$port\r\n" +
                    "Ntrip-Version: Ntrip/2.0\r\nUser-Agent: NTRIP Client/1.0\r\n" +
                    "Connection: close\r\nAuthorization: Basic $credentials\r\n\r\n"
            ntripOut.write(httpRequest.toByteArray())
            ntripOut.flush()
            val responseBuffer = ByteArray(1024)
            // A single read of up to 1024 bytes is taken as the whole response header. If it
            // returns nothing, the empty string fails the status check below and the session ends
            // through onError.
            val headerBytesRead = ntripIn.read(responseBuffer)
            val responseString =
                if (headerBytesRead > 0) String(responseBuffer, 0, headerBytesRead) else ""
            // The first test also matches "ICY 200 OK"; both versions of the status line pass.
            if (!responseString.contains("200 OK") && !responseString.contains("ICY 200 OK"))
                throw IOException("Ntrip 서버 응답 오류:\n$responseString")
            withContext(Dispatchers.Main) {
                onStatusUpdate("Ntrip 연결 성공!")
            }
            // The stream is shared only after the status check, so NMEA from the SPP loop never
            // reaches a caster that refused the request.
            ntripOutputStream = ntripOut
            // Forward data below
            val headerEndIndex = responseString.indexOf("\r\n\r\n")
            if (headerEndIndex != -1) {
                // Bytes after the blank line are already correction data. Example: 300 bytes read
                // with the header ending at index 120 give dataStart 124, and 176 RTCM bytes are
                // forwarded.
                val dataStart = headerEndIndex + "\r\n\r\n".length
                val remainingBytes = headerBytesRead - dataStart
                if (remainingBytes > 0) {
                    val rtcmBuffer = responseBuffer.copyOfRange(dataStart, headerBytesRead)
                    sendRtcmToBluetooth(rtcmBuffer)
                    withContext(Dispatchers.Main) { onRtcmDataReceived(rtcmBuffer, remainingBytes) }
                }
            }
            val buffer = ByteArray(4096)
            var bytesRead: Int
            while (currentCoroutineContext().isActive) {
                bytesRead = try { ntripIn.read(buffer) } catch (e: Exception) { -1 }
                // Read returns -1 at end of stream, and exceptions are mapped to -1, so a closed
                // socket or a lost connection leaves the loop the same way.
                if (bytesRead <= 0) break
                val rtcmData = buffer.copyOf(bytesRead)
                sendRtcmToBluetooth(rtcmData)
                withContext(Dispatchers.Main) {
                    // A second copy hands the callback its own array, because buffer is
                    // overwritten by the next read while the callback runs on another thread.
                    onRtcmDataReceived(buffer.copyOf(bytesRead), bytesRead)
                }
            }
        } catch (e: Exception) {
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        } finally {
            withContext(NonCancellable) {
                try { ntripSocket?.close() } catch (_: Exception) {}
                ntripSocket = null
                ntripOutputStream = null
                // Only a status update is sent here; onDisconnected is not called for the caster
                // side.
                withContext(Dispatchers.Main) { onStatusUpdate("Ntrip 연결 끊김") }
            }
        }
    }
    // NTRIP 연결 후 들어온 데이터를 BT로 전달
    private fun sendRtcmToBluetooth(data: ByteArray) {
        // A failed SPP write is ignored, so the BLE path below is still tried for the same data.
        try { bluetoothOutputStream?.apply { write(data); flush() } } catch (_: Exception) {}
        // BLE writes are split into 20-byte packets, the payload of the default 23-byte ATT MTU.
        // Example: 45 bytes go out as 20, 20 and 5. The stack takes one write at a time, so each
        // packet waits, blocking the calling IO thread, until onCharacteristicWrite confirms it.
        bluetoothGatt?.let { gatt ->
            bleWriteCharacteristic?.let { characteristic ->
                val mtuSize: Int = 20
                var index = 0
                while (index < data.size) {
                    val end = if (index + mtuSize > data.size) data.size else index + mtuSize
                    val packet =  data.copyOfRange(index, end)
                    characteristic.value = packet
                    // Permits left over from earlier or late confirmations are cleared, so the
                    // wait below only returns on a confirmation that comes after this write is
                    // queued.
                    bleWriteDone.drainPermits()
                    // When the stack refuses the write, the packet is skipped without waiting.
                    // When no confirmation comes within one second, the loop still moves on to the
                    // next packet.
                    if (gatt.writeCharacteristic(characteristic)) bleWriteDone.tryAcquire(1, TimeUnit.SECONDS)
                    // Steps by the full packet size; end is clamped to data.size, so the last
                    // packet may be shorter.
                    index += mtuSize
                }
            }
        }
    }

    companion object {
        fun fetchMountPoints(
            serverIp: String, port: Int, id: String, pass: String,
            onResult: (List<String>, String) -> Unit
        ) {
            // The socket work runs on the IO dispatcher and onResult runs on the main one. Nothing
            // keeps a handle to this job, so it cannot be cancelled.
            CoroutineScope(Dispatchers.IO).launch {
                var socket: Socket? = null
                val mountPoints = Collections.synchronizedList(mutableListOf<String>())
                var errorMessage = ""

                try {
                    socket = Socket(serverIp, port)
                    val out = socket.getOutputStream()
                    val input = socket.getInputStream()
                    // Encode credentials without line breaks
                    val credentials = Base64.encodeToString("$id:$pass".toByteArray(), Base64.NO_WRAP)

                    // HTTP 요청: Connection 해더를 "close"로 설정
                    val request = StringBuilder()
                        .append("GET / HTTP/1.1\r\n")
                        .append("Host: $serverIp:$port\r\n")
                        .append("Ntrip-Version: Ntrip/2.0\r\n")
                        .append("User-Agent: NTRIP Client/1.0\r\n")
                        .append("Connection: close\r\n")
                        .append("Authorization: Basic $credentials\r\n\r\n")
                        .toString()

                    out.write(request.toByteArray())
                    out.flush()

                    val response = StringBuilder()
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    // 전체 응답을 읽음 (서버가 연결 종료하면 -1 반환)
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        response.append(String(buffer, 0, bytesRead))
                    }

                    val responseStr = response.toString()
                    // A plain HTTP/1.0 200 status line matches neither test and is reported as an
                    // error.
                    if (responseStr.contains("ICY 200 OK") || responseStr.contains("HTTP/1.1 200 OK")) {
                        responseStr.lineSequence().forEach { line ->
                            if (line.startsWith("STR;")) {
                                val parts = line.split(";")
                                // The mount point is the second field of a source-table row.
                                // Example: "STR;MOUNT1;..." adds "MOUNT1".
                                if (parts.size > 1) mountPoints.add(parts[1])
                            }
                        }
                        errorMessage = if (mountPoints.isEmpty()) "사용 가능한 마운트 포인트가 없습니다." else "${mountPoints.size}개의 마운트 포인트를 가져왔습니다."
                    } else {
                        errorMessage = "서버 응답 오류: $responseStr"
                    }
                } catch (e: Exception) {
                    // On failure the list is still returned, and it may hold entries added before
                    // the error.
                    errorMessage = "마운트 포인트 요청 오류: ${e.message}"
                } finally {
                    socket?.close()
                }
                withContext(Dispatchers.Main) {
                    onResult(mountPoints, errorMessage)
                }
            }
        }
        fun getFixQualityDescription(quality: Int?): String {
            // Maps the GGA fix-quality field; null, which parseGga produces for an empty or
            // non-numeric field, and any value outside 0 to 8 give "N/A".
            return when (quality) {
                0 -> "Invalid"
                1 -> "단독상태"
                2 -> "DGPS"
                3 -> "PPS fix"
                4 -> "고정(FIX)"
                5 -> "유동(부동)"
                6 -> "Estimated (dead reckoning)"
                7 -> "Manual input mode"
                8 -> "Simulation mode"
                else -> "N/A"
            }
        }
        fun parseGga(ggaSentence: String): NmeaData {
            // Positions follow the GGA layout: 2 and 3 latitude and hemisphere, 4 and 5 longitude
            // and hemisphere, then quality, satellites, HDOP and altitude. A sentence with fewer
            // than 10 fields throws an index error and falls back to an empty NmeaData.
            val fields = ggaSentence.split(",")
            return try {
                val latRaw = fields[2].toDoubleOrNull()
                val latHemisphere = fields[3]
                val lonRaw = fields[4].toDoubleOrNull()
                val lonHemisphere = fields[5]
                val fixQuality = fields[6].toIntOrNull()
                val numSatellites = fields[7].toIntOrNull()
                val hdop = fields[8].toDoubleOrNull()
                val altitude = fields[9].toDoubleOrNull()
                // NMEA ddmm.mmmm -> decimal degrees; south latitude / west longitude are negative
                fun convertRawToDecimal(raw: Double?, hemisphere: String, isLat: Boolean): Double? {
                    if (raw == null) return null
                    val negativeHemisphere = if (isLat) "S" else "W"
                    // Example: 3723.4567 gives 37 degrees and 23.4567 minutes, so 37.390945. With
                    // hemisphere W, 12658.1234 gives -126.968723. Any hemisphere other than S or W
                    // stays positive.
                    val degrees = (raw / 100).toInt()
                    val minutes = raw - (degrees * 100)
                    val decimal = degrees + (minutes / 60)
                    return if (hemisphere == negativeHemisphere) -decimal else decimal
                }
                val parsedLatitude = convertRawToDecimal(latRaw, latHemisphere, true)
                val parsedLongitude = convertRawToDecimal(lonRaw, lonHemisphere, false)
                NmeaData(parsedLatitude, parsedLongitude, altitude, fixQuality, numSatellites, hdop)
            } catch (e: Exception) {
                NmeaData()
            }
        }
    }


}
