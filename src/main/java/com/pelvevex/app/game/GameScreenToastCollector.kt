package com.pelvevex.app.game

import kotlinx.coroutines.flow.FlowCollector

private object GameScreenToastCollector : FlowCollector<GameViewModel.Toast> {
    // Toasts are consumed without any action.
    override suspend fun emit(value: GameViewModel.Toast) {
    }
}
