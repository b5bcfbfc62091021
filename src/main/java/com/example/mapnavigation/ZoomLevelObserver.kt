/*
 * Copies the map position's zoom level into Compose state each time this observer is notified, so
 * composables reading it recompose.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

class ZoomLevelObserver(
    private val mapView: MapView, private val currentZoom: MutableState<Int>
) : Observer {
    override fun onChange() {
        // Reads the level fresh on each notification.
        currentZoom.value = mapView.model.mapViewPosition.zoomLevel.toInt()
    }
}
