package com.pelvevex.app.game.effects

/**
 * Values rise from LOW to HIGH; ParticleSystemController starts at LOW.
 */
enum class ParticleDensity(val perSecond: Float) { LOW(2f), MEDIUM(8f), HIGH(20f) }
