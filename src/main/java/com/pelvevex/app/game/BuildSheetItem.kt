package com.pelvevex.app.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvevex.app.api.model.BuildingType

/**
 * Draws row number index; the click lambda captures that row's type, so onPick gets the tapped
 * building.
 */
private class BuildSheetItem(
    private val items: List<BuildingType>,
    private val hqLevel: Int,
    private val onPick: (BuildingType) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        BuildingTypeRow(type = item, hqLevel = hqLevel, onClick = { onPick(item) })
    }
}
