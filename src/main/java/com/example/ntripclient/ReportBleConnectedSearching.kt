/*
 * Sends one fixed Korean status saying BLE is connected and services are being discovered.
 */
package com.example.ntripclient

internal fun reportBleConnectedSearching(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("블루투스(BLE) 접속됨, 서비스 검색 중...")
}
