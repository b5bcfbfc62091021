/*
 * Runs the project, KML, GPX, CSV and DXF file jobs directly under Robolectric against files in a
 * temporary folder, then checks the results by reading the written text or parsing it back. Each
 * job is launched on Dispatchers.IO while the test thread idles the main looper until the job
 * ends, so the jobs' main-thread steps and toasts are done before any assertion. ProjectStates
 * bundles every state that saveProject and loadProject touch, so one filled set can be saved and a
 * fresh set loaded and compared. Locations are compared through values(), so only latitude,
 * longitude, altitude and time count.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Idles the main looper (where the jobs' withContext(Main) blocks run) until the job is done. */
internal fun awaitWithMainLooper(job: Job) {
    // The 20-second deadline turns a job that never finishes into a failed check instead of a test
    // run that hangs.
    val deadline = System.currentTimeMillis() + 20_000
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "job did not finish" }
        // Robolectric's paused main looper does not run posted work by itself, so each pass drains
        // it; a job suspended in withContext(Main) resumes only through this.
        shadowOf(Looper.getMainLooper()).idle()
        // A short pause lets the IO thread make progress between passes instead of spinning.
        Thread.sleep(2)
    }
    // One last idle after completion runs whatever the job posted at its end, such as the toast
    // the tests read through ShadowToast.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs a file job as its callers do, on Dispatchers.IO, and waits for it. */
internal fun runOnIo(block: suspend () -> Unit) = awaitWithMainLooper(CoroutineScope(Dispatchers.IO).launch { block() })

/**
 * Time defaults to 0 for fixtures whose time is never checked; "test" is only the provider name.
 */
internal fun loc(lat: Double, lon: Double, alt: Double = 0.0, time: Long = 0L) =
    Location("test").apply { latitude = lat; longitude = lon; altitude = alt; this.time = time }

/**
 * Each Location becomes four Doubles, so list equality compares by value; accuracy, bearing and
 * provider are left out of every comparison.
 */
internal fun List<Location>.values() = map { listOf(it.latitude, it.longitude, it.altitude, it.time.toDouble()) }

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    /**
     * Each test gets its own empty folder, so file names such as p.json can repeat across tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the same preferences file the jobs write, so the tests read the stored keys straight
     * from it.
     */
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun uri(name: String) = Uri.fromFile(File(tmp.root, name))
    private fun text(name: String) = File(tmp.root, name).readText()

    /**
     * The track and recording points have distinct times (1000, 2000, 3000 ms), so a merge in the
     * wrong order would show in values().
     */
    private val track = listOf(loc(37.1, 127.1, 10.0, 1000), loc(37.2, 127.2, 11.0, 2000))
    private val recording = listOf(loc(37.3, 127.3, 12.0, 3000))
    /**
     * Three corners with no repeated first point; the KML test expects the exporter to add the
     * closing point.
     */
    private val ring = listOf(loc(37.0, 127.0), loc(37.0, 127.01), loc(37.01, 127.01))
    /**
     * The name holds '&' and '<', which must come back as plain text from the GPX and DXF round
     * trips; the icon index is 3.
     */
    private val poi = PoiPoint(loc(37.56, 127.03, 35.5, 1_700_000_000_000), "기준점 & <1>", 3)

    /** Every state a project file holds. */
    private class ProjectStates {
        // Fresh defaults; the round-trip test gives every field a different value, so a field that
        // is not restored fails the comparison.
        val name = mutableStateOf(""); val epsg = mutableStateOf("5186")
        val offX = mutableStateOf(0f); val offY = mutableStateOf(0f); val alt = mutableStateOf(0f)
        val cal = mutableStateOf(false); val calX = mutableStateOf(0f); val calY = mutableStateOf(0f)
        val interval = mutableStateOf(5f)
        val previous = mutableStateOf<List<Location>>(emptyList()); val recording = mutableStateOf<List<Location>>(emptyList())
        val pois = mutableStateOf<List<PoiPoint>>(emptyList()); val polygons = mutableStateOf<List<List<Location>>>(emptyList())
        val mapUri = mutableStateOf<Uri?>(null); val themeUri = mutableStateOf<Uri?>(null)
        val mapType = mutableStateOf(MapType.STANDARD)
    }

    /**
     * Several parameters share a type, such as the Float states, so a swapped pair would still
     * compile; the order here follows saveProject, whose list differs from loadProject's.
     */
    private fun save(s: ProjectStates, uri: Uri) = runOnIo {
        saveProject(prefs, gson, context, uri, s.previous, s.recording, s.pois, s.polygons, s.name, s.epsg,
            s.offX, s.offY, s.alt, s.cal, s.calX, s.calY, s.interval, s.mapUri, s.themeUri, s.mapType)
    }

    /**
     * loadProject takes the scalar states first and the track, POI and polygon lists after the
     * interval, unlike saveProject.
     */
    private fun load(s: ProjectStates, uri: Uri) = runOnIo {
        loadProject(context, uri, gson, prefs, s.name, s.epsg, s.offX, s.offY, s.alt, s.cal, s.calX, s.calY,
            s.interval, s.previous, s.recording, s.pois, s.polygons, s.mapUri, s.themeUri, s.mapType)
    }

    @Test
    fun projectSavedAndLoadedRestoresStatesAndPrefs() {
        val saved = ProjectStates().apply {
            name.value = "현장A"; epsg.value = "5187"; offX.value = 1.5f; offY.value = -2.25f; alt.value = 0.75f
            cal.value = true; calX.value = 0.3f; calY.value = -0.4f; interval.value = 3f
            previous.value = track; recording.value = this@FileJobsTest.recording
            pois.value = listOf(poi); polygons.value = listOf(ring)
            mapUri.value = Uri.parse("content://maps/korea.map"); themeUri.value = Uri.parse("content://themes/t.xml")
            mapType.value = MapType.SATELLITE
        }
        // The save toast is read right away, which relies on the final idle in
        // awaitWithMainLooper.
        save(saved, uri("p.json"))
        assertEquals("프로젝트를 저장했습니다.", ShadowToast.getTextOfLatestToast())

        val loaded = ProjectStates()
        load(loaded, uri("p.json"))
        with(loaded) {
            // Ten scalar states are compared as one list, so a failure shows every value at once.
            assertEquals(listOf("현장A", "5187", 1.5f, -2.25f, 0.75f, true, 0.3f, -0.4f, 3f, MapType.SATELLITE),
                listOf(name.value, epsg.value, offX.value, offY.value, alt.value, cal.value, calX.value, calY.value, interval.value, mapType.value))
            assertEquals(saved.mapUri.value, mapUri.value)
            assertEquals(saved.themeUri.value, themeUri.value)
            assertEquals(track.values(), previous.value.values())
            assertEquals(this@FileJobsTest.recording.values(), recording.value.values())
            // POIs are compared by name and icon index here, and by location on the next line.
            assertEquals(listOf(poi.name to 3), pois.value.map { it.name to it.iconIndex })
            assertEquals(listOf(poi.location).values(), pois.value.map { it.location }.values())
            assertEquals(ring.values(), polygons.value.single().values())
        }
        // After save and load, the preferences hold the project's settings under these keys.
        assertEquals("현장A", prefs.getString("project_name", null))
        assertEquals("5187", prefs.getString("epsg_code", null))
        assertEquals(listOf(1.5f, -2.25f, 0.75f, 0.3f, -0.4f, 3f),
            listOf("map_offset_x", "map_offset_y", "altitude_offset", "cal_offset_x", "cal_offset_y", "recording_interval").map { prefs.getFloat(it, 0f) })
        assertTrue(prefs.getBoolean("is_calibrated", false))
        assertEquals("SATELLITE", prefs.getString("map_type", null))
        // The tracks key holds previous and recording merged, as saveStateOnStop writes it.
        assertEquals(3, gson.fromJson(prefs.getString("tracks", null), Array<SerializableLocation>::class.java).size)
        assertEquals(poi.name, gson.fromJson(prefs.getString("pois", null), Array<SerializablePoiPoint>::class.java).single().name)
        assertEquals(1, gson.fromJson(prefs.getString("user_polygons", null), Array<Array<SerializableLocation>>::class.java).size)
    }

    @Test
    fun unreadableProjectToastsAndChangesNothing() {
        // A file that is not JSON at all.
        File(tmp.root, "bad.json").writeText("not a project")
        val states = ProjectStates().apply { name.value = "현재"; previous.value = track }
        load(states, uri("bad.json"))
        // Only the prefix is checked, since the toast may carry error detail after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("프로젝트 불러오기 실패"))
        // The current states and the preferences stay untouched, so the failing load assigns
        // nothing before it fails.
        assertEquals("현재", states.name.value)
        assertEquals(track.values(), states.previous.value.values())
        assertTrue(!prefs.contains("project_name"))
    }

    @Test
    fun kmlHoldsTrackAsOneLineAndClosedPolygons() {
        // exportTrack gets previous, recording and the polygon list.
        runOnIo { exportTrack(context, uri("t.kml"), mutableStateOf(track), mutableStateOf(recording), mutableStateOf(listOf(ring))) }
        // Each coordinates element holds space-separated tuples of lon,lat,alt; the non-greedy
        // group stops at the first closing tag.
        val coordinates = Regex("<coordinates>(.*?)</coordinates>").findAll(text("t.kml")).map { match ->
            match.groupValues[1].split(" ").map { c -> c.split(",").map { it.toDouble() } }
        }.toList()
        val lonLatAlt = { l: List<Location> -> l.map { listOf(it.longitude, it.latitude, it.altitude) } }
        // Expected: one LineString with previous followed by recording, then the polygon with its
        // first corner repeated to close the ring.
        assertEquals(listOf(lonLatAlt(track + recording), lonLatAlt(ring + ring.first())), coordinates)
        assertTrue(text("t.kml").contains("<LineString>") && text("t.kml").contains("<outerBoundaryIs><LinearRing>"))
    }

    @Test
    fun gpxPoisSavedAndLoadedAreAppended() {
        val other = PoiPoint(loc(36.0, 128.0, -3.25, 1_700_000_001_000), "B")
        // Two POIs are written, one with a negative altitude and a non-zero time, to check both on
        // reload.
        runOnIo { savePoiGpx(context, uri("p.gpx"), mutableStateOf(listOf(poi, other))) }
        val existing = PoiPoint(loc(35.0, 129.0), "기존")
        val pois = mutableStateOf(listOf(existing))
        val previous = mutableStateOf(track)
        // The GPX holds waypoints only, so loading appends both after the existing POI and leaves
        // the previous track as it was.
        runOnIo { loadGpx(context, uri("p.gpx"), previous, pois) }
        assertEquals(listOf("기존", poi.name, "B"), pois.value.map { it.name })
        assertEquals(listOf(existing, poi, other).map { it.location }.values(), pois.value.map { it.location }.values())
        assertEquals(track, previous.value)
    }

    @Test
    fun gpxTrackPointsReplaceThePreviousTrack() {
        // The second point's time, written with a +09:00 offset, is the same instant as 10:00:01Z,
        // so the expected times differ by exactly 1000 ms; the elevation "21" must parse as 21.0.
        File(tmp.root, "t.gpx").writeText(
            """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>T</name><trkseg>
            <trkpt lat="37.5" lon="127.5"><ele>20.5</ele><time>2024-05-01T10:00:00Z</time></trkpt>
            <trkpt lat="37.6" lon="127.6"><ele>21</ele><time>2024-05-01T19:00:01+09:00</time></trkpt>
            </trkseg></trk></gpx>"""
        )
        val previous = mutableStateOf(track)
        val pois = mutableStateOf<List<PoiPoint>>(emptyList())
        runOnIo { loadGpx(context, uri("t.gpx"), previous, pois) }
        // The track points replace the previous track rather than being appended to it.
        assertEquals(listOf(loc(37.5, 127.5, 20.5, 1714557600000), loc(37.6, 127.6, 21.0, 1714557601000)).values(), previous.value.values())
        assertEquals("GPX를 불러왔습니다. (트랙 점: 2, POI: 0)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun csvInGrs80CentralIsEastingNorthingAndIn4326LatitudeLongitude() {
        // A point at 38 N 127 E, the origin of EPSG:5186.
        val pois = mutableStateOf(listOf(PoiPoint(loc(38.0, 127.0, 12.5), "P1")))
        runOnIo { savePoiCsv(context, uri("a.csv"), pois, mutableStateOf("5186")) }
        val (header, row) = text("a.csv").lines()
        assertEquals("Name,X,Y,Z", header)
        val fields = row.split(",")
        assertEquals("P1", fields[0])
        // At the origin, X and Y are the projection's false easting and northing, 200000 and
        // 600000.
        assertEquals(200000.0, fields[1].toDouble(), 0.001)
        assertEquals(600000.0, fields[2].toDouble(), 0.001)
        assertEquals(12.5, fields[3].toDouble(), 0.0)

        // For 4326 the columns become latitude and longitude with eight decimals, and altitude
        // with three.
        runOnIo { savePoiCsv(context, uri("b.csv"), pois, mutableStateOf("4326")) }
        assertEquals(listOf("Name,Latitude,Longitude,Altitude", "P1,38.00000000,127.00000000,12.500"), text("b.csv").lines().take(2))
    }

    @Test
    fun dxfSavedAndParsedGivesShapesBackWithColoursAndTextHeight() {
        runOnIo {
            // EPSG 5186, text height 2.5 and the colour numbers 3, 1 and 5, which the assertions
            // below expect on POLYLINE, POINT and TEXT in that order.
            saveDxf(context, uri("d.dxf"), mutableStateOf(track), mutableStateOf(recording), mutableStateOf(listOf(poi)),
                mutableStateOf(listOf(ring)), mutableStateOf("5186"), mutableStateOf(2.5f),
                mutableStateOf(3), mutableStateOf(1), mutableStateOf(5))
        }
        // The file is parsed back with the same EPSG it was written in.
        val data = File(tmp.root, "d.dxf").inputStream().use { DxfParser.parse(it, "5186") }
        // The projection round trip is not exact, so each point only has to land within 1 cm,
        // measured with Location.distanceBetween.
        fun assertNear(expected: List<Location>, actual: List<LatLong>) {
            assertEquals(expected.size, actual.size)
            expected.zip(actual).forEach { (e, a) ->
                val metres = FloatArray(1)
                Location.distanceBetween(e.latitude, e.longitude, a.latitude, a.longitude, metres)
                assertTrue("${metres[0]} m", metres[0] < 0.01f)
            }
        }
        // Previous track and recording come back as a single line.
        assertNear(track + recording, data.lines.single())
        assertNear(ring, data.polygons.single())
        val (point, name, altitude) = data.points.single()
        assertNear(listOf(poi.location), listOf(point))
        // The name comes from a TEXT entity and the altitude from the point.
        assertEquals(poi.name to 35.5, name to altitude)

        // The first value of a group code after the entity's "0" line.
        val pairs = text("d.dxf").lines().chunked(2).filter { it.size == 2 }
        // indexOf finds only the first entity of that type, so each value is read from the first
        // POLYLINE, POINT or TEXT.
        fun groupOf(entity: String, code: String) =
            pairs.drop(pairs.indexOf(listOf("0", entity))).first { it[0] == code }[1]
        // Group 62 is the DXF colour number and 40 the text height, written with three decimals.
        assertEquals(listOf("3", "1", "5", "2.500"),
            listOf(groupOf("POLYLINE", "62"), groupOf("POINT", "62"), groupOf("TEXT", "62"), groupOf("TEXT", "40")))

        // The existing line and POI must survive: loadDxfData is expected to append, giving 1+1
        // lines, 1 polygon and 1+1 POIs, with the loaded POI last.
        val dxfLines = mutableStateOf(listOf(listOf(LatLong(1.0, 1.0))))
        val dxfPolygons = mutableStateOf<List<List<LatLong>>>(emptyList())
        val poiList = mutableStateOf(listOf(PoiPoint(loc(35.0, 129.0), "기존")))
        loadDxfData(data, context, dxfLines, dxfPolygons, poiList)
        assertEquals(listOf(2, 1, 2), listOf(dxfLines.value.size, dxfPolygons.value.size, poiList.value.size))
        assertEquals(poi.name, poiList.value.last().name)
        assertEquals("DXF를 불러왔습니다. (선: 1, 면: 1, 점: 1)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dxfParserReadsLinesLwPolylinesAndSkipsBlocks() {
        // A hand-written DXF with values padded by two spaces and lines joined by CRLF, so the
        // parser has to trim; its BLOCKS section holds a LINE that must not appear in the result.
        val dxf = listOf(
            "0", "SECTION", "2", "BLOCKS", "0", "LINE", "10", "9", "20", "9", "11", "8", "21", "8", "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "8", "0", "10", "127.0", "20", "37.0", "11", "127.1", "21", "37.1",
            "0", "LWPOLYLINE", "90", "2", "70", "0", "10", "127.2", "20", "37.2", "10", "127.3", "20", "37.3",
            "0", "LWPOLYLINE", "90", "3", "70", "129", "10", "126.0", "20", "36.0", "10", "126.1", "20", "36.0", "10", "126.1", "20", "36.1",
            "0", "POINT", "10", "128.0", "20", "35.0", "30", "7.5",
            "0", "TEXT", "10", "128.5", "20", "35.0", "40", "1", "1", "elsewhere",
            "0", "ENDSEC", "0", "EOF"
        ).joinToString("\r\n") { "  $it" }
        // With 4326 the values are degrees: group 10 is longitude and group 20 is latitude.
        val data = DxfParser.parse(dxf.byteInputStream(), "4326")
        // proj4j's degree round trip may move the last digit.
        fun text(ll: LatLong) = String.format(Locale.US, "%.9f %.9f", ll.latitude, ll.longitude)
        // The expected lines are the LINE and the open LWPOLYLINE (flag 70 = 0), each with two
        // points.
        assertEquals(listOf(listOf("37.000000000 127.000000000", "37.100000000 127.100000000"), listOf("37.200000000 127.200000000", "37.300000000 127.300000000")),
            data.lines.map { line -> line.map(::text) })
        // Flag 129 includes bit 1, closed, so this LWPOLYLINE becomes a polygon of three vertices
        // with no repeated closing vertex.
        assertEquals(listOf(listOf("36.000000000 126.000000000", "36.000000000 126.100000000", "36.100000000 126.100000000")),
            data.polygons.map { ring -> ring.map(::text) })
        // The POINT keeps z 7.5 from group 30 and an empty name; the TEXT at another position
        // neither names it nor adds a point.
        assertEquals(listOf(Triple("35.000000000 128.000000000", "", 7.5)), data.points.map { (ll, name, z) -> Triple(text(ll), name, z) })
    }
}
