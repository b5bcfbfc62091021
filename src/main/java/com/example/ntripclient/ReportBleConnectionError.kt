/*
 * Reports a BLE connection error through onError, embedding the given status number.
 */
package com.example.ntripclient

internal fun reportBleConnectionError(onError: (String) -> Unit, status: Int) {
    onError("블루투스(BLE) 연결 오류 (status=$status)")
}
