package com.example.mapnavigation

import android.content.SharedPreferences
import android.location.Location
import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ar_goto.ARLocationManager
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import com.google.gson.Gson

@Composable
private fun registerPersistenceObserver(
    lifecycleOwner: LifecycleOwner,
    gson: Gson,
    sharedPrefs: SharedPreferences,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    mapType: MutableState<MapType>
) {
    // Keyed on the owner, so a new owner re-registers the observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            saveStateOnStop(
                gson = gson,
                sharedPrefs = sharedPrefs,
                previousTrack = previousTrack,
                recordingTrack = recordingTrack,
                poiList = poiList,
                userPolygons = userPolygons,
                mapType = mapType,
                event = event
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps saves from running twice after re-registration.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

// Persists tracks, POIs, user polygons and the map type when the app goes to the background.
private fun saveStateOnStop(
    gson: Gson,
    sharedPrefs: SharedPreferences,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    mapType: MutableState<MapType>,
    event: Lifecycle.Event
) {
    // Every other lifecycle event is ignored.
    if (event != Lifecycle.Event.ON_STOP) return
    // The previous and recording tracks are saved as one list, with the recording points after the
    // previous ones.
    val mergedTrack = readPreviousTrack(previousTrack) + readRecordingTrack(recordingTrack)
    val tracksJson = gson.toJson(mergedTrack.map {
        SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
    })
    val poisJson = gson.toJson(readPoiList(poiList).map { point ->
        SerializablePoiPoint(
            point.name,
            SerializableLocation(
                point.location.latitude, point.location.longitude, point.location.altitude,
                point.location.time, point.location.accuracy, point.location.bearing
            ),
            point.iconIndex
        )
    })
    val polysJson = gson.toJson(
        readUserPolygons(userPolygons).map { ring ->
            ring.map { SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing) }
        }
    )
    // One editor writes all four keys together. apply() writes to disk asynchronously.
    sharedPrefs.edit()
        .putString("tracks", tracksJson)
        .putString("pois", poisJson)
        .putString("user_polygons", polysJson)
        .putString("map_type", readMapType(mapType).name)
        .apply()
}

private fun isBluetoothConnected(isBluetoothConnected: MutableState<Boolean>): Boolean = isBluetoothConnected.value
private fun setBluetoothConnected(isBluetoothConnected: MutableState<Boolean>, value: Boolean) { isBluetoothConnected.value = value }
private fun bluetoothStatus(bluetoothStatus: MutableState<String>): String = bluetoothStatus.value
private fun setBluetoothStatus(bluetoothStatus: MutableState<String>, value: String) { bluetoothStatus.value = value }
private fun ntripStatus(ntripStatus: MutableState<String>): String = ntripStatus.value
private fun setNtripStatus(ntripStatus: MutableState<String>, value: String) { ntripStatus.value = value }
private fun isNtripConnected(isNtripConnected: MutableState<Boolean>): Boolean = isNtripConnected.value
private fun setNtripConnected(isNtripConnected: MutableState<Boolean>, value: Boolean) { isNtripConnected.value = value }
private fun showBluetoothDialog(showBluetoothDialog: MutableState<Boolean>): Boolean = showBluetoothDialog.value
private fun setShowBluetoothDialog(showBluetoothDialog: MutableState<Boolean>, value: Boolean) { showBluetoothDialog.value = value }
private fun rtkFixPlayed(rtkFixPlayed: MutableState<Boolean>): Boolean = rtkFixPlayed.value
private fun setRtkFixPlayed(rtkFixPlayed: MutableState<Boolean>, value: Boolean) { rtkFixPlayed.value = value }
private fun lastRecordingTime(lastRecordingTime: MutableState<Long>): Long = lastRecordingTime.value
private fun setLastRecordingTime(lastRecordingTime: MutableState<Long>, value: Long) { lastRecordingTime.value = value }
private fun lastGngga(lastGngga: MutableState<String>): String = lastGngga.value
private fun setLastGngga(lastGngga: MutableState<String>, value: String) { lastGngga.value = value }
private fun lastRtcm(lastRtcm: MutableState<String>): String = lastRtcm.value
private fun setLastRtcm(lastRtcm: MutableState<String>, value: String) { lastRtcm.value = value }

private fun onBluetoothDisconnected(
    disconnectedPlayer: MediaPlayer,
    isBluetoothConnected: MutableState<Boolean>,
    isNtripConnected: MutableState<Boolean>,
    bluetoothStatus: MutableState<String>,
    ntripStatus: MutableState<String>,
    showBluetoothDialog: MutableState<Boolean>
) {
    setBluetoothConnected(isBluetoothConnected, false)
    // Losing Bluetooth also marks NTRIP as disconnected.
    setNtripConnected(isNtripConnected, false)
    // Avoids restarting a sound that is already playing.
    if (!disconnectedPlayer.isPlaying) disconnectedPlayer.start()
    setBluetoothStatus(bluetoothStatus, "블루투스: 연결 끊김")
    setNtripStatus(ntripStatus, "NTRIP: 연결 끊김")
    setShowBluetoothDialog(showBluetoothDialog, true)
}

// Routes a status message to the Bluetooth or the NTRIP state depending on its text.
private fun onBluetoothStatusChanged(
    bluetoothStatus: MutableState<String>,
    isBluetoothConnected: MutableState<Boolean>,
    ntripStatus: MutableState<String>,
    isNtripConnected: MutableState<Boolean>,
    status: String
) {
    if (status.contains("블루투스", true) || status.contains("Bluetooth", true)) {
        setBluetoothStatus(bluetoothStatus, status)
        // Only Bluetooth can be marked connected here. NTRIP messages can only clear the connected
        // flag.
        if (status.contains("연결됨")) setBluetoothConnected(isBluetoothConnected, true)
        else if (status.contains("해제됨") || status.contains("종료")) setBluetoothConnected(isBluetoothConnected, false)
    } else {
        setNtripStatus(ntripStatus, status)
        if (status.contains("해제됨") || status.contains("종료")) setNtripConnected(isNtripConnected, false)
    }
}

private fun onNmeaData(
    gngstData: MutableMap<String, Float>,
    rtkFixPlayer: MediaPlayer,
    lastKnownBearing: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    currentLocation: MutableState<Location?>,
    isRecording: MutableState<Boolean>,
    recordingTrack: MutableState<List<Location>>,
    lastRecordingTime: MutableState<Long>,
    recordingInterval: MutableState<Float>,
    ntripStatus: MutableState<String>,
    rtkFixPlayed: MutableState<Boolean>,
    data: NmeaData
) {
    val lat = data.latitude ?: return
    val lon = data.longitude ?: return
    // A 0,0 pair is treated as "no position" and discarded.
    if (lat == 0.0 && lon == 0.0) return

    // Prefer the GST standard deviations; fall back to HDOP when they are unavailable.
    val dLatDev = gngstData["latStdDev"]
    val dLonDev = gngstData["lonStdDev"]
    // Root-sum-square of the two deviations, e.g. 0.03 m and 0.04 m give 0.05 m. A deviation of 0
    // means "not parsed", so it falls through to HDOP.
    val realAccuracy = if (dLatDev != null && dLonDev != null && dLatDev > 0f && dLonDev > 0f) {
        Math.sqrt((dLatDev * dLatDev + dLonDev * dLonDev).toDouble()).toFloat()
    } else {
        // With neither GST nor HDOP, 999 is used, which the 30 limit below always rejects.
        data.hdop?.toFloat() ?: 999f
    }
    // Fixes worse than 30 are dropped before they reach the current location, AR or the recorded
    // track.
    if (realAccuracy > 30f) return

    var newLocation = Location("NMEA").apply {
        latitude = lat
        longitude = lon
        altitude = data.altitude ?: 0.0
        accuracy = realAccuracy
        // The timestamp is the device clock at receipt, not the NMEA time.
        time = System.currentTimeMillis()
        // The NMEA fix carries no heading, so the last known bearing is reused.
        bearing = readLastKnownBearing(lastKnownBearing)
    }

    if (readCalibrationEnabled(isCalibrationEnabled)) {
        // Calibration is applied before publishing, so the current location, AR and the track all
        // get the corrected position.
        newLocation = applyCalibration(newLocation, readCalOffsetX(calOffsetX), readCalOffsetY(calOffsetY))
    }

    writeCurrentLocation(currentLocation, newLocation)
    ARLocationManager.updateLocation(newLocation)

    if (isRecording(isRecording)) {
        val now = System.currentTimeMillis()
        // The first point is always recorded. The interval is in seconds, e.g. 2.5 means at least
        // 2500 ms between points.
        val shouldRecord = readRecordingTrack(recordingTrack).isEmpty() ||
            now - lastRecordingTime(lastRecordingTime) >= readRecordingInterval(recordingInterval) * 1000
        if (shouldRecord) {
            writeRecordingTrack(recordingTrack, readRecordingTrack(recordingTrack) + newLocation)
            setLastRecordingTime(lastRecordingTime, now)
        }
    }

    val quality = NtripClient.getFixQualityDescription(data.fixQuality)
    val qualityStatus = "RTK: $quality (${data.satellites} 위성)"
    // The quality text replaces the status only while it already shows a connected or RTK state,
    // so disconnect and error messages are not overwritten. The match is case-sensitive.
    if (ntripStatus(ntripStatus).contains("연결됨", ignoreCase = false) ||
        ntripStatus(ntripStatus).contains("RTK", ignoreCase = false)
    ) {
        setNtripStatus(ntripStatus, qualityStatus)
    }

    // The fix sound plays once while rtkFixPlayed stays true; nothing here clears it.
    if (quality == "고정(FIX)" && !rtkFixPlayed(rtkFixPlayed)) {
        if (!rtkFixPlayer.isPlaying) rtkFixPlayer.start()
        setRtkFixPlayed(rtkFixPlayed, true)
    }
}

private fun onNmeaSentence(
    gngstData: MutableMap<String, Float>,
    lastGngga: MutableState<String>,
    sentence: String
) {
    if (sentence.startsWith("\$GPGGA") || sentence.startsWith("\$GNGGA")) {
        // Both GP and GN talkers are kept; trim drops the trailing line ending.
        setLastGngga(lastGngga, sentence.trim())
    }

    // GST fields 6 and 7 hold the latitude and longitude standard deviations.
    if (sentence.startsWith("\$GNGST") || sentence.startsWith("\$GPGST")) {
        // The checksum is cut off first so no field keeps a trailing "*hh".
        val parts = sentence.split("*")[0].split(",")
        if (parts.size >= 8) {
            // An unparsable field is stored as 0, which onNmeaData treats as unavailable rather
            // than as perfect accuracy.
            gngstData["latStdDev"] = parts[6].toFloatOrNull() ?: 0f
            gngstData["lonStdDev"] = parts[7].toFloatOrNull() ?: 0f
        }
    }
}
