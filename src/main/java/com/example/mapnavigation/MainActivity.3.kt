package com.example.mapnavigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The NtripDataDialog composable shows the last GNGGA and RTCM messages in a dialog.

@Composable
fun NtripDataDialog(
    lastGngga: String,
    lastRtcm: String,
    onDismissRequest: () -> Unit
) {
    // The back gesture, an outside tap and the confirm button all call onDismissRequest, so the
    // caller must stop composing the dialog there to close it.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) {
    
            }
        },
        title = {
    
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                // Shown as passed; an empty string leaves only the label.
                Text(lastGngga)
                // Keeps the RTCM label apart from a possibly multi-line GNGGA value.
                Spacer(Modifier.height(16.dp))
                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}
