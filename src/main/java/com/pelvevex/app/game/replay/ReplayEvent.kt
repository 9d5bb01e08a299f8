/*
 * Models replay timeline events as a sealed set of kinds that each carry a tick, so callers can
 * filter by time and match on every kind.
 */
package com.pelvevex.app.game.replay

sealed interface ReplayEvent {
    val tick: Int

    data class Kill(
        override val tick: Int,
        val zombieId: Int,
        val zombieType: String,
    ) : ReplayEvent

    data class WallBreak(
        override val tick: Int,
        val buildingId: Int,
    ) : ReplayEvent

    data class HqHit(
        override val tick: Int,
        val damage: Int,
        val hpRemaining: Int,
    ) : ReplayEvent

    /**
     * Keeps an entry that fits no other kind, holding its text as is.
     */
    data class Unknown(override val tick: Int, val raw: String) : ReplayEvent
}
