package com.example.mapnavigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Colour picker row: shows the chosen colour in a dropdown and lists the options.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorPickerRow(
    label: String,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // The menu can only produce codes 1 to 7. Each label repeats its code in parentheses.
    val colorOptions = listOf(
        1 to "빨강 (1)",
        2 to "노랑 (2)",
        3 to "초록 (3)",
        4 to "하늘 (4)",
        5 to "파랑 (5)",
        6 to "보라 (6)",
        7 to "흰색 (7)"
    )

    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // The field is read-only and ignores typing, so it changes only when the caller passes
            // a new selectedColor. A code outside 1..7 shows as its bare number, e.g. 9 shows "9".
            OutlinedTextField(
                value = colorOptions.find { it.first == selectedColor }?.second ?: "$selectedColor",

                onValueChange = {},
                readOnly = true,
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            // Dismissing the menu without picking closes it and leaves the selection unchanged.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Picking reports the code before collapsing. The caller holds the selected value.
                colorOptions.forEach { (value, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            onColorSelected(value)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
