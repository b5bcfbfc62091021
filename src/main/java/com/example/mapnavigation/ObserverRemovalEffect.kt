/*
 * Serves as a DisposableEffect result that removes the given observer from the owner's lifecycle
 * once the effect is disposed, on leaving composition or on key change.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemovalEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
