/*
 * Lazy-list settings row whose color picker reads and writes the point color held in caller-owned
 * state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.DxfSettingsPointColorItem(pointColor: MutableState<Int>) {
    ColorPickerRow("포인트 색상", pointColor.value) { pointColor.value = it }
}
