/*
 * Lazy-list settings row whose color picker reads and writes the text color held in caller-owned
 * state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.DxfSettingsTextColorItem(textColor: MutableState<Int>) {
    ColorPickerRow("텍스트 색상", textColor.value) { textColor.value = it }
}
