package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.xml.datatype.DatatypeFactory
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.locationtech.proj4j.ProjCoordinate
import org.w3c.dom.Element

// File jobs behind the save and load menus. Their callers run them on Dispatchers.IO; every
// message is a toast on the main thread, and a failure ends in a toast rather than a crash.

/** The project file: settings and every drawn or recorded shape. URIs are kept as text. */
private data class ProjectFile(
    val projectName: String?,
    val epsgCode: String?,
    val mapOffsetX: Float,
    val mapOffsetY: Float,
    val altitudeOffset: Float,
    val isCalibrationEnabled: Boolean,
    val calOffsetX: Float,
    val calOffsetY: Float,
    val recordingInterval: Float,
    val mapUri: String?,
    val themeUri: String?,
    val mapType: String?,
    val previousTrack: List<SerializableLocation>,
    val recordingTrack: List<SerializableLocation>,
    val pois: List<SerializablePoiPoint>,
    val userPolygons: List<List<SerializableLocation>>
)

private suspend fun showToast(context: Context, text: String) = withContext(Dispatchers.Main) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

private fun writeText(context: Context, uri: Uri, text: String) {
    val stream = context.contentResolver.openOutputStream(uri) ?: error("파일을 열 수 없습니다")
    stream.bufferedWriter(Charsets.UTF_8).use { it.write(text) }
}

private fun readText(context: Context, uri: Uri): String {
    val stream = context.contentResolver.openInputStream(uri) ?: error("파일을 열 수 없습니다")
    return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

private fun Location.toSerializable() = SerializableLocation(latitude, longitude, altitude, time, accuracy, bearing)

private fun PoiPoint.toSerializable() = SerializablePoiPoint(name, location.toSerializable(), iconIndex)

private fun String.xmlEscaped() =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

private fun csvField(text: String) =
    if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${text.replace("\"", "\"\"")}\"" else text

private fun format(pattern: String, vararg args: Any) = String.format(Locale.US, pattern, *args)

suspend fun saveProject(
    sharedPrefs: SharedPreferences, gson: Gson, context: Context, uri: Uri,
    previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>, userPolygons: MutableState<List<List<Location>>>,
    projectName: MutableState<String>, epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>, mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>, calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>, mapUri: MutableState<Uri?>, themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>
) {
    // sharedPrefs is not needed: everything saved comes from the states.
    try {
        val project = ProjectFile(
            projectName.value, epsgCode.value,
            mapOffsetX.value, mapOffsetY.value, altitudeOffset.value,
            isCalibrationEnabled.value, calOffsetX.value, calOffsetY.value,
            recordingInterval.value, mapUri.value?.toString(), themeUri.value?.toString(), mapType.value.name,
            previousTrack.value.map { it.toSerializable() },
            recordingTrack.value.map { it.toSerializable() },
            poiList.value.map { it.toSerializable() },
            userPolygons.value.map { ring -> ring.map { it.toSerializable() } }
        )
        writeText(context, uri, gson.toJson(project))
        showToast(context, "프로젝트를 저장했습니다.")
    } catch (e: Exception) {
        showToast(context, "프로젝트 저장 실패: ${e.message}")
    }
}

suspend fun loadProject(
    context: Context, uri: Uri, gson: Gson, sharedPrefs: SharedPreferences,
    projectName: MutableState<String>, epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>, mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>, calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>, userPolygons: MutableState<List<List<Location>>>,
    mapUri: MutableState<Uri?>, themeUri: MutableState<Uri?>, mapType: MutableState<MapType>
) {
    try {
        // Everything is read and converted before any state changes, so a bad file changes nothing.
        // Gson leaves a missing field null, which fails here for the required ones.
        val project = gson.fromJson(readText(context, uri), ProjectFile::class.java) ?: error("빈 파일입니다")
        val name = requireNotNull(project.projectName) { "프로젝트 이름이 없습니다" }
        val epsg = requireNotNull(project.epsgCode) { "EPSG 코드가 없습니다" }
        val type = MapType.valueOf(requireNotNull(project.mapType) { "지도 종류가 없습니다" })
        val previous = project.previousTrack.map { it.toLocation() }
        val recording = project.recordingTrack.map { it.toLocation() }
        val pois = project.pois.map { PoiPoint(it.location.toLocation(), it.name, it.iconIndex) }
        val polygons = project.userPolygons.map { ring -> ring.map { it.toLocation() } }

        withContext(Dispatchers.Main) {
            projectName.value = name
            epsgCode.value = epsg
            mapOffsetX.value = project.mapOffsetX
            mapOffsetY.value = project.mapOffsetY
            altitudeOffset.value = project.altitudeOffset
            isCalibrationEnabled.value = project.isCalibrationEnabled
            calOffsetX.value = project.calOffsetX
            calOffsetY.value = project.calOffsetY
            recordingInterval.value = project.recordingInterval
            previousTrack.value = previous
            recordingTrack.value = recording
            poiList.value = pois
            userPolygons.value = polygons
            mapUri.value = project.mapUri?.let { Uri.parse(it) }
            themeUri.value = project.themeUri?.let { Uri.parse(it) }
            mapType.value = type
            Toast.makeText(context, "프로젝트를 불러왔습니다: $name", Toast.LENGTH_SHORT).show()
        }

        // The same keys as the settings dialog, calibration and saveStateOnStop (tracks merged).
        sharedPrefs.edit()
            .putString("project_name", name)
            .putString("epsg_code", epsg)
            .putFloat("map_offset_x", project.mapOffsetX)
            .putFloat("map_offset_y", project.mapOffsetY)
            .putFloat("altitude_offset", project.altitudeOffset)
            .putBoolean("is_calibrated", project.isCalibrationEnabled)
            .putFloat("cal_offset_x", project.calOffsetX)
            .putFloat("cal_offset_y", project.calOffsetY)
            .putFloat("recording_interval", project.recordingInterval)
            .putString("tracks", gson.toJson(project.previousTrack + project.recordingTrack))
            .putString("pois", gson.toJson(project.pois))
            .putString("user_polygons", gson.toJson(project.userPolygons))
            .putString("map_type", type.name)
            .apply()
    } catch (e: Exception) {
        showToast(context, "프로젝트 불러오기 실패: ${e.message}")
    }
}

suspend fun exportTrack(
    context: Context, uri: Uri, previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>, userPolygons: MutableState<List<List<Location>>>
) {
    try {
        fun coordinates(points: List<Location>) =
            points.joinToString(" ") { format("%.8f,%.8f,%.3f", it.longitude, it.latitude, it.altitude) }

        val track = previousTrack.value + recordingTrack.value
        val kml = StringBuilder()
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
        if (track.isNotEmpty()) {
            kml.append("<Placemark><name>Track</name><LineString><coordinates>")
            kml.append(coordinates(track))
            kml.append("</coordinates></LineString></Placemark>\n")
        }
        userPolygons.value.forEachIndexed { index, ring ->
            // KML rings repeat the first point at the end.
            val open = ring.isNotEmpty() &&
                (ring.first().latitude != ring.last().latitude || ring.first().longitude != ring.last().longitude)
            val closed = if (open) ring + ring.first() else ring
            kml.append("<Placemark><name>Polygon ${index + 1}</name><Polygon><outerBoundaryIs><LinearRing><coordinates>")
            kml.append(coordinates(closed))
            kml.append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n")
        }
        kml.append("</Document>\n</kml>\n")
        writeText(context, uri, kml.toString())
        showToast(context, "트랙을 KML로 내보냈습니다.")
    } catch (e: Exception) {
        showToast(context, "KML 내보내기 실패: ${e.message}")
    }
}

suspend fun savePoiGpx(context: Context, uri: Uri, poiList: MutableState<List<PoiPoint>>) {
    try {
        val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val gpx = StringBuilder()
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        gpx.append("<gpx version=\"1.1\" creator=\"MapNavigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        for (poi in poiList.value) {
            val loc = poi.location
            gpx.append(format("<wpt lat=\"%.8f\" lon=\"%.8f\">", loc.latitude, loc.longitude))
            gpx.append(format("<ele>%.3f</ele>", loc.altitude))
            gpx.append("<time>${timeFormat.format(Date(loc.time))}</time>")
            gpx.append("<name>${poi.name.xmlEscaped()}</name></wpt>\n")
        }
        gpx.append("</gpx>\n")
        writeText(context, uri, gpx.toString())
        showToast(context, "POI를 GPX로 저장했습니다.")
    } catch (e: Exception) {
        showToast(context, "GPX 저장 실패: ${e.message}")
    }
}

suspend fun savePoiCsv(context: Context, uri: Uri, poiList: MutableState<List<PoiPoint>>, epsgCode: MutableState<String>) {
    try {
        val epsg = epsgCode.value
        val csv = StringBuilder()
        if (epsg == "4326") {
            csv.append("Name,Latitude,Longitude,Altitude\n")
            for (poi in poiList.value) {
                val loc = poi.location
                csv.append(csvField(poi.name)).append(format(",%.8f,%.8f,%.3f\n", loc.latitude, loc.longitude, loc.altitude))
            }
        } else {
            // X is the easting and Y the northing of the chosen system.
            val transform = epsgTransform("4326", epsg)
            csv.append("Name,X,Y,Z\n")
            for (poi in poiList.value) {
                val loc = poi.location
                val p = transform.transform(ProjCoordinate(loc.longitude, loc.latitude), ProjCoordinate())
                csv.append(csvField(poi.name)).append(format(",%.3f,%.3f,%.3f\n", p.x, p.y, loc.altitude))
            }
        }
        writeText(context, uri, csv.toString())
        showToast(context, "POI를 CSV로 저장했습니다. (EPSG:$epsg)")
    } catch (e: Exception) {
        showToast(context, "CSV 저장 실패: ${e.message}")
    }
}

suspend fun saveDxf(
    context: Context, uri: Uri, previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>, dxfEpsg: MutableState<String>,
    dxfTextSize: MutableState<Float>, dxfTrackColor: MutableState<Int>, dxfPointColor: MutableState<Int>,
    dxfTextColor: MutableState<Int>
) {
    try {
        // Plain R12 ENTITIES section; X easting and Y northing (longitude and latitude for 4326).
        val transform = epsgTransform("4326", dxfEpsg.value)
        val dxf = StringBuilder()
        fun group(code: Int, value: Any) { dxf.append(code).append('\n').append(value).append('\n') }
        fun xyz(loc: Location, z: Double, offset: Int = 0) {
            val p = transform.transform(ProjCoordinate(loc.longitude, loc.latitude), ProjCoordinate())
            group(10 + offset, format("%.8f", p.x))
            group(20 + offset, format("%.8f", p.y))
            group(30 + offset, format("%.3f", z))
        }
        fun polyline(points: List<Location>, layer: String, closed: Boolean) {
            group(0, "POLYLINE"); group(8, layer); group(62, dxfTrackColor.value); group(66, 1)
            group(10, "0.0"); group(20, "0.0"); group(30, "0.0"); group(70, if (closed) 1 else 0)
            for (point in points) { group(0, "VERTEX"); group(8, layer); xyz(point, 0.0) }
            group(0, "SEQEND"); group(8, layer)
        }

        group(0, "SECTION"); group(2, "ENTITIES")
        val track = previousTrack.value + recordingTrack.value
        if (track.isNotEmpty()) polyline(track, "TRACK", false)
        userPolygons.value.forEach { polyline(it, "POLYGON", true) }
        for (poi in poiList.value) {
            group(0, "POINT"); group(8, "POI"); group(62, dxfPointColor.value)
            xyz(poi.location, poi.location.altitude)
            group(0, "TEXT"); group(8, "POI_TEXT"); group(62, dxfTextColor.value)
            xyz(poi.location, poi.location.altitude)
            group(40, format("%.3f", dxfTextSize.value))
            group(1, poi.name.replace('\n', ' ').replace('\r', ' '))
        }
        group(0, "ENDSEC"); group(0, "EOF")
        writeText(context, uri, dxf.toString())
        showToast(context, "DXF를 저장했습니다. (EPSG:${dxfEpsg.value})")
    } catch (e: Exception) {
        showToast(context, "DXF 저장 실패: ${e.message}")
    }
}

suspend fun loadGpx(
    context: Context, uri: Uri, previousTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>
) {
    try {
        val document = context.contentResolver.openInputStream(uri)?.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        } ?: error("파일을 열 수 없습니다")
        val datatypes = DatatypeFactory.newInstance()
        fun Element.child(tag: String) = getElementsByTagName(tag).item(0)?.textContent?.trim()
        fun Element.toLocation() = Location("GPX").also { loc ->
            loc.latitude = getAttribute("lat").toDouble()
            loc.longitude = getAttribute("lon").toDouble()
            loc.altitude = child("ele")?.toDoubleOrNull() ?: 0.0
            loc.time = child("time")?.let { datatypes.newXMLGregorianCalendar(it).toGregorianCalendar().timeInMillis } ?: 0L
        }
        fun elements(tag: String) = document.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

        val track = elements("trkpt").map { it.toLocation() }
        val pois = elements("wpt").map { PoiPoint(it.toLocation(), it.child("name") ?: "") }
        withContext(Dispatchers.Main) {
            // A file without track points (e.g. saved POIs only) keeps the current track.
            if (track.isNotEmpty()) previousTrack.value = track
            poiList.value = poiList.value + pois
            Toast.makeText(context, "GPX를 불러왔습니다. (트랙 점: ${track.size}, POI: ${pois.size})", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        showToast(context, "GPX 불러오기 실패: ${e.message}")
    }
}
