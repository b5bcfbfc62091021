package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.mapsforge.core.model.LatLong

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

private fun loadReferenceLineFromGeoJson(
    scope: CoroutineScope,
    context: Context,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>,
    uri: Uri
) {
    // The file read and JSON parse run on the IO dispatcher to keep them off the UI thread.
    scope.launch(Dispatchers.IO) {
        try {
            // A null stream from the resolver ends the load silently and leaves the current layers
            // unchanged.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@launch
            inputStream.use { stream ->
                val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val root = JSONObject(text)
                val features = root.getJSONArray("features")
                val lines = mutableListOf<StyledPolyline>()
                val polygons = mutableListOf<StyledPolygon>()

                for (i in 0 until features.length()) {
                    val feature = features.getJSONObject(i)
                    val geometry = feature.getJSONObject("geometry")
                    // Without properties, an empty object makes every style key fall back to its
                    // default below.
                    val properties = if (feature.has("properties")) feature.getJSONObject("properties") else JSONObject()
                    val type = geometry.getString("type")
                    // Coordinates are fetched before the type is checked. A geometry lacking a
                    // coordinates array therefore throws even when its type would be skipped.
                    val coords = geometry.getJSONArray("coordinates")

                    val stroke = if (properties.has("stroke")) properties.getString("stroke") else "#00FF00"
                    val strokeWidth = if (properties.has("stroke-width")) properties.getDouble("stroke-width").toFloat() else 5f
                    val fillColor = if (properties.has("fill")) properties.getString("fill") else "#00FF00"
                    // fill-opacity is a 0–1 fraction scaled to an alpha byte and truncated, e.g.
                    // 0.5 gives 127. The default of 80 is about 31% opacity.
                    val fillOpacity = if (properties.has("fill-opacity")) (255 * properties.getDouble("fill-opacity")).toInt() else 80

                    // Opaque green is passed as the fallback, matching the default colour strings.
                    val strokeColorInt = parseGeoJsonColor(stroke, 0xFF00FF00.toInt())
                    val baseFillColorInt = parseGeoJsonColor(fillColor, 0xFF00FF00.toInt())
                    // Alpha always comes from fill-opacity. Any alpha in the fill colour itself is
                    // discarded and only its RGB is kept.
                    val fillColorInt = android.graphics.Color.argb(
                        fillOpacity,
                        android.graphics.Color.red(baseFillColorInt),
                        android.graphics.Color.green(baseFillColorInt),
                        android.graphics.Color.blue(baseFillColorInt)
                    )

                    // Geometry types other than these four, such as Point, add nothing but do not
                    // stop the loop.
                    when (type) {
                        "LineString" -> {
                            val points = mutableListOf<LatLong>()
                            for (j in 0 until coords.length()) {
                                val point = coords.getJSONArray(j)
                                // GeoJSON stores each position as [longitude, latitude], so index
                                // 1 becomes the latitude that LatLong expects first. Any third
                                // value, such as altitude, is ignored.
                                points.add(LatLong(point.getDouble(1), point.getDouble(0)))
                            }
                            lines.add(StyledPolyline(points, strokeColorInt, strokeWidth))
                        }
                        "MultiLineString" -> {
                            // Each part of a MultiLineString becomes a separate polyline with the
                            // same stroke.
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
                            // A Polygon with no rings is skipped instead of adding an empty shape.
                            if (coords.length() > 0) {
                                // Only the first ring, the outer boundary, is read. Hole rings
                                // after it are dropped, so holes render filled.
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
                            for (j in 0 until coords.length()) {
                                val polyCoords = coords.getJSONArray(j)
                                // Empty members of a MultiPolygon are skipped individually. Each
                                // non-empty member becomes its own polygon sharing the feature's
                                // style.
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

                // Results are published on the main thread, and only after every feature has
                // parsed. Both lists replace the previous ones outright rather than appending to
                // them.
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
