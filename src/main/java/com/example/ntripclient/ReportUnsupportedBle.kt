/*
 * Reports through onError that the BLE device is unsupported, with no status code.
 */
package com.example.ntripclient

internal fun reportUnsupportedBle(onError: (String) -> Unit) {
    onError("지원하지 않는 블루투스(BLE) 장치입니다.")
}
