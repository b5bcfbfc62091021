package com.example.ntripclient

internal fun handleBleLine(
    line: String,
    onNmeaLineReceived: (String) -> Unit,
    onNmeaReceived: (NmeaData) -> Unit,
) {
    // Every line is forwarded; only GGA sentences are parsed into NmeaData.
    onNmeaLineReceived(line)
    // Matching is case-sensitive and covers only the GP and GN talker IDs.
    if (line.startsWith("\$GPGGA") || line.startsWith("\$GNGGA")) {
        onNmeaReceived(NtripClient.parseGga(line))
    }
}
