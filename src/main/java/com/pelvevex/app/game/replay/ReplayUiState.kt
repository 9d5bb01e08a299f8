/*
 * Immutable replay screen state whose counters are recomputed from the events and current tick on
 * each read rather than stored.
 */
package com.pelvevex.app.game.replay

import com.pelvevex.app.api.model.NightReplay

data class ReplayUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val night: NightReplay? = null,
    val horde: LinkedHashMap<String, Int> = linkedMapOf(),
    val events: List<ReplayEvent> = emptyList(),
    val currentTick: Int = 0,
    val maxTicks: Int = 60,
    val isPlaying: Boolean = false,
    val speedMultiplier: Float = 1f,
    val tickProgress: Float = 0f,
) {
    /** Événements visibles jusqu'au tick courant (inclusive). */
    val visibleEvents: List<ReplayEvent> get() = events.filter { it.tick <= currentTick }

    val totalZombies: Int get() = horde.values.sum()

    /**
     * Counts only kills at or before currentTick, so scrubbing backwards lowers it.
     */
    val killedSoFar: Int get() = visibleEvents.count { it is ReplayEvent.Kill }

    val wallsBrokenSoFar: Int get() = visibleEvents.count { it is ReplayEvent.WallBreak }

    /**
     * More kills than the horde holds clamps to zero, e.g. horde 10 with 12 kills gives 0.
     */
    val activeZombies: Int get() = (totalZombies - killedSoFar).coerceAtLeast(0)
}
