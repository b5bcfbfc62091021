/*
 * Exercises the activity's top-level helpers under Robolectric by building the app_prefs
 * preferences and Compose state objects directly. The GeoJSON test writes a file to a temporary
 * folder and passes its Uri to the loader along with a scope. It then completes and waits on that
 * scope's Job, and compares the two state lists the loader filled. The calibration tests share the
 * fix, target and state fields, run them through calibrate(), and read the state and persisted
 * keys back with stateAndPrefs(). JUnit builds a new instance, with fresh state, for each test.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityFunctionsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Test
    fun geoJsonGivesLinesAndOuterRingsWithTheirStyle() {
        val file = File(tmp.root, "ref.geojson")
        // There is one feature per geometry kind, with coordinates written longitude first. They
        // are a LineString whose first point has a third value, and a MultiLineString whose stroke
        // is not a colour. Then come a Polygon with a hole and half-opaque fill, and a
        // MultiPolygon with an empty member and an invalid fill.
        file.writeText(
            """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"stroke":"#FF0000","stroke-width":3},
             "geometry":{"type":"LineString","coordinates":[[127.0,37.0,5],[127.1,37.1]]}},
            {"type":"Feature","properties":{"stroke":"no colour"},
             "geometry":{"type":"MultiLineString","coordinates":[[[126.0,36.0],[126.1,36.1]],[[125.0,35.0],[125.1,35.1]]]}},
            {"type":"Feature","properties":{"fill":"#0000FF","fill-opacity":0.5},
             "geometry":{"type":"Polygon","coordinates":[[[1,2],[3,2],[3,4],[1,2]],[[1.5,2.5],[2,2.5],[2,3],[1.5,2.5]]]}},
            {"type":"Feature","properties":{"stroke":"#0000FF","fill":"bad"},
             "geometry":{"type":"MultiPolygon","coordinates":[[[[5,6],[7,6],[7,8],[5,6]]],[],[[[9,10],[11,10],[11,12],[9,10]]]]}}
            ]}"""
        )
        val lines = mutableStateOf<List<StyledPolyline>>(emptyList())
        val polygons = mutableStateOf<List<StyledPolygon>>(emptyList())
        val job = Job()
        loadReferenceLineFromGeoJson(CoroutineScope(job), context, lines, polygons, Uri.fromFile(file))
        // complete() lets the Job finish once every child started in CoroutineScope(job) has
        // finished; without it the Job stays active and the wait would not end.
        job.complete()
        awaitWithMainLooper(job)

        // Points become LatLong(latitude, longitude) without the third value. Each part of the
        // MultiLineString becomes its own line, and the unparsable stroke falls back to green at
        // width 5.
        assertEquals(
            listOf(
                StyledPolyline(listOf(LatLong(37.0, 127.0), LatLong(37.1, 127.1)), Color.RED, 3f),
                StyledPolyline(listOf(LatLong(36.0, 126.0), LatLong(36.1, 126.1)), Color.GREEN, 5f),
                StyledPolyline(listOf(LatLong(35.0, 125.0), LatLong(35.1, 125.1)), Color.GREEN, 5f)
            ),
            lines.value
        )
        // Only outer rings are kept, and the empty MultiPolygon member adds nothing. A
        // fill-opacity of 0.5 gives 0.5 × 255 = 127.5, kept as 127. A bad fill gives argb(80, 0,
        // 255, 0), and a missing stroke gives the green default at width 5.
        assertEquals(
            listOf(
                StyledPolygon(listOf(LatLong(2.0, 1.0), LatLong(2.0, 3.0), LatLong(4.0, 3.0), LatLong(2.0, 1.0)), Color.argb(127, 0, 0, 255), Color.GREEN, 5f),
                StyledPolygon(listOf(LatLong(6.0, 5.0), LatLong(6.0, 7.0), LatLong(8.0, 7.0), LatLong(6.0, 5.0)), Color.argb(80, 0, 255, 0), Color.BLUE, 5f),
                StyledPolygon(listOf(LatLong(10.0, 9.0), LatLong(10.0, 11.0), LatLong(12.0, 11.0), LatLong(10.0, 9.0)), Color.argb(80, 0, 255, 0), Color.BLUE, 5f)
            ),
            polygons.value
        )
    }

    private val fix = loc(37.0, 127.0)
    /**
     * The target is the fix moved by offset with 3.0 and 4.0, so the first calibration from fix
     * yields offsets of 3 and 4.
     */
    private val target = PoiPoint(loc(offset(LatLong(37.0, 127.0), 3.0, 4.0).latitude, offset(LatLong(37.0, 127.0), 3.0, 4.0).longitude), "P")
    private val current = mutableStateOf<Location?>(fix)
    private val enabled = mutableStateOf(false)
    private val calX = mutableStateOf(0f)
    private val calY = mutableStateOf(0f)
    /**
     * The dialog starts open so the tests can see whether calibration closes it.
     */
    private val dialog = mutableStateOf(true)

    private fun calibrate() = onCalibratePoi(prefs, context, current, enabled, calX, calY, dialog, target)
    /**
     * Packs the four state values and the three persisted keys into one list; the defaults false
     * and 0 stand for keys never written.
     */
    private fun stateAndPrefs() = listOf(enabled.value, calX.value, calY.value, dialog.value,
        prefs.getBoolean("is_calibrated", false), prefs.getFloat("cal_offset_x", 0f), prefs.getFloat("cal_offset_y", 0f))

    @Test
    fun calibrationSetsThenAddsToTheOffsetsAndClears() {
        calibrate()
        assertEquals(3f, calX.value, 1e-3f)
        assertEquals(4f, calY.value, 1e-3f)
        assertEquals(listOf(true, calX.value, calY.value, false, true, calX.value, calY.value), stateAndPrefs())
        assertEquals("점보정 완료: P에 맞춰졌습니다.", ShadowToast.getTextOfLatestToast())

        // The second run starts from the same raw fix, so the offsets add up: 3 + 3 = 6 and 4 + 4
        // = 8. The tolerance is doubled to cover two summed errors.
        calibrate()
        assertEquals(6f, calX.value, 2e-3f)
        assertEquals(8f, calY.value, 2e-3f)
        assertEquals(listOf(calX.value, calY.value), listOf(prefs.getFloat("cal_offset_x", 0f), prefs.getFloat("cal_offset_y", 0f)))

        // Clearing zeroes the state and writes is_calibrated as false rather than removing it; the
        // dialog stays as the last calibration left it.
        onClearCalibration(prefs, context, enabled, calX, calY)
        assertEquals(listOf(false, 0f, 0f, false, false, 0f, 0f), stateAndPrefs())
        assertTrue(prefs.contains("is_calibrated"))
        assertEquals("점보정 해제되었습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun calibrationWithoutFixOnlyShowsItsMessage() {
        // With no fix nothing is computed or stored, yet the dialog still ends up closed, as the
        // expected list shows.
        current.value = null
        calibrate()
        assertEquals(listOf(false, 0f, 0f, false, false, 0f, 0f), stateAndPrefs())
        assertFalse(prefs.contains("is_calibrated"))
        assertEquals("현재 위치를 수신할 수 없어 보정할 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fixMovedByTheComputedOffsetLandsOnThePoi() {
        // A round trip: the metre offset from fix to target, applied back to fix, reproduces the
        // target within 1e-7 degrees.
        val (dx, dy) = calculateMeterOffset(fix, target.location)
        val moved = applyCalibration(fix, dx, dy)
        assertEquals(target.location.latitude, moved.latitude, 1e-7)
        assertEquals(target.location.longitude, moved.longitude, 1e-7)
    }

    @Test
    fun onlyMyGpsNamesPass() {
        assertTrue(isMyGpsDevice("MYGPS-R1"))
        assertFalse(isMyGpsDevice("GNSS-R1"))
        assertFalse(isMyGpsDevice(null))
    }
}
