/*
 * Effect cleanup that switches audio back to day on dispose, and does nothing when no controller
 * is given.
 */
package com.pelvevex.app.game.replay

import androidx.compose.runtime.DisposableEffectResult
import com.pelvevex.app.audio.AudioController

class ReplayScreenAudioDispose(private val audio: AudioController?) : DisposableEffectResult {
    override fun dispose() {
        audio?.switchToDay()
    }
}
