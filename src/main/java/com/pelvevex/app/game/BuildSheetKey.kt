package com.pelvevex.app.game

import com.pelvevex.app.api.model.BuildingType

private class BuildSheetKey(
    private val key: (BuildingType) -> Any,
    private val items: List<BuildingType>,
) : (Int) -> Any {
    /**
     * Index must be inside items; keys come from the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
