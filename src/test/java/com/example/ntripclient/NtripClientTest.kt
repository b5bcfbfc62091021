/*
 * Runs NtripClient against a local caster from NtripCasterStandIn and receivers from
 * GnssReceiverStandIn, with a fresh client and caster per test. Each link gets its own Seen to
 * record callbacks, and waitFor runs the main looper until the expected records arrive. The tests
 * check RTCM flowing from the caster through the client to the receiver, NMEA flowing from the
 * receiver to the caster, and GGA parsing and error reporting. tearDown disconnects the client
 * before stopping the receivers and the caster.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothDevice
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.GnssReceiverStandIn
import stubs.NtripCasterStandIn

@RunWith(RobolectricTestRunner::class)
class NtripClientTest {

    /**
     * Empty NMEA lines are dropped, as play does for files, so the expected and received lists
     * match one to one.
     */
    private val rtcm = File("stubs/data/sample.rtcm").readBytes()
    private val nmea = File("stubs/data/sample.nmea").readLines().filter { it.isNotEmpty() }
    private val caster = NtripCasterStandIn(
        0, listOf(NtripCasterStandIn.Mount("SEOUL", "user", "pass", rtcm), NtripCasterStandIn.Mount("BUSAN", "user", "pass", rtcm))
    ).start()
    private val client = NtripClient()
    private val receivers = mutableListOf<GnssReceiverStandIn>()
    private val context = RuntimeEnvironment.getApplication()

    /** Everything one ConnectionCallbacks saw; the callbacks run on the main looper. */
    private class Seen {
        val statuses = mutableListOf<String>()
        val errors = mutableListOf<Exception>()
        val lines = mutableListOf<String>()
        val fixes = mutableListOf<NmeaData>()
        val rtcm = ByteArrayOutputStream()
        var connected = 0
        var disconnected = 0
        // The callbacks are positional: connected, disconnected, error, status, fix, line, then
        // RTCM chunk. The last one writes only length bytes of its buffer.
        val callbacks = ConnectionCallbacks(
            { connected++ }, { disconnected++ }, { errors += it }, { statuses += it },
            { fixes += it }, { lines += it }, { data, length -> rtcm.write(data, 0, length) }
        )
    }

    /**
     * The default address is shared, so a second receiver in the same test passes its own address.
     */
    private fun receiver(type: Int, hasUart: Boolean = true, address: String = "00:11:22:33:44:55") =
        GnssReceiverStandIn("GNSS-Receiver", type, hasUart, address).also { receivers += it }

    /** Runs the main looper until [done] holds, with a deadline, while the IO threads work. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (true) {
            // idle runs every task posted so far, so callbacks from the IO threads are counted
            // before done is checked; the deadline is 30 s in nanoseconds.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.nanoTime() < deadline)
            Thread.sleep(5)
        }
    }

    /**
     * The login matches both mounts, so only a changed password is refused.
     */
    private fun connectNtrip(seen: Seen, password: String = "pass") =
        client.connect("127.0.0.1", caster.port, "user", password, "SEOUL", seen.callbacks)

    private fun assertFirstFix(fixes: List<NmeaData>) {
        assertEquals(3, fixes.size)
        assertEquals(37.5020567, fixes[0].latitude!!, 1e-6)
        assertEquals(127.0094633, fixes[0].longitude!!, 1e-6)
        // Reusing the parsed coordinates lets equals compare them exactly, while 45.3, 4, 12 and
        // 0.8 must match in constructor order.
        assertEquals(NmeaData(fixes[0].latitude, fixes[0].longitude, 45.3, 4, 12, 0.8), fixes[0])
    }

    @After
    fun tearDown() {
        // The client disconnects before the receivers and caster it talks to go away, and the
        // final idle runs whatever that posted.
        client.disconnect()
        receivers.forEach { it.stop() }
        caster.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fetchMountPointsListsTheSourcetableAndReportsARefusedPort() {
        val results = mutableListOf<Pair<List<String>, String>>()
        NtripClient.fetchMountPoints("127.0.0.1", caster.port, "user", "pass") { list, message -> results += list to message }
        waitFor("the sourcetable") { results.size == 1 }
        assertEquals(listOf("SEOUL", "BUSAN") to "2개의 마운트 포인트를 가져왔습니다.", results[0])

        // Binding port 0 and closing it at once gives a port nobody listens on, so the request
        // should fail with an empty list.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        NtripClient.fetchMountPoints("127.0.0.1", closedPort, "user", "pass") { list, message -> results += list to message }
        waitFor("the refused request") { results.size == 2 }
        assertEquals(emptyList<String>(), results[1].first)
        assertTrue(results[1].second, results[1].second.startsWith("마운트 포인트 요청 오류: "))
    }

    @Test
    fun connectForwardsRtcmToTheSppReceiverAndItsNmeaToTheCaster() {
        val gnss = receiver(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val bluetooth = Seen()
        client.connectBluetooth(context, gnss.device, bluetooth.callbacks)
        waitFor("the SPP link") { bluetooth.connected == 1 }

        val ntrip = Seen()
        connectNtrip(ntrip)
        // This waits until the whole sample has reached both the RTCM callback and the receiver's
        // SPP stream.
        waitFor("the RTCM") { ntrip.rtcm.size() >= rtcm.size && gnss.received().size >= rtcm.size }
        assertEquals(listOf("Ntrip 서버 연결 시도...", "Ntrip 연결 성공!"), ntrip.statuses)
        assertArrayEquals(rtcm, ntrip.rtcm.toByteArray())
        assertArrayEquals(rtcm, gnss.received())

        gnss.play(nmea)
        waitFor("the NMEA at the caster") { caster.nmeaLines.size >= nmea.size }
        assertEquals(nmea, caster.nmeaLines)

        // Connecting again, while the first session waits for data, ends it; the second one carries the NMEA up.
        val again = Seen()
        connectNtrip(again)
        // The first session ends with its disconnect status and no error, while the second one
        // receives the RTCM again.
        waitFor("the first session's end") { ntrip.statuses.last() == "Ntrip 연결 끊김" }
        waitFor("the second session's RTCM") { again.rtcm.size() >= rtcm.size }
        gnss.play(nmea)
        waitFor("the NMEA over the second session") { caster.nmeaLines.size >= 2 * nmea.size }

        client.disconnectNtrip()
        waitFor("the NTRIP disconnect") { again.statuses.last() == "Ntrip 연결 끊김" }
        assertTrue(ntrip.errors.isEmpty() && again.errors.isEmpty())
    }

    @Test
    fun connectWritesRtcmToTheBleReceiverIn20BytePackets() {
        val gnss = receiver(BluetoothDevice.DEVICE_TYPE_LE)
        val bluetooth = Seen()
        client.connectBluetooth(context, gnss.device, bluetooth.callbacks)
        waitFor("the BLE link") { bluetooth.connected == 1 }

        connectNtrip(Seen())
        waitFor("the RTCM at the receiver") { gnss.received().size >= rtcm.size }
        assertArrayEquals(rtcm, gnss.received())
        // Each BLE write holds at most 20 bytes, and integer division sets the minimum: a
        // 1000-byte sample needs at least 50 writes.
        assertTrue(gnss.bleWrites.all { it.size <= 20 } && gnss.bleWrites.size >= rtcm.size / 20)

        gnss.play(nmea)
        waitFor("the NMEA at the caster") { caster.nmeaLines.size >= nmea.size }
        assertEquals(nmea, caster.nmeaLines)
    }

    @Test
    fun connectWithWrongCredentialsReportsTheCastersAnswer() {
        val ntrip = Seen()
        connectNtrip(ntrip, password = "wrong")
        waitFor("the NTRIP end") { ntrip.statuses.lastOrNull() == "Ntrip 연결 끊김" }
        val message = ntrip.errors.single().message!!
        // The error carries a fixed prefix and a line break, followed by the caster's answer
        // containing "401 Unauthorized".
        assertTrue(message, message.startsWith("Ntrip 서버 응답 오류:\n") && "401 Unauthorized" in message)
        assertEquals(listOf("Ntrip 서버 연결 시도...", "Ntrip 연결 끊김"), ntrip.statuses)
    }

    @Test
    fun classicReceiverGivesEveryLineAndGgaUntilEndOfStream() {
        val gnss = receiver(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val bluetooth = Seen()
        client.connectBluetooth(context, gnss.device, bluetooth.callbacks)
        waitFor("the SPP link") { bluetooth.connected == 1 }
        gnss.play(nmea)
        // Closing the receiver's input stream gives the client end of stream, which must produce
        // exactly one disconnect.
        gnss.end()
        waitFor("the end of stream") { bluetooth.disconnected == 1 }

        assertEquals(listOf("블루투스 클래식 SPP 연결 시도 중...", "블루투스 SPP 연결 성공!", "블루투스 연결 끊김"), bluetooth.statuses)
        assertEquals(nmea, bluetooth.lines)
        assertFirstFix(bluetooth.fixes)
        assertTrue(bluetooth.errors.isEmpty())
    }

    @Test
    fun bleReceiverJoinsSplitSentencesAndAnUnsupportedDeviceIsAnError() {
        val gnss = receiver(BluetoothDevice.DEVICE_TYPE_LE)
        val bluetooth = Seen()
        client.connectBluetooth(context, gnss.device, bluetooth.callbacks)
        waitFor("the BLE link") { bluetooth.connected == 1 }
        // Over BLE the bytes arrive as 20-byte notifications that split sentences, and the client
        // must rejoin them into the sample's lines.
        gnss.play(nmea)
        waitFor("the NMEA lines") { bluetooth.lines.size >= nmea.size }
        gnss.end()
        waitFor("the BLE disconnect") { bluetooth.disconnected == 1 }

        assertEquals(
            listOf("블루투스(BLE) 접속 중...", "블루투스(BLE) 접속됨, 서비스 검색 중...", "블루투스(BLE) 연결됨", "블루투스(BLE) 연결 끊김"),
            bluetooth.statuses
        )
        assertEquals(nmea, bluetooth.lines)
        assertFirstFix(bluetooth.fixes)

        // Without the UART service the device offers only a battery service, so the client reports
        // it as unsupported and never calls connected.
        val plain = receiver(BluetoothDevice.DEVICE_TYPE_LE, hasUart = false, address = "00:11:22:33:44:66")
        val other = Seen()
        client.connectBluetooth(context, plain.device, other.callbacks)
        waitFor("the error") { other.errors.isNotEmpty() }
        assertEquals("지원하지 않는 블루투스(BLE) 장치입니다.", other.errors.single().message)
        assertEquals(0, other.connected)
    }

    @Test
    fun parseGgaSignsEmptiesAndShortSentences() {
        // Coordinates are in ddmm.mmmm: 3723.2475 is 37 + 23.2475/60 = 37.3874583, negative for S;
        // 12158.3416 is 121 + 58.3416/60 = 121.97236, negative for W.
        val southWest = NtripClient.parseGga("\$GPGGA,092750.000,3723.2475,S,12158.3416,W,1,8,1.03,61.7,M,55.2,M,,*6C")
        assertEquals(-37.3874583, southWest.latitude!!, 1e-6)
        assertEquals(-121.9723600, southWest.longitude!!, 1e-6)
        // Empty position fields stay null, while a fix quality of 0 and a satellite count of "00"
        // parse to 0.
        assertEquals(NmeaData(fixQuality = 0, satellites = 0), NtripClient.parseGga("\$GNGGA,092750.000,,,,,0,00,,,M,,M,,*6F"))
        // A sentence cut off after the latitude yields an all-default NmeaData rather than a
        // partial one.
        assertEquals(NmeaData(), NtripClient.parseGga("\$GNGGA,092750.000,3723.2475,N"))
        assertEquals("고정(FIX)", NtripClient.getFixQualityDescription(4))
        assertEquals("N/A", NtripClient.getFixQualityDescription(9))
    }
}
