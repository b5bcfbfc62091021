/*
 * Renders one list item for Bluetooth control: a discovery button, a connect or disconnect button,
 * a progress spinner during a scan, and a status line. All scan and selection state lives in the
 * MutableState objects passed in by the caller. The discovery button hands those objects to
 * startDiscovery, which can update them. The connect button reads the selected device and calls
 * into NtripClient. Whether the item counts as connected comes only from the bluetoothStatus text.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * Recomposes whenever the caller's bluetoothStatus or any of the three passed states changes, so
 * the buttons and spinner follow the latest scan and selection.
 */
@Composable
internal fun LazyItemScope.BluetoothConnectionItem(
    bluetoothStatus: String,
    bluetoothAdapter: BluetoothAdapter?,
    enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bleScanner: BluetoothLeScanner?,
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    bleScanCallback: ScanCallback,
    isDiscoveringState: MutableState<Boolean>,
    discoveredDevicesState: MutableState<List<BluetoothDevice>>,
    selectedDeviceState: MutableState<BluetoothDevice?>
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {

            // --- 장치 검색 버튼 ---
            Button(
                onClick = {
                    startDiscovery(
                        bluetoothAdapter,
                        enableBluetoothLauncher,
                        permissionLauncher,
                        bleScanner,
                        bleScanCallback,
                        context,
                        isDiscoveringState,
                        discoveredDevicesState
                    )
                },
                enabled = !isDiscoveringState.value,
                content = { DiscoveryButtonLabel(isDiscoveringState) },
            )

            Spacer(Modifier.width(8.dp))

            // The connection state is a substring test on the status text: a status containing 연결됨
            // shows the disconnect action, and anything else, including an empty string, shows the
            // connect action.
            val isBluetoothConnected =
                bluetoothStatus.contains("연결됨")

            // --- 연결 / 연결 해제 버튼 ---
            Button(
                onClick = {
                    if (isBluetoothConnected) {
                        // The connect button is enabled only while a device is selected, so even
                        // disconnecting needs a non-null selection.
                        ntripClient.disconnectBluetooth()
                    } else if (selectedDeviceState.value != null) {
                        // 장치 이름으로 MYGPS 제품인지 확인하고 아니면 에러 처리
                        if (isMyGpsDevice(selectedDeviceState.value!!.name)) {
                            // This branch runs only after the selection was checked non-null, and
                            // only if isMyGpsDevice accepts the device name.
                            ntripClient.connectBluetooth(context, selectedDeviceState.value!!, ntripConnectionCallbacks)
                        } else {
                            // A selected device whose name fails isMyGpsDevice gets only a short
                            // toast, and no connection is attempted.
                            Toast.makeText(context, "MYGPS 제품이 아닙니다", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        Toast.makeText(context, "장치를 먼저 선택해주세요.", Toast.LENGTH_SHORT)
                            .show()
                    }
                },
                enabled = selectedDeviceState.value != null
            ) {
                ConnectButtonLabel(isBluetoothConnected)
            }


            // --- 스캔 진행 상태를 보여주는 프로그레스 바 ---
            // The spacer is added only with the indicator, so the row has no trailing gap when
            // idle.
            if (isDiscoveringState.value) {
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }

        // Uses the same substring test as isBluetoothConnected, so the status turns green exactly
        // when the button offers disconnect, and gray otherwise.
        val statusColor = if (bluetoothStatus.contains("연결됨")) Color(0xFF00C853) else Color.Gray
        Text(
            text = bluetoothStatus,
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp)
        )
    }
}
