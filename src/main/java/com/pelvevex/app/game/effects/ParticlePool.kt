package com.pelvevex.app.game.effects

import kotlin.random.Random

internal class ParticlePool {
    /**
     * Fixed 50 slots, allocated once and never grown.
     */
    val pool: Array<Particle> = Array(50) { Particle() }
    var nextIdx = 0

    fun spawn(type: ParticleType, widthPx: Float, heightPx: Float, rng: Random): Particle? {
        // Find a free slot starting at nextIdx so spawning round-robins.
        for (offset in 0 until pool.size) {
            // Wraps around: with nextIdx 48, offset 3 checks slot 1.
            val idx = (nextIdx + offset) % pool.size
            if (!pool[idx].alive) {
                // The next search starts after the slot just taken, so freed slots are reused in
                // rotation.
                nextIdx = (idx + 1) % pool.size
                return seed(pool[idx], type, widthPx, heightPx, rng)
            }
        }
        // Null when all 50 are alive; callers must handle it.
        return null // pool full
    }

    private fun seed(p: Particle, type: ParticleType, w: Float, h: Float, rng: Random): Particle {
        p.alive = true
        p.type = type
        p.ageMs = 0L
        // A random phase in roughly [0, 2π).
        p.seed = rng.nextFloat() * 6.28f
        when (type) {
            ParticleType.EMBER -> {
                p.x = rng.nextFloat() * w
                // Embers start up to 40 px below the bottom edge and rise.
                p.y = h + rng.nextFloat() * 40f
                p.vx = (rng.nextFloat() - 0.5f) * 18f / 1000f
                // 40..100 px/s upward becomes -0.04..-0.1 px/ms.
                p.vy = -(40f + rng.nextFloat() * 60f) / 1000f
                p.size = 1.5f + rng.nextFloat() * 2.5f
                p.lifetimeMs = 2500L + (rng.nextFloat() * 1500f).toLong()
            }
            ParticleType.FOG -> {
                // Fog starts up to 40 px left of the edge and drifts right at 40..70 px/s.
                p.x = -40f + rng.nextFloat() * 40f
                p.y = rng.nextFloat() * h
                p.vx = (40f + rng.nextFloat() * 30f) / 1000f
                p.vy = (rng.nextFloat() - 0.5f) * 5f / 1000f
                p.size = 60f + rng.nextFloat() * 80f
                p.lifetimeMs = 8000L + (rng.nextFloat() * 4000f).toLong()
            }
            ParticleType.RAIN -> {
                p.x = -40f + rng.nextFloat() * (w + 80f)
                // Rain starts above the top edge with a fixed leftward slant.
                p.y = -20f - rng.nextFloat() * 200f
                p.vx = -120f / 1000f
                p.vy = (560f + rng.nextFloat() * 200f) / 1000f
                p.size = 1f
                p.lifetimeMs = 1500L + (rng.nextFloat() * 800f).toLong()
            }
            ParticleType.BLOOD -> {
                // Blood spreads from within ±40 px of the centre in a random direction.
                p.x = w / 2f + (rng.nextFloat() - 0.5f) * 80f
                p.y = h / 2f + (rng.nextFloat() - 0.5f) * 80f
                val angle = rng.nextFloat() * 6.28f
                val speed = (120f + rng.nextFloat() * 220f) / 1000f
                p.vx = kotlin.math.cos(angle) * speed
                p.vy = kotlin.math.sin(angle) * speed
                p.size = 2f + rng.nextFloat() * 3f
                p.lifetimeMs = 600L + (rng.nextFloat() * 400f).toLong()
            }
            ParticleType.SNOW -> {
                p.x = rng.nextFloat() * w
                p.y = -10f - rng.nextFloat() * 200f
                p.vx = (rng.nextFloat() - 0.5f) * 15f / 1000f
                p.vy = (40f + rng.nextFloat() * 40f) / 1000f
                p.size = 1.5f + rng.nextFloat() * 2.5f
                p.lifetimeMs = 6000L + (rng.nextFloat() * 3000f).toLong()
            }
            // spawn still returns this particle, but with alive false its slot stays free.
            ParticleType.NONE -> p.alive = false
        }
        return p
    }
}
