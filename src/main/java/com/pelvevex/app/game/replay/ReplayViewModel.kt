package com.pelvevex.app.game.replay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvevex.app.api.NightService
import com.pelvevex.app.api.model.NightReplay
import com.pelvevex.app.api.model.Result
import com.pelvevex.app.api.repository.NightRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drives the night-replay viewer. Loads a [NightReplay], parses the
 * `horde` and `replay` JSON arrays into typed collections, and plays
 * them back at [baseTickIntervalMs] per game tick scaled by
 * [ReplayUiState.speedMultiplier].
 *
 * Within each tick the `tickProgress` field moves through sub-frames so callers
 * can animate between ticks.
 *
 * Audio cues fire for the events scheduled on each tick as `currentTick` reaches it.
 */
class ReplayViewModel(
    private val repository: NightRepository,
    private val onAudioCue: (ReplayEvent) -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow(ReplayUiState())
    val state: StateFlow<ReplayUiState> = _state.asStateFlow()

    private var playbackJob: Job? = null
    private var loadJob: Job? = null

    /** Wall-time mapping: one game tick = 200 ms at 1× speed. */
    private val baseTickIntervalMs = 200L

    /** Highest tick whose audio cues have already fired. */
    private var lastCuedTick = -1

    /** Fetch a replay, reset playback state and start playback. */
    fun load(nightId: Int) {
        // Stops playback and any pending load of a previous replay before its state is replaced.
        playbackJob?.cancel()
        loadJob?.cancel()
        _state.value = ReplayUiState(isLoading = true)
        lastCuedTick = -1
        loadJob = viewModelScope.launch {
            when (val r = repository.loadReplay(nightId)) {
                is Result.Success -> {
                    val parsed = parseReplay(r.data)
                    _state.value = ReplayUiState(
                        isLoading = false,
                        night = r.data,
                        horde = parsed.first,
                        events = parsed.second,
                        currentTick = 0,
                        maxTicks = 60,
                        isPlaying = false,
                    )
                    // Short pause before auto-play. Playback only starts if the state still holds
                    // a replay when the pause ends.
                    delay(800L)
                    if (_state.value.night != null) play()
                }
                is Result.Error -> _state.update { it.copy(isLoading = false, error = r.message) }
                is Result.Loading -> {}
            }
        }
    }

    fun togglePlay() {
        if (_state.value.isPlaying) pause() else play()
    }

    fun play() {
        if (_state.value.night == null) return
        if (_state.value.isPlaying) return
        // Playing from the end rewinds to tick 0. Resetting lastCuedTick lets every cue fire
        // again.
        if (_state.value.currentTick >= _state.value.maxTicks) {
            _state.update { it.copy(currentTick = 0) }
            lastCuedTick = -1
        }
        _state.update { it.copy(isPlaying = true) }
        // The loop cues each tick as it ends, so the tick playback starts on is cued here.
        cueEventsForTick(_state.value.currentTick)
        playbackJob = viewModelScope.launch { playLoop() }
    }

    fun pause() {
        playbackJob?.cancel()
        playbackJob = null
        // Progress goes back to 0 so a paused view never sits between two ticks.
        _state.update { it.copy(isPlaying = false, tickProgress = 0f) }
    }

    fun restart() {
        // Pausing first cancels the running loop and clears isPlaying, so play() is not skipped by
        // its guard.
        pause()
        _state.update { it.copy(currentTick = 0) }
        lastCuedTick = -1
        play()
    }

    fun seek(tick: Int) {
        pause()
        val clamped = tick.coerceIn(0, _state.value.maxTicks)
        // Cues at or before the sought tick are treated as already fired. The first cue after a
        // seek is for clamped + 1.
        lastCuedTick = clamped
        _state.update { it.copy(currentTick = clamped) }
    }

    fun setSpeed(multiplier: Float) {
        // The 0.25× to 8× range keeps the tick length between 800 ms and 25 ms.
        val coerced = multiplier.coerceIn(0.25f, 8f)
        _state.update { it.copy(speedMultiplier = coerced) }
    }

    // ── Playback loop ─────────────────────────────────────────────────────────

    /**
     * Each game tick lasts [baseTickIntervalMs] / speedMultiplier ms of
     * wall time (at least 20 ms). Within a tick, progress is sliced into 8
     * sub-frames of at least 10 ms each.
     */
    private suspend fun playLoop() = coroutineScope {
        while (isActive) {
            val current = _state.value
            if (!current.isPlaying) return@coroutineScope
            // Example: at 1×, tickMs = 200 and delayMs = 25. At 8×, tickMs = 25 but delayMs is
            // raised to 10, so a tick really lasts 80 ms. At 0.25×, tickMs = 800 and delayMs =
            // 100.
            val tickMs = (baseTickIntervalMs / current.speedMultiplier).toLong().coerceAtLeast(20L)
            val subFrames = 8
            val delayMs = (tickMs / subFrames).coerceAtLeast(10L)
            for (frame in 1..subFrames) {
                delay(delayMs)
                val p = frame.toFloat() / subFrames
                _state.update { it.copy(tickProgress = p) }
                // Stops mid-tick when isPlaying is cleared, even if the job is still active.
                if (!_state.value.isPlaying) return@coroutineScope
            }
            // Tick complete — fire any events scheduled for the next tick.
            val nextTick = _state.value.currentTick + 1
            // Cues fire before currentTick advances, so listeners see them as the new tick begins.
            cueEventsForTick(nextTick)
            _state.update { it.copy(currentTick = nextTick, tickProgress = 0f) }
            // Clearing isPlaying at the end lets a later play() take the rewind path.
            if (nextTick >= _state.value.maxTicks) {
                _state.update { it.copy(isPlaying = false) }
                return@coroutineScope
            }
        }
    }

    private fun cueEventsForTick(tick: Int) {
        // Each tick's cues fire at most once until lastCuedTick is reset.
        if (tick <= lastCuedTick) return
        for (event in _state.value.events) {
            if (event.tick == tick) onAudioCue(event)
        }
        lastCuedTick = tick
    }

    // ── JSON parsing ──────────────────────────────────────────────────────────

    private fun parseReplay(night: NightReplay): Pair<LinkedHashMap<String, Int>, List<ReplayEvent>> {
        // Horde roster: each entry has a `type`; `count` is optional.
        val horde = linkedMapOf<String, Int>()
        night.horde?.let { arr ->
            try {
                // A horde value that is not an array, or an element that is not an object, throws.
                // The loop then stops, and entries already read are kept.
                for (el in arr.jsonArray) {
                    val obj = el.jsonObject
                    // Entries with no type are skipped. An entry with no count still adds its
                    // type, with 0. Repeated types are summed, and the map keeps first-seen order.
                    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: continue
                    val count = obj["count"]?.jsonPrimitive?.intOrNull ?: 0
                    horde[type] = (horde[type] ?: 0) + count
                }
            } catch (_: Exception) { /* malformed payload — keep what was parsed so far */ }
        }

        // Replay log: each entry has `t` (tick), `e` (event type), plus
        // event-specific fields (`z`, `b`, etc).
        val events = mutableListOf<ReplayEvent>()
        night.replay?.let { arr ->
            try {
                for (el in arr.jsonArray) {
                    val obj = el.jsonObject
                    // Entries without a tick or an event type are dropped. Unrecognised types are
                    // kept as Unknown.
                    val tick = obj["t"]?.jsonPrimitive?.intOrNull ?: continue
                    val type = obj["e"]?.jsonPrimitive?.contentOrNull ?: continue
                    val ev = when (type) {
                        "kill" -> ReplayEvent.Kill(
                            tick = tick,
                            zombieId = obj["z"]?.jsonPrimitive?.intOrNull ?: -1,
                            zombieType = obj["type"]?.jsonPrimitive?.contentOrNull ?: "shambler",
                        )
                        "wall_break" -> ReplayEvent.WallBreak(
                            tick = tick,
                            buildingId = obj["b"]?.jsonPrimitive?.intOrNull ?: -1,
                        )
                        "hq_hit" -> ReplayEvent.HqHit(
                            tick = tick,
                            damage = obj["dmg"]?.jsonPrimitive?.intOrNull ?: 0,
                            hpRemaining = obj["hp"]?.jsonPrimitive?.intOrNull ?: 0,
                        )
                        else -> ReplayEvent.Unknown(tick, type)
                    }
                    events.add(ev)
                }
            } catch (_: Exception) { /* malformed payload — keep what was parsed so far */ }
        }
        // sortBy is stable, so events sharing a tick keep their log order.
        events.sortBy { it.tick }
        return horde to events
    }

    class Factory(
        private val service: NightService,
        private val onAudioCue: (ReplayEvent) -> Unit = {},
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only ReplayViewModel or its supertypes can be created. Any other class throws.
            if (modelClass.isAssignableFrom(ReplayViewModel::class.java)) {
                return ReplayViewModel(NightRepository(service), onAudioCue) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
        }
    }
}
