package com.pelvevex.app.game.replay

/**
 * Maps a list index to the key of the event at that index; the index must be within items.
 */
class ReplayEventTimelineKey(private val key: (ReplayEvent) -> Any, private val items: List<ReplayEvent>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
