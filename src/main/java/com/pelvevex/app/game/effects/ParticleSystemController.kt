package com.pelvevex.app.game.effects

class ParticleSystemController {
    var type: ParticleType = ParticleType.NONE
        private set
    var density: ParticleDensity = ParticleDensity.LOW
        private set

    fun setAmbient(type: ParticleType, density: ParticleDensity = ParticleDensity.LOW) {
        this.type = type
        this.density = density
    }

    private var burstPending = 0
    /**
     * Requests add up until consumed; two default calls give 36.
     */
    fun burst(count: Int = 18) { burstPending += count }

    /**
     * Reads and resets, so each request is handed out once.
     */
    internal fun consumeBurst(): Int { val n = burstPending; burstPending = 0; return n }
}
