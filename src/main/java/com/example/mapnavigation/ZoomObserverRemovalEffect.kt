/*
 * Detaches a zoom observer from the map position when Compose disposes the effect, stopping
 * further zoom-state updates.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import org.mapsforge.map.android.view.MapView

class ZoomObserverRemovalEffect(
    private val mapView: MapView,
    private val observer: ZoomLevelObserver
) : DisposableEffectResult {
    override fun dispose() {
        mapView.model.mapViewPosition.removeObserver(observer)
    }
}
