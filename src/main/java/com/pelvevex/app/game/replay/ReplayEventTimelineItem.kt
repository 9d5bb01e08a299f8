package com.pelvevex.app.game.replay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ReplayEventTimelineItem(
    private val items: List<ReplayEvent>,
    private val state: ReplayUiState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val event = items[index]
        // Every row is drawn; only isVisible says whether the current tick has reached it,
        // inclusive.
        val isVisible = event.tick <= state.currentTick
        EventRow(event, isVisible)
    }
}
