package com.pelvevex.app.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvevex.app.api.model.Night

private class NightsSheetItem(
    private val items: List<Night>,
    private val onOpen: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the night's id is passed to onOpen, not the whole Night.
        NightRow(night = item, onClick = { onOpen(item.id) })
    }
}
