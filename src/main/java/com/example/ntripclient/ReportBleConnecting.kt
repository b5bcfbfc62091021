/*
 * Sends one fixed Korean status saying a BLE connection is in progress.
 */
package com.example.ntripclient

internal fun reportBleConnecting(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("블루투스(BLE) 접속 중...")
}
