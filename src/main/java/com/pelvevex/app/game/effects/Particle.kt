package com.pelvevex.app.game.effects

/**
 * Reused in place by ParticlePool; alive false marks a free slot. Velocities are in px per ms.
 */
internal class Particle {
    var alive = false
    var type = ParticleType.NONE
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var size = 4f
    var ageMs: Long = 0L
    var lifetimeMs: Long = 1000L
    var seed = 0f
}
