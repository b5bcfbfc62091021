/*
 * Drives MainActivity end to end under Robolectric through the Ui helper, clicking and typing by
 * visible text and reading the MapView's visible layers to check what is drawn. start() grants the
 * permissions, counts MediaPlayer completions, and launches with a proxy fused client that keeps
 * the registered LocationCallback for fusedFix to feed. Receiver tests connect GnssReceiverStandIn
 * through Settings and play NMEA lines, and NTRIP tests serve RTCM from NtripCasterStandIn.
 * Because background threads do that work, waitFor idles the main looper until the screen shows
 * the expected text. tearDown closes the activity and stops the receiver and caster.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import stubs.GnssReceiverStandIn
import stubs.NtripCasterStandIn

/** One test per job of the start screen; the receiver tests begin behind the product check. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", 0)
    private val gson = Gson()
    /**
     * Blank lines are dropped so indices stay fixed. The tests treat nmea[6] as the file's last
     * GGA line, and nmea[0] and nmea[6] as different positions.
     */
    private val nmea = File("stubs/data/sample.nmea").readLines().filter { it.isNotEmpty() }
    private val rtcm = File("stubs/data/sample.rtcm").readBytes()
    private val played = mutableListOf<IntArray>() // per start: disconnect, RTK fix; times each sound played to its end
    /**
     * Set by the proxy when the activity asks for updates; fusedFix fails on !! if that never
     * happened.
     */
    private var fused: LocationCallback? = null
    private var gnss: GnssReceiverStandIn? = null
    private var caster: NtripCasterStandIn? = null
    private val controller get() = Ui.controller!!

    // Saved state as saveStateOnStop writes it
    private val track = listOf(sl(37.50, 127.00, 10.0), sl(37.51, 127.01, 30.0), sl(37.52, 127.02, 20.0))
    /**
     * The ring has three corners and no closing point, and startShowsTheSavedState expects it
     * drawn exactly so.
     */
    private val ring = listOf(sl(37.40, 127.10), sl(37.41, 127.10), sl(37.41, 127.11))
    /**
     * Type 2 shows as 기준점 (2) in the POI list and gives two markers at its location.
     */
    private val poi = SerializablePoiPoint("기준점", sl(37.45, 127.05, 12.0), 2)
    /**
     * x lies about 111 m north and 177 m east of f.
     */
    private val f = LatLong(37.5, 127.0)
    private val x = LatLong(37.501, 127.002)

    @After
    fun tearDown() {
        Ui.close()
        Ui.settle()
        gnss?.stop()
        caster?.stop()
    }

    private fun sl(lat: Double, lon: Double, alt: Double = 0.0) = SerializableLocation(lat, lon, alt, 1000L, 1f, 0f)
    /**
     * commit() writes synchronously, so the state is stored before start() reads it. The track
     * altitudes 10, 30 and 20 give the profile's 10.00 m minimum and 30.00 m maximum.
     */
    private fun saveState() = prefs.edit().putString("tracks", gson.toJson(track)).putString("pois", gson.toJson(listOf(poi)))
        .putString("user_polygons", gson.toJson(listOf(ring))).putString("map_type", "SATELLITE")
        .putString("project_name", "현장A").putBoolean("is_calibrated", true).commit()

    private fun ll(s: SerializableLocation) = LatLong(s.latitude, s.longitude)
    private fun savedTrack() = gson.fromJson(prefs.getString("tracks", null), Array<SerializableLocation>::class.java).toList()

    /** Starts MainActivity as Ui.launch does, with every permission and a fused client that keeps its callback. */
    private fun start(): MainActivity {
        // Each MediaPlayer created gets a fresh one-element counter, appended to played and bumped
        // on completion. A sound therefore counts only once it has played to its end, and counters
        // are listed in the order the players were created.
        ShadowMediaPlayer.setCreateListener { player, _ -> IntArray(1).let { n -> played += n; player.setOnCompletionListener { n[0]++ } } }
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        // The proxy implements only the interface. requestLocationUpdates stores its single
        // LocationCallback, and every Task-returning call, that one included, gets an already
        // completed Task. equals compares identity and hashCode is 0, because Proxy routes Object
        // methods through the handler too; everything else returns null.
        return Ui.launch { activity ->
            activity.fusedLocationClient = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { proxy, m, args ->
                if (m.name == "requestLocationUpdates") fused = args.filterIsInstance<LocationCallback>().single()
                when {
                    m.returnType == Task::class.java -> Tasks.forResult(null)
                    m.name == "equals" -> proxy === args[0]
                    m.name == "hashCode" -> 0
                    else -> null
                }
            } as FusedLocationProviderClient
        }
    }

    private fun fusedFix(p: LatLong, bearing: Float? = null) {
        // Accuracy is 3 m, and a bearing is set only when one is given, so other fixes carry none.
        val l = Location("fused").apply { latitude = p.latitude; longitude = p.longitude; accuracy = 3f; bearing?.let { this.bearing = it } }
        fused!!.onLocationResult(LocationResult.create(listOf(l)))
        Ui.settle()
    }

    /** Idles the main looper until [done], while the IO threads work; fails after 30 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is 30 s in nanoseconds; the failing assertion lists the screen's texts, so
        // a timeout shows where the UI stood.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            assertTrue("timed out waiting for $what: ${Ui.texts()}", System.nanoTime() < deadline)
            Thread.sleep(5)
            Ui.settle(1)
        }
    }

    private fun has(text: String) = Ui.has(text)
    /**
     * Searches the view tree depth first for the first MapView.
     */
    private fun find(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private fun mapView() = find(controller.get().window.decorView)!!
    /**
     * Hidden layers are ignored, so a layer counts only while it is visible.
     */
    private fun layers(): List<Layer> = mapView().layerManager.layers.filter { it.isVisible }
    private fun lines() = layers().filterIsInstance<Polyline>().map { it.latLongs.toList() }
    private fun polygons() = layers().filterIsInstance<Polygon>().map { it.latLongs.toList() }
    private fun markersAt(p: LatLong) = layers().filterIsInstance<Marker>().count { it.latLong == p }
    /**
     * All circles must share one position; single() fails when there is none or when circles
     * differ.
     */
    private fun cursor() = layers().filterIsInstance<Circle>().map { it.position }.distinct().single()

    /**
     * Locale.US keeps a dot as the decimal separator whatever the default locale is.
     */
    private fun readout(l: Location) = String.format(Locale.US, "위도 %.7f 경도 %.7f", l.latitude, l.longitude)
    private fun nmeaFix(line: String) = NtripClient.parseGga(line).let { d -> Location("t").apply { latitude = d.latitude!!; longitude = d.longitude!! } }

    /** Connects the receiver stand-in from Settings: menu, settings, device picker, the receiver, connect. */
    private fun connect(close: Boolean = true) {
        gnss = GnssReceiverStandIn("GNSS-Receiver", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        Ui.click("메뉴")
        Ui.click("설정")
        Ui.click("장치 선택")
        Ui.click("GNSS-Receiver (00:11:22:33:44:55)")
        Ui.click("연결")
        waitFor("the receiver") { has("블루투스: 연결됨") }
        if (close) Ui.click("닫기")
    }

    /** Plays NMEA lines and waits until the readout shows their last fix, moved by [dx], [dy] metres. */
    private fun play(lines: List<String>, dx: Float = 0f, dy: Float = 0f): Location {
        gnss!!.play(lines)
        // The expected readout is the last GGA line moved by the same calibration, so the wait
        // ends only when the screen shows that exact position.
        val shown = applyCalibration(nmeaFix(lines.last { "GGA" in it }), dx, dy)
        waitFor("the fix") { has(readout(shown)) }
        return shown
    }

    private fun addPoi(type: Int, name: String) {
        Ui.click("POI 추가")
        Ui.click("유형 $type")
        Ui.type("이름", name)
        Ui.click("추가")
    }

    /**
     * Drags the map by [dx], [dy] px with touch events only, in six moves a second apart (too slow to
     * fling), and returns the map's centre: the crosshair while exploring.
     */
    private fun drag(dx: Float, dy: Float): LatLong {
        val map = mapView()
        // There are eight events. At i = 0 the touch goes DOWN at (100, 100); at i = 1 to 6 it
        // moves by k = i/6 of the distance; at i = 7 it goes UP at k = 1, the full offset. Each
        // event is stamped i seconds after the first.
        for (i in 0..7) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 7 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val k = minOf(i, 6) / 6f
            map.dispatchTouchEvent(MotionEvent.obtain(0L, i * 1000L, action, 100f + k * dx, 100f + k * dy, 0))
        }
        Ui.settle()
        return map.model.mapViewPosition.center
    }

    @Test
    fun startShowsTheSavedState() {
        saveState()
        start()
        assertTrue(lines().contains(track.map(::ll)))
        assertTrue(polygons().contains(ring.map(::ll)))
        assertEquals(2, markersAt(ll(poi.location)))
        Ui.click("POI 목록")
        assertTrue(has("기준점 (2)"))
        Ui.click("닫기")
        Ui.click("메뉴")
        Ui.click("설정")
        assertTrue(Ui.texts().contains("현장A"))
        Ui.scrollTo("점보정 적용 중")
        Ui.click("닫기")
        // Stopping runs the save, and the map type and track come back unchanged, so loading and
        // saving round-trip.
        controller.pause().stop()
        assertEquals("SATELLITE", prefs.getString("map_type", null))
        assertEquals(track, savedTrack())
    }

    @Test
    @Config(shadows = [ShadowMyGpsDevice::class], instrumentedPackages = ["com.example.mapnavigation.MyGpsDeviceKt"])
    fun receiverGivesTheCalibratedFixTheFixSoundAndTheDisconnectDialog() {
        prefs.edit().putBoolean("is_calibrated", true).putFloat("cal_offset_x", 500f).putFloat("cal_offset_y", -300f).commit()
        start()
        connect()
        // The destructuring expects the disconnect sound's player to have been created before the
        // RTK fix sound's.
        val (lost, rtk) = played
        Ui.click("NTRIP: 연결 안 됨")
        // This sentence has quality 1 and HDOP 45.0; it shows raw in the dialog while the readout
        // keeps 위치 없음.
        val coarse = "\$GNGGA,023014.00,3730.0000,N,12700.0000,E,1,05,45.0,40.0,M,20.1,M,,*00"
        gnss!!.play(listOf(coarse))
        waitFor("the coarse fix") { has(coarse) }
        assertTrue(has("위치 없음"))
        Ui.click("닫기")

        // The calibrated and raw fixes are √(500² + 300²) ≈ 583 m apart, so the 100 m and 400 m
        // bounds show which of the two the cursor follows.
        val moved = play(nmea, 500f, -300f)
        val raw = nmeaFix(nmea[6])
        val at = cursor()
        assertTrue(at.sphericalDistance(LatLong(moved.latitude, moved.longitude)) < 100)
        assertTrue(at.sphericalDistance(LatLong(raw.latitude, raw.longitude)) > 400)

        // The fix sound is awaited to its end, because the counter moves only on completion.
        waitFor("the fix sound") { rtk[0] == 1 }
        play(listOf(nmea[0]), 500f, -300f) // another FIX: no second sound
        Ui.settle()
        assertEquals(listOf(0, 1), listOf(lost[0], rtk[0]))

        gnss!!.end()
        waitFor("the Bluetooth dialog") { has("블루투스 연결이 끊어졌습니다.") }
        waitFor("the disconnect sound") { lost[0] == 1 }
        assertTrue(Ui.texts().containsAll(listOf("블루투스 연결 끊김", "NTRIP: 연결 끊김")))
        // With no NTRIP settings entered, reconnecting only shows a toast, and the dialog stays
        // open.
        Ui.click("다시 연결")
        assertEquals("NTRIP 설정이 완료되지 않았습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(has("블루투스 연결이 끊어졌습니다."))
    }

    @Test
    @Config(shadows = [ShadowMyGpsDevice::class], instrumentedPackages = ["com.example.mapnavigation.MyGpsDeviceKt"])
    fun ntripRtcmMarksTheConnectionAndShowsInTheDataDialog() {
        // The caster is built with port 0, and the test reads the port actually in use from
        // caster.port.
        caster = NtripCasterStandIn(0, listOf(NtripCasterStandIn.Mount("SEOUL", "user", "pass", rtcm))).start()
        start()
        connect(close = false)
        // scrollTo matches part of a text: "포트" brings the server field too, "서버" alone stops at "서버 목록"
        for ((label, value) in listOf("서버" to "127.0.0.1", "포트" to "${caster!!.port}", "사용자" to "user", "비밀번호" to "pass", "마운트포인트" to "SEOUL")) {
            Ui.scrollTo(if (label == "서버") "포트" else label)
            Ui.type(label, value)
        }
        Ui.scrollTo("NTRIP 연결")
        Ui.click("NTRIP 연결")
        waitFor("the RTCM") { has("NTRIP: 연결됨") }
        Ui.click("닫기")

        play(nmea)
        // The status shows RTK fixed with 12 satellites from the sample NMEA; clicking it opens
        // the data dialog with the raw sentences.
        assertTrue(has("RTK: 고정(FIX) (12 위성)"))
        Ui.click("RTK: 고정(FIX) (12 위성)")
        assertTrue(has(nmea[6]))
        // The last RTCM read is the end of the stream: its size and first bytes
        waitFor("the last RTCM") {
            Ui.texts().any { t ->
                val n = Regex("^(\\d+) bytes: ").find(t)?.groupValues?.get(1)?.toInt() ?: return@any false
                // For a last read of n bytes, the line must list the first 16 of the n bytes that
                // end the stream, each as two uppercase hex digits. Formatter adds 256 to a
                // negative Byte, so every byte prints as two digits.
                t == "$n bytes: " + rtcm.copyOfRange(rtcm.size - n, rtcm.size).take(16).joinToString(" ") { String.format("%02X", it) }
            }
        }
    }

    @Test
    @Config(shadows = [ShadowMyGpsDevice::class], instrumentedPackages = ["com.example.mapnavigation.MyGpsDeviceKt"])
    fun recordingKeepsTheIntervalAsksBeforeStoppingAndComesBackAsThePreviousTrack() {
        // A 600 s interval lets only the first fix in, so nmea[3], played right after it, adds
        // nothing.
        prefs.edit().putFloat("recording_interval", 600f).commit()
        start()
        connect()
        Ui.click("기록 시작")
        play(listOf(nmea[0]))
        play(listOf(nmea[3]))
        assertTrue(has("기록 중: 1 점"))
        Ui.click("메뉴")
        Ui.click("설정")
        Ui.scrollTo("기록 간격 (초)")
        Ui.type("기록 간격 (초)", "1")
        Ui.click("저장")
        var n = 0
        waitFor("a point a second later") {
            // nmea[6] is replayed every 20 polls, so fixes keep arriving until one lands a second
            // after the last point.
            if (n++ % 20 == 0) gnss!!.play(listOf(nmea[6]))
            has("기록 중: 2 점")
        }
        Ui.click("기록 중지")
        // Stopping asks for confirmation first, and recording goes on until the confirmation is
        // accepted.
        assertTrue(has("경로 기록을 중지하시겠습니까?") && has("기록 중:"))
        Ui.click("중지")
        assertTrue(has("기록 시작") && !has("기록 중:"))

        controller.pause().stop()
        val saved = savedTrack()
        // the first fix, then the later ones at least a second apart
        val fixes = listOf(nmea[0], nmea[6]).map { nmeaFix(it).let { l -> l.latitude to l.longitude } }
        // distinct() folds the repeated nmea[6] fixes from the polling loop into one position.
        assertEquals(fixes, saved.map { it.latitude to it.longitude }.distinct())
        assertTrue(saved.zipWithNext().all { (a, b) -> b.time - a.time >= 1000 })
        Ui.close()
        start()
        assertTrue(lines().contains(saved.map(::ll)))
    }

    @Test
    fun poisAtTheFixAndAtTheCrosshairGuideToTheDestination() {
        start()
        fusedFix(f)
        val position = mapView().model.mapViewPosition
        // Latitudes are turned into pixel rows at zoom 17, so the fix's distance from the centre
        // can be measured in screen pixels.
        val size = MercatorProjection.getMapSize(17, mapView().model.displayModel.tileSize)
        fun y(p: LatLong) = MercatorProjection.latitudeToPixelY(p.latitude, size)
        assertEquals(17, position.zoomLevel.toInt()) // the first fix at 70 % of the height, at zoom 17
        // The centre sits at half the height and y grows downwards, so a fix 0.2 of the height
        // below the centre is at 70 %.
        assertEquals(0.2 * mapView().height, y(f) - y(position.center), 1.0)
        addPoi(3, "기준점")
        mapView().model.mapViewPosition.center = x // the fix away from the centre, as on a phone
        Ui.click("탐색")
        addPoi(5, "탐색점")
        Ui.click("탐색 종료")
        assertEquals(listOf(3, 2), listOf(markersAt(f), markersAt(x))) // at the fix: its two and the cursor
        val around = listOf(Point(-12.0, -12.0), Point(12.0, 12.0)) // the POI's disc and the cursor centred on it
        // Marker.contains is asked for both corners of a 24 px square around f; exactly two of the
        // three markers there cover both corners.
        assertEquals(2, layers().filterIsInstance<Marker>().count { m -> m.latLong == f && around.all { m.contains(Point(0.0, 0.0), it, mapView()) } })

        Ui.click("POI 목록")
        assertTrue(has("기준점 (3)"))
        Ui.click("탐색점 (5)")
        // The crosshair POI is listed with seven decimals and an altitude of 0.00 m.
        assertTrue(has("위도 37.5010000\n경도 127.0020000\n고도 0.00 m\n유형 5"))
        Ui.click("목적지 설정")
        val from = Location("a").apply { latitude = f.latitude; longitude = f.longitude }
        val to = Location("b").apply { latitude = x.latitude; longitude = x.longitude }
        // Distance and bearing are the platform's Location results from f to x, roughly 209 m at
        // about 58°, printed to one decimal and to whole degrees.
        assertTrue(has(String.format(Locale.US, "목적지 탐색점: %.1f m, 방위 %.0f°", from.distanceTo(to), from.bearingTo(to))))
        // A guide line joins the fix to the destination.
        assertTrue(lines().contains(listOf(f, x)))
    }

    @Test
    fun exploreDrawsALineIntoTheTrackAndAPolygon() {
        start()
        fusedFix(f)
        Ui.click("선 그리기")
        Ui.click("점 추가")
        Ui.click("탐색")
        assertTrue(layers().none { it is Circle }) // the cursor gives way to the crosshair
        // Dragging 120 px down moves the centre, and with it the crosshair, before the second
        // point is added.
        val c = drag(0f, 120f)
        Ui.click("점 추가")
        Ui.click("그리기 완료")
        assertTrue(has("그린 선 (2 점)을 트랙에 추가하시겠습니까?"))
        Ui.click("추가")
        assertTrue(lines().contains(listOf(f, c)))

        Ui.click("면 그리기")
        // Each drag moves the centre on from the last one, tracing three corners, and the centre
        // after each drag is added as a point.
        val corners = listOf(120f to 0f, 0f to -120f, -120f to 0f).map { (dx, dy) -> drag(dx, dy).also { Ui.click("점 추가") } }
        Ui.click("그리기 완료")
        assertTrue(has("그린 면 (3 점)을 저장하시겠습니까?"))
        Ui.click("저장")
        // The saved ring holds just the three corners and does not repeat the first.
        assertTrue(polygons().contains(corners))
        Ui.click("탐색 종료")
        assertTrue(has("탐색"))
    }

    @Test
    fun menuDialogsMapTypeDeletionsProfileAboutAndExit() {
        saveState()
        val activity = start()
        fun menu(item: String) { Ui.click("메뉴"); Ui.click(item) }
        menu("고도 프로파일")
        assertTrue(has("최저 10.00 m, 최고 30.00 m"))
        Ui.click("닫기")
        menu("지도 종류")
        Ui.click("STANDARD")
        menu("정보")
        assertTrue(has("현장 측량 지도"))
        Ui.click("닫기")

        menu("삭제")
        Ui.click("트랙 삭제")
        assertTrue(has("모든 트랙을 삭제하시겠습니까?"))
        Ui.click("삭제")
        assertFalse(lines().contains(track.map(::ll)))
        menu("삭제")
        Ui.click("POI 삭제")
        assertTrue(has("모든 POI를 삭제하시겠습니까?"))
        Ui.click("삭제")
        assertEquals(0, markersAt(ll(poi.location)))
        // Deleting POIs leaves the polygons in place; only the full deletion removes them.
        assertTrue(polygons().isNotEmpty())
        menu("삭제")
        Ui.click("전체 삭제")
        assertTrue(has("트랙, POI, 면과 불러온 도면을 모두 삭제하시겠습니까?"))
        Ui.click("삭제")
        assertTrue(polygons().isEmpty())

        controller.pause().stop()
        // Deleted collections are saved as empty JSON arrays, not as removed keys.
        assertEquals(listOf("STANDARD", "[]", "[]", "[]"), listOf("map_type", "tracks", "pois", "user_polygons").map { prefs.getString(it, null) })
        // The activity is restarted before the back press, which asks for confirmation and
        // finishes the activity only after it.
        controller.start().resume()
        Ui.settle()
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.settle()
        assertTrue(has("앱을 종료하시겠습니까?"))
        Ui.click("종료")
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowMyGpsDevice::class], instrumentedPackages = ["com.example.mapnavigation.MyGpsDeviceKt"])
    fun compassTakesTheRotationSensorAndTheFusedBearing() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        start()
        // Exactly one listener is registered, and it listens to the rotation vector sensor.
        assertTrue(sensors.hasListener(sensors.listeners.single(), rotation))
        // A quarter turn about the vertical axis: the dial shows a heading of 270°.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).build())
        Ui.settle()
        assertTrue(Ui.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("나침반 270°") == true })

        connect()
        Ui.click("기록 시작")
        // The fused fix carries bearing 123° and arrives while recording with the receiver
        // connected.
        fusedFix(f, bearing = 123f)
        assertTrue(has("위치 없음")) // a fused fix does not replace the receiver's
        play(listOf(nmea[0]))
        controller.pause().stop()
        // The single recorded point is the receiver's fix, carrying the fused bearing.
        assertEquals(123f, savedTrack().single().bearing)
    }
}
