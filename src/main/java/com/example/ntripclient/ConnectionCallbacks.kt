package com.example.ntripclient

/**
 * The callbacks of one Bluetooth / NTRIP session. NtripClient destructures them by position, so
 * the order of the components is part of the contract.
 */
data class ConnectionCallbacks(
    val onConnected: () -> Unit,
    val onDisconnected: () -> Unit,
    val onError: (Exception) -> Unit,
    val onStatusUpdate: (String) -> Unit,
    val onNmeaReceived: (NmeaData) -> Unit,
    val onNmeaLineReceived: (String) -> Unit,
    val onRtcmDataReceived: (ByteArray, Int) -> Unit,
)
