package com.pelvevex.app.game

import com.pelvevex.app.api.model.Night

private class NightsSheetKey(
    private val key: (Night) -> Any,
    private val items: List<Night>,
) : (Int) -> Any {
    /**
     * Index must be inside items; keys come from the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
