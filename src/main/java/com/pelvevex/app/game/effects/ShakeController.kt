package com.pelvevex.app.game.effects

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sin
import kotlin.random.Random

/**
 * Reusable screen-shake controller.
 *
 * Drives an Offset state that composables apply via graphicsLayer:
 * `modifier.graphicsLayer { translationX = x; translationY = y }`
 *
 * Calling [shake] cancels any in-flight shake and starts a fresh one with
 * the requested [ShakeIntensity]. The math is a damped sine wave: the
 * offset oscillates around zero at [ShakeIntensity.frequency] cycles per
 * second, with the amplitude decaying to zero over
 * [ShakeIntensity.durationMs].
 *
 * Decay is cubic. Each shake picks a random phase per axis.
 */
class ShakeController {

    var offset by mutableStateOf(Offset.Zero)
        internal set

    private var job: Job? = null

    fun shake(intensity: ShakeIntensity, scope: CoroutineScope) {
        // Cancelling first keeps two loops from writing the offset at once, so rapid shakes
        // restart rather than stack.
        job?.cancel()
        job = scope.launch {
            // nanoTime is monotonic, so elapsed time is unaffected by wall-clock changes.
            val startNs = System.nanoTime()
            val totalMs = intensity.durationMs
            // 6.28 approximates a full turn in radians
            val phaseX = Random.nextFloat() * 6.28f
            val phaseY = Random.nextFloat() * 6.28f

            while (isActive) {
                val nowNs = System.nanoTime()
                val elapsedMs = (nowNs - startNs) / 1_000_000L
                if (elapsedMs >= totalMs) break

                val progress = elapsedMs.toFloat() / totalMs.toFloat()
                // For MEDIUM at 200 of 400 ms, progress is 0.5, the envelope is 0.875 and the
                // amplitude is 7.875 px.
                val envelope = 1f - progress * progress * progress
                val angle = intensity.frequency * 6.28f * (elapsedMs.toFloat() / 1000f)
                val amp = intensity.amplitudePx * envelope

                val dx = sin(angle + phaseX) * amp
                // The 1.13 factor gives Y a slightly different rate from X, so the path wanders
                // instead of tracing a line.
                val dy = sin(angle * 1.13f + phaseY) * amp
                offset = Offset(dx, dy)

                // An 8 ms step gives roughly 125 updates per second.
                delay(8L)
            }
            // Reached only when the loop finishes; if the job is cancelled, delay throws and the
            // next shake takes over the offset.
            offset = Offset.Zero
        }
    }
}
