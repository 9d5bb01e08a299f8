package com.pelvevex.app.game.effects

/**
 * NONE means no ambient effect; seeding it leaves the slot unused.
 */
enum class ParticleType { EMBER, FOG, RAIN, BLOOD, SNOW, NONE }
