package com.pelvevex.app.game

import com.pelvevex.app.api.model.Night

private class NightsSheetContentType(
    private val contentType: (Night) -> Any?,
    private val items: List<Night>,
) : (Int) -> Any? {
    /**
     * Index must be inside items; the type is derived per item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
