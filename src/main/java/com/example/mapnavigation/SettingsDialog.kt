/*
 * Shows the settings dialog for the map navigation screen and holds the Bluetooth discovery
 * helpers that it and its item composables share. SettingsDialog seeds local Compose states from
 * the "app_prefs" preferences and passes them to the per-section item composables. It writes them
 * back only when the user presses Save. Device search runs classic Bluetooth discovery and a BLE
 * scan together, and both feed one discovered-device list through addDiscoveredDevice. That
 * function keeps an address-to-name cache and persists the list so the next dialog can restore it,
 * and a missing Bluetooth permission is requested through one shared launcher instead of
 * proceeding.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.util.Locale

/**
 * Edited values live only in remembered states and reach preferences and the caller through the
 * Save button, so closing with the dismiss button or an outside tap discards them. The NTRIP
 * client, adapter and launchers are handed directly to the items, though.
 */
@SuppressLint("MissingPermission")
@Composable
fun SettingsDialog(
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    bluetoothStatus: String,
    ntripStatus: String,
    projectName: String,
    onProjectNameChanged: (String) -> Unit,
    onDismissRequest: () -> Unit,
    onIntervalSaved: (Float) -> Unit,
    isCalibrationEnabled: Boolean = false,
    onCalibrationRequest: () -> Unit = {},
    onCalibrationClear: () -> Unit = {}
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one preferences handle across recompositions; each key read below is written
    // back under the same name on Save.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    
    // States
    val tempProjectName = remember { mutableStateOf(projectName) }
    // With no stored code the default is "5186"; the elvis repeats it because getString is typed
    // nullable.
    val selectedEpsg = remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    // The interval is stored as a float but shown as a whole number, so a stored 7.5 appears as
    // "7" and is saved back as 7 unless edited.
    val intervalInput = remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f).toInt().toString()) }
    // Locale.US keeps a dot as the decimal separator on every device locale, so the text parses
    // again with toFloatOrNull on Save; for example, 1.5f shows as "1.50".
    val offsetX = remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("map_offset_x", 0f))) }
    val offsetY = remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("map_offset_y", 0f))) }
    val altitudeOffset = remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("altitude_offset", 0f))) }

    // This is null on devices without Bluetooth, and every helper below checks for that. The
    // scanner is captured once, when the dialog first composes, and may itself be null.
    val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }
    val bleScanner = remember { bluetoothAdapter?.bluetoothLeScanner }
    val pairedDevices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val discoveredDevices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // Maps a device address to its last known name, so a device whose name reads as null can still
    // be labelled; it is filled from persisted entries and from new discoveries.
    val discoveredDeviceNameCache = remember { mutableStateMapOf<String, String>() }
    val isDiscovering = remember { mutableStateOf(false) }
    val showPermissionDeniedDialog = remember { mutableStateOf(false) }
    val ntripServer = remember { mutableStateOf(sharedPrefs.getString("ntrip_server", "") ?: "") }
    val ntripPort = remember { mutableStateOf(sharedPrefs.getString("ntrip_port", "2101") ?: "2101") }
    val ntripUser = remember { mutableStateOf(sharedPrefs.getString("ntrip_user", "") ?: "") }
    val ntripPassword = remember { mutableStateOf(sharedPrefs.getString("ntrip_password", "") ?: "") }
    val ntripMountpoint = remember { mutableStateOf(sharedPrefs.getString("ntrip_mountpoint", "") ?: "") }
    // Starts empty; refreshPairedDevices may restore the last used device into it.
    val selectedDevice = remember { mutableStateOf<BluetoothDevice?>(null) }
    
    val mountPoints = remember { mutableStateOf<List<String>>(emptyList()) }
    val isFetchingMountPoints = remember { mutableStateOf(false) }
    val mountPointMenuExpanded = remember { mutableStateOf(false) }
    val pairedDeviceMenuExpanded = remember { mutableStateOf(false) }
    
    val showServerListDialog = remember { mutableStateOf(false) }
    
    // 관리자 확인 및 활성 코드 관련 상태
    val disconnectClickCount = remember { mutableStateOf(0) }
    val showAdminPhoneDialog = remember { mutableStateOf(false) }
    val showAdminPasswordDialog = remember { mutableStateOf(false) }
    val adminPhoneNumber = remember { mutableStateOf("") }
    val showActivationCodeDialog = remember { mutableStateOf(false) }
    val activationCode = remember { mutableStateOf("") }
    
    // In-Dialog 배터리 최적화 상태
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Read once at first composition and refreshed by the observer below, because the user changes
    // this in a system screen and coming back resumes the lifecycle.
    val isIgnoringBatteryOptimizations = remember {
        mutableStateOf(powerManager.isIgnoringBatteryOptimizations(context.packageName))
    }

    // Keyed on lifecycleOwner so the observer follows a new owner. The block must end with its
    // dispose handler, here the result of ObserverRemovalEffect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isIgnoringBatteryOptimizations.value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverRemovalEffect(lifecycleOwner, observer)
    }

    // The result is ignored, so after the user turns Bluetooth on the search has to be started
    // again.
    val enableBluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    // Every caller returns right after launching this request, so on a full grant the toast only
    // asks the user to retry. On denial, a requested permission for which the system offers no
    // rationale is treated as permanently denied, and the settings dialog is shown instead of a
    // toast.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val allPermissionsGranted = permissions.values.all { it }
        if (allPermissionsGranted) {
            Toast.makeText(context, "권한이 허용되었습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
        } else {
            if (activity != null) {
                val permanentlyDenied = permissions.keys.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                if (permanentlyDenied) showPermissionDeniedDialog.value = true
                else Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Rebuilds the discovered list from entries written by persistDiscoveredDevices as
    // address|name. Limit 2 keeps a name containing a bar whole: "X|Rover|2" yields address X and
    // name "Rover|2". With no adapter the result is empty.
    val loadPersistedDiscoveredDevices: () -> List<BluetoothDevice> = {
        val list = mutableListOf<BluetoothDevice>()
        if (bluetoothAdapter != null) {
            val savedDevices: Set<String> = sharedPrefs.getStringSet("last_ble_scan_devices", emptySet()) ?: emptySet()
            for (info in savedDevices) {
                val parts = info.split("|", limit = 2)
                // Entries with a blank address are skipped; a blank name leaves the cache
                // untouched so a later discovery can fill it.
                val address = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
                if (address != null) {
                    val name = parts.getOrNull(1)?.takeIf { it.isNotBlank() }
                    if (name != null) {
                        discoveredDeviceNameCache[address] = name
                    }
                    // getRemoteDevice throws IllegalArgumentException for a malformed address;
                    // such entries are dropped instead of failing the whole load.
                    try {
                        list.add(bluetoothAdapter.getRemoteDevice(address))
                    } catch (e: IllegalArgumentException) { }
                }
            }
        }
        list
    }

    // Remembered so the exact instance given to startScan is the one later passed to stopScan,
    // since the scanner identifies a scan by its callback object.
    val bleScanCallback = remember { DiscoveryScanCallback(discoveredDeviceNameCache, discoveredDevices, sharedPrefs) }

    // Remembered so the same receiver object is registered below and unregistered on dispose; it
    // gets the scanner, callback and state holders it updates.
    val discoveryReceiver = remember {
        DiscoveryReceiver(
            discoveredDeviceNameCache, discoveredDevices, sharedPrefs, isDiscovering, context, bleScanner,
            bleScanCallback, permissionLauncher, bluetoothAdapter, pairedDevices, selectedDevice
        )
    }

    // Runs once when the dialog enters composition. It first loads bonded devices, which may
    // trigger a permission request instead, and then restores the last search's devices.
    LaunchedEffect(Unit) {
        refreshPairedDevices(context, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevices, selectedDevice)
        discoveredDevices.value = loadPersistedDiscoveredDevices()
    }

    // 다이얼로그 생명 주기와 동기화
    DisposableEffect(Unit) {
        // Classic discovery results, the end of discovery and pairing changes all arrive through
        // this one receiver.
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(discoveryReceiver, filter)
        // The effect must return its dispose handler; ScanDisposable is given the receiver,
        // scanner and callback it needs when the dialog leaves composition.
        ScanDisposable(bluetoothAdapter, context, discoveryReceiver, bleScanner, bleScanCallback)
    }

    if (showPermissionDeniedDialog.value) {
        AlertDialog(
            onDismissRequest = { showPermissionDeniedDialog.value = false },
            title = { Text("권한 필요") },
            text = { Text("주변 기기 검색을 위해서는 권한이 필요합니다. 앱 설정에서 권한을 허용해주세요.") },
            confirmButton = {
                Button(onClick = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package URI opens this app's own details page, where permissions
                        // that can no longer be requested in-app can be granted.
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                    context.startActivity(intent)
                    showPermissionDeniedDialog.value = false
                }) { Text("설정으로 이동") }
            },
            dismissButton = { Button(onClick = { showPermissionDeniedDialog.value = false }) { Text("취소") } }
        )
    }

    // A preset always replaces host, port and mountpoint, but a blank user or password keeps what
    // is already entered, so a preset with an empty password does not wipe a saved one.
    if (showServerListDialog.value) {
        NtripServerSelectionDialog(
            onDismissRequest = { showServerListDialog.value = false },
            onServerSelected = { host, port, user, pass, mount ->
                ntripServer.value = host
                ntripPort.value = port
                if (user.isNotBlank()) ntripUser.value = user
                if (pass.isNotBlank()) ntripPassword.value = pass
                ntripMountpoint.value = mount
                showServerListDialog.value = false
            }
        )
    }

    // 관리자 확인 및 활성 코드 다이얼로그들
    if (showAdminPhoneDialog.value) {
        // Admin steps run phone, then password, then code. phoneInput is remembered inside the if,
        // so it leaves composition when the dialog closes and starts empty on every reopen; the
        // confirmed value is copied to adminPhoneNumber for the next step.
        val phoneInput = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdminPhoneDialog.value = false },
            title = { Text("관리자 확인") },
            text = {
                TextField(
                    value = phoneInput.value,
                    onValueChange = { phoneInput.value = it },
                    label = { Text("페스워드 대신 전화번호 뒷 4자리") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                Button(onClick = {
                    adminPhoneNumber.value = phoneInput.value
                    showAdminPhoneDialog.value = false
                    showAdminPasswordDialog.value = true
                }) { Text("다음") }
            },
            dismissButton = {
                Button(onClick = { showAdminPhoneDialog.value = false }) { Text("취소") }
            }
        )
    }

    if (showAdminPasswordDialog.value) {
        // This field resets on reopening in the same way; a wrong entry shows a toast and keeps
        // the dialog open.
        val passwordInput = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdminPasswordDialog.value = false },
            title = { Text("관리자 비밀번호") },
            text = {
                TextField(
                    value = passwordInput.value,
                    onValueChange = { passwordInput.value = it },
                    label = { Text("비밀번호") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
            },
            confirmButton = {
                Button(onClick = {
                    if (passwordInput.value == "3351") {
                        // The code is derived from the digits entered in the previous step and
                        // then shown by the activation code dialog.
                        activationCode.value = generateActivationCode(adminPhoneNumber.value)
                        showAdminPasswordDialog.value = false
                        showActivationCodeDialog.value = true
                    } else {
                        Toast.makeText(context, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("확인") }
            },
            dismissButton = {
                Button(onClick = { showAdminPasswordDialog.value = false }) { Text("취소") }
            }
        )
    }

    if (showActivationCodeDialog.value) {
        AlertDialog(
            onDismissRequest = { showActivationCodeDialog.value = false },
            title = { Text("계정 활성 코드 생성") },
            text = {
                Text("생성된 활성 코드: ${activationCode.value}")
            },
            confirmButton = {
                Button(onClick = { showActivationCodeDialog.value = false }) { Text("확인") }
            }
        )
    }

    // Sorting by code and rebuilding with toMap, which keeps insertion order, lists options in
    // ascending code order. Every code has four digits, so text order matches numeric order:
    // "2096" before "4326". The map is rebuilt on each recomposition.
    val epsgOptions = mapOf(
        "4326" to "경위도",
        "2096" to "서부(Bessel)",
        "2097" to "중부(Bessel)",
        "2098" to "동부(Bessel)",
        "5174" to "중부(Korean1985)",
        "5175" to "서부(Korean1985)",
        "5176" to "동부(Korean1985)",
        "5177" to "동해(Korean1985)",
        "5181" to "GRS80/Y50만",
        "5185" to "GRS80 서부원점",
        "5186" to "GRS80 중부원점",
        "5187" to "GRS80 동부원점",
        "5188" to "GRS80 동해원점"
    ).toList().sortedBy { it.first }.toMap()
    val expanded = remember { mutableStateOf(false) }

    // On Save the interval text is clamped to 1..600, or 5 if it doesn't parse: "0" saves 1, "900"
    // saves 600, "abc" saves 5. Offsets that don't parse save as 0. Preferences are written with
    // apply before onIntervalSaved and onDismissRequest run.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.height(600.dp),
        title = { Text("설정") },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Items render in this order as one scrolling list; most receive the state holders
                // above and change them directly.
                item { ProjectNameItem(tempProjectName) }
                item { BluetoothHeader() }
                item { DevicePickerItem(context, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevices, discoveredDevices, pairedDeviceMenuExpanded, selectedDevice, discoveredDeviceNameCache) }
                item { BluetoothConnectionItem(bluetoothStatus, bluetoothAdapter, enableBluetoothLauncher, context, permissionLauncher, bleScanner, ntripClient, ntripConnectionCallbacks, bleScanCallback, isDiscovering, discoveredDevices, selectedDevice) }
                item { NtripHeader() }
                item { ServerListButtonItem(showServerListDialog) }
                item { NtripServerItem(ntripServer, ntripPort) }
                item { NtripLoginItem(ntripUser, ntripPassword) }
                item { MountpointItem(mountPointMenuExpanded, ntripMountpoint, mountPoints) }
                item { FetchMountPointsItem(context, ntripPort, isFetchingMountPoints, ntripServer, ntripUser, ntripPassword, mountPoints, mountPointMenuExpanded) }
                // NtripStatusItem's result is invoked with this item scope as its receiver.
                item { NtripStatusItem(ntripStatus, ntripClient, context, sharedPrefs, ntripConnectionCallbacks, ntripPort, selectedDevice, ntripServer, ntripUser, ntripPassword, ntripMountpoint, disconnectClickCount, showAdminPhoneDialog)(this) }
                item { CalibrationHeader() }
                item { CalibrationItem(isCalibrationEnabled, onCalibrationRequest, onCalibrationClear) }
                item { SettingsDivider() }
                item { PermissionsHeader() }
                item { BatteryOptimizationItem(context, isIgnoringBatteryOptimizations) }
                item { SettingsDivider() }
                item { AppSettingsItem(context) }
                item { CoordinateSystemHeader() }
                item { EpsgItem(expanded, epsgOptions, selectedEpsg) }
                item { MapOffsetHeader() }
                item { MapOffsetItem(offsetX, offsetY, altitudeOffset) }
                item { RecordingHeader() }
                item { RecordingIntervalItem(intervalInput) }
            }
        },
        confirmButton = {
            Button(onClick = {
                val newInterval = intervalInput.value.toFloatOrNull()?.coerceIn(1f, 600f) ?: 5f
                onProjectNameChanged(tempProjectName.value)
                sharedPrefs.edit()
                    .putString("project_name", tempProjectName.value)
                    .putString("epsg_code", selectedEpsg.value)
                    .putFloat("recording_interval", newInterval)
                    .putFloat("map_offset_x", offsetX.value.toFloatOrNull() ?: 0f)
                    .putFloat("map_offset_y", offsetY.value.toFloatOrNull() ?: 0f)
                    .putFloat("altitude_offset", altitudeOffset.value.toFloatOrNull() ?: 0f)
                    .putString("ntrip_server", ntripServer.value)
                    .putString("ntrip_port", ntripPort.value)
                    .putString("ntrip_user", ntripUser.value)
                    .putString("ntrip_password", ntripPassword.value)
                    .putString("ntrip_mountpoint", ntripMountpoint.value)
                    .apply()
                onIntervalSaved(newInterval)
                Toast.makeText(context, "저장되었습니다.", Toast.LENGTH_SHORT).show()
                onDismissRequest()
            }) { Text("저장") }
        },
        dismissButton = { Button(onClick = onDismissRequest) { Text("닫기") } }
    )
}

/**
 * Shows a fixed list of NTRIP presets, each rendered by ServerItem from the list and its index.
 * onServerSelected receives host, port, user, password and mountpoint in that order. The confirm
 * slot is empty, so the dialog closes by dismissal or when the caller's selection handler hides
 * it.
 */
@Composable
fun NtripServerSelectionDialog(
    onDismissRequest: () -> Unit,
    onServerSelected: (String, String, String, String, String) -> Unit
) {
    val servers = listOf(
        NtripServerInfo("RTS1", "rts1.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM23"),
        NtripServerInfo("RTS2", "rts2.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM32"),
        NtripServerInfo("RTS3", "rts3.ngii.go.kr", "2101", "", "ngii", "GVRS"),
        NtripServerInfo("MYGPS", "kr.icecors.com", "8686", "user1", "YOUR_NTRIP_PASSWORD", "Mountpoint")
    )

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("NTRIP 서버 목록") },
        text = {
            LazyColumn {
                items(servers.size) { i ->
                    ServerItem(servers, i, onServerSelected)
                }
            }
        },
        confirmButton = {
            // 아무 버튼 없음
        }
    )
}

/**
 * stopScan runs only with a callback and the scan permission, since BLE calls without that
 * permission can throw SecurityException from Android 12; a null scanner makes it a no-op.
 */
internal fun stopBleScan(context: Context, scanner: BluetoothLeScanner?, callback: ScanCallback?) {
    if (callback != null && context.hasBluetoothPermission(Manifest.permission.BLUETOOTH_SCAN)) {
        scanner?.stopScan(callback)
    }
}

/**
 * With connect permission, it replaces the paired list with the adapter's bonded devices, which is
 * empty when there is no adapter. Without that permission it only launches the request and leaves
 * both states unchanged.
 */
internal fun refreshPairedDevices(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bluetoothAdapter: BluetoothAdapter?,
    sharedPrefs: SharedPreferences,
    pairedDevices: MutableState<List<BluetoothDevice>>,
    selectedDevice: MutableState<BluetoothDevice?>
) {
    if (context.hasBluetoothPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
        pairedDevices.value = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
        val lastDeviceAddress = sharedPrefs.getString("last_bt_device_address", null)
        // A device already chosen in this dialog is never overwritten by a refresh. The last
        // address is reselected only if it is still bonded and isMyGpsDevice accepts its name.
        if (lastDeviceAddress != null && selectedDevice.value == null) {
            val lastDevice = pairedDevices.value.find { it.address == lastDeviceAddress }
            if (lastDevice != null && isMyGpsDevice(lastDevice.name)) {
                selectedDevice.value = lastDevice
            }
        }
    } else {
        permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
    }
}

/**
 * Replaces the whole saved set on each call. The name falls back to the cache and then to empty,
 * so an unnamed device is stored as "X|" and loads back with no cached name; identical entries
 * collapse in the set.
 */
private fun persistDiscoveredDevices(
    discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    sharedPrefs: SharedPreferences,
    devices: List<BluetoothDevice>
) {
    val deviceInfos = devices.map { device ->
        val address = device.address
        val name = device.name ?: discoveredDeviceNameCache[device.address] ?: ""
        "$address|$name"
    }.toSet()
    sharedPrefs.edit().putStringSet("last_ble_scan_devices", deviceInfos).apply()
}

/**
 * Called once per reported device. It caches any non-null name, appends the device only when its
 * address is new, and persists the current list even when nothing changed.
 */
internal fun addDiscoveredDevice(
    discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    discoveredDevices: MutableState<List<BluetoothDevice>>,
    sharedPrefs: SharedPreferences,
    newDevice: BluetoothDevice
) {
    newDevice.name?.let { discoveredDeviceNameCache[newDevice.address] = it }
    if (discoveredDevices.value.none { it.address == newDevice.address }) {
        // distinctBy keeps the first device per address.
        val updatedDevices = (discoveredDevices.value + newDevice).distinctBy { it.address }
        discoveredDevices.value = updatedDevices
    }
    persistDiscoveredDevices(discoveredDeviceNameCache, sharedPrefs, discoveredDevices.value)
}

/**
 * Each check stops the search when its precondition is missing: no adapter, a disabled adapter
 * (enable is requested) or no scan permission (it is requested). The user then has to start again,
 * since neither launcher resumes the search.
 */
internal fun startDiscovery(
    adapter: BluetoothAdapter?,
    enableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bleScanner: BluetoothLeScanner?,
    bleCallback: ScanCallback,
    context: Context,
    isDiscovering: MutableState<Boolean>,
    discoveredDevices: MutableState<List<BluetoothDevice>>
) {
    if (adapter == null) return
    if (!adapter.isEnabled) {
        enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        return
    }
    
    if (!context.hasBluetoothPermission(Manifest.permission.BLUETOOTH_SCAN)) {
        permLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN))
        return
    }
    
    // An ongoing classic discovery is cancelled so startDiscovery restarts it. The list is cleared
    // so results cover only this search, and the saved set is replaced on the next
    // addDiscoveredDevice.
    if (isDiscovering.value) adapter.cancelDiscovery()
    discoveredDevices.value = emptyList()
    adapter.startDiscovery()
    // BLE 스캔도 병행
    val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    // A null filter list reports every advertising device; low-latency mode scans continuously at
    // the highest power.
    bleScanner?.startScan(null, scanSettings, bleCallback)
    
    isDiscovering.value = true
    Toast.makeText(context, "검색 시작...", Toast.LENGTH_SHORT).show()
}

/**
 * Before Android 12 (API 31), BLUETOOTH_SCAN and BLUETOOTH_CONNECT are not runtime permissions, so
 * the check passes; from then on it asks the package manager.
 */
internal fun Context.hasBluetoothPermission(permission: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
