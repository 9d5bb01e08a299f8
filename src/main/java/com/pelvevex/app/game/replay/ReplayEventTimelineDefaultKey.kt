package com.pelvevex.app.game.replay

/**
 * Ignores its argument and always returns null.
 */
object ReplayEventTimelineDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
