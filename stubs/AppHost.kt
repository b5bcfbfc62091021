// Stands in for the phone: runs the app's start, MainActivity, under Robolectric, with the GNSS
// receiver stand-in paired and, when asked (-Dcaster), the NTRIP caster stand-in on a local port
// that the app's NTRIP settings point at. It prints what the screen shows (the texts of its
// semantics tree), then clicks the texts given in -Dclicks (comma-separated) one by one, printing
// the screen after each. Run it with the README's start command.
package stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.mapnavigation.Ui
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        val receiver = GnssReceiverStandIn("GNSS-Receiver", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val caster = System.getProperty("caster")?.takeIf { it.isNotBlank() }?.let { port ->
            NtripCasterStandIn(port.toInt(), listOf(NtripCasterStandIn.Mount("SEOUL", "user", "pass", File("stubs/data/sample.rtcm").readBytes()))).start()
        }
        caster?.let {
            println("NTRIP caster stand-in on 127.0.0.1:${it.port}")
            app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("ntrip_server", "127.0.0.1").putString("ntrip_port", it.port.toString())
                .putString("ntrip_user", "user").putString("ntrip_password", "pass")
                .putString("ntrip_mountpoint", "SEOUL")
                .putString("last_bt_device_address", receiver.device.address)
                .apply()
        }
        println("GNSS receiver stand-in paired: ${receiver.device.name} (${receiver.device.address})")
        Ui.launch()
        show("start")
        System.getProperty("clicks").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            Ui.scrollTo(it)
            Ui.click(it)
            show(it)
        }
        receiver.stop()
        caster?.stop()
    }

    private fun show(step: String) {
        println("== screen after: $step")
        Ui.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("  (toast) $it") }
    }
}
