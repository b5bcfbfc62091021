package com.example.mapnavigation

// The product check: only a MYGPS receiver may be connected. It stays in force everywhere.

/** True only for the name of a MYGPS receiver. */
fun isMyGpsDevice(name: String?): Boolean = name != null && name.trim().uppercase().startsWith("MYGPS")

@JvmName("isMyGpsDeviceName")
fun String?.isMyGpsDevice(): Boolean = isMyGpsDevice(this)
