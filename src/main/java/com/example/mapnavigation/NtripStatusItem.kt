/*
 * Draws one lazy-list row for the NTRIP connection: a connect/disconnect toggle, a second
 * disconnect button, and the status text below them. The toggle reads the current status string to
 * choose its action. When it connects, it checks the port and the selected Bluetooth device,
 * stores that device's address in the preferences, and then calls NtripClient.connect with the
 * values typed into the form. The second button also drives a press counter that opens the admin
 * phone dialog.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * The status string is fixed when this item is built, but every form field is read through its
 * MutableState only at click time. A click therefore uses what the user typed last, not what was
 * shown when the row was composed.
 */
internal class NtripStatusItem(
    private val ntripStatus: String,
    private val ntripClient: NtripClient,
    private val context: Context,
    private val sharedPrefs: SharedPreferences,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val ntripPortDelegate: MutableState<String>,
    private val selectedDeviceDelegate: MutableState<BluetoothDevice?>,
    private val ntripServerDelegate: MutableState<String>,
    private val ntripUserDelegate: MutableState<String>,
    private val ntripPasswordDelegate: MutableState<String>,
    private val ntripMountpointDelegate: MutableState<String>,
    private val disconnectClickCountDelegate: MutableState<Int>,
    private val showAdminPhoneDialogDelegate: MutableState<Boolean>,
) {

    /**
     * The scope parameter is accepted but not used in the body.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            content = {
                Row(
                    content = {
                        // The status text tells whether the NTRIP session is up.
                        val isNtripConnected =
                            ntripStatus.contains("\uc5f0\uacb0\ub428") || ntripStatus.contains("RTK")
                        Button(
                            onClick =
                                onClick@{
                                    // A status that contains "RTK" anywhere counts as connected.
                                    // The press then ends the NTRIP session instead of starting
                                    // one.
                                    if (isNtripConnected) {
                                        ntripClient.disconnectNtrip()
                                    } else {
                                        // Only text that parses as an Int gets past this point.
                                        // For example, "2101" becomes 2101, while "" or "21a"
                                        // becomes null.
                                        val portInt = ntripPortDelegate.value.toIntOrNull()
                                        // A missing or non-numeric port stops the click before the
                                        // device is checked or the preferences are written.
                                        if (portInt == null) {
                                            Toast.makeText(
                                                context,
                                                "\uC720\uD6A8\uD55C \uD3EC\uD2B8 \uBC88\uD638\uB97C \uC785\uB825\uD558\uC138\uC694.",
                                                Toast.LENGTH_SHORT
                                            )
                                                .show()
                                            // Returns from the onClick lambda only, leaving the
                                            // composable untouched.
                                            return@onClick
                                        }
                                        // The button is enabled only while a device is selected.
                                        // This branch still re-reads the state at click time and
                                        // shows a toast when the selection is empty.
                                        if (selectedDeviceDelegate.value != null) {
                                            // The device name passes through the isMyGpsDevice
                                            // check first. Any device that fails it never reaches
                                            // connect or the preferences write.
                                            if (selectedDeviceDelegate.value!!.name.isMyGpsDevice()) {
                                                // The address is saved before connect is called, so
                                                // it stays stored even if the connection then fails.
                                                // apply() writes it in the background without
                                                // blocking the click.
                                                sharedPrefs.edit().putString("last_bt_device_address", selectedDeviceDelegate.value!!.address).apply()
                                                // The connection outcome comes back through
                                                // ntripConnectionCallbacks, not through a return
                                                // value here.
                                                ntripClient.connect(
                                                    ntripServerDelegate.value,
                                                    portInt,
                                                    ntripUserDelegate.value,
                                                    ntripPasswordDelegate.value,
                                                    ntripMountpointDelegate.value,
                                                    ntripConnectionCallbacks
                                                )
                                            } else {
                                                // Shown when a device is selected but fails the name
                                                // check.
                                                Toast.makeText(
                                                    context,
                                                    "MYGPS 제품이 아닙니다",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        } else {
                                            // Shown when no device is selected at click time.
                                            Toast.makeText(
                                                context,
                                                "\uBE14\uB8E8\uD22C\uC2A4 \uC7A5\uCE58\uB97C \uBA3C\uC800 \uC120\uD0DD\uD574\uC8FC\uC138\uC694.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                },
                            enabled = selectedDeviceDelegate.value != null,
                            content = { NtripButtonLabel(isNtripConnected) },
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(
                            onClick =
                                {
                                    ntripClient.disconnect()
                                    // Five presses in a row open the admin phone dialog.
                                    disconnectClickCountDelegate.value++
                                    if (disconnectClickCountDelegate.value == 5) {
                                        // The counter resets to 0 as the dialog opens, so another
                                        // five presses are needed to open it again.
                                        showAdminPhoneDialogDelegate.value = true
                                        disconnectClickCountDelegate.value = 0
                                    }
                                },
                            enabled = false,
                            content = { DisconnectButtonLabel() },
                        )
                    },
                )
                Text(
                    text = ntripStatus,
                    modifier =
                        Modifier
                            .padding(
                                start = 4.dp,
                                top = 2.dp,
                            ),
                    color =
                        if (ntripStatus.contains("RTK\uACE0\uC815") || ntripStatus.contains("\uC5F0\uACB0\uB428")) {
                            // A packed ARGB value. It is used only when the status holds the
                            // longer "RTK"-prefixed marker or the same connected marker the toggle
                            // checks. A status with plain "RTK" alone is therefore shown as
                            // connected on the toggle but drawn in gray.
                            Color(4278241363L)
                        } else {
                            Color.Gray
                        },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
        )
    }
}
