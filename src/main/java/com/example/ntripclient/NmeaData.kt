package com.example.ntripclient

/** One parsed GGA sentence; a field that is empty or unparsable is null. */
data class NmeaData(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val fixQuality: Int? = null,
    val satellites: Int? = null,
    val hdop: Double? = null,
)
