/*
 * Drives MainActivity's settings dialog through the Ui helper, with a fresh activity for each
 * test. Each test checks what an action leaves behind: preference values, overlay positions,
 * started intents, toasts and on-screen texts. When the start state matters, tests seed
 * "app_prefs" before Ui.launch and then reach screens by their visible labels. Every instance
 * builds a bonded receiver, and tearDown closes the activity before stopping that receiver.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.GnssReceiverStandIn
import stubs.NtripCasterStandIn

/** Settings through the screen, in front of the product check (the stand-in receiver never passes it). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the preferences the activity reads, so values committed here before Ui.launch are
     * what the screen starts with.
     */
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val receiver = GnssReceiverStandIn("GNSS-Receiver", BluetoothDevice.DEVICE_TYPE_CLASSIC)
    /**
     * Device rows show the name followed by the address in parentheses, so this matches a row's
     * text exactly.
     */
    private val receiverLabel = "GNSS-Receiver (${receiver.device.address})"

    init {
        // JUnit builds a new instance per test, so the permissions are granted again before each
        // test's activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun tearDown() {
        // The activity is closed first, so its teardown runs on the main looper before the
        // receiver's executor and drain thread stop.
        Ui.close()
        receiver.stop()
    }

    @Test
    fun savedSettingsApplyToTheScreenAtOnceAndTheIntervalIsClamped() {
        val track = listOf(SerializableLocation(37.5, 127.0, 10.0, 0, 1f, 0f), SerializableLocation(37.501, 127.001, 11.0, 0, 1f, 0f))
        prefs.edit().putString("tracks", Gson().toJson(track)).commit()
        val activity = Ui.launch()
        // This picks the polyline with exactly two points, which is the saved track; first throws
        // if none is drawn, and that fails the test.
        fun trackLine() = Ui.layers(activity).filterIsInstance<Polyline>().first { it.latLongs.size == 2 }.latLongs.toList()
        assertEquals(track.map { LatLong(it.latitude, it.longitude) }, trackLine())

        Ui.menu("설정")
        Ui.type("프로젝트 이름", "Site A")
        Ui.click("5186 GRS80 중부원점")
        Ui.click("5187 GRS80 동부원점")
        Ui.type("X 보정", "10")
        Ui.type("Y 보정", "-20")
        Ui.type("고도 보정", "1.5")
        // The reopen below expects 0 to be stored as 1 and 601 as 600, so the kept range is 1 to
        // 600 seconds.
        Ui.type("기록 간격 (초)", "0")
        Ui.click("저장")
        Ui.waitForToast("저장되었습니다.")

        // The offsets move the overlays, the EPSG and the project name are the save menu's at once.
        assertEquals(track.map { offset(LatLong(it.latitude, it.longitude), 10f, -20f) }, trackLine())
        Ui.menu("저장", "POI")
        assertTrue(Ui.has("CSV (EPSG:5187)"))
        Ui.click("닫기")
        Ui.menu("저장", "프로젝트")
        // The suggested file name drops the space: "Site A" becomes "SiteA.json".
        assertEquals("SiteA.json", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_TITLE))

        // Reopened: every value is kept; 0 s became 1 s, and 601 s becomes 600 s.
        Ui.menu("설정")
        assertEquals("Site A", Ui.field("프로젝트 이름"))
        Ui.scrollTo("5187 GRS80 동부원점")
        // Values read back with two decimals, so "10" shows as "10.00" and "1.5" as "1.50".
        assertEquals(listOf("10.00", "-20.00", "1.50", "1"), listOf("X 보정", "Y 보정", "고도 보정", "기록 간격 (초)").map(Ui::field))
        Ui.type("기록 간격 (초)", "601")
        Ui.click("저장")
        assertEquals(600f, prefs.getFloat("recording_interval", 0f))
    }

    @Test
    fun batteryRowShowsItsStateAndAsksToBeExempted() {
        val activity = Ui.launch()
        Ui.menu("설정")
        Ui.click("배터리 최적화 제외 요청")
        assertTrue(Ui.has("배터리 최적화: 적용 중"))
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)

        // The user allowed it: back in the app, the row says so and asks no more.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The test expects the row to update through this pause and resume alone, as when the user
        // returns from the system dialog.
        Ui.controller!!.pause().resume()
        Ui.settle()
        Ui.scrollTo("배터리 최적화: 제외됨")
        assertFalse(Ui.has("배터리 최적화 제외 요청"))
    }

    @Test
    fun pairedReceiverIsListedNotPreselectedAndRefusedByConnectAndNtrip() {
        prefs.edit().putString("last_bt_device_address", receiver.device.address).commit()
        Ui.launch()
        Ui.menu("설정")
        // The selector button is still there despite the stored address, so nothing was
        // preselected; clicking a row selects the device and removes the button.
        Ui.click("장치 선택")
        Ui.click(receiverLabel)
        assertTrue(Ui.has(receiverLabel) && !Ui.has("장치 선택"))

        Ui.click("연결")
        // Count and text are compared as one pair, so each button must add exactly one toast.
        assertEquals(1 to "MYGPS 제품이 아닙니다", ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast())
        Ui.click("NTRIP 연결")
        assertEquals(2 to "MYGPS 제품이 아닙니다", ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast())
        assertTrue(Ui.has("블루투스: 연결 안 됨") && Ui.has("NTRIP: 연결 안 됨"))

        // A port that is no number is refused by the NTRIP button and by the mount point fetch.
        Ui.type("포트", "21o1")
        Ui.click("NTRIP 연결")
        Ui.waitForToast("\uC720\uD6A8\uD55C \uD3EC\uD2B8 \uBC88\uD638\uB97C \uC785\uB825\uD558\uC138\uC694.")
        Ui.click("마운트포인트 가져오기")
        Ui.waitForToast("포트 번호가 올바르지 않습니다.")
    }

    /**
     * This gets the adapter's device for the address and names it through its shadow, and the list
     * shows that name.
     */
    private fun found(address: String, name: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    @Test
    fun foundDevicesAreListedAndKeptAndPairingOneRefreshesTheList() {
        shadowOf(adapter).setEnabled(true)
        Ui.launch()
        Ui.menu("설정")
        Ui.click("장치 검색")
        Ui.waitForToast("검색 시작...")
        assertTrue(Ui.has("검색 중..."))
        val classic = found("00:11:22:33:44:A1", "Rover-A")
        // Classic discovery arrives as an ACTION_FOUND broadcast and BLE results arrive through
        // the single registered scan callback; one device is fed each way.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic))
        val ble = found("00:11:22:33:44:B2", "Rover-B")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(ble, null, -60, 0L))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        Ui.waitForToast("검색 완료")
        assertTrue(Ui.has("장치 검색"))
        // Found devices persist as "address|name" entries, which is why they are still listed
        // after reopening.
        assertEquals(setOf("00:11:22:33:44:A1|Rover-A", "00:11:22:33:44:B2|Rover-B"), prefs.getStringSet("last_ble_scan_devices", null))

        // Reopened, the found devices are still listed; picking an unpaired one asks to pair it.
        Ui.click("닫기")
        Ui.menu("설정")
        Ui.click("장치 선택")
        assertTrue(Ui.has(receiverLabel) && Ui.has("Rover-A (00:11:22:33:44:A1)"))
        // Rover-B is not bonded, so picking it requests pairing and leaves the selector button in
        // place.
        Ui.click("Rover-B (00:11:22:33:44:B2)")
        Ui.waitForToast("페어링을 요청합니다.")
        assertTrue(Ui.has("장치 선택"))

        // Paired by the system: the list is refreshed, and picking it now selects it.
        shadowOf(ble).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + ble)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, ble)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        Ui.waitForToast("페어링 성공")
        Ui.click("장치 선택")
        Ui.click("Rover-B (00:11:22:33:44:B2)")
        assertFalse(Ui.has("장치 선택"))
    }

    @Test
    fun serverListFillsTheFieldsAndMountPointsComeFromTheCaster() {
        // Port 0 lets the system choose a free port, which caster.port reads back; the mounts
        // carry no data because only the sourcetable is used.
        val caster = NtripCasterStandIn(0, listOf("SEOUL", "BUSAN").map { NtripCasterStandIn.Mount(it, "user", "pass", ByteArray(0)) }).start()
        try {
            Ui.launch()
            Ui.menu("설정")
            Ui.click("서버 목록")
            Ui.click("RTS2 (rts2.ngii.go.kr:2101)")
            assertEquals(listOf("rts2.ngii.go.kr", "2101", "VRS-RTCM32"), listOf("서버", "포트", "마운트포인트").map(Ui::field))
            listOf("서버" to "127.0.0.1", "포트" to "${caster.port}", "사용자" to "user", "비밀번호" to "pass").forEach { Ui.type(it.first, it.second) }
            Ui.click("마운트포인트 가져오기")
            Ui.waitForToast("2개의 마운트 포인트를 가져왔습니다.")
            // Each fetched mount shows as a choice, and clicking one writes its name into the
            // mount point field.
            Ui.click("BUSAN")
            assertEquals("BUSAN", Ui.field("마운트포인트"))
        } finally {
            caster.stop()
        }
    }
}
