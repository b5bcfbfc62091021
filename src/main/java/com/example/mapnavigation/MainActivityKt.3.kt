package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reconnects to the last saved Bluetooth device and the saved NTRIP caster. On any failure it
 * shows a message and reopens the Bluetooth dialog, except for an unparsable port.
 */
fun reconnect(
    sharedPrefs: android.content.SharedPreferences,
    context: Context,
    ntripClient: NtripClient,
    ntripConnectionCallbacks: com.example.ntripclient.ConnectionCallbacks,
    showBluetoothDialogDelegate: MutableState<Boolean>
) {
val deviceAddress = sharedPrefs.getString("last_bt_device_address", null)
val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

// A device address, a server and a mountpoint are required. The port falls back to 2101, and an
// empty user or password is passed through unchanged.
if (deviceAddress == null || ntripServer.isBlank() || ntripMountpoint.isBlank()) {
    Toast.makeText(
        context,
        "NTRIP 설정이 완료되지 않았습니다.",
        Toast.LENGTH_SHORT
    ).show()
    setBluetoothDialogShown(showBluetoothDialogDelegate, true)
} else {
    // With no adapter the lookup yields null, so a device without Bluetooth ends in the "device
    // not found" branch.
    val bluetoothAdapter: BluetoothAdapter? =
        BluetoothAdapter.getDefaultAdapter()

    // Only already paired devices are searched, so a saved address that has since been unpaired is
    // treated as not found.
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
            setBluetoothDialogShown(showBluetoothDialogDelegate, true)
            return
        }

        // A non-numeric saved port returns here without a message or the dialog, and neither
        // connection is started.
        val port = ntripPort.toIntOrNull() ?: return

        Toast.makeText(
            context,
            "마지막 장치에 다시 연결합니다: ${device.name}",
            Toast.LENGTH_SHORT
        ).show()

        // The Bluetooth link and the NTRIP stream are started one after the other and share the
        // same callbacks.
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
        setBluetoothDialogShown(showBluetoothDialogDelegate, true)
    }
}
}

private fun DisposableEffectScope.locationUpdatesEffect(
fusedLocationClient: com.google.android.gms.location.FusedLocationProviderClient,
locationCallback: LocationCallback
): DisposableEffectResult {
        // Priority 100 is PRIORITY_HIGH_ACCURACY, and updates are requested every 1000 ms.
        // Callbacks arrive on the main looper.
        val locationRequest = LocationRequest.Builder(100, 1000L).build()
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        // Removing the same callback on dispose stops updates when the effect leaves composition
        // or its keys change.
        return onDispose {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

private fun onSaveProjectResult(
scope: kotlinx.coroutines.CoroutineScope,
sharedPrefs: android.content.SharedPreferences,
gson: com.google.gson.Gson,
context: Context,
previousTrackDelegate: MutableState<List<LatLng>>,
recordingTrackDelegate: MutableState<List<LatLng>>,
poiListDelegate: MutableState<List<PoiPoint>>,
userPolygonsDelegate: MutableState<List<List<LatLng>>>,
projectNameDelegate: MutableState<String>,
epsgCodeDelegate: MutableState<String>,
mapOffsetXDelegate: MutableState<Float>,
mapOffsetYDelegate: MutableState<Float>,
altitudeOffsetDelegate: MutableState<Float>,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>,
recordingIntervalDelegate: MutableState<Long>,
mapUriDelegate: MutableState<Uri?>,
themeUriDelegate: MutableState<Uri?>,
mapTypeDelegate: MutableState<MapType>,
uri: Uri?
) {
        // The document picker returns a null uri when cancelled, and then nothing happens. File
        // work runs on the IO dispatcher.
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

private fun onLoadProjectResult(
scope: kotlinx.coroutines.CoroutineScope,
context: Context,
gson: com.google.gson.Gson,
sharedPrefs: android.content.SharedPreferences,
projectNameDelegate: MutableState<String>,
epsgCodeDelegate: MutableState<String>,
mapOffsetXDelegate: MutableState<Float>,
mapOffsetYDelegate: MutableState<Float>,
altitudeOffsetDelegate: MutableState<Float>,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>,
recordingIntervalDelegate: MutableState<Long>,
previousTrackDelegate: MutableState<List<LatLng>>,
recordingTrackDelegate: MutableState<List<LatLng>>,
poiListDelegate: MutableState<List<PoiPoint>>,
userPolygonsDelegate: MutableState<List<List<LatLng>>>,
mapUriDelegate: MutableState<Uri?>,
themeUriDelegate: MutableState<Uri?>,
mapTypeDelegate: MutableState<MapType>,
uri: Uri?
) {
        // A null uri from a cancelled picker leaves the current project untouched.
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

private fun onExportTrackResult(
scope: kotlinx.coroutines.CoroutineScope,
context: Context,
previousTrackDelegate: MutableState<List<LatLng>>,
recordingTrackDelegate: MutableState<List<LatLng>>,
userPolygonsDelegate: MutableState<List<List<LatLng>>>,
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

private fun onSavePoiGpxResult(
scope: kotlinx.coroutines.CoroutineScope,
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

private fun onSavePoiCsvResult(
scope: kotlinx.coroutines.CoroutineScope,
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

private fun onSaveDxfResult(
scope: kotlinx.coroutines.CoroutineScope,
context: Context,
previousTrackDelegate: MutableState<List<LatLng>>,
recordingTrackDelegate: MutableState<List<LatLng>>,
poiListDelegate: MutableState<List<PoiPoint>>,
userPolygonsDelegate: MutableState<List<List<LatLng>>>,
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

private fun onLoadGpxResult(
scope: kotlinx.coroutines.CoroutineScope,
context: Context,
previousTrackDelegate: MutableState<List<LatLng>>,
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
        // The chosen settings are stored before the picker opens, so onSaveDxfResult reads these
        // values when the file is written.
        setDxfEpsg(dxfEpsgDelegate, epsg)
        setDxfTrackColor(dxfTrackColorDelegate, tCol)
        setDxfPointColor(dxfPointColorDelegate, pCol)
        setDxfTextColor(dxfTextColorDelegate, txtCol)
        setDxfTextSize(dxfTextSizeDelegate, tSize)
        setShowDxfSettingsDialog(showDxfSettingsDialogDelegate, false)
        // File name: project name reduced to letters and digits, plus a timestamp
        saveDxfLauncher.launch("${getProjectName(projectNameDelegate).filter { it.isLetterOrDigit() }}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.dxf")
    }

private fun onClearCalibration(
sharedPrefs: android.content.SharedPreferences,
context: Context,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>
) {
        // The in-memory state and the saved preferences are reset together. The keys match the
        // ones written by onCalibratePoi.
        setCalibrationEnabled(isCalibrationEnabledDelegate, false)
        setCalOffsetX(calOffsetXDelegate, 0f)
        setCalOffsetY(calOffsetYDelegate, 0f)
        sharedPrefs.edit()
            .putBoolean("is_calibrated", false)
            .putFloat("cal_offset_x", 0f)
            .putFloat("cal_offset_y", 0f)
            .apply()
        Toast.makeText(context, "점보정 해제되었습니다.", Toast.LENGTH_SHORT).show()
    }

private fun onCalibratePoi(
sharedPrefs: android.content.SharedPreferences,
context: Context,
currentLocationDelegate: MutableState<Location?>,
isCalibrationEnabledDelegate: MutableState<Boolean>,
calOffsetXDelegate: MutableState<Float>,
calOffsetYDelegate: MutableState<Float>,
showCalibrationPoiDialogDelegate: MutableState<Boolean>,
targetPoi: PoiPoint
) {
        // Without a current fix nothing changes except the error message, and the dialog closes in
        // either case.
        getCurrentLocation(currentLocationDelegate)?.let { loc ->
            val (dx, dy) = calculateMeterOffset(loc, targetPoi.location)
            // Offsets accumulate while calibration is already on. For example, a stored X of 2.0
            // plus a new dx of 0.5 gives 2.5. When calibration is off, the new offset replaces any
            // stale stored value. Both values are read before calibration is switched on below.
            val finalDx = if (isCalibrationEnabled(isCalibrationEnabledDelegate)) getCalOffsetX(calOffsetXDelegate) + dx else dx
            val finalDy = if (isCalibrationEnabled(isCalibrationEnabledDelegate)) getCalOffsetY(calOffsetYDelegate) + dy else dy
            setCalOffsetX(calOffsetXDelegate, finalDx)
            setCalOffsetY(calOffsetYDelegate, finalDy)
            setCalibrationEnabled(isCalibrationEnabledDelegate, true)
            // The offsets are written from the state just set, so the preferences match the values
            // in use.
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

fun getSelectedEpsgInternal(selectedEpsgInternalDelegate: MutableState<String>) = selectedEpsgInternalDelegate.value

fun setSelectedEpsgInternal(selectedEpsgInternalDelegate: MutableState<String>, v: String) { selectedEpsgInternalDelegate.value = v }

fun getExpandedInternal(expandedInternalDelegate: MutableState<Boolean>) = expandedInternalDelegate.value

fun setExpandedInternal(expandedInternalDelegate: MutableState<Boolean>, v: Boolean) { expandedInternalDelegate.value = v }
