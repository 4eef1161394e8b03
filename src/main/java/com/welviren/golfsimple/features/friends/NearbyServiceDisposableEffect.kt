/*
 * Cleanup result for a disposable effect: when disposed, it stops the given nearby player service.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.runtime.DisposableEffectResult
import com.welviren.golfsimple.services.NearbyPlayerService

class NearbyServiceDisposableEffect(
    private val nearbyService: NearbyPlayerService
) : DisposableEffectResult {
    override fun dispose() = nearbyService.stop()
}
