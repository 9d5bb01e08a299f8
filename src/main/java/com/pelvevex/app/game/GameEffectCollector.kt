/*
 * Routes effect events from the game view model to the shake, haptic, floating-number, particle
 * and celebration outputs. As a FlowCollector, it receives each effect the caller collects through
 * emit, which dispatches on the effect's type; Celebrate and DismissCelebration share one Compose
 * state holder that they set and clear.
 */
package com.pelvevex.app.game

import androidx.compose.runtime.MutableState
import com.pelvevex.app.game.effects.CelebrationStats
import com.pelvevex.app.game.effects.FloatingNumbersController
import com.pelvevex.app.game.effects.HapticController
import com.pelvevex.app.game.effects.ParticleSystemController
import com.pelvevex.app.game.effects.ShakeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * The scope is handed only to the shake controller, the one call here that takes it.
 */
internal class GameEffectCollector(
    private val shake: ShakeController,
    private val scope: CoroutineScope,
    private val haptic: HapticController,
    private val floatingNumbers: FloatingNumbersController,
    private val particles: ParticleSystemController,
    private val celebrationStats: MutableState<CelebrationStats?>,
) : FlowCollector<GameViewModel.Effect> {
    /**
     * Intensity and haptic type are converted before reaching their controllers.
     */
    override suspend fun emit(effect: GameViewModel.Effect) {
        when (effect) {
            is GameViewModel.Effect.Shake -> shake.shake(effect.intensity.toEffectShake(), scope)
            is GameViewModel.Effect.Haptic -> haptic.feedback(effect.type.toEffectHaptic())
            is GameViewModel.Effect.FloatingNumber ->
                floatingNumbers.show(effect.text, effect.color, effect.xPx, effect.yPx)
            is GameViewModel.Effect.ParticleBurst -> particles.burst(effect.count)
            is GameViewModel.Effect.Celebrate -> celebrationStats.value = effect.stats
            // Matched by equality, not a type check; null clears the stats set by Celebrate.
            GameViewModel.Effect.DismissCelebration -> celebrationStats.value = null
        }
    }
}
