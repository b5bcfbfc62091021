/*
 * Runs the Settings dialog against a GnssReceiverStandIn connected over Bluetooth LE, with the
 * product check shadowed for the whole class. Each instance builds its own receiver and starts its
 * own NtripCasterStandIn when constructed. init grants the Bluetooth permissions and commits the
 * receiver's address as the last device, so Settings opens with it selected. connect() comes first
 * in every test; the tests then type values, play GGA sentences from fix(), and wait for the
 * readout, status lines or toasts. tearDown closes the activity and stops the receiver and caster.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.google.gson.Gson
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.GnssReceiverStandIn
import stubs.NtripCasterStandIn

/**
 * Settings with a connected receiver. These tests begin behind the product check: the program never
 * passes it for the stand-in, so this class's own @Config applies ShadowMyGpsDevice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMyGpsDevice::class], instrumentedPackages = ["com.example.mapnavigation.MyGpsDeviceKt"])
class ReceiverSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val receiver = GnssReceiverStandIn("GNSS-Receiver", BluetoothDevice.DEVICE_TYPE_LE)
    private val rtcm = File("stubs/data/sample.rtcm").readBytes()
    private val caster = NtripCasterStandIn(0, listOf(NtripCasterStandIn.Mount("SEOUL", "user", "pass", rtcm))).start()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // commit() stores the address before the activity is launched and reads it.
        prefs.edit().putString("last_bt_device_address", receiver.device.address).commit()
    }

    @After
    fun tearDown() {
        Ui.close()
        receiver.stop()
        caster.stop()
    }

    /** A GGA fix (RTK fixed, HDOP 0.8, 45.3 m) at the given NMEA latitude, 127° E. */
    private fun fix(latitude: String = "3730.0000") = "\$GNGGA,000000.00,$latitude,N,12700.0000,E,4,12,0.8,45.3,M,20.1,M,1.0,0000*00"

    /** Opens Settings, where the saved receiver is preselected, and connects it. */
    private fun connect() {
        Ui.launch()
        Ui.menu("설정")
        assertTrue(Ui.has("GNSS-Receiver (${receiver.device.address})"))
        Ui.click("연결")
        Ui.waitForText("블루투스: 연결됨")
    }

    @Test
    fun ntripConnectsAndDisconnectsFromSettingsWithItsStatusLine() {
        connect()
        listOf("서버" to "127.0.0.1", "포트" to "${caster.port}", "사용자" to "user", "비밀번호" to "pass", "마운트포인트" to "SEOUL")
            .forEach { Ui.type(it.first, it.second) }
        Ui.click("NTRIP 연결")
        // RTCM is forwarded to the receiver, so the wait ends once the receiver holds at least as
        // many bytes as the file.
        Ui.waitFor("the RTCM at the receiver") { receiver.received().size >= rtcm.size }
        Ui.waitForText("NTRIP: 연결됨")
        assertEquals("Settings and the screen show the status", 2, Ui.texts().count { it == "NTRIP: 연결됨" })

        Ui.click("NTRIP 해제")
        // The disconnect shows as Ntrip 연결 끊김, spelled differently from the connected status.
        Ui.waitForText("Ntrip 연결 끊김")
        assertTrue(Ui.has("NTRIP 연결"))
    }

    @Test
    fun altitudeOffsetShowsInTheReadoutAndTheClampedIntervalSpacesRecordedPoints() {
        connect()
        Ui.type("고도 보정", "1.5")
        Ui.type("기록 간격 (초)", "0")
        Ui.click("저장")
        receiver.play(listOf(fix()))
        // An altitude of 45.3 m plus the 1.5 m offset reads 46.80 m.
        Ui.waitForText("위도 37.5000000 경도 127.0000000 고도 46.80 m")

        // Recording at 1 s (0 was clamped): three fixes at once give one point, a later one the next.
        Ui.click("기록 시작")
        val start = System.currentTimeMillis()
        // 3730.0006 and 3730.0012 are 37° plus 30.0006′ and 30.0012′, that is 37.50001° and
        // 37.50002°.
        receiver.play(listOf(fix(), fix("3730.0006"), fix("3730.0012")))
        // The readout reaches the third fix, yet the burst records only one point.
        Ui.waitForText("위도 37.5000200")
        assertTrue(Ui.has("기록 중: 1 점"))
        // The fix is replayed on every poll until a point is recorded a second after the first.
        Ui.waitFor("a second point") { receiver.play(listOf(fix())); Ui.has("기록 중: 2 점") }
        assertTrue(System.currentTimeMillis() - start >= 1000)
    }

    @Test
    fun calibrationToAPoiMovesTheFixesUntilCleared() {
        val benchmark = SerializablePoiPoint("Benchmark", SerializableLocation(37.50001, 127.00002, 50.0, 0, 0f, 0f), 1)
        prefs.edit().putString("pois", Gson().toJson(listOf(benchmark))).commit()
        connect()
        receiver.play(listOf(fix()))
        Ui.waitForText("위도 37.5000000 경도 127.0000000")

        Ui.click("점보정")
        Ui.click("Benchmark")
        Ui.waitForToast("점보정 완료: Benchmark에 맞춰졌습니다.")
        assertTrue(Ui.has("점보정 적용 중"))
        receiver.play(listOf(fix()))
        // Calibration moves later fixes onto the benchmark: 37.5 + 0.00001 and 127.0 + 0.00002.
        Ui.waitForText("위도 37.5000100 경도 127.0000200")

        Ui.click("보정 해제")
        Ui.waitForToast("점보정 해제되었습니다.")
        assertTrue(Ui.has("점보정 없음"))
        receiver.play(listOf(fix()))
        // After clearing, the same sentence reads back at the raw position.
        Ui.waitForText("위도 37.5000000 경도 127.0000000")
    }
}
