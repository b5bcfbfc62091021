package com.example.mapnavigation

import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.mapsforge.core.model.LatLong

// State getter and setter helpers used by MainScreen.
private fun getProjectName(projectNameDelegate: MutableState<String>) = projectNameDelegate.value

/**
 * These helpers keep no state of their own: each one reads or writes the value of the MutableState
 * passed in. A write notifies every composable that read that state, and those composables
 * recompose.
 */
private fun setProjectName(projectNameDelegate: MutableState<String>, value: String) {
    projectNameDelegate.value = value
}

/**
 * A getter called during composition subscribes the calling scope to this state. A getter called
 * from a callback only returns the current value.
 */
private fun getMapUri(mapUriDelegate: MutableState<Uri?>) = mapUriDelegate.value

/**
 * Null is stored unchanged, the same as for the other nullable helpers here. Nothing in these
 * helpers checks or replaces it.
 */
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
 * This is a plain Int. Nothing here clamps it, wraps it or checks its range before it is stored.
 */
private fun getCenterOnGpsTrigger(centerOnGpsTriggerDelegate: MutableState<Int>) = centerOnGpsTriggerDelegate.value

private fun setCenterOnGpsTrigger(centerOnGpsTriggerDelegate: MutableState<Int>, value: Int) {
    centerOnGpsTriggerDelegate.value = value
}

private fun getIsRecording(isRecordingDelegate: MutableState<Boolean>) = isRecordingDelegate.value

private fun setIsRecording(isRecordingDelegate: MutableState<Boolean>, value: Boolean) {
    isRecordingDelegate.value = value
}

/**
 * The previous track is nullable. Callers must treat null and an empty list as two separate
 * states.
 */
private fun getPreviousTrack(previousTrackDelegate: MutableState<List<Location>?>) = previousTrackDelegate.value

private fun setPreviousTrack(previousTrackDelegate: MutableState<List<Location>?>, value: List<Location>?) {
    previousTrackDelegate.value = value
}

/**
 * The recording track cannot be null, so a track with no points has to be an empty list.
 */
private fun getRecordingTrack(recordingTrackDelegate: MutableState<List<Location>>) = recordingTrackDelegate.value

/**
 * Compose sees a change only when a new list is assigned here. If a mutable list is edited in
 * place behind this List, readers are never notified.
 */
private fun setRecordingTrack(recordingTrackDelegate: MutableState<List<Location>>, value: List<Location>) {
    recordingTrackDelegate.value = value
}

/**
 * The same rule holds for the POI list: replace the list to publish a change.
 */
private fun getPoiList(poiListDelegate: MutableState<List<PoiPoint>>) = poiListDelegate.value

private fun setPoiList(poiListDelegate: MutableState<List<PoiPoint>>, value: List<PoiPoint>) {
    poiListDelegate.value = value
}

private fun getRecordingInterval(recordingIntervalDelegate: MutableState<Float>) = recordingIntervalDelegate.value

/**
 * Any Float is accepted, including zero, negative values and NaN. Callers that need a valid
 * interval must check it before calling.
 */
private fun setRecordingInterval(recordingIntervalDelegate: MutableState<Float>, value: Float) {
    recordingIntervalDelegate.value = value
}

private fun getLastKnownBearing(lastKnownBearingDelegate: MutableState<Float>) = lastKnownBearingDelegate.value

/**
 * The bearing is stored exactly as given. Nothing here normalises it to a 0 to 360 range.
 */
private fun setLastKnownBearing(lastKnownBearingDelegate: MutableState<Float>, value: Float) {
    lastKnownBearingDelegate.value = value
}

private fun getPhoneBearing(phoneBearingDelegate: MutableState<Float>) = phoneBearingDelegate.value

/**
 * The phone bearing is kept apart from the last known bearing, and the two are never merged here.
 */
private fun setPhoneBearing(phoneBearingDelegate: MutableState<Float>, value: Float) {
    phoneBearingDelegate.value = value
}

private fun getDestination(destinationDelegate: MutableState<PoiPoint?>) = destinationDelegate.value

private fun setDestination(destinationDelegate: MutableState<PoiPoint?>, value: PoiPoint?) {
    destinationDelegate.value = value
}

/**
 * The EPSG code is kept as text. These helpers do not parse or check it.
 */
private fun getEpsgCode(epsgCodeDelegate: MutableState<String>) = epsgCodeDelegate.value

private fun setEpsgCode(epsgCodeDelegate: MutableState<String>, value: String) {
    epsgCodeDelegate.value = value
}

private fun getMapOffsetX(mapOffsetXDelegate: MutableState<Float>) = mapOffsetXDelegate.value

private fun setMapOffsetX(mapOffsetXDelegate: MutableState<Float>, value: Float) {
    mapOffsetXDelegate.value = value
}

private fun getMapOffsetY(mapOffsetYDelegate: MutableState<Float>) = mapOffsetYDelegate.value

private fun setMapOffsetY(mapOffsetYDelegate: MutableState<Float>, value: Float) {
    mapOffsetYDelegate.value = value
}

private fun getAltitudeOffset(altitudeOffsetDelegate: MutableState<Float>) = altitudeOffsetDelegate.value

private fun setAltitudeOffset(altitudeOffsetDelegate: MutableState<Float>, value: Float) {
    altitudeOffsetDelegate.value = value
}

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
 * The DXF EPSG code is separate state from the project EPSG code, so changing one leaves the other
 * as it was.
 */
private fun getDxfEpsg(dxfEpsgDelegate: MutableState<String>) = dxfEpsgDelegate.value

private fun setDxfEpsg(dxfEpsgDelegate: MutableState<String>, value: String) {
    dxfEpsgDelegate.value = value
}

/**
 * Colours are stored as raw Int values with no conversion. Any packing of channels is left to the
 * code that reads them.
 */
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
/**
 * The text size is not checked. Zero or negative values are stored as given.
 */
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
 * The state holds a list of lists. To change one inner list, assign a new outer list, or readers
 * will not be notified.
 */
private fun getDxfLines(dxfLinesDelegate: MutableState<List<List<LatLong>>>) = dxfLinesDelegate.value

private fun setDxfLines(dxfLinesDelegate: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) {
    dxfLinesDelegate.value = value
}

private fun getDxfPolygons(dxfPolygonsDelegate: MutableState<List<List<LatLong>>>) = dxfPolygonsDelegate.value

private fun setDxfPolygons(dxfPolygonsDelegate: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) {
    dxfPolygonsDelegate.value = value
}

/**
 * User polygons hold Location values, while the DXF shapes hold LatLong values. The two types are
 * not converted here.
 */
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

/**
 * Clearing this state means writing null through this setter.
 */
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
