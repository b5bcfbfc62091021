/*
 * Lazy-list settings row whose color picker reads and writes the track color held in caller-owned
 * state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.DxfSettingsTrackColorItem(trackColor: MutableState<Int>) {
    ColorPickerRow("트랙 색상", trackColor.value) { trackColor.value = it }
}
