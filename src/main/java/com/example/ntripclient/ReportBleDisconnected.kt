/*
 * Posts a BLE-disconnected status first, then calls onDisconnected, always in that order.
 */
package com.example.ntripclient

internal fun reportBleDisconnected(onStatusUpdate: (String) -> Unit, onDisconnected: () -> Unit) {
    onStatusUpdate("블루투스(BLE) 연결 끊김")
    onDisconnected()
}
