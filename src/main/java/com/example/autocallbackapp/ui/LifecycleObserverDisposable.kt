/*
 * Undoes an observer registration when a Compose disposable effect ends, so the observer stops
 * receiving lifecycle events after the effect leaves composition.
 */
package com.example.autocallbackapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * `DisposableEffectResult` that removes [observer] from the lifecycle of
 * [lifecycleOwner] on `dispose()`.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removal goes through this owner's lifecycle, so the observer must have been added to that
     * same lifecycle.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
