/*
 * Reports failed BLE service discovery through onError, embedding the given status number.
 */
package com.example.ntripclient

internal fun reportServiceDiscoveryFailure(onError: (String) -> Unit, status: Int) {
    onError("블루투스(BLE) 서비스 검색 실패 (status=$status)")
}
