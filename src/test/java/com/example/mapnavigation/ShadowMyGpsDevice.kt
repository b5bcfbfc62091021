package com.example.mapnavigation

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Begins a test behind the product check (MyGpsDevice.kt): with this shadow the check accepts the
 * receiver stand-in. Only a test's own @Config applies it:
 * `@Config(shadows = [ShadowMyGpsDevice::class], instrumentedPackages = ["com.example.mapnavigation.MyGpsDeviceKt"])`.
 */
@Implements(className = "com.example.mapnavigation.MyGpsDeviceKt")
class ShadowMyGpsDevice {
    companion object {
        @JvmStatic @Implementation fun isMyGpsDevice(name: String?): Boolean = name != null
    }
}
