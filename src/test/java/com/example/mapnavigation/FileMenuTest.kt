/*
 * Drives the app's file menus on a launched activity under Robolectric, answers the document
 * picker with files the test writes into a temporary folder, and checks the resulting map layers,
 * toasts, dialogs and written files. Load tests start from a fresh app and check the track as the
 * only non-empty polyline plus the POI list; save tests seed the preferences before launch so the
 * app starts with a named project. Every test must assign activity before it picks files or reads
 * layers.
 */
package com.example.mapnavigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The file menus ("파일 열기", "불러오기", "저장") through the screen, with files the test writes and reads. */
@RunWith(RobolectricTestRunner::class)
class FileMenuTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The preferences file the app reads at start, seeded by startWithProject before launch.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * The two-point track that each load test writes in its own format and expects back on the
     * map.
     */
    private val line = listOf(LatLong(37.5, 127.0), LatLong(37.51, 127.01))
    /**
     * lateinit: calling polylines() or pick before a test assigns it throws.
     */
    private lateinit var activity: Activity

    @After
    fun tearDown() = Ui.close()

    private fun file(name: String, text: String = "") = File(tmp.root, name).apply { writeText(text) }

    /**
     * Polylines with no points are dropped, so only drawn lines count.
     */
    private fun polylines() = Ui.layers(activity).filterIsInstance<Polyline>().map { it.latLongs.toList() }.filter { it.isNotEmpty() }

    /** Picks the menu items, answers the document picker with the file and returns the picker's request. */
    private fun pick(file: File, vararg items: String): Intent {
        Ui.menu(*items)
        return Ui.answer(activity, file)
    }

    /**
     * A tolerance of 1e-9 degrees absorbs rounding from the DXF coordinate conversion.
     */
    private fun assertNear(expected: List<LatLong>, actual: List<LatLong>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> assertEquals(e.latitude, a.latitude, 1e-9); assertEquals(e.longitude, a.longitude, 1e-9) }
    }

    /** The loaded file's track is the only line on the map, and its POI is in the POI list. */
    private fun assertTrackAndPoi(poi: String) {
        assertEquals(listOf(line), polylines())
        Ui.click("POI 목록")
        assertTrue(Ui.has(poi))
    }

    @Test
    fun mapFileGivesATileLayerUnderTheOverlaysAndAThemeFileIsUsed() {
        activity = Ui.launch()
        // The tile layer is expected at index 0, below every overlay.
        fun tiles() = Ui.layers(activity).first() as? TileRendererLayer
        // Waits up to 20 seconds for the render theme to load, then reads its background colour.
        fun background() = tiles()!!.renderThemeFuture.get(20, TimeUnit.SECONDS).mapBackground
        // tiny.map: mapsforge-map-writer 0.4.1 (Maven Central, with osmosis-core/-xml 0.43.1) run once
        // on a hand-written .osm of one road, one park and one place near 37.565 N 126.98 E.
        pick(file("notes.map", "no map"), "파일 열기", "지도 파일 (.map)") // not a map file: no tile layer, no crash
        pick(File("src/test/resources/tiny.map"), "파일 열기", "지도 파일 (.map)")
        Ui.waitFor("the tile layer") { tiles() != null }
        // The map file written from one road, one park and one place covers the coordinate the
        // source data was built around.
        assertTrue(tiles()!!.mapDataStore.boundingBox().contains(LatLong(37.565, 126.98)))
        // Only one tile layer and no track line appear after the two picks.
        assertTrue(Ui.layers(activity).drop(1).none { it is TileRendererLayer } && polylines().isEmpty())
        val first = tiles()
        // The default theme's background differs from the custom theme's, so the later equality
        // shows the custom theme is in use.
        assertNotEquals(0xFF123456.toInt(), background())

        val theme = """<?xml version="1.0" encoding="UTF-8"?>
            <rendertheme xmlns="http://mapsforge.org/renderTheme" version="6" map-background="#FF123456">
            <rule e="way" k="highway" v="*"><line stroke="#FF0000" stroke-width="2"/></rule></rendertheme>"""
        pick(file("theme.xml", theme), "파일 열기", "테마 파일 (.xml)")
        // The themed layer must be a new instance, so the theme is applied by replacing the tile
        // layer.
        Ui.waitFor("the themed tile layer") { tiles().let { it != null && it !== first } }
        assertEquals(0xFF123456.toInt(), background())
        assertTrue(Ui.layers(activity).drop(1).none { it is TileRendererLayer })
    }

    /**
     * One location as project JSON, with altitude 1.0 and zero time, accuracy and bearing.
     */
    private fun point(p: LatLong) = """{"latitude":${p.latitude},"longitude":${p.longitude},"altitude":1.0,"time":0,"accuracy":0,"bearing":0}"""

    @Test
    fun projectLoadSetsTheTrackPoisAndSettings() {
        activity = Ui.launch()
        // mapUri points to a file that does not exist, yet the load is expected to finish with its
        // success toast.
        val project = """{"projectName":"Loaded","epsgCode":"5187","mapOffsetX":0,"mapOffsetY":0,"altitudeOffset":0,
            "isCalibrationEnabled":false,"calOffsetX":0,"calOffsetY":0,"recordingInterval":5,"mapType":"STANDARD","mapUri":"file:///gone/site.map",
            "previousTrack":[${line.joinToString(",", transform = ::point)}],"recordingTrack":[],
            "pois":[{"name":"P1","location":${point(LatLong(37.52, 127.02))},"iconIndex":2}],"userPolygons":[]}"""
        pick(file("p.json", project), "불러오기", "프로젝트")
        Ui.waitForToast("프로젝트를 불러왔습니다: Loaded")
        // The listed entry pairs the POI's name with the icon index 2 from the file.
        assertTrackAndPoi("P1 (2)")
        Ui.click("닫기")
        Ui.menu("설정")
        assertEquals("Loaded", Ui.field("프로젝트 이름"))
        // The settings are expected to show the loaded 5187 entry.
        Ui.scrollTo("5187 GRS80 동부원점")
    }

    @Test
    fun gpxLoadGivesTheTrackAndPois() {
        activity = Ui.launch()
        val gpx = """<gpx><wpt lat="37.52" lon="127.02"><name>W1</name></wpt><trk><trkseg>
            ${line.joinToString("") { """<trkpt lat="${it.latitude}" lon="${it.longitude}"><ele>1</ele></trkpt>""" }}</trkseg></trk></gpx>"""
        pick(file("t.gpx", gpx), "불러오기", "GPX")
        Ui.waitForToast("GPX를 불러왔습니다. (트랙 점: 2, POI: 1)")
        // A GPX waypoint carries no icon index, and it is expected to list as (1).
        assertTrackAndPoi("W1 (1)")
    }

    @Test
    fun dxfLoadAsksForItsEpsgFirstThenShowsTheOverlay() {
        activity = Ui.launch()
        // A minimal DXF with one LINE given in degrees, LF line ends and no padding.
        pick(file("d.dxf", "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n127.0\n20\n37.5\n11\n127.01\n21\n37.51\n0\nENDSEC\n0\nEOF\n"), "불러오기", "DXF")
        // Nothing is drawn until the coordinate system is chosen in the dialog.
        assertTrue(Ui.has("DXF 좌표계") && polylines().isEmpty())
        // The dialog starts at 5186; 4326 is chosen because the file's coordinates are degrees.
        Ui.click("5186")
        Ui.click("4326")
        Ui.click("불러오기")
        Ui.waitForToast("DXF를 불러왔습니다. (선: 1, 면: 0, 점: 0)")
        assertNear(line, polylines().single())
    }

    @Test
    fun geoJsonLoadShowsStyledReferenceLinesAndPolygons() {
        activity = Ui.launch()
        fun coords(points: List<LatLong>) = points.joinToString(",", "[", "]") { "[${it.longitude},${it.latitude}]" }
        // A closed ring: the line, a third corner, then the first point again.
        val ring = line + LatLong(37.5, 127.01) + line[0]
        val geoJson = """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"stroke":"#FF0000"},"geometry":{"type":"LineString","coordinates":${coords(line)}}},
            {"type":"Feature","geometry":{"type":"Polygon","coordinates":[${coords(ring)}]}}]}"""
        pick(file("g.geojson", geoJson), "불러오기", "GeoJSON")
        Ui.waitFor("the reference layers") { polylines().isNotEmpty() }
        val layers = Ui.layers(activity)
        // The feature's "stroke" property "#FF0000" becomes the opaque ARGB colour 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), layers.filterIsInstance<Polyline>().single { it.latLongs.isNotEmpty() }.paintStroke.color)
        assertEquals(listOf(line), polylines())
        // The polygon keeps all five points, including the repeated closing point.
        assertEquals(ring, layers.filterIsInstance<Polygon>().single().latLongs)
    }

    /** A project "Site A" with a two-point track and one POI, as the app keeps them. */
    private fun startWithProject() {
        // The stored track uses altitude 1.0, which the KML check later expects as "1.000".
        val track = line.map { SerializableLocation(it.latitude, it.longitude, 1.0, 0, 0f, 0f) }
        val poi = SerializablePoiPoint("B1", SerializableLocation(37.52, 127.02, 5.0, 0, 0f, 0f), 1)
        // commit() writes synchronously, so the values are in place before the activity starts and
        // reads them.
        prefs.edit().putString("project_name", "Site A").putString("tracks", Gson().toJson(track))
            .putString("pois", Gson().toJson(listOf(poi))).commit()
        activity = Ui.launch()
    }

    @Test
    fun saveWritesTheProjectTrackAndPoisUnderTheProjectName() {
        startWithProject()
        val json = file("a.json")
        // The suggested file name is the project name with its space removed.
        assertEquals("SiteA.json", pick(json, "저장", "프로젝트").getStringExtra(Intent.EXTRA_TITLE))
        Ui.waitForToast("프로젝트를 저장했습니다.")
        val project = JsonParser.parseString(json.readText()).asJsonObject
        assertEquals("Site A" to 2, project["projectName"].asString to project["previousTrack"].asJsonArray.size())

        val kml = file("a.kml")
        assertEquals("SiteA.kml", pick(kml, "저장", "트랙 (KML)").getStringExtra(Intent.EXTRA_TITLE))
        Ui.waitForToast("트랙을 KML로 내보냈습니다.")
        // KML coordinates are lon,lat with eight decimals and altitude with three.
        assertTrue(kml.readText().contains("<LineString><coordinates>127.00000000,37.50000000,1.000 127.01000000,37.51000000,1.000<"))

        val gpx = file("a.gpx")
        // POI exports add "_poi" to the suggested name.
        assertEquals("SiteA_poi.gpx", pick(gpx, "저장", "POI", "GPX").getStringExtra(Intent.EXTRA_TITLE))
        Ui.waitForToast("POI를 GPX로 저장했습니다.")
        assertTrue(gpx.readText().contains("<name>B1</name>"))

        val csv = file("a.csv")
        assertEquals("SiteA_poi.csv", pick(csv, "저장", "POI", "CSV (EPSG:5186)").getStringExtra(Intent.EXTRA_TITLE))
        Ui.waitForToast("POI를 CSV로 저장했습니다. (EPSG:5186)")
        // The CSV uses "\n" line ends with a header of Name,X,Y,Z for 5186.
        assertTrue(csv.readText().startsWith("Name,X,Y,Z\nB1,"))
    }

    @Test
    fun dxfSaveTakesItsSettingsDialogsColoursTextSizeAndEpsg() {
        startWithProject()
        Ui.menu("저장", "DXF")
        assertTrue(Ui.has("DXF 내보내기 설정"))
        // Switches the dialog's coordinate system from 5186 to 5187, which the toast and the parse
        // below confirm.
        Ui.click("5186")
        Ui.click("5187")
        // The text height 3.500 expected in group 40 below comes from the value entered here.
        Ui.type("2.0", "3.5")
        // Changes the colour from 1 to 5, which the TRACK polyline is expected to carry in group
        // 62.
        Ui.click("빨강 (1)")
        Ui.click("파랑 (5)")
        val dxf = file("a.dxf")
        Ui.click("적용")
        val title = Ui.answer(activity, dxf).getStringExtra(Intent.EXTRA_TITLE)!!
        // The suggested name is the project name with an eight-digit and a six-digit timestamp.
        assertTrue(title, title.matches(Regex("SiteA_\\d{8}_\\d{6}\\.dxf")))
        Ui.waitForToast("DXF를 저장했습니다. (EPSG:5187)")
        val text = dxf.readText()
        // The track is a POLYLINE on layer TRACK (group 8) with colour 5, and the text height is
        // 3.500.
        assertTrue(text.contains("POLYLINE\n8\nTRACK\n62\n5\n") && text.contains("\n40\n3.500\n"))
        val parsed = dxf.inputStream().use { DxfParser.parse(it, "5187") }
        // Parsed back in 5187, the track must match the seeded line within 1e-9 degrees.
        assertNear(line, parsed.lines.single())
    }
}
