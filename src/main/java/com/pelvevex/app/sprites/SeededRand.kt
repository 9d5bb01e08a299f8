package com.pelvevex.app.sprites

/** Deterministic PRNG (LCG). */
class SeededRand(seed: Int) {
    private var state = seed.toLong()

    /** Next float in [0, 1). */
    fun next(): Float {
        // State stays in [0, 233280) for a non-negative seed, so the result is in [0, 1).
        state = (state * 9301L + 49297L) % 233280L
        return (state / 233280f)
    }
}
