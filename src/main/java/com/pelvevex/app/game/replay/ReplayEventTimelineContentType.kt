package com.pelvevex.app.game.replay

/**
 * Same index lookup as the key mapper, but the result may be null.
 */
class ReplayEventTimelineContentType(
    private val contentType: (ReplayEvent) -> Any?,
    private val items: List<ReplayEvent>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
