package com.pelvevex.app.game.effects

/**
 * Screen-shake configuration. [ShakeController] uses these to drive a
 * Compose modifier that offsets the UI by a damped sine wave.
 *
 * - amplitudePx: peak translation distance
 * - durationMs: total time the shake runs before settling
 * - frequency: oscillations per second
 */
enum class ShakeIntensity(
    val amplitudePx: Float,
    val durationMs: Long,
    val frequency: Float,
) {
    /**
     * LIGHT at 18 Hz over 250 ms gives 4.5 oscillations; stronger levels swing wider, slower and
     * longer.
     */
    LIGHT(amplitudePx = 4f, durationMs = 250, frequency = 18f),
    MEDIUM(amplitudePx = 9f, durationMs = 400, frequency = 15f),
    HEAVY(amplitudePx = 16f, durationMs = 600, frequency = 12f),
    BOOM(amplitudePx = 26f, durationMs = 800, frequency = 9f),
}
