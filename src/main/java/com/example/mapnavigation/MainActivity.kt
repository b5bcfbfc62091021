/*
 * Runs a Compose map screen that blends a fused-location fix, a Bluetooth GNSS receiver fed
 * through an NtripClient, a rotation-vector compass, and user-made tracks, POIs and shapes.
 * MainActivity creates the mapsforge graphic factory, the NtripClient and the fused client, then
 * hands both clients to MainScreen. MainScreen keeps every piece of screen state in remembered
 * MutableState holders and passes those holders to small top-level functions that read or write
 * their value. The NTRIP callbacks feed onBluetoothStatusChanged, onBluetoothDisconnected,
 * onNmeaSentence and onNmeaData, which update position, recording and status state. Document
 * pickers hand their result URIs to helpers that launch IO coroutines. A lifecycle observer writes
 * tracks, POIs, polygons and the map type to SharedPreferences on every ON_STOP, and MainScreen
 * reads them back the first time it is composed.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ar_goto.ARLocationManager
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * Hosts MainScreen and owns the NtripClient and fused location client that the screen uses for as
 * long as this activity instance lives.
 */
class MainActivity : ComponentActivity() {
    /**
     * Built with the activity instance and passed into MainScreen, so reconnect and SettingsDialog
     * share it. A recreated activity gets a new client, and onDestroy disconnects the old one.
     */
    private val ntripClient = NtripClient()

    // Read by MainScreen when it is first composed.
    internal lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Order matters here. AndroidGraphicFactory.createInstance must run before any mapsforge
     * graphics are created, so it comes before setContent. The lateinit client must be assigned
     * before composition reads it, or the read throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidGraphicFactory.createInstance(application)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setContent {
            MaterialTheme {
                // MainScreen gets only the two clients as parameters. It creates everything else
                // itself, mostly seeded from the "app_prefs" SharedPreferences.
                MainScreen(ntripClient, fusedLocationClient)
            }
        }
    }

    override fun onDestroy() {
        // Disconnect is called before super.onDestroy, so the client is shut down while the
        // activity is still a valid Context.
        ntripClient.disconnect()
        super.onDestroy()
    }
}

/**
 * Keys the effect on lifecycleOwner. If the owner changes, the old effect is disposed and a new
 * observer is registered. The observer captures the MutableState holders, not their values, so
 * every ON_STOP serializes whatever the lists hold at that moment.
 */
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
    DisposableEffect(lifecycleOwner) {
        // This receives every lifecycle event. The filtering to ON_STOP happens inside
        // saveStateOnStop.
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
        // An observer added while the owner is already started gets catch-up events (ON_CREATE,
        // ON_START, ON_RESUME). None of these is ON_STOP, so registering does not trigger a save.
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult. The value returned here
        // is what runs when the effect leaves composition or lifecycleOwner changes.
        ObserverRemovalEffect(lifecycleOwner, observer)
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
    // Only ON_STOP saves. ON_PAUSE and ON_DESTROY are ignored, so each trip to the background
    // rewrites all four keys once.
    if (event != Lifecycle.Event.ON_STOP) return
    // The previous track comes first and the track being recorded is appended. MainScreen restores
    // the whole list into previousTrack, so after a restart the recorded points become part of the
    // previous track. Example: 120 previous points plus 30 recorded points are saved as 150, and
    // recordingTrack starts empty.
    val mergedTrack = getPreviousTrack(previousTrack) + getRecordingTrack(recordingTrack)
    // Each Location is reduced to six fields: latitude, longitude, altitude, time, accuracy and
    // bearing. Provider, speed and any other Location data are not kept.
    val tracksJson = gson.toJson(mergedTrack.map {
        SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
    })
    // Each POI is stored as its name, a six-field SerializableLocation and its iconIndex. This is
    // the same shape MainScreen reads back into PoiPoint.
    val poisJson = gson.toJson(getPoiList(poiList).map { point ->
        SerializablePoiPoint(
            point.name,
            SerializableLocation(
                point.location.latitude, point.location.longitude, point.location.altitude,
                point.location.time, point.location.accuracy, point.location.bearing
            ),
            point.iconIndex
        )
    })
    // Polygons are written as an array of rings. This matches the
    // Array<Array<SerializableLocation>> that MainScreen parses on start.
    val polysJson = gson.toJson(
        getUserPolygons(userPolygons).map { ring ->
            ring.map { SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing) }
        }
    )
    // apply() updates the in-memory preferences at once and writes to disk in the background. The
    // map type is stored by enum name and matched by name on start. Reference lines and DXF layers
    // are not persisted here.
    sharedPrefs.edit()
        .putString("tracks", tracksJson)
        .putString("pois", poisJson)
        .putString("user_polygons", polysJson)
        .putString("map_type", getMapType(mapType).name)
        .apply()
}

/**
 * Each pair reads or writes one MutableState. A write recomposes every composable that read that
 * state's value, which is how the NTRIP callbacks refresh the status lines.
 */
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

/**
 * Both link flags are cleared together. The status lines then show both links as lost, and the
 * Bluetooth dialog opens with a "다시 연결" button that calls reconnect.
 */
private fun onBluetoothDisconnected(
    disconnectedPlayer: MediaPlayer,
    isBluetoothConnected: MutableState<Boolean>,
    isNtripConnected: MutableState<Boolean>,
    bluetoothStatus: MutableState<String>,
    ntripStatus: MutableState<String>,
    showBluetoothDialog: MutableState<Boolean>
) {
    setBluetoothConnected(isBluetoothConnected, false)
    setNtripConnected(isNtripConnected, false)
    // The isPlaying check stops a second disconnect callback from restarting a sound that is still
    // playing. A player that has finished can be started again from the beginning.
    if (!disconnectedPlayer.isPlaying) disconnectedPlayer.start()
    setBluetoothStatus(bluetoothStatus, "블루투스: 연결 끊김")
    setNtripStatus(ntripStatus, "NTRIP: 연결 끊김")
    // Setting this flag is what shows the ConfirmDialog in MainScreen. Its confirm button clears
    // the flag before calling reconnect.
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
    // A status counts as Bluetooth if it contains either word, with case ignored. Example: "블루투스:
    // 연결됨" sets the Bluetooth line and flag. A message such as "Socket closed" goes to the NTRIP
    // line instead.
    if (status.contains("블루투스", true) || status.contains("Bluetooth", true)) {
        setBluetoothStatus(bluetoothStatus, status)
        // The "연결됨" test runs first, so a text containing both markers counts as connected. A
        // Bluetooth text with neither marker changes only the displayed line.
        if (status.contains("연결됨")) setBluetoothConnected(isBluetoothConnected, true)
        else if (status.contains("해제됨") || status.contains("종료")) setBluetoothConnected(isBluetoothConnected, false)
    } else {
        // Every non-Bluetooth text lands on the NTRIP line, including exception messages passed in
        // by onError.
        setNtripStatus(ntripStatus, status)
        // This branch can only clear the NTRIP flag. The flag is set to true only when RTCM bytes
        // arrive in MainScreen's onRtcmDataReceived.
        if (status.contains("해제됨") || status.contains("종료")) setNtripConnected(isNtripConnected, false)
    }
}

/**
 * Turns one parsed NMEA fix into app state in a fixed order: reject unusable fixes, estimate
 * accuracy, build a Location, apply calibration, publish it to currentLocation and
 * ARLocationManager, maybe record it, then update the RTK status and fix sound.
 */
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
    // A missing latitude or longitude, or exactly 0,0, is treated as no fix. Such fixes return
    // before any state changes.
    val lat = data.latitude ?: return
    val lon = data.longitude ?: return
    if (lat == 0.0 && lon == 0.0) return

    // Prefer the GST standard deviations; fall back to HDOP when they are unavailable.
    val dLatDev = gngstData["latStdDev"]
    // gngstData is filled by onNmeaSentence from the most recent GST sentence. Its values stay in
    // place until the next valid GST, so several GGA fixes can reuse one GST estimate.
    val dLonDev = gngstData["lonStdDev"]
    // Both deviations must be positive. A zero, which onNmeaSentence writes for an empty or
    // unparsable field, forces the HDOP fallback. Example: deviations of 0.012 and 0.016 give
    // sqrt(0.000144 + 0.000256) = 0.02.
    val realAccuracy = if (dLatDev != null && dLonDev != null && dLatDev > 0f && dLonDev > 0f) {
        Math.sqrt((dLatDev * dLatDev + dLonDev * dLonDev).toDouble()).toFloat()
    } else {
        // HDOP is used as-is in place of the combined deviation. A fix with no HDOP gets 999,
        // which the next check always rejects.
        data.hdop?.toFloat() ?: 999f
    }
    // A rejected fix changes nothing: no location update, no recording, no status text, no fix
    // sound. Example: no GST data and an HDOP of 35 drops the fix.
    if (realAccuracy > 30f) return

    // The time comes from the phone clock, not the NMEA sentence. The bearing is copied from
    // lastKnownBearing, which only the fused-location callback updates.
    var newLocation = Location("NMEA").apply {
        latitude = lat
        longitude = lon
        // A missing altitude becomes 0.0. That value then flows into recorded tracks and the
        // altitude profile.
        altitude = data.altitude ?: 0.0
        accuracy = realAccuracy
        time = System.currentTimeMillis()
        bearing = getLastKnownBearing(lastKnownBearing)
    }

    // Calibration runs after the accuracy filter and before publishing. As a result, the screen,
    // ARLocationManager and the recorded track all carry the same offset.
    if (getIsCalibrationEnabled(isCalibrationEnabled)) {
        newLocation = applyCalibration(newLocation, getCalOffsetX(calOffsetX), getCalOffsetY(calOffsetY))
    }

    // While isBluetoothConnected is true, the fused callback stops writing currentLocation, so
    // this fix is not overwritten. If the flag is false, both sources write to it in turn.
    setCurrentLocation(currentLocation, newLocation)
    ARLocationManager.updateLocation(newLocation)

    if (getIsRecording(isRecording)) {
        val now = System.currentTimeMillis()
        // The first point of an empty track is always taken. After that, a fix is recorded only
        // once the interval has passed; the interval is in seconds and scaled by 1000 to
        // milliseconds. Example: with 5.0 s, fixes at 0, 1.2 and 5.1 s after the last stored point
        // record only the one at 5.1 s. Starting a recording resets lastRecordingTime to 0, so the
        // first fix of a resumed session is also taken.
        val shouldRecord = getRecordingTrack(recordingTrack).isEmpty() ||
            now - lastRecordingTime(lastRecordingTime) >= getRecordingInterval(recordingInterval) * 1000
        if (shouldRecord) {
            // Each append builds a new list, so Compose sees a changed value and redraws. The cost
            // is a copy of the track on every stored point.
            setRecordingTrack(recordingTrack, getRecordingTrack(recordingTrack) + newLocation)
            setLastRecordingTime(lastRecordingTime, now)
        }
    }

    val quality = NtripClient.getFixQualityDescription(data.fixQuality)
    val qualityStatus = "RTK: $quality (${data.satellites} 위성)"
    // The quality text replaces the status only when the line already says "연결됨" or "RTK". After
    // an error message has replaced it, quality text stops appearing until onRtcmDataReceived puts
    // "NTRIP: 연결됨" back.
    if (ntripStatus(ntripStatus).contains("연결됨", ignoreCase = false) ||
        ntripStatus(ntripStatus).contains("RTK", ignoreCase = false)
    ) {
        setNtripStatus(ntripStatus, qualityStatus)
    }

    // The comparison is an exact string match on the description from getFixQualityDescription.
    // rtkFixPlayed is set here and nothing in this file clears it, so the sound plays at most once
    // per MainScreen.
    if (quality == "고정(FIX)" && !rtkFixPlayed(rtkFixPlayed)) {
        if (!rtkFixPlayer.isPlaying) rtkFixPlayer.start()
        setRtkFixPlayed(rtkFixPlayed, true)
    }
}

/**
 * Handles raw NMEA lines alongside the parsed data. It keeps the last GGA line for display and
 * extracts GST deviations for onNmeaData.
 */
private fun onNmeaSentence(
    gngstData: MutableMap<String, Float>,
    lastGngga: MutableState<String>,
    sentence: String
) {
    // Both GPS-only and multi-constellation talker IDs are accepted. trim removes the trailing
    // CR/LF before the line is shown in NtripDataDialog.
    if (sentence.startsWith("\$GPGGA") || sentence.startsWith("\$GNGGA")) {
        setLastGngga(lastGngga, sentence.trim())
    }

    // GST fields 6 and 7 hold the latitude and longitude standard deviations.
    if (sentence.startsWith("\$GNGST") || sentence.startsWith("\$GPGST")) {
        // Splitting at "*" drops the checksum, and field 0 is the sentence tag. Example:
        // "$GNGST,123519.00,0.5,0.3,0.2,45.0,0.012,0.016,0.03*hh" gives parts[6] = "0.012" and
        // parts[7] = "0.016".
        val parts = sentence.split("*")[0].split(",")
        // Sentences with fewer than eight fields are ignored, which leaves the earlier deviations
        // in the map.
        if (parts.size >= 8) {
            // An empty or non-numeric field becomes 0f. onNmeaData treats zero as unavailable and
            // falls back to HDOP.
            gngstData["latStdDev"] = parts[6].toFloatOrNull() ?: 0f
            gngstData["lonStdDev"] = parts[7].toFloatOrNull() ?: 0f
        }
    }
}

// Colour picker row: shows the chosen colour in a dropdown and lists the options.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorPickerRow(
    label: String,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit
) {
    // This only tracks whether the menu is open. The chosen value is not held here.
    var expanded by remember { mutableStateOf(false) }
    // The integers are what onColorSelected receives. The label strings are display only.
    val colorOptions = listOf(
        1 to "빨강 (1)",
        2 to "노랑 (2)",
        3 to "초록 (3)",
        4 to "하늘 (4)",
        5 to "파랑 (5)",
        6 to "보라 (6)",
        7 to "흰색 (7)"
    )

    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        // onExpandedChange toggles the menu. Tapping the anchor opens it, and tapping again closes
        // it.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // A selectedColor outside 1..7 is shown as its bare number rather than left blank. The
            // field is read-only with an empty onValueChange, so only the menu can change it.
            OutlinedTextField(
                value = colorOptions.find { it.first == selectedColor }?.second ?: "$selectedColor",

                onValueChange = {},
                readOnly = true,
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // The click reports the value and closes the menu, but does not store it. The
                // display changes only when the caller passes the new value back as selectedColor.
                colorOptions.forEach { (value, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            onColorSelected(value)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

// The NtripDataDialog composable shows the last GNGGA and RTCM messages in a dialog.

@Composable
fun NtripDataDialog(
    lastGngga: String,
    lastRtcm: String,
    onDismissRequest: () -> Unit
) {
    // The outside-tap dismissal and the "닫기" button call the same lambda. The dialog has no other
    // action.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) {
                Text("닫기")
            }
        },
        title = {
            Text("NTRIP 데이터")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                // Both texts are shown exactly as given. They are empty until MainScreen receives
                // a GGA line or RTCM bytes.
                Text(lastGngga)
                Spacer(Modifier.height(16.dp))
                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}

// State getter and setter helpers used by MainScreen.
private fun getProjectName(projectNameDelegate: MutableState<String>) = projectNameDelegate.value

private fun setProjectName(projectNameDelegate: MutableState<String>, value: String) {
    projectNameDelegate.value = value
}

private fun getMapUri(mapUriDelegate: MutableState<Uri?>) = mapUriDelegate.value

private fun setMapUri(mapUriDelegate: MutableState<Uri?>, value: Uri?) {
    mapUriDelegate.value = value
}

private fun setThemeUri(themeUriDelegate: MutableState<Uri?>, value: Uri?) {
    themeUriDelegate.value = value
}

private fun getThemeUri(themeUriDelegate: MutableState<Uri?>) = themeUriDelegate.value

private fun getMapType(mapTypeDelegate: MutableState<MapType>) = mapTypeDelegate.value

private fun setMapType(mapTypeDelegate: MutableState<MapType>, value: MapType) {
    mapTypeDelegate.value = value
}

private fun getCurrentLocation(currentLocationDelegate: MutableState<Location?>) = currentLocationDelegate.value

private fun setCurrentLocation(currentLocationDelegate: MutableState<Location?>, value: Location?) {
    currentLocationDelegate.value = value
}

/**
 * The "내 위치" button only increments this counter, so each press gives MapViewContainer a new
 * number even if nothing else changed.
 */
private fun getCenterOnGpsTrigger(centerOnGpsTriggerDelegate: MutableState<Int>) = centerOnGpsTriggerDelegate.value

private fun setCenterOnGpsTrigger(centerOnGpsTriggerDelegate: MutableState<Int>, value: Int) {
    centerOnGpsTriggerDelegate.value = value
}

private fun getIsRecording(isRecordingDelegate: MutableState<Boolean>) = isRecordingDelegate.value

private fun setIsRecording(isRecordingDelegate: MutableState<Boolean>, value: Boolean) {
    isRecordingDelegate.value = value
}

private fun getPreviousTrack(previousTrackDelegate: MutableState<List<Location>>) = previousTrackDelegate.value

private fun setPreviousTrack(previousTrackDelegate: MutableState<List<Location>>, value: List<Location>) {
    previousTrackDelegate.value = value
}

private fun getRecordingTrack(recordingTrackDelegate: MutableState<List<Location>>) = recordingTrackDelegate.value

private fun setRecordingTrack(recordingTrackDelegate: MutableState<List<Location>>, value: List<Location>) {
    recordingTrackDelegate.value = value
}

private fun getPoiList(poiListDelegate: MutableState<List<PoiPoint>>) = poiListDelegate.value

private fun setPoiList(poiListDelegate: MutableState<List<PoiPoint>>, value: List<PoiPoint>) {
    poiListDelegate.value = value
}

/**
 * Held in seconds. onNmeaData multiplies it by 1000 before comparing it with millisecond
 * timestamps.
 */
private fun getRecordingInterval(recordingIntervalDelegate: MutableState<Float>) = recordingIntervalDelegate.value

private fun setRecordingInterval(recordingIntervalDelegate: MutableState<Float>, value: Float) {
    recordingIntervalDelegate.value = value
}

/**
 * Degrees taken from fused Location.bearing, updated only when a fix reports hasBearing.
 * onNmeaData copies it into every receiver Location.
 */
private fun getLastKnownBearing(lastKnownBearingDelegate: MutableState<Float>) = lastKnownBearingDelegate.value

private fun setLastKnownBearing(lastKnownBearingDelegate: MutableState<Float>, value: Float) {
    lastKnownBearingDelegate.value = value
}

/**
 * Degrees in 0..360 from the rotation-vector sensor. It is passed to MapViewContainer as
 * phoneBearing, separate from the GPS bearing.
 */
private fun getPhoneBearing(phoneBearingDelegate: MutableState<Float>) = phoneBearingDelegate.value

private fun setPhoneBearing(phoneBearingDelegate: MutableState<Float>, value: Float) {
    phoneBearingDelegate.value = value
}

private fun getDestination(destinationDelegate: MutableState<PoiPoint?>) = destinationDelegate.value

private fun setDestination(destinationDelegate: MutableState<PoiPoint?>, value: PoiPoint?) {
    destinationDelegate.value = value
}

private fun getEpsgCode(epsgCodeDelegate: MutableState<String>) = epsgCodeDelegate.value

private fun setEpsgCode(epsgCodeDelegate: MutableState<String>, value: String) {
    epsgCodeDelegate.value = value
}

/**
 * Read from preferences at start and again when SettingsDialog closes. Here it is only passed on,
 * to MapViewContainer and saveProject.
 */
private fun getMapOffsetX(mapOffsetXDelegate: MutableState<Float>) = mapOffsetXDelegate.value

private fun setMapOffsetX(mapOffsetXDelegate: MutableState<Float>, value: Float) {
    mapOffsetXDelegate.value = value
}

private fun getMapOffsetY(mapOffsetYDelegate: MutableState<Float>) = mapOffsetYDelegate.value

private fun setMapOffsetY(mapOffsetYDelegate: MutableState<Float>, value: Float) {
    mapOffsetYDelegate.value = value
}

/**
 * Added only to the displayed altitude in MainScreen's readout. Stored locations and the altitude
 * profile use the raw altitude.
 */
private fun getAltitudeOffset(altitudeOffsetDelegate: MutableState<Float>) = altitudeOffsetDelegate.value

private fun setAltitudeOffset(altitudeOffsetDelegate: MutableState<Float>, value: Float) {
    altitudeOffsetDelegate.value = value
}

/**
 * When true, onNmeaData shifts each receiver fix by calOffsetX and calOffsetY. Fused-location
 * fixes are not shifted.
 */
private fun getIsCalibrationEnabled(isCalibrationEnabledDelegate: MutableState<Boolean>) = isCalibrationEnabledDelegate.value

private fun setIsCalibrationEnabled(isCalibrationEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    isCalibrationEnabledDelegate.value = value
}
private fun getCalOffsetX(calOffsetXDelegate: MutableState<Float>) = calOffsetXDelegate.value

private fun setCalOffsetX(calOffsetXDelegate: MutableState<Float>, value: Float) {
    calOffsetXDelegate.value = value
}
private fun getCalOffsetY(calOffsetYDelegate: MutableState<Float>) = calOffsetYDelegate.value

private fun setCalOffsetY(calOffsetYDelegate: MutableState<Float>, value: Float) {
    calOffsetYDelegate.value = value
}
private fun getShowCalibrationPoiDialog(showCalibrationPoiDialogDelegate: MutableState<Boolean>) = showCalibrationPoiDialogDelegate.value

private fun setShowCalibrationPoiDialog(showCalibrationPoiDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showCalibrationPoiDialogDelegate.value = value
}
private fun getShowDxfSettingsDialog(showDxfSettingsDialogDelegate: MutableState<Boolean>) = showDxfSettingsDialogDelegate.value

private fun setShowDxfSettingsDialog(showDxfSettingsDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showDxfSettingsDialogDelegate.value = value
}
/**
 * Kept apart from epsgCode: it is seeded from it once, changed only by DxfSettingsDialog, and read
 * by the DXF export.
 */
private fun getDxfEpsg(dxfEpsgDelegate: MutableState<String>) = dxfEpsgDelegate.value

private fun setDxfEpsg(dxfEpsgDelegate: MutableState<String>, value: String) {
    dxfEpsgDelegate.value = value
}

private fun getDxfTrackColor(dxfTrackColorDelegate: MutableState<Int>) = dxfTrackColorDelegate.value

private fun setDxfTrackColor(dxfTrackColorDelegate: MutableState<Int>, value: Int) {
    dxfTrackColorDelegate.value = value
}

private fun getDxfPointColor(dxfPointColorDelegate: MutableState<Int>) = dxfPointColorDelegate.value

private fun setDxfPointColor(dxfPointColorDelegate: MutableState<Int>, value: Int) {
    dxfPointColorDelegate.value = value
}

private fun getDxfTextColor(dxfTextColorDelegate: MutableState<Int>) = dxfTextColorDelegate.value

private fun setDxfTextColor(dxfTextColorDelegate: MutableState<Int>, value: Int) {
    dxfTextColorDelegate.value = value
}
private fun getDxfTextSize(dxfTextSizeDelegate: MutableState<Float>) = dxfTextSizeDelegate.value

private fun setDxfTextSize(dxfTextSizeDelegate: MutableState<Float>, value: Float) {
    dxfTextSizeDelegate.value = value
}
private fun getShowLoadMenu(showLoadMenuDelegate: MutableState<Boolean>) = showLoadMenuDelegate.value

private fun setShowLoadMenu(showLoadMenuDelegate: MutableState<Boolean>, value: Boolean) {
    showLoadMenuDelegate.value = value
}

private fun getShowDxfEpsgDialog(showDxfEpsgDialogDelegate: MutableState<Boolean>) = showDxfEpsgDialogDelegate.value

private fun setShowDxfEpsgDialog(showDxfEpsgDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showDxfEpsgDialogDelegate.value = value
}
/**
 * Holds the picked DXF file between the picker result and the confirm button of the EPSG dialog,
 * where parsing actually starts.
 */
private fun getPendingDxfUri(pendingDxfUriDelegate: MutableState<Uri?>) = pendingDxfUriDelegate.value

private fun setPendingDxfUri(pendingDxfUriDelegate: MutableState<Uri?>, value: Uri?) {
    pendingDxfUriDelegate.value = value
}

private fun getReferenceLines(referenceLinesDelegate: MutableState<List<StyledPolyline>>) = referenceLinesDelegate.value

private fun setReferenceLines(referenceLinesDelegate: MutableState<List<StyledPolyline>>, value: List<StyledPolyline>) {
    referenceLinesDelegate.value = value
}
private fun setReferencePolygons(referencePolygonsDelegate: MutableState<List<StyledPolygon>>, value: List<StyledPolygon>) {
    referencePolygonsDelegate.value = value
}

private fun getReferencePolygons(referencePolygonsDelegate: MutableState<List<StyledPolygon>>) = referencePolygonsDelegate.value

/**
 * Lines and polygons from DXF import. They are stored separately from the GeoJSON referenceLines
 * and referencePolygons and are cleared only by "전체 삭제".
 */
private fun getDxfLines(dxfLinesDelegate: MutableState<List<List<LatLong>>>) = dxfLinesDelegate.value

private fun setDxfLines(dxfLinesDelegate: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) {
    dxfLinesDelegate.value = value
}

private fun getDxfPolygons(dxfPolygonsDelegate: MutableState<List<List<LatLong>>>) = dxfPolygonsDelegate.value

private fun setDxfPolygons(dxfPolygonsDelegate: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) {
    dxfPolygonsDelegate.value = value
}

private fun getUserPolygons(userPolygonsDelegate: MutableState<List<List<Location>>>) = userPolygonsDelegate.value

private fun setUserPolygons(userPolygonsDelegate: MutableState<List<List<Location>>>, value: List<List<Location>>) {
    userPolygonsDelegate.value = value
}

private fun getShowExitDialog(showExitDialogDelegate: MutableState<Boolean>) = showExitDialogDelegate.value

private fun setShowExitDialog(showExitDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showExitDialogDelegate.value = value
}

private fun getShowStopRecordingDialog(showStopRecordingDialogDelegate: MutableState<Boolean>) = showStopRecordingDialogDelegate.value

private fun setShowStopRecordingDialog(showStopRecordingDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showStopRecordingDialogDelegate.value = value
}

private fun getShowSaveDialog(showSaveDialogDelegate: MutableState<Boolean>) = showSaveDialogDelegate.value

private fun setShowSaveDialog(showSaveDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showSaveDialogDelegate.value = value
}

private fun getShowSavePoiFormatDialog(showSavePoiFormatDialogDelegate: MutableState<Boolean>) = showSavePoiFormatDialogDelegate.value

private fun setShowSavePoiFormatDialog(showSavePoiFormatDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showSavePoiFormatDialogDelegate.value = value
}

private fun getShowDeleteOptionsDialog(showDeleteOptionsDialogDelegate: MutableState<Boolean>) = showDeleteOptionsDialogDelegate.value

private fun setShowDeleteOptionsDialog(showDeleteOptionsDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showDeleteOptionsDialogDelegate.value = value
}

private fun getShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialogDelegate: MutableState<Boolean>) = showConfirmDeleteTrackDialogDelegate.value

private fun setShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showConfirmDeleteTrackDialogDelegate.value = value
}

private fun getShowConfirmDeletePoisDialog(showConfirmDeletePoisDialogDelegate: MutableState<Boolean>) = showConfirmDeletePoisDialogDelegate.value

private fun setShowConfirmDeletePoisDialog(showConfirmDeletePoisDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showConfirmDeletePoisDialogDelegate.value = value
}

private fun getShowConfirmDeleteAllDialog(showConfirmDeleteAllDialogDelegate: MutableState<Boolean>) = showConfirmDeleteAllDialogDelegate.value

private fun setShowConfirmDeleteAllDialog(showConfirmDeleteAllDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showConfirmDeleteAllDialogDelegate.value = value
}

private fun getShowAddPoiDialog(showAddPoiDialogDelegate: MutableState<Boolean>) = showAddPoiDialogDelegate.value

private fun setShowAddPoiDialog(showAddPoiDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showAddPoiDialogDelegate.value = value
}

private fun getPoiLocationToAdd(poiLocationToAddDelegate: MutableState<Location?>) = poiLocationToAddDelegate.value

private fun setPoiLocationToAdd(poiLocationToAddDelegate: MutableState<Location?>, value: Location?) {
    poiLocationToAddDelegate.value = value
}

private fun getShowSettingsDialog(showSettingsDialogDelegate: MutableState<Boolean>) = showSettingsDialogDelegate.value

private fun setShowSettingsDialog(showSettingsDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showSettingsDialogDelegate.value = value
}

private fun getShowAboutDialog(showAboutDialogDelegate: MutableState<Boolean>) = showAboutDialogDelegate.value

private fun setShowAboutDialog(showAboutDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showAboutDialogDelegate.value = value
}

// Helpers that read and write the Compose state flags behind the main screen's dialogs and
// drawing modes, and a routine that loads reference lines and polygons from a GeoJSON file.

private fun readShowAltitudeProfileDialog(showAltitudeProfileDialog: MutableState<Boolean>): Boolean {
    return showAltitudeProfileDialog.value
}

private fun writeShowAltitudeProfileDialog(showAltitudeProfileDialog: MutableState<Boolean>, value: Boolean) {
    showAltitudeProfileDialog.value = value
}

private fun readShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>): Boolean {
    return showPoiSelectionDialog.value
}

private fun writeShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>, value: Boolean) {
    showPoiSelectionDialog.value = value
}

private fun readShowPoiDetailDialog(showPoiDetailDialog: MutableState<Boolean>): Boolean {
    return showPoiDetailDialog.value
}

private fun writeShowPoiDetailDialog(showPoiDetailDialog: MutableState<Boolean>, value: Boolean) {
    showPoiDetailDialog.value = value
}

private fun readSelectedPoi(selectedPoi: MutableState<PoiPoint?>): PoiPoint? {
    return selectedPoi.value
}

private fun writeSelectedPoi(selectedPoi: MutableState<PoiPoint?>, value: PoiPoint?) {
    selectedPoi.value = value
}

private fun readShowNtripDataDialog(showNtripDataDialog: MutableState<Boolean>): Boolean {
    return showNtripDataDialog.value
}

private fun writeShowNtripDataDialog(showNtripDataDialog: MutableState<Boolean>, value: Boolean) {
    showNtripDataDialog.value = value
}

private fun readShowOpenFileActionsDialog(showOpenFileActionsDialog: MutableState<Boolean>): Boolean {
    return showOpenFileActionsDialog.value
}

private fun writeShowOpenFileActionsDialog(showOpenFileActionsDialog: MutableState<Boolean>, value: Boolean) {
    showOpenFileActionsDialog.value = value
}

private fun readShowMapTypeDialog(showMapTypeDialog: MutableState<Boolean>): Boolean {
    return showMapTypeDialog.value
}

private fun writeShowMapTypeDialog(showMapTypeDialog: MutableState<Boolean>, value: Boolean) {
    showMapTypeDialog.value = value
}

/**
 * The read helpers for the menu and drawing flags are internal rather than private, unlike their
 * write counterparts.
 */
internal fun readShowMenu(showMenu: MutableState<Boolean>): Boolean {
    return showMenu.value
}

private fun writeShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun readIsExploring(isExploring: MutableState<Boolean>): Boolean {
    return isExploring.value
}

private fun writeIsExploring(isExploring: MutableState<Boolean>, value: Boolean) {
    isExploring.value = value
}

private fun readExploreLocation(exploreLocation: MutableState<LatLong?>): LatLong? {
    return exploreLocation.value
}

private fun writeExploreLocation(exploreLocation: MutableState<LatLong?>, value: LatLong?) {
    exploreLocation.value = value
}

/**
 * MainScreen's controls branch on this flag, together with isDrawingPolygon, to choose between the
 * drawing buttons and the start buttons.
 */
internal fun readIsDrawingPolyline(isDrawingPolyline: MutableState<Boolean>): Boolean {
    return isDrawingPolyline.value
}

private fun writeIsDrawingPolyline(isDrawingPolyline: MutableState<Boolean>, value: Boolean) {
    isDrawingPolyline.value = value
}

private fun readDrawingPolylinePoints(drawingPolylinePoints: MutableState<List<Location>>): List<Location> {
    return drawingPolylinePoints.value
}

private fun writeDrawingPolylinePoints(drawingPolylinePoints: MutableState<List<Location>>, value: List<Location>) {
    drawingPolylinePoints.value = value
}

internal fun readIsDrawingPolygon(isDrawingPolygon: MutableState<Boolean>): Boolean {
    return isDrawingPolygon.value
}

private fun writeIsDrawingPolygon(isDrawingPolygon: MutableState<Boolean>, value: Boolean) {
    isDrawingPolygon.value = value
}

private fun readDrawingPolygonPoints(drawingPolygonPoints: MutableState<List<Location>>): List<Location> {
    return drawingPolygonPoints.value
}

private fun writeDrawingPolygonPoints(drawingPolygonPoints: MutableState<List<Location>>, value: List<Location>) {
    drawingPolygonPoints.value = value
}

private fun readShowPoiTypeSelectionDialog(showPoiTypeSelectionDialog: MutableState<Boolean>): Boolean {
    return showPoiTypeSelectionDialog.value
}

private fun writeShowPoiTypeSelectionDialog(showPoiTypeSelectionDialog: MutableState<Boolean>, value: Boolean) {
    showPoiTypeSelectionDialog.value = value
}

private fun readShowPolylineActionDialog(showPolylineActionDialog: MutableState<Boolean>): Boolean {
    return showPolylineActionDialog.value
}

private fun writeShowPolylineActionDialog(showPolylineActionDialog: MutableState<Boolean>, value: Boolean) {
    showPolylineActionDialog.value = value
}

private fun readShowPolygonActionDialog(showPolygonActionDialog: MutableState<Boolean>): Boolean {
    return showPolygonActionDialog.value
}

private fun writeShowPolygonActionDialog(showPolygonActionDialog: MutableState<Boolean>, value: Boolean) {
    showPolygonActionDialog.value = value
}

/**
 * Parses a GeoJSON FeatureCollection on Dispatchers.IO. It turns line geometries into
 * StyledPolyline and polygon geometries into StyledPolygon, then replaces both reference layers on
 * the main thread. Any exception aborts the whole load and leaves the earlier layers as they were.
 */
internal fun loadReferenceLineFromGeoJson(
    scope: CoroutineScope,
    context: Context,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>,
    uri: Uri
) {
    scope.launch(Dispatchers.IO) {
        try {
            // A null stream ends the coroutine without touching either layer.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@launch
            inputStream.use { stream ->
                val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // The whole file is read into memory before parsing. A root without "features"
                // throws, and the catch below only prints the stack trace.
                val root = JSONObject(text)
                val features = root.getJSONArray("features")
                val lines = mutableListOf<StyledPolyline>()
                val polygons = mutableListOf<StyledPolygon>()

                // Each feature must have a "geometry" with "type" and "coordinates". A feature
                // missing either throws and stops the entire import, not just that feature.
                for (i in 0 until features.length()) {
                    val feature = features.getJSONObject(i)
                    val geometry = feature.getJSONObject("geometry")
                    // "properties" is optional. A missing object falls back to an empty one, so
                    // every style below takes its default.
                    val properties = if (feature.has("properties")) feature.getJSONObject("properties") else JSONObject()
                    val type = geometry.getString("type")
                    val coords = geometry.getJSONArray("coordinates")

                    // The style defaults are a "#00FF00" stroke of width 5 and a "#00FF00" fill.
                    // The parse results further down use opaque green as their fallback.
                    val stroke = if (properties.has("stroke")) properties.getString("stroke") else "#00FF00"
                    val strokeWidth = if (properties.has("stroke-width")) properties.getDouble("stroke-width").toFloat() else 5f
                    val fillColor = if (properties.has("fill")) properties.getString("fill") else "#00FF00"
                    // The 0..1 opacity is scaled to 0..255 and truncated. Example: 0.5 gives 127.
                    // Without the key, alpha is 80 out of 255.
                    val fillOpacity = if (properties.has("fill-opacity")) (255 * properties.getDouble("fill-opacity")).toInt() else 80

                    val strokeColorInt = parseGeoJsonColor(stroke, 0xFF00FF00.toInt())
                    val baseFillColorInt = parseGeoJsonColor(fillColor, 0xFF00FF00.toInt())
                    // The alpha comes only from fill-opacity, and the red, green and blue come
                    // from the fill color. Any alpha written in the fill string is dropped.
                    // Example: "#FF0000" with 0.5 gives argb(127, 255, 0, 0).
                    val fillColorInt = android.graphics.Color.argb(
                        fillOpacity,
                        android.graphics.Color.red(baseFillColorInt),
                        android.graphics.Color.green(baseFillColorInt),
                        android.graphics.Color.blue(baseFillColorInt)
                    )

                    // The type match is case-sensitive. Point, MultiPoint and GeometryCollection
                    // match no branch and are skipped without error.
                    when (type) {
                        "LineString" -> {
                            val points = mutableListOf<LatLong>()
                            for (j in 0 until coords.length()) {
                                val point = coords.getJSONArray(j)
                                // GeoJSON positions are [longitude, latitude], so index 1 becomes
                                // latitude. Any third value such as elevation is ignored.
                                points.add(LatLong(point.getDouble(1), point.getDouble(0)))
                            }
                            lines.add(StyledPolyline(points, strokeColorInt, strokeWidth))
                        }
                        "MultiLineString" -> {
                            // Each part of a MultiLineString becomes its own StyledPolyline with
                            // the same style.
                            for (j in 0 until coords.length()) {
                                val lineCoords = coords.getJSONArray(j)
                                val points = mutableListOf<LatLong>()
                                for (k in 0 until lineCoords.length()) {
                                    val point = lineCoords.getJSONArray(k)
                                    points.add(LatLong(point.getDouble(1), point.getDouble(0)))
                                }
                                lines.add(StyledPolyline(points, strokeColorInt, strokeWidth))
                            }
                        }
                        "Polygon" -> {
                            // Only the first ring, the outer boundary, is used, so holes are not
                            // drawn. A Polygon with no rings adds nothing. A closed ring's
                            // repeated last point stays in the list.
                            if (coords.length() > 0) {
                                val ring = coords.getJSONArray(0)
                                val points = mutableListOf<LatLong>()
                                for (j in 0 until ring.length()) {
                                    val point = ring.getJSONArray(j)
                                    points.add(LatLong(point.getDouble(1), point.getDouble(0)))
                                }
                                polygons.add(StyledPolygon(points, fillColorInt, strokeColorInt, strokeWidth))
                            }
                        }
                        "MultiPolygon" -> {
                            // Each member polygon contributes its outer ring alone and shares the
                            // feature's fill and stroke.
                            for (j in 0 until coords.length()) {
                                val polyCoords = coords.getJSONArray(j)
                                if (polyCoords.length() > 0) {
                                    val ring = polyCoords.getJSONArray(0)
                                    val points = mutableListOf<LatLong>()
                                    for (k in 0 until ring.length()) {
                                        val point = ring.getJSONArray(k)
                                        points.add(LatLong(point.getDouble(1), point.getDouble(0)))
                                    }
                                    polygons.add(StyledPolygon(points, fillColorInt, strokeColorInt, strokeWidth))
                                }
                            }
                        }
                    }
                }

                // The lists are assigned on the main thread and replace the earlier layers rather
                // than adding to them.
                withContext(Dispatchers.Main) {
                    referenceLines.value = lines
                    referencePolygons.value = polygons
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

/**
 * Reconnects to the last saved receiver and NTRIP caster from preferences. It reopens the
 * Bluetooth dialog when the settings are incomplete, the device is not paired, or its name fails
 * isMyGpsDevice.
 */
fun reconnect(
    sharedPrefs: SharedPreferences,
    context: Context,
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    showBluetoothDialogDelegate: MutableState<Boolean>
) {
val deviceAddress = sharedPrefs.getString("last_bt_device_address", null)
// The server and mountpoint must be non-blank, and the port defaults to "2101". The user name and
// password may be empty and are passed through as they are.
val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

// A missing device address or a blank server or mountpoint shows a toast and reopens the dialog.
// Nothing is attempted on either link.
if (deviceAddress == null || ntripServer.isBlank() || ntripMountpoint.isBlank()) {
    Toast.makeText(
        context,
        "NTRIP 설정이 완료되지 않았습니다.",
        Toast.LENGTH_SHORT
    ).show()
    setShowBluetoothDialog(showBluetoothDialogDelegate, true)
} else {
    val bluetoothAdapter: BluetoothAdapter? =
        BluetoothAdapter.getDefaultAdapter()

    // bondedDevices lists only paired devices, so the saved receiver must still be paired. A phone
    // without an adapter also ends up in the "not found" branch below.
    val device = bluetoothAdapter?.bondedDevices?.find {
        it.address == deviceAddress
    }

    if (device != null) {
        // Check MYGPS name requirement
        if (!isMyGpsDevice(device.name)) {
            Toast.makeText(
                context,
                "저장된 장치가 MYGPS 제품이 아닙니다.",
                Toast.LENGTH_SHORT
            ).show()
            setShowBluetoothDialog(showBluetoothDialogDelegate, true)
            return
        }

        // A non-numeric port ends the call here with no toast and no dialog. Example: "21o1" stops
        // quietly.
        val port = ntripPort.toIntOrNull() ?: return

        Toast.makeText(
            context,
            "마지막 장치에 다시 연결합니다: ${device.name}",
            Toast.LENGTH_SHORT
        ).show()

        // The receiver link is started first, then the caster. Both use the same callbacks, so
        // onBluetoothStatusChanged decides from the text which status line an update belongs to.
        ntripClient.connectBluetooth(context, device, ntripConnectionCallbacks)
        ntripClient.connect(
            ntripServer,
            port,
            ntripUser,
            ntripPassword,
            ntripMountpoint,
            ntripConnectionCallbacks
        )
    } else {
        Toast.makeText(
            context,
            "저장된 장치를 찾을 수 없습니다. 설정을 확인하세요.",
            Toast.LENGTH_SHORT
        ).show()
        setShowBluetoothDialog(showBluetoothDialogDelegate, true)
    }
}
}

/**
 * An extension on DisposableEffectScope so it can return onDispose. Registration and removal
 * therefore stay paired for whatever effect calls it.
 */
private fun DisposableEffectScope.locationUpdatesEffect(
fusedLocationClient: FusedLocationProviderClient,
locationCallback: LocationCallback
): DisposableEffectResult {
        // High-accuracy updates are requested every 1000 ms. Callbacks arrive on the main looper.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        // Removal only matches if it uses the same callback instance that was registered.
        // MainScreen remembers its callback for that reason.
        return onDispose {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

/**
 * A cancelled picker delivers null, and nothing happens. Otherwise saveProject runs on
 * Dispatchers.IO in the screen's rememberCoroutineScope, which is cancelled when MainScreen leaves
 * composition.
 */
private fun onSaveProjectResult(
scope: CoroutineScope,
sharedPrefs: SharedPreferences,
gson: Gson,
context: Context,
previousTrackDelegate: MutableState<List<Location>>,
recordingTrackDelegate: MutableState<List<Location>>,
poiListDelegate: MutableState<List<PoiPoint>>,
userPolygonsDelegate: MutableState<List<List<Location>>>,
projectNameDelegate: MutableState<String>,
epsgCodeDelegate: MutableState<String>,
mapOffsetXDelegate: MutableState<Float>,
mapOffsetYDelegate: MutableState<Float>,
altitudeOffsetDelegate: MutableState<Float>,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>,
recordingIntervalDelegate: MutableState<Float>,
mapUriDelegate: MutableState<Uri?>,
themeUriDelegate: MutableState<Uri?>,
mapTypeDelegate: MutableState<MapType>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                saveProject(
                    sharedPrefs,
                    gson,
                    context,
                    it,
                    previousTrackDelegate,
                    recordingTrackDelegate,
                    poiListDelegate,
                    userPolygonsDelegate,
                    projectNameDelegate,
                    epsgCodeDelegate,
                    mapOffsetXDelegate,
                    mapOffsetYDelegate,
                    altitudeOffsetDelegate,
                    isCalibrationEnabledDelegate,
                    calOffsetXDelegate,
                    calOffsetYDelegate,
                    recordingIntervalDelegate,
                    mapUriDelegate,
                    themeUriDelegate,
                    mapTypeDelegate
                )
            }
        }
    }

/**
 * A null URI from a cancelled picker is ignored. loadProject gets every state holder it may
 * overwrite, from the project name and offsets to the tracks, POIs, polygons, map and theme URIs
 * and map type.
 */
private fun onLoadProjectResult(
scope: CoroutineScope,
context: Context,
gson: Gson,
sharedPrefs: SharedPreferences,
projectNameDelegate: MutableState<String>,
epsgCodeDelegate: MutableState<String>,
mapOffsetXDelegate: MutableState<Float>,
mapOffsetYDelegate: MutableState<Float>,
altitudeOffsetDelegate: MutableState<Float>,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>,
recordingIntervalDelegate: MutableState<Float>,
previousTrackDelegate: MutableState<List<Location>>,
recordingTrackDelegate: MutableState<List<Location>>,
poiListDelegate: MutableState<List<PoiPoint>>,
userPolygonsDelegate: MutableState<List<List<Location>>>,
mapUriDelegate: MutableState<Uri?>,
themeUriDelegate: MutableState<Uri?>,
mapTypeDelegate: MutableState<MapType>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                loadProject(
                    context,
                    it,
                    gson,
                    sharedPrefs,
                    projectNameDelegate,
                    epsgCodeDelegate,
                    mapOffsetXDelegate,
                    mapOffsetYDelegate,
                    altitudeOffsetDelegate,
                    isCalibrationEnabledDelegate,
                    calOffsetXDelegate,
                    calOffsetYDelegate,
                    recordingIntervalDelegate,
                    previousTrackDelegate,
                    recordingTrackDelegate,
                    poiListDelegate,
                    userPolygonsDelegate,
                    mapUriDelegate,
                    themeUriDelegate,
                    mapTypeDelegate
                )
            }
        }
    }

/**
 * Passes both track lists and the user polygons to exportTrack on Dispatchers.IO. The launcher
 * that calls this creates the file with the KML MIME type.
 */
private fun onExportTrackResult(
scope: CoroutineScope,
context: Context,
previousTrackDelegate: MutableState<List<Location>>,
recordingTrackDelegate: MutableState<List<Location>>,
userPolygonsDelegate: MutableState<List<List<Location>>>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                exportTrack(
                    context,
                    it,
                    previousTrackDelegate,
                    recordingTrackDelegate,
                    userPolygonsDelegate
                )
            }
        }
    }

/**
 * Saves the POI list through savePoiGpx on Dispatchers.IO once a target file has been created.
 */
private fun onSavePoiGpxResult(
scope: CoroutineScope,
context: Context,
poiListDelegate: MutableState<List<PoiPoint>>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                savePoiGpx(
                    context,
                    it,
                    poiListDelegate
                )
            }
        }
    }

/**
 * The CSV export gets the project epsgCode, not the separate dxfEpsg setting.
 */
private fun onSavePoiCsvResult(
scope: CoroutineScope,
context: Context,
poiListDelegate: MutableState<List<PoiPoint>>,
epsgCodeDelegate: MutableState<String>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                savePoiCsv(
                    context,
                    it,
                    poiListDelegate,
                    epsgCodeDelegate
                )
            }
        }
    }

/**
 * The DXF settings holders are passed, not their values, so saveDxf sees whatever
 * onDxfSettingsConfirmed stored before the picker opened.
 */
private fun onSaveDxfResult(
scope: CoroutineScope,
context: Context,
previousTrackDelegate: MutableState<List<Location>>,
recordingTrackDelegate: MutableState<List<Location>>,
poiListDelegate: MutableState<List<PoiPoint>>,
userPolygonsDelegate: MutableState<List<List<Location>>>,
dxfEpsgDelegate: MutableState<String>,
dxfTextSizeDelegate: MutableState<Float>,
dxfTrackColorDelegate: MutableState<Int>,
dxfPointColorDelegate: MutableState<Int>,
dxfTextColorDelegate: MutableState<Int>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                saveDxf(
                    context,
                    it,
                    previousTrackDelegate,
                    recordingTrackDelegate,
                    poiListDelegate,
                    userPolygonsDelegate,
                    dxfEpsgDelegate,
                    dxfTextSizeDelegate,
                    dxfTrackColorDelegate,
                    dxfPointColorDelegate,
                    dxfTextColorDelegate
                )
            }
        }
    }

/**
 * loadGpx receives previousTrack and poiList, the only two holders a GPX import can write to here.
 */
private fun onLoadGpxResult(
scope: CoroutineScope,
context: Context,
previousTrackDelegate: MutableState<List<Location>>,
poiListDelegate: MutableState<List<PoiPoint>>,
uri: Uri?
) {
        uri?.let {
            scope.launch(Dispatchers.IO) {
                loadGpx(
                    context,
                    it,
                    previousTrackDelegate,
                    poiListDelegate
                )
            }
        }
    }

/**
 * Stores the five settings, closes the dialog, then opens the file-creation picker. Because the
 * settings are kept first, cancelling the picker still leaves the new settings in place.
 */
private fun onDxfSettingsConfirmed(
saveDxfLauncher: ManagedActivityResultLauncher<String, Uri?>,
dxfEpsgDelegate: MutableState<String>,
dxfTrackColorDelegate: MutableState<Int>,
dxfPointColorDelegate: MutableState<Int>,
dxfTextColorDelegate: MutableState<Int>,
dxfTextSizeDelegate: MutableState<Float>,
showDxfSettingsDialogDelegate: MutableState<Boolean>,
projectNameDelegate: MutableState<String>,
epsg: String,
tCol: Int,
pCol: Int,
txtCol: Int,
tSize: Float
) {
        setDxfEpsg(dxfEpsgDelegate, epsg)
        setDxfTrackColor(dxfTrackColorDelegate, tCol)
        setDxfPointColor(dxfPointColorDelegate, pCol)
        setDxfTextColor(dxfTextColorDelegate, txtCol)
        setDxfTextSize(dxfTextSizeDelegate, tSize)
        setShowDxfSettingsDialog(showDxfSettingsDialogDelegate, false)
        // File name: project name reduced to letters and digits, plus a timestamp
        saveDxfLauncher.launch("${getProjectName(projectNameDelegate).filter { it.isLetterOrDigit() }}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.dxf")
    }

/**
 * Clears calibration in state and in preferences, so a restart agrees. currentLocation keeps its
 * shifted value until the next receiver fix arrives.
 */
internal fun onClearCalibration(
sharedPrefs: SharedPreferences,
context: Context,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>
) {
        // The flag and both offsets are reset together. onNmeaData checks the flag alone, so stale
        // offsets would not be applied, but zeros keep later additions in onCalibratePoi from
        // building on them.
        setIsCalibrationEnabled(isCalibrationEnabledDelegate, false)
        setCalOffsetX(calOffsetXDelegate, 0f)
        setCalOffsetY(calOffsetYDelegate, 0f)
        sharedPrefs.edit()
            .putBoolean("is_calibrated", false)
            .putFloat("cal_offset_x", 0f)
            .putFloat("cal_offset_y", 0f)
            .apply()
        Toast.makeText(context, "점보정 해제되었습니다.", Toast.LENGTH_SHORT).show()
    }

/**
 * Computes the offset from the current fix to the chosen POI and stores it as the calibration.
 * Without a fix it only shows a toast. The POI dialog closes in both cases.
 */
internal fun onCalibratePoi(
sharedPrefs: SharedPreferences,
context: Context,
currentLocationDelegate: MutableState<Location?>,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>,
showCalibrationPoiDialogDelegate: MutableState<Boolean>,
targetPoi: PoiPoint
) {
        getCurrentLocation(currentLocationDelegate)?.let { loc ->
            val (dx, dy) = calculateMeterOffset(loc, targetPoi.location)
            // While calibration is on, loc already includes the old offset, so the new difference
            // is added to it. Example: an old X offset of 0.5 and a new dx of 0.1 give 0.6. With
            // calibration off, dx replaces the offset.
            val finalDx = if (getIsCalibrationEnabled(isCalibrationEnabledDelegate)) getCalOffsetX(calOffsetXDelegate) + dx else dx
            val finalDy = if (getIsCalibrationEnabled(isCalibrationEnabledDelegate)) getCalOffsetY(calOffsetYDelegate) + dy else dy
            setCalOffsetX(calOffsetXDelegate, finalDx)
            setCalOffsetY(calOffsetYDelegate, finalDy)
            setIsCalibrationEnabled(isCalibrationEnabledDelegate, true)
            // The values are read back from the state just written, so preferences and state hold
            // the same numbers.
            sharedPrefs.edit()
                .putFloat("cal_offset_x", getCalOffsetX(calOffsetXDelegate))
                .putFloat("cal_offset_y", getCalOffsetY(calOffsetYDelegate))
                .putBoolean("is_calibrated", true)
                .apply()
            Toast.makeText(context, "점보정 완료: ${targetPoi.name}에 맞춰졌습니다.", Toast.LENGTH_SHORT).show()
        } ?: run {
            Toast.makeText(context, "현재 위치를 수신할 수 없어 보정할 수 없습니다.", Toast.LENGTH_SHORT).show()
        }
        setShowCalibrationPoiDialog(showCalibrationPoiDialogDelegate, false)
    }

/**
 * Read and write the EPSG selection and the menu-open flag for the DXF import dialog in
 * MainScreen.
 */
fun getSelectedEpsgInternal(selectedEpsgInternalDelegate: MutableState<String>) = selectedEpsgInternalDelegate.value

fun setSelectedEpsgInternal(selectedEpsgInternalDelegate: MutableState<String>, v: String) { selectedEpsgInternalDelegate.value = v }

fun getExpandedInternal(expandedInternalDelegate: MutableState<Boolean>) = expandedInternalDelegate.value

fun setExpandedInternal(expandedInternalDelegate: MutableState<Boolean>, v: Boolean) { expandedInternalDelegate.value = v }

// Settings dialog for DXF export: coordinate system, text size and the track, point and text colors.
@Composable
fun DxfSettingsDialog(
    initialEpsg: String,
    initialTrackColor: Int,
    initialPointColor: Int,
    initialTextColor: Int,
    initialTextSize: Float,
    onDismissRequest: () -> Unit,
    onConfirm: (String, Int, Int, Int, Float) -> Unit
) {
    // remember has no key, so these copy the initial values once per appearance. MainScreen
    // removes the dialog when it closes, so each opening starts from the current settings.
    val epsg = remember { mutableStateOf(initialEpsg) }
    val trackColor = remember { mutableStateOf(initialTrackColor) }
    val pointColor = remember { mutableStateOf(initialPointColor) }
    val textColor = remember { mutableStateOf(initialTextColor) }
    // Held as text so the field can contain partial input such as "2." while typing.
    val textSize = remember { mutableStateOf(initialTextSize.toString()) }

    // The export choices omit "4326" and "2096" to "2098", which the DXF import dialog in
    // MainScreen does offer.
    val epsgOptions = listOf(
        "5174", "5175", "5176", "5177", "5181",
        "5185", "5186", "5187", "5188", "5189"
    )
    val expanded = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            // An unparsable text size falls back to 2.0
            Button(onClick = { onConfirm(epsg.value, trackColor.value, pointColor.value, textColor.value, textSize.value.toFloatOrNull() ?: 2.0f) }) {
                Text("적용")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text("취소") }
        },
        title = { Text("DXF 내보내기 설정") },
        text = {
            LazyColumn {
                // Each item receives the MutableState itself and edits it directly. The confirm
                // button reads the values at click time.
                item { DxfSettingsEpsgItem(expanded, epsg, epsgOptions) }
                item { DxfSettingsTextSizeItem(textSize) }
                item { DxfSettingsTrackColorItem(trackColor) }
                item { DxfSettingsPointColorItem(pointColor) }
                item { DxfSettingsTextColorItem(textColor) }
            }
        }
    )
}

/**
 * Keeps only the latitude and longitude. Altitude, time and accuracy are dropped for drawing.
 */
private fun Location.toLatLong() = LatLong(latitude, longitude)

/**
 * A LatLong has no altitude or accuracy, so those keep the default values of a new Location. The
 * time is the moment of conversion.
 */
private fun LatLong.toLocation() = Location("MAP").apply {
    latitude = this@toLocation.latitude
    longitude = this@toLocation.longitude
    time = System.currentTimeMillis()
}

// A dialog that offers one button per choice.
@Composable
private fun ChoiceDialog(title: String, choices: List<Pair<String, () -> Unit>>, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = {
            LazyColumn {
                // Each choice's lambda runs as given. The dialog never closes itself, so every
                // caller puts its close() inside the lambda. An empty list shows only the "닫기"
                // button.
                items(choices.size) { i ->
                    TextButton(onClick = choices[i].second) { Text(choices[i].first) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismissRequest) { Text("닫기") } }
    )
}

/**
 * Confirming runs onConfirm only. Each caller closes the dialog itself inside that lambda.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { Button(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("취소") } }
    )
}

/**
 * Creates all screen state, connects the NTRIP, location and sensor sources to it, lays out the
 * map with its overlays and controls, and shows whichever dialog flag is set. The lint suppression
 * covers requestLocationUpdates, which only runs once locationGranted is true.
 */
@SuppressLint("MissingPermission")
@Composable
fun MainScreen(ntripClient: NtripClient, fusedLocationClient: FusedLocationProviderClient) {
    val context = LocalContext.current
    // May be null if the context is not an Activity. The exit dialog then closes without finishing
    // anything.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    // A missing key, or JSON that Gson returns as null, gives an empty list. It is used only for
    // the "tracks" key.
    fun savedLocations(key: String): List<SerializableLocation> =
        sharedPrefs.getString(key, null)?.let { gson.fromJson(it, Array<SerializableLocation>::class.java)?.toList() } ?: emptyList()

    // Sounds: losing the receiver, reaching an RTK fix.
    val disconnectedPlayer = remember { MediaPlayer.create(context, R.raw.bt_disconnected) }
    val rtkFixPlayer = remember { MediaPlayer.create(context, R.raw.rtk_fix) }

    // Project and map
    val projectName = remember { mutableStateOf(sharedPrefs.getString("project_name", "") ?: "") }
    val mapUri = remember { mutableStateOf<Uri?>(null) }
    val themeUri = remember { mutableStateOf<Uri?>(null) }
    val mapType = remember {
        // The stored name must match an enum constant exactly. An unknown or missing name falls
        // back to MapType.STANDARD.
        mutableStateOf(MapType.values().find { it.name == sharedPrefs.getString("map_type", null) } ?: MapType.STANDARD)
    }
    // "5186" is the default both here and when SettingsDialog closes, so an unset preference gives
    // the same code in both places.
    val epsgCode = remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    val mapOffsetX = remember { mutableStateOf(sharedPrefs.getFloat("map_offset_x", 0f)) }
    val mapOffsetY = remember { mutableStateOf(sharedPrefs.getFloat("map_offset_y", 0f)) }
    val altitudeOffset = remember { mutableStateOf(sharedPrefs.getFloat("altitude_offset", 0f)) }
    val centerOnGpsTrigger = remember { mutableStateOf(0) }
    // Position and calibration
    val currentLocation = remember { mutableStateOf<Location?>(null) }
    val lastKnownBearing = remember { mutableStateOf(0f) }
    val phoneBearing = remember { mutableStateOf(0f) }
    // Restored with the offsets, so a calibration made by onCalibratePoi still applies after a
    // restart.
    val isCalibrationEnabled = remember { mutableStateOf(sharedPrefs.getBoolean("is_calibrated", false)) }
    val calOffsetX = remember { mutableStateOf(sharedPrefs.getFloat("cal_offset_x", 0f)) }
    val calOffsetY = remember { mutableStateOf(sharedPrefs.getFloat("cal_offset_y", 0f)) }
    // Tracks, POIs and shapes; the saved track comes back as the previous track.
    val isRecording = remember { mutableStateOf(false) }
    // Seconds between recorded points, with 5.0 as the default. onIntervalSaved from
    // SettingsDialog changes it.
    val recordingInterval = remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f)) }
    // Starting at 0 means the first fix of any recording passes the interval check in onNmeaData.
    val lastRecordingTime = remember { mutableStateOf(0L) }
    // The merged track saved on ON_STOP comes back here, so the recording list always starts
    // empty.
    val previousTrack = remember { mutableStateOf(savedLocations("tracks").map { it.toLocation() }) }
    val recordingTrack = remember { mutableStateOf<List<Location>>(emptyList()) }
    // Each stored POI is rebuilt from its name, location and iconIndex. Missing or null JSON gives
    // an empty list.
    val poiList = remember {
        mutableStateOf(
            sharedPrefs.getString("pois", null)?.let { json ->
                gson.fromJson(json, Array<SerializablePoiPoint>::class.java)?.map { PoiPoint(it.location.toLocation(), it.name, it.iconIndex) }
            } ?: emptyList()
        )
    }
    val userPolygons = remember {
        mutableStateOf(
            sharedPrefs.getString("user_polygons", null)?.let { json ->
                gson.fromJson(json, Array<Array<SerializableLocation>>::class.java)?.map { ring -> ring.map { it.toLocation() } }
            } ?: emptyList()
        )
    }
    val destination = remember { mutableStateOf<PoiPoint?>(null) }
    val selectedPoi = remember { mutableStateOf<PoiPoint?>(null) }
    val poiLocationToAdd = remember { mutableStateOf<Location?>(null) }
    // Set by the type chooser to a value from 1 to 9, and read when the add dialog confirms.
    val poiTypeToAdd = remember { mutableStateOf(1) }
    val referenceLines = remember { mutableStateOf<List<StyledPolyline>>(emptyList()) }
    val referencePolygons = remember { mutableStateOf<List<StyledPolygon>>(emptyList()) }
    val dxfLines = remember { mutableStateOf<List<List<LatLong>>>(emptyList()) }
    val dxfPolygons = remember { mutableStateOf<List<List<LatLong>>>(emptyList()) }
    val pendingDxfUri = remember { mutableStateOf<Uri?>(null) }
    // Both are seeded from epsgCode only on the first composition. Later EPSG changes in Settings
    // do not reach dxfEpsg, but the DXF picker re-seeds selectedEpsgInternal before each import.
    val selectedEpsgInternal = remember { mutableStateOf(epsgCode.value) }
    val expandedInternal = remember { mutableStateOf(false) }
    val dxfEpsg = remember { mutableStateOf(epsgCode.value) }
    // The default colors are 1, 3 and 7, the same numbers ColorPickerRow lists.
    val dxfTrackColor = remember { mutableStateOf(1) }
    val dxfPointColor = remember { mutableStateOf(3) }
    val dxfTextColor = remember { mutableStateOf(7) }
    val dxfTextSize = remember { mutableStateOf(2.0f) }
    val isExploring = remember { mutableStateOf(false) }
    val exploreLocation = remember { mutableStateOf<LatLong?>(null) }
    val isDrawingPolyline = remember { mutableStateOf(false) }
    val drawingPolylinePoints = remember { mutableStateOf<List<Location>>(emptyList()) }
    val isDrawingPolygon = remember { mutableStateOf(false) }
    val drawingPolygonPoints = remember { mutableStateOf<List<Location>>(emptyList()) }
    // Receiver and NTRIP
    val isBluetoothConnected = remember { mutableStateOf(false) }
    // The starting texts contain "블루투스" and "NTRIP". A status only changes to quality text in
    // onNmeaData once it says "연결됨" or "RTK".
    val bluetoothStatus = remember { mutableStateOf("블루투스: 연결 안 됨") }
    val ntripStatus = remember { mutableStateOf("NTRIP: 연결 안 됨") }
    val isNtripConnected = remember { mutableStateOf(false) }
    val rtkFixPlayed = remember { mutableStateOf(false) }
    val lastGngga = remember { mutableStateOf("") }
    val lastRtcm = remember { mutableStateOf("") }
    // A plain map, not state. onNmeaSentence writes it and onNmeaData reads it, and no composable
    // displays it.
    val gngstData = remember { mutableMapOf<String, Float>() }
    // Dialogs and menus
    val showMenu = remember { mutableStateOf(false) }
    val showBluetoothDialog = remember { mutableStateOf(false) }
    val showCalibrationPoiDialog = remember { mutableStateOf(false) }
    val showDxfSettingsDialog = remember { mutableStateOf(false) }
    val showLoadMenu = remember { mutableStateOf(false) }
    val showDxfEpsgDialog = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    val showStopRecordingDialog = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    val showSavePoiFormatDialog = remember { mutableStateOf(false) }
    val showDeleteOptionsDialog = remember { mutableStateOf(false) }
    val showConfirmDeleteTrackDialog = remember { mutableStateOf(false) }
    val showConfirmDeletePoisDialog = remember { mutableStateOf(false) }
    val showConfirmDeleteAllDialog = remember { mutableStateOf(false) }
    val showAddPoiDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showAltitudeProfileDialog = remember { mutableStateOf(false) }
    val showPoiSelectionDialog = remember { mutableStateOf(false) }
    val showPoiDetailDialog = remember { mutableStateOf(false) }
    val showNtripDataDialog = remember { mutableStateOf(false) }
    val showOpenFileActionsDialog = remember { mutableStateOf(false) }
    val showMapTypeDialog = remember { mutableStateOf(false) }
    val showPoiTypeSelectionDialog = remember { mutableStateOf(false) }
    val showPolylineActionDialog = remember { mutableStateOf(false) }
    val showPolygonActionDialog = remember { mutableStateOf(false) }

    // Registered on every composition, but its DisposableEffect re-runs only when lifecycleOwner
    // changes.
    registerPersistenceObserver(lifecycleOwner, gson, sharedPrefs, previousTrack, recordingTrack, poiList, userPolygons, mapType)

    // Built once. The lambdas hold the MutableState holders, so they stay current across
    // recompositions, and the same object is reused by reconnect and SettingsDialog.
    val ntripConnectionCallbacks = remember {
        ConnectionCallbacks(
            // The SPP link's own statuses never say "연결됨", which Settings looks for.
            onConnected = { onBluetoothStatusChanged(bluetoothStatus, isBluetoothConnected, ntripStatus, isNtripConnected, "블루투스: 연결됨") },
            onDisconnected = {
                onBluetoothDisconnected(disconnectedPlayer, isBluetoothConnected, isNtripConnected, bluetoothStatus, ntripStatus, showBluetoothDialog)
            },
            onError = { e -> onBluetoothStatusChanged(bluetoothStatus, isBluetoothConnected, ntripStatus, isNtripConnected, e.message ?: e.toString()) },
            onStatusUpdate = { status -> onBluetoothStatusChanged(bluetoothStatus, isBluetoothConnected, ntripStatus, isNtripConnected, status) },
            onNmeaReceived = { data ->
                onNmeaData(
                    gngstData, rtkFixPlayer, lastKnownBearing, isCalibrationEnabled, calOffsetX, calOffsetY, currentLocation,
                    isRecording, recordingTrack, lastRecordingTime, recordingInterval, ntripStatus, rtkFixPlayed, data
                )
            },
            onNmeaLineReceived = { line -> onNmeaSentence(gngstData, lastGngga, line) },
            onRtcmDataReceived = { bytes, size ->
                setLastRtcm(lastRtcm, "$size bytes: " + bytes.take(16).joinToString(" ") { String.format("%02X", it) })
                setNtripConnected(isNtripConnected, true)
                if (!ntripStatus(ntripStatus).contains("연결됨") && !ntripStatus(ntripStatus).contains("RTK")) {
                    // RTCM arrival is the only place the NTRIP flag becomes true. The preview is
                    // the byte count followed by up to 16 two-digit hex values. The status text is
                    // replaced only when it mentions neither "연결됨" nor "RTK", so it does not
                    // overwrite quality text from onNmeaData.
                    setNtripStatus(ntripStatus, "NTRIP: 연결됨")
                }
            }
        )
    }

    // Permissions at start: location, and from Android 12 the Bluetooth scan/connect ones.
    val locationGranted = remember {
        // Only fine location is checked. Coarse-only access leaves this false, and fused updates
        // are then never requested.
        mutableStateOf(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    // A grant flips the flag, which restarts the DisposableEffect keyed on it. A denial leaves it
    // false, and nothing asks again during this composition.
    val startPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) locationGranted.value = true
    }
    // Runs once when MainScreen enters composition. The Bluetooth scan and connect permissions are
    // runtime permissions only from Android 12, so older versions request location alone.
    LaunchedEffect(Unit) {
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else emptyList()
        // Only permissions not yet granted are requested. If all are held, no dialog appears.
        val missing = wanted.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) startPermissionLauncher.launch(missing.toTypedArray())
    }

    // Fused location: the bearing always, the fix only while no receiver is connected.
    val locationCallback = remember {
        // Remembered so the same instance is registered and later removed in
        // locationUpdatesEffect.
        object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation ?: return
                // Fixes without a bearing, typical when standing still, leave the last bearing in
                // place rather than resetting it to 0.
                if (location.hasBearing()) setLastKnownBearing(lastKnownBearing, location.bearing)
                // Example: once "블루투스: 연결됨" sets the flag, fused fixes keep updating the bearing
                // but no longer replace the receiver's position.
                if (!isBluetoothConnected(isBluetoothConnected)) setCurrentLocation(currentLocation, location)
            }
        }
    }
    // Keyed on the grant, so the effect re-runs when permission arrives. The denied branch still
    // has to return an onDispose, here an empty one.
    DisposableEffect(locationGranted.value) {
        if (locationGranted.value) locationUpdatesEffect(fusedLocationClient, locationCallback) else onDispose { }
    }

    // Rotation sensor: the phone's heading for the compass.
    DisposableEffect(Unit) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // New arrays are allocated for every sensor event, at SENSOR_DELAY_UI rate.
                val rotation = FloatArray(9)
                val orientation = FloatArray(3)
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, orientation)
                // getOrientation gives the azimuth in radians from -π to π. Adding 360 and taking
                // the remainder maps it to 0..360. Example: -90° becomes 270°.
                setPhoneBearing(phoneBearing, ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toFloat())
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Without a rotation-vector sensor no listener is registered, and phoneBearing stays 0.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sensorManager.unregisterListener(listener) }
    }

    // Back never finishes the activity directly. It only opens the exit confirmation.
    BackHandler { setShowExitDialog(showExitDialog, true) }

    // Document pickers
    val mapFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { setMapUri(mapUri, it) } }
    val themeFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { setThemeUri(themeUri, it) } }
    // The MIME type is fixed for each launcher. The suggested file name is passed at launch from
    // baseName or from onDxfSettingsConfirmed.
    val saveProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        onSaveProjectResult(
            scope, sharedPrefs, gson, context, previousTrack, recordingTrack, poiList, userPolygons, projectName, epsgCode,
            mapOffsetX, mapOffsetY, altitudeOffset, isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval,
            mapUri, themeUri, mapType, uri
        )
    }
    val loadProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onLoadProjectResult(
            scope, context, gson, sharedPrefs, projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset,
            isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, previousTrack, recordingTrack, poiList,
            userPolygons, mapUri, themeUri, mapType, uri
        )
    }
    val exportTrackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")) { uri ->
        onExportTrackResult(scope, context, previousTrack, recordingTrack, userPolygons, uri)
    }
    val savePoiGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        onSavePoiGpxResult(scope, context, poiList, uri)
    }
    val savePoiCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        onSavePoiCsvResult(scope, context, poiList, epsgCode, uri)
    }
    val saveDxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/dxf")) { uri ->
        onSaveDxfResult(
            scope, context, previousTrack, recordingTrack, poiList, userPolygons, dxfEpsg, dxfTextSize, dxfTrackColor,
            dxfPointColor, dxfTextColor, uri
        )
    }
    val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onLoadGpxResult(scope, context, previousTrack, poiList, uri)
    }
    // DXF import takes two steps. The URI is parked and the import EPSG is reset to the project
    // code, then the EPSG dialog's confirm button does the parsing.
    val loadDxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            setPendingDxfUri(pendingDxfUri, it)
            setSelectedEpsgInternal(selectedEpsgInternal, getEpsgCode(epsgCode))
            setShowDxfEpsgDialog(showDxfEpsgDialog, true)
        }
    }
    // GeoJSON needs no extra choice and is parsed right away, replacing the reference layers.
    val loadGeoJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { loadReferenceLineFromGeoJson(scope, context, referenceLines, referencePolygons, it) }
    }

    // The point a new POI or vertex goes to: the crosshair while exploring, else the fix.
    fun activeLocation(): Location? =
        if (readIsExploring(isExploring)) readExploreLocation(exploreLocation)?.toLocation() else getCurrentLocation(currentLocation)

    // Shared by the controls and dialogs for short messages.
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // Children are drawn in order, so the status panel, menu and controls sit on top of the map.
    Box(modifier = Modifier.fillMaxSize()) {
        // The map receives plain values rebuilt on each recomposition. Track and shape lists are
        // converted to LatLong here. Center changes are stored only while exploring, which keeps
        // exploreLocation fixed otherwise.
        MapViewContainer(
            modifier = Modifier.fillMaxSize(),
            mapUri = getMapUri(mapUri),
            themeUri = getThemeUri(themeUri),
            mapType = getMapType(mapType),
            currentLocation = getCurrentLocation(currentLocation),
            centerOnGpsTrigger = getCenterOnGpsTrigger(centerOnGpsTrigger),
            previousTrackPoints = getPreviousTrack(previousTrack).map { it.toLatLong() },
            recordingTrackPoints = getRecordingTrack(recordingTrack).map { it.toLatLong() },
            poiPoints = getPoiList(poiList),
            destination = getDestination(destination),
            phoneBearing = getPhoneBearing(phoneBearing),
            gpsBearing = getLastKnownBearing(lastKnownBearing),
            mapOffsetX = getMapOffsetX(mapOffsetX),
            mapOffsetY = getMapOffsetY(mapOffsetY),
            isExploring = readIsExploring(isExploring),
            exploreLocation = readExploreLocation(exploreLocation),
            onMapCenterChanged = { center -> if (readIsExploring(isExploring)) writeExploreLocation(exploreLocation, center) },
            referenceLines = getReferenceLines(referenceLines),
            referencePolygons = getReferencePolygons(referencePolygons),
            dxfLines = getDxfLines(dxfLines),
            dxfPolygons = getDxfPolygons(dxfPolygons),
            drawingPolylinePoints = readDrawingPolylinePoints(drawingPolylinePoints).map { it.toLatLong() },
            drawingPolygonPoints = readDrawingPolygonPoints(drawingPolygonPoints).map { it.toLatLong() },
            userPolygons = getUserPolygons(userPolygons).map { ring -> ring.map { it.toLatLong() } }
        )

        // Status lines and the position readout
        Column(
            modifier = Modifier.align(Alignment.TopStart).background(Color(0xAA000000)).padding(8.dp)
        ) {
            Text(bluetoothStatus(bluetoothStatus), color = Color.White)
            // Tapping the NTRIP line opens NtripDataDialog with the last GGA line and RTCM
            // preview.
            Text(
                ntripStatus(ntripStatus), color = Color.White,
                modifier = Modifier.clickable { writeShowNtripDataDialog(showNtripDataDialog, true) }
            )
            val fix = getCurrentLocation(currentLocation)
            // The shown altitude adds altitudeOffset, but the stored fix does not. The ± value is
            // whatever the source set: combined GST deviation or HDOP for receiver fixes, or fused
            // accuracy.
            Text(
                if (fix == null) "위치 없음"
                else String.format(
                    Locale.US, "위도 %.7f 경도 %.7f 고도 %.2f m (±%.2f m)",
                    fix.latitude, fix.longitude, fix.altitude + getAltitudeOffset(altitudeOffset), fix.accuracy
                ),
                color = Color.White
            )
            getDestination(destination)?.let { dest ->
                val text = fix?.let {
                    // bearingTo returns -180..180, and adding 360 then taking the remainder maps
                    // it to 0..360. Example: -45 becomes 315. Distance and bearing are measured
                    // from the displayed fix, calibrated or not.
                    String.format(Locale.US, "목적지 %s: %.1f m, 방위 %.0f°", dest.name, it.distanceTo(dest.location), (it.bearingTo(dest.location) + 360) % 360)
                } ?: "목적지 ${dest.name}"
                Text(text, color = Color.Cyan)
            }
            // The count covers only the current recording, not the previous track.
            if (getIsRecording(isRecording)) Text("기록 중: ${getRecordingTrack(recordingTrack).size} 점", color = Color.Red)
        }

        // Menu
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Button(onClick = { writeShowMenu(showMenu, true) }) { Text("메뉴") }
            DropdownMenu(expanded = readShowMenu(showMenu), onDismissRequest = { writeShowMenu(showMenu, false) }) {
                // Each entry closes the menu and raises one dialog flag. A new entry needs a flag
                // here and a matching if-block in the dialog section below.
                listOf<Pair<String, MutableState<Boolean>>>(
                    "파일 열기" to showOpenFileActionsDialog,
                    "불러오기" to showLoadMenu,
                    "저장" to showSaveDialog,
                    "삭제" to showDeleteOptionsDialog,
                    "지도 종류" to showMapTypeDialog,
                    "고도 프로파일" to showAltitudeProfileDialog,
                    "NTRIP 데이터" to showNtripDataDialog,
                    "설정" to showSettingsDialog,
                    "정보" to showAboutDialog,
                    "종료" to showExitDialog
                ).forEach { (label, flag) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        writeShowMenu(showMenu, false)
                        flag.value = true
                    })
                }
            }
        }

        // Controls
        Column(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp), horizontalAlignment = Alignment.End) {
            // While either mode is on, the start buttons are hidden, so the other mode cannot be
            // started. If both flags were set, points go to the polyline.
            val drawing = readIsDrawingPolyline(isDrawingPolyline) || readIsDrawingPolygon(isDrawingPolygon)
            if (drawing) {
                // A vertex is the crosshair while exploring, otherwise the current fix. With
                // neither available, only a toast appears.
                Button(onClick = {
                    val point = activeLocation() ?: return@Button toast("현재 위치가 없습니다.")
                    if (readIsDrawingPolyline(isDrawingPolyline)) writeDrawingPolylinePoints(drawingPolylinePoints, readDrawingPolylinePoints(drawingPolylinePoints) + point)
                    else writeDrawingPolygonPoints(drawingPolygonPoints, readDrawingPolygonPoints(drawingPolygonPoints) + point)
                }) { Text("점 추가") }
                // This only opens the matching action dialog. Ending the mode and clearing the
                // points happen there.
                Button(onClick = {
                    if (readIsDrawingPolyline(isDrawingPolyline)) writeShowPolylineActionDialog(showPolylineActionDialog, true)
                    else writeShowPolygonActionDialog(showPolygonActionDialog, true)
                }) { Text("그리기 완료") }
            } else {
                // Each start clears points left over from an earlier drawing.
                Button(onClick = {
                    writeIsDrawingPolyline(isDrawingPolyline, true)
                    writeDrawingPolylinePoints(drawingPolylinePoints, emptyList())
                }) { Text("선 그리기") }
                Button(onClick = {
                    writeIsDrawingPolygon(isDrawingPolygon, true)
                    writeDrawingPolygonPoints(drawingPolygonPoints, emptyList())
                }) { Text("면 그리기") }
            }
            // Turning exploring off keeps exploreLocation. activeLocation ignores it until
            // exploring is switched on again.
            Button(onClick = {
                writeIsExploring(isExploring, !readIsExploring(isExploring))
            }) { Text(if (readIsExploring(isExploring)) "탐색 종료" else "탐색") }
            Button(onClick = { setCenterOnGpsTrigger(centerOnGpsTrigger, getCenterOnGpsTrigger(centerOnGpsTrigger) + 1) }) { Text("내 위치") }
            Button(onClick = { writeShowPoiSelectionDialog(showPoiSelectionDialog, true) }) { Text("POI 목록") }
            // The location is captured at tap time, so moving before the name is confirmed does
            // not change where the POI lands.
            Button(onClick = {
                val location = activeLocation() ?: return@Button toast("현재 위치가 없습니다.")
                setPoiLocationToAdd(poiLocationToAdd, location)
                writeShowPoiTypeSelectionDialog(showPoiTypeSelectionDialog, true)
            }) { Text("POI 추가") }
            // Stopping goes through a confirmation. Starting does not clear recordingTrack, so a
            // new session appends to the points of the last one.
            Button(onClick = {
                if (getIsRecording(isRecording)) setShowStopRecordingDialog(showStopRecordingDialog, true)
                else {
                    setLastRecordingTime(lastRecordingTime, 0L)
                    setIsRecording(isRecording, true)
                }
            }) { Text(if (getIsRecording(isRecording)) "기록 중지" else "기록 시작") }
        }
    }

    // ---- Dialogs ----
    // File names from the project name, as onDxfSettingsConfirmed makes them.
    val baseName = getProjectName(projectName).filter { it.isLetterOrDigit() }.ifEmpty { "project" }
    if (getShowExitDialog(showExitDialog)) {
        // Finishing the activity goes through onDestroy, which disconnects the NTRIP client.
        ConfirmDialog("종료", "앱을 종료하시겠습니까?", "종료", onConfirm = {
            setShowExitDialog(showExitDialog, false)
            activity?.finish()
        }, onDismissRequest = { setShowExitDialog(showExitDialog, false) })
    }
    if (getShowStopRecordingDialog(showStopRecordingDialog)) {
        // Stopping keeps the recorded points. They stay in recordingTrack and are merged into the
        // saved track at the next ON_STOP.
        ConfirmDialog("기록 중지", "경로 기록을 중지하시겠습니까?", "중지", onConfirm = {
            setIsRecording(isRecording, false)
            setShowStopRecordingDialog(showStopRecordingDialog, false)
        }, onDismissRequest = { setShowStopRecordingDialog(showStopRecordingDialog, false) })
    }
    if (showBluetoothDialog(showBluetoothDialog)) {
        // The flag is cleared before reconnect, so a failed attempt inside reconnect can raise the
        // dialog again.
        ConfirmDialog("블루투스", "블루투스 연결이 끊어졌습니다.", "다시 연결", onConfirm = {
            setShowBluetoothDialog(showBluetoothDialog, false)
            reconnect(sharedPrefs, context, ntripClient, ntripConnectionCallbacks, showBluetoothDialog)
        }, onDismissRequest = { setShowBluetoothDialog(showBluetoothDialog, false) })
    }
    if (readShowOpenFileActionsDialog(showOpenFileActionsDialog)) {
        val close = { writeShowOpenFileActionsDialog(showOpenFileActionsDialog, false) }
        // Both pickers accept any MIME type. The file extensions appear only in the labels.
        ChoiceDialog("파일 열기", listOf(
            "지도 파일 (.map)" to { close(); mapFileLauncher.launch(arrayOf("*/*")) },
            "테마 파일 (.xml)" to { close(); themeFileLauncher.launch(arrayOf("*/*")) }
        ), close)
    }
    if (getShowLoadMenu(showLoadMenu)) {
        val close = { setShowLoadMenu(showLoadMenu, false) }
        // Every import picker accepts any MIME type. Project, GPX and GeoJSON start loading from
        // the picker result, while DXF first asks for a coordinate system.
        ChoiceDialog("불러오기", listOf(
            "프로젝트" to { close(); loadProjectLauncher.launch(arrayOf("*/*")) },
            "GPX" to { close(); loadGpxLauncher.launch(arrayOf("*/*")) },
            "DXF" to { close(); loadDxfLauncher.launch(arrayOf("*/*")) },
            "GeoJSON" to { close(); loadGeoJsonLauncher.launch(arrayOf("*/*")) }
        ), close)
    }
    // Shows the parked DXF file's coordinate system choice, seeded from the project EPSG by the
    // picker callback.
    if (getShowDxfEpsgDialog(showDxfEpsgDialog)) {
        val close = { setShowDxfEpsgDialog(showDxfEpsgDialog, false) }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("DXF 좌표계") },
            text = {
                Box {
                    // The button label shows the current selection, and tapping it opens the code
                    // list.
                    OutlinedButton(onClick = { setExpandedInternal(expandedInternal, true) }) { Text(getSelectedEpsgInternal(selectedEpsgInternal)) }
                    DropdownMenu(expanded = getExpandedInternal(expandedInternal), onDismissRequest = { setExpandedInternal(expandedInternal, false) }) {
                        // The import list includes "4326" and "2096" to "2098", which the export
                        // settings do not offer.
                        listOf("4326", "2096", "2097", "2098", "5174", "5175", "5176", "5177", "5181", "5185", "5186", "5187", "5188").forEach { code ->
                            DropdownMenuItem(text = { Text(code) }, onClick = {
                                setSelectedEpsgInternal(selectedEpsgInternal, code)
                                setExpandedInternal(expandedInternal, false)
                            })
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    close()
                    val uri = getPendingDxfUri(pendingDxfUri) ?: return@Button
                    val epsg = getSelectedEpsgInternal(selectedEpsgInternal)
                    scope.launch(Dispatchers.IO) {
                        // The dialog closes first. A missing parked URI ends the click with
                        // nothing loaded.
                        try {
                            // A null stream makes the !! throw, which the catch below turns into a
                            // toast. The stream is closed after DxfParser.parse returns.
                            val data = context.contentResolver.openInputStream(uri)!!.use { DxfParser.parse(it, epsg) }
                            // The parse result is handed to loadDxfData on the main thread, which
                            // gets the DXF layers and poiList to update.
                            withContext(Dispatchers.Main) { loadDxfData(data, context, dxfLines, dxfPolygons, poiList) }
                        } catch (e: Exception) {
                            // Any parse or read failure shows its message, and existing layers
                            // stay as they were.
                            withContext(Dispatchers.Main) { toast("DXF를 불러오지 못했습니다: ${e.message}") }
                        }
                    }
                    setPendingDxfUri(pendingDxfUri, null)
                }) { Text("불러오기") }
            },
            dismissButton = { TextButton(onClick = close) { Text("취소") } }
        )
    }
    if (getShowSaveDialog(showSaveDialog)) {
        val close = { setShowSaveDialog(showSaveDialog, false) }
        // Project, KML and POI files use baseName. DXF first opens its settings dialog, which
        // names the file itself.
        ChoiceDialog("저장", listOf(
            "프로젝트" to { close(); saveProjectLauncher.launch("$baseName.json") },
            "트랙 (KML)" to { close(); exportTrackLauncher.launch("$baseName.kml") },
            "POI" to { close(); setShowSavePoiFormatDialog(showSavePoiFormatDialog, true) },
            "DXF" to { close(); setShowDxfSettingsDialog(showDxfSettingsDialog, true) }
        ), close)
    }
    if (getShowSavePoiFormatDialog(showSavePoiFormatDialog)) {
        val close = { setShowSavePoiFormatDialog(showSavePoiFormatDialog, false) }
        // The CSV label shows the project EPSG that savePoiCsv will use.
        ChoiceDialog("POI 저장 형식", listOf(
            "GPX" to { close(); savePoiGpxLauncher.launch("${baseName}_poi.gpx") },
            "CSV (EPSG:${getEpsgCode(epsgCode)})" to { close(); savePoiCsvLauncher.launch("${baseName}_poi.csv") }
        ), close)
    }
    if (getShowDxfSettingsDialog(showDxfSettingsDialog)) {
        // The dialog starts from the stored DXF settings, and confirming saves them and opens the
        // file picker in one step.
        DxfSettingsDialog(
            initialEpsg = getDxfEpsg(dxfEpsg),
            initialTrackColor = getDxfTrackColor(dxfTrackColor),
            initialPointColor = getDxfPointColor(dxfPointColor),
            initialTextColor = getDxfTextColor(dxfTextColor),
            initialTextSize = getDxfTextSize(dxfTextSize),
            onDismissRequest = { setShowDxfSettingsDialog(showDxfSettingsDialog, false) },
            onConfirm = { epsg, tCol, pCol, txtCol, tSize ->
                onDxfSettingsConfirmed(
                    saveDxfLauncher, dxfEpsg, dxfTrackColor, dxfPointColor, dxfTextColor, dxfTextSize,
                    showDxfSettingsDialog, projectName, epsg, tCol, pCol, txtCol, tSize
                )
            }
        )
    }
    if (getShowDeleteOptionsDialog(showDeleteOptionsDialog)) {
        val close = { setShowDeleteOptionsDialog(showDeleteOptionsDialog, false) }
        ChoiceDialog("삭제", listOf(
            "트랙 삭제" to { close(); setShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog, true) },
            "POI 삭제" to { close(); setShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog, true) },
            "전체 삭제" to { close(); setShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog, true) }
        ), close)
    }
    // Clearing state does not touch preferences immediately. The empty track reaches storage at
    // the next ON_STOP.
    val deleteTrack = {
        setPreviousTrack(previousTrack, emptyList())
        setRecordingTrack(recordingTrack, emptyList())
    }
    // The destination is cleared too, so the status panel does not keep pointing at a removed POI.
    val deletePois = {
        setPoiList(poiList, emptyList())
        setDestination(destination, null)
    }
    if (getShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog)) {
        val close = { setShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog, false) }
        ConfirmDialog("트랙 삭제", "모든 트랙을 삭제하시겠습니까?", "삭제", onConfirm = { deleteTrack(); close() }, onDismissRequest = close)
    }
    if (getShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog)) {
        val close = { setShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog, false) }
        ConfirmDialog("POI 삭제", "모든 POI를 삭제하시겠습니까?", "삭제", onConfirm = { deletePois(); close() }, onDismissRequest = close)
    }
    if (getShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog)) {
        val close = { setShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog, false) }
        // Beyond tracks and POIs, this clears drawn polygons and both DXF and GeoJSON layers. Only
        // polygons among these are persisted on stop.
        ConfirmDialog("전체 삭제", "트랙, POI, 면과 불러온 도면을 모두 삭제하시겠습니까?", "삭제", onConfirm = {
            deleteTrack(); deletePois()
            setUserPolygons(userPolygons, emptyList())
            setDxfLines(dxfLines, emptyList())
            setDxfPolygons(dxfPolygons, emptyList())
            setReferenceLines(referenceLines, emptyList())
            setReferencePolygons(referencePolygons, emptyList())
            close()
        }, onDismissRequest = close)
    }
    if (readShowMapTypeDialog(showMapTypeDialog)) {
        val close = { writeShowMapTypeDialog(showMapTypeDialog, false) }
        // The labels are the raw enum names, and picking one closes the dialog.
        ChoiceDialog("지도 종류", MapType.values().map { type -> type.name to { setMapType(mapType, type); close() } }, close)
    }
    if (readShowAltitudeProfileDialog(showAltitudeProfileDialog)) {
        // Uses raw altitudes of the previous and current tracks in order, without altitudeOffset.
        val altitudes = (getPreviousTrack(previousTrack) + getRecordingTrack(recordingTrack)).map { it.altitude }
        AlertDialog(
            onDismissRequest = { writeShowAltitudeProfileDialog(showAltitudeProfileDialog, false) },
            title = { Text("고도 프로파일") },
            text = {
                if (altitudes.size < 2) Text("트랙 고도가 없습니다.")
                else Column {
                    Text(String.format(Locale.US, "최저 %.2f m, 최고 %.2f m", altitudes.min(), altitudes.max()))
                    Canvas(modifier = Modifier.fillMaxWidth().height(160.dp)) {
                        val low = altitudes.min()
                        // A flat track would make the span zero. 1.0 avoids dividing by zero and
                        // draws the line along the bottom edge.
                        val span = (altitudes.max() - low).takeIf { it > 0 } ?: 1.0
                        val path = Path()
                        altitudes.forEachIndexed { i, alt ->
                            val x = size.width * i / (altitudes.size - 1)
                            // Canvas y grows downward, so the lowest altitude maps to the bottom
                            // and the highest to the top.
                            val y = (size.height * (1 - (alt - low) / span)).toFloat()
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, Color.Blue, style = Stroke(width = 2.dp.toPx()))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { writeShowAltitudeProfileDialog(showAltitudeProfileDialog, false) }) { Text("닫기") } }
        )
    }
    if (readShowNtripDataDialog(showNtripDataDialog)) {
        NtripDataDialog(lastGngga(lastGngga), lastRtcm(lastRtcm)) { writeShowNtripDataDialog(showNtripDataDialog, false) }
    }
    if (getShowSettingsDialog(showSettingsDialog)) {
        // Statuses are passed as strings, so the dialog shows them as of each recomposition. After
        // it closes, EPSG code and offsets are read back from preferences. The interval arrives
        // through onIntervalSaved, and calibration requests open the POI chooser.
        SettingsDialog(
            ntripClient = ntripClient,
            ntripConnectionCallbacks = ntripConnectionCallbacks,
            bluetoothStatus = bluetoothStatus(bluetoothStatus),
            ntripStatus = ntripStatus(ntripStatus),
            projectName = getProjectName(projectName),
            onProjectNameChanged = { setProjectName(projectName, it) },
            onDismissRequest = {
                setShowSettingsDialog(showSettingsDialog, false)
                // Settings writes these to prefs; the screen takes them over when it closes.
                setEpsgCode(epsgCode, sharedPrefs.getString("epsg_code", "5186") ?: "5186")
                setMapOffsetX(mapOffsetX, sharedPrefs.getFloat("map_offset_x", 0f))
                setMapOffsetY(mapOffsetY, sharedPrefs.getFloat("map_offset_y", 0f))
                setAltitudeOffset(altitudeOffset, sharedPrefs.getFloat("altitude_offset", 0f))
            },
            onIntervalSaved = { setRecordingInterval(recordingInterval, it) },
            isCalibrationEnabled = getIsCalibrationEnabled(isCalibrationEnabled),
            onCalibrationRequest = { setShowCalibrationPoiDialog(showCalibrationPoiDialog, true) },
            onCalibrationClear = { onClearCalibration(sharedPrefs, context, isCalibrationEnabled, calOffsetX, calOffsetY) }
        )
    }
    if (getShowCalibrationPoiDialog(showCalibrationPoiDialog)) {
        val close = { setShowCalibrationPoiDialog(showCalibrationPoiDialog, false) }
        // Choosing a POI runs onCalibratePoi, which closes this dialog itself. With no POIs only
        // the close button appears.
        ChoiceDialog("점보정 기준 POI", getPoiList(poiList).map { poi ->
            poi.name to { onCalibratePoi(sharedPrefs, context, currentLocation, isCalibrationEnabled, calOffsetX, calOffsetY, showCalibrationPoiDialog, poi) }
        }, close)
    }
    if (getShowAboutDialog(showAboutDialog)) {
        AlertDialog(
            onDismissRequest = { setShowAboutDialog(showAboutDialog, false) },
            title = { Text("정보") },
            text = { Text("현장 측량 지도: GNSS 수신기, NTRIP 보정, 트랙·POI·도형 기록") },
            confirmButton = { TextButton(onClick = { setShowAboutDialog(showAboutDialog, false) }) { Text("닫기") } }
        )
    }
    if (readShowPoiSelectionDialog(showPoiSelectionDialog)) {
        val close = { writeShowPoiSelectionDialog(showPoiSelectionDialog, false) }
        ChoiceDialog("POI 목록", getPoiList(poiList).map { poi ->
            "${poi.name} (${poi.iconIndex})" to {
                writeSelectedPoi(selectedPoi, poi)
                close()
                writeShowPoiDetailDialog(showPoiDetailDialog, true)
            }
        }, close)
    }
    if (readShowPoiDetailDialog(showPoiDetailDialog)) {
        val poi = readSelectedPoi(selectedPoi)
        val close = { writeShowPoiDetailDialog(showPoiDetailDialog, false) }
        // With no selected POI the flag is cleared instead of showing an empty dialog. Setting a
        // destination drives the distance and bearing line in the status panel.
        if (poi == null) close() else AlertDialog(
            onDismissRequest = close,
            title = { Text(poi.name) },
            text = {
                Text(String.format(Locale.US, "위도 %.7f\n경도 %.7f\n고도 %.2f m\n유형 %d", poi.location.latitude, poi.location.longitude, poi.location.altitude, poi.iconIndex))
            },
            confirmButton = { Button(onClick = { setDestination(destination, poi); close() }) { Text("목적지 설정") } },
            dismissButton = { TextButton(onClick = close) { Text("닫기") } }
        )
    }
    if (readShowPoiTypeSelectionDialog(showPoiTypeSelectionDialog)) {
        val close = { writeShowPoiTypeSelectionDialog(showPoiTypeSelectionDialog, false) }
        // Types 1 to 9 are offered. The chosen number becomes the new POI's iconIndex.
        ChoiceDialog("POI 유형", (1..9).map { type ->
            "유형 $type" to {
                poiTypeToAdd.value = type
                close()
                setShowAddPoiDialog(showAddPoiDialog, true)
            }
        }, close)
    }
    if (getShowAddPoiDialog(showAddPoiDialog)) {
        // remember lives inside the if, so the default name is rebuilt each time the dialog opens.
        // Example: with 4 POIs it suggests "POI 5".
        val name = remember { mutableStateOf("POI ${getPoiList(poiList).size + 1}") }
        val close = {
            setShowAddPoiDialog(showAddPoiDialog, false)
            setPoiLocationToAdd(poiLocationToAdd, null)
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("POI 추가") },
            text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("이름") }) },
            confirmButton = {
                Button(onClick = {
                    getPoiLocationToAdd(poiLocationToAdd)?.let {
                        // Location(it) copies the captured location, so the POI does not share the
                        // object held in poiLocationToAdd.
                        setPoiList(poiList, getPoiList(poiList) + PoiPoint(Location(it), name.value, poiTypeToAdd.value))
                    }
                    close()
                }) { Text("추가") }
            },
            dismissButton = { TextButton(onClick = close) { Text("취소") } }
        )
    }
    if (readShowPolylineActionDialog(showPolylineActionDialog)) {
        // Shared by confirm and dismiss. Either way drawing ends and the points are cleared, so
        // dismissing throws the line away.
        val finish = {
            writeShowPolylineActionDialog(showPolylineActionDialog, false)
            writeIsDrawingPolyline(isDrawingPolyline, false)
            writeDrawingPolylinePoints(drawingPolylinePoints, emptyList())
        }
        // Confirmed points are appended after the previous track's existing points, so the line is
        // saved and exported as part of the track.
        ConfirmDialog("선 그리기", "그린 선 (${readDrawingPolylinePoints(drawingPolylinePoints).size} 점)을 트랙에 추가하시겠습니까?", "추가", onConfirm = {
            setPreviousTrack(previousTrack, getPreviousTrack(previousTrack) + readDrawingPolylinePoints(drawingPolylinePoints))
            finish()
        }, onDismissRequest = finish)
    }
    if (readShowPolygonActionDialog(showPolygonActionDialog)) {
        val finish = {
            writeShowPolygonActionDialog(showPolygonActionDialog, false)
            writeIsDrawingPolygon(isDrawingPolygon, false)
            writeDrawingPolygonPoints(drawingPolygonPoints, emptyList())
        }
        ConfirmDialog("면 그리기", "그린 면 (${readDrawingPolygonPoints(drawingPolygonPoints).size} 점)을 저장하시겠습니까?", "저장", onConfirm = {
            if (readDrawingPolygonPoints(drawingPolygonPoints).size >= 3) {
                setUserPolygons(userPolygons, getUserPolygons(userPolygons) + listOf(readDrawingPolygonPoints(drawingPolygonPoints)))
            } else toast("면에는 점이 3개 이상 필요합니다.")
            finish()
        }, onDismissRequest = finish)
    }
}
