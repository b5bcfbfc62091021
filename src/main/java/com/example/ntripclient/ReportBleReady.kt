/*
 * Posts a BLE-connected status first, then calls onConnected, always in that order.
 */
package com.example.ntripclient

internal fun reportBleReady(onStatusUpdate: (String) -> Unit, onConnected: () -> Unit) {
    onStatusUpdate("블루투스(BLE) 연결됨")
    onConnected()
}
