package com.example.mapnavigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Settings dialog for DXF export: coordinate system, text size and the track, point and text colors.
@Composable
fun DxfSettingsDialog(
    initialEpsg: String,
    initialTrackColor: Int,
    initialPointColor: Int,
    initialTextColor: Int,
    initialTextSize: Float,
    onDismissRequest: () -> Unit,
    onConfirm: (String, Int, Int, Int, Float) -> Unit
) {
    // These are seeded once, because remember has no keys; later changes to the initial values are
    // ignored while the dialog stays shown.
    var _epsg by remember { mutableStateOf(initialEpsg) }
    var _trackColor by remember { mutableStateOf(initialTrackColor) }
    var _pointColor by remember { mutableStateOf(initialPointColor) }
    var _textColor by remember { mutableStateOf(initialTextColor) }
    // The text size is kept as raw text so partial entries like "" or "2." can be typed; it is
    // parsed only on confirm.
    var _textSize by remember { mutableStateOf(initialTextSize.toString()) }

    // The chosen code is passed on as text unchanged, and initialEpsg need not be one of these
    // options.
    val epsgOptions = listOf(
        "5174", "5175", "5176", "5177", "5181",
        "5185", "5186", "5187", "5188", "5189"
    )
    var expanded by remember { mutableStateOf(false) }

    // Dismissing never calls onConfirm, so all edits are discarded.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            // An unparsable text size falls back to 2.0
            Button(onClick = { onConfirm(_epsg, _trackColor, _pointColor, _textColor, _textSize.toFloatOrNull() ?: 2.0f) }) {
                Text("적용")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text("취소") }
        },
        title = { Text("DXF 내보내기 설정") },
        text = {
            LazyColumn {
                // EPSG
                item {
                    // The Box anchors the dropdown menu to the button.
                    Box {
                        OutlinedButton(onClick = { expanded = true }) { Text(_epsg) }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            epsgOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        _epsg = option
                                        expanded = false
                                    }
                                )
                            }
                        }
                    }
                }

                // Text Size
                item {
                    OutlinedTextField(value = _textSize, onValueChange = { _textSize = it })
                }

                // 궤적선 색상
                item {
                    // Only input that parses as an Int updates the color, so clearing the field or
                    // typing a lone "-" is ignored and the field shows the last valid number
                    // again. The same applies to the next two color fields.
                    OutlinedTextField(
                        value = _trackColor.toString(),
                        onValueChange = { input -> input.toIntOrNull()?.let { _trackColor = it } }
                    )
                }

                // 점객체 색상
                item {
                    OutlinedTextField(
                        value = _pointColor.toString(),
                        onValueChange = { input -> input.toIntOrNull()?.let { _pointColor = it } }
                    )
                }

                // 문자 색상
                item {
                    OutlinedTextField(
                        value = _textColor.toString(),
                        onValueChange = { input -> input.toIntOrNull()?.let { _textColor = it } }
                    )
                }
            }
        }
    )
}
