package com.pelvevex.app.game.effects

import android.os.SystemClock
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class FloatingNumbersController {
    data class Emission(val text: String, val color: Color, val x: Float, val y: Float, val id: Long)
    private val _events = MutableSharedFlow<Emission>(extraBufferCapacity = 16)
    val events = _events.asSharedFlow()
    fun show(text: String, color: Color, x: Float, y: Float) {
        /**
         * Never suspends. With no collector the emission is dropped, and once 16 are buffered for
         * a slow collector, later ones are lost.
         */
        _events.tryEmit(Emission(text, color, x, y, SystemClock.elapsedRealtimeNanos()))
    }
}
