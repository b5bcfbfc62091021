/*
 * Shows a labelled coordinate-system dropdown inside a lazy list item. The open flag and the
 * selected code live in caller-owned state, and the menu body is delegated to DxfEpsgMenuContent
 * with both states.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.DxfSettingsEpsgItem(
    epsgExpanded: MutableState<Boolean>,
    epsg: MutableState<String>,
    epsgOptions: List<String>
) {
    Text("좌표계 선택", style = MaterialTheme.typography.labelLarge)
    ExposedDropdownMenuBox(
        expanded = epsgExpanded.value,
        onExpandedChange = { epsgExpanded.value = !epsgExpanded.value }
    ) {
        DxfEpsgMenuContent(epsg, epsgExpanded, epsgOptions)
    }
    Spacer(Modifier.height(16.dp))
}
