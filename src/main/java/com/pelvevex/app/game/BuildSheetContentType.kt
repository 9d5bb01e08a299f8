package com.pelvevex.app.game

import com.pelvevex.app.api.model.BuildingType

private class BuildSheetContentType(
    private val contentType: (BuildingType) -> Any?,
    private val items: List<BuildingType>,
) : (Int) -> Any? {
    /**
     * Index must be inside items; the type is derived per item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
