/*
 * Drives the city game screen by loading the player's city state from the repository and turning
 * it into one immutable UiState exposed as a StateFlow, plus one-shot toasts and visual, haptic
 * and shake effects on SharedFlows. Between onResume and onPause two loops run: a poll that
 * refreshes every 20 s and a 500 ms ticker. The ticker recomputes the countdown to the next night
 * against a server-corrected clock. Each refresh goes through applyState, which compares
 * night_number with the previous value to fire victory or defeat effects and audio, stores the new
 * data, then ticks at once. The place and upgrade actions call the repository and refresh on
 * success.
 */
package com.pelvevex.app.game

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevex.app.api.model.Building
import com.pelvevex.app.api.model.BuildingType
import com.pelvevex.app.api.model.City
import com.pelvevex.app.api.model.CityState
import com.pelvevex.app.api.model.Night
import com.pelvevex.app.api.model.Result
import com.pelvevex.app.api.model.User
import com.pelvevex.app.api.repository.GameRepository
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.game.effects.CelebrationStats
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * État du gameplay : état du joueur rafraîchi par poll + tick countdown local.
 *
 * Émet des **flows** typés pour les UI events ambiants (toast, shake demandé,
 * floating numbers, particles). Les écouteurs (écrans) reçoivent et déclenchent
 * leurs animations correspondantes.
 */
class GameViewModel(
    private val repository: GameRepository,
    private val audio: AudioController? = AudioController.getOrNull(),
) : ViewModel() {

    // ──── UI state ───────────────────────────────────────────────────────────

    data class UiState(
        val isLoading: Boolean = true,
        val errorMessage: String? = null,
        val user: User? = null,
        val city: City? = null,
        val hqLevel: Int = 1,
        val buildings: List<Building> = emptyList(),
        val buildingTypes: List<BuildingType> = emptyList(),
        val recentNights: List<Night> = emptyList(),
        val nightSeconds: Int = 15 * 60,
        val tickSeconds: Int = 300,
        // countdown
        val nightCountdownLabel: String = "--:--",
        val nightCountdownSec: Int = 0,
        val timerProgress: Float = 0f,
        val nightUrgency: NightUrgency = NightUrgency.SAFE,
        // drag
        val placingType: BuildingType? = null,
        val hoverCell: IsometricRenderer.Cell? = null,
        // selection
        val selectedBuilding: Building? = null,
        val isUpgrading: Boolean = false,
    )

    /**
     * Picked in formatCountdown from the remaining seconds: ACTIVE at 0 or below, IMMINENT up to
     * 60, SOON up to 300, SAFE above.
     */
    enum class NightUrgency { SAFE, SOON, IMMINENT, ACTIVE }

    /**
     * Every change goes through update with copy, so fields not named in a given update keep their
     * current values.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // ──── Events fire-and-forget ─────────────────────────────────────────────

    data class Toast(val message: String, val isError: Boolean = false)

    /** Effets ambiants émis ponctuellement. Les écrans abonnés les rendent. */
    sealed interface Effect {
        // Position comes unchanged from the caller of emitFloatingNumber, in pixels.
        data class FloatingNumber(val text: String, val color: Color, val xPx: Float, val yPx: Float) : Effect
        data class ParticleBurst(val count: Int = 18) : Effect
        data class Haptic(val type: HapticType) : Effect
        data class Shake(val intensity: ShakeIntensity) : Effect
        /** Stats pour l'overlay de célébration de victoire. */
        data class Celebrate(val stats: CelebrationStats) : Effect
        /** Demande de fermeture de l'overlay de célébration. */
        object DismissCelebration : Effect
    }

    enum class HapticType { TICK, SUCCESS, WARNING, FAILURE, HEAVY, BOOM }
    enum class ShakeIntensity { LIGHT, MEDIUM, HEAVY, BOOM }

    /**
     * With replay 0, a toast sent while no screen collects is not kept. The buffer lets tryEmit
     * return without suspending while there is room, and results of tryEmit are not checked.
     */
    private val _toasts = MutableSharedFlow<Toast>(extraBufferCapacity = 8)
    val toasts: SharedFlow<Toast> = _toasts.asSharedFlow()

    /**
     * A single applyState or tick can emit two or three effects in a row, which this buffer
     * absorbs while collectors catch up.
     */
    private val _effects = MutableSharedFlow<Effect>(extraBufferCapacity = 32)
    val effects: SharedFlow<Effect> = _effects.asSharedFlow()

    /** True quand la nuit est imminente (≤ 60 s) ou active. */
    val alertActive: StateFlow<Boolean> = run {
        // Derived flag kept in its own StateFlow. The collector runs for the ViewModel's whole
        // life, not only while resumed.
        val flow = kotlinx.coroutines.flow.MutableStateFlow(false)
        viewModelScope.launch {
            // Any uiState emission rewrites the flag, but a StateFlow does not re-notify when the
            // value is unchanged. For example, SOON to IMMINENT flips it to true, and IMMINENT to
            // ACTIVE does not re-notify.
            uiState.collect { state ->
                flow.value = state.nightUrgency == NightUrgency.IMMINENT ||
                             state.nightUrgency == NightUrgency.ACTIVE
            }
        }
        flow.asStateFlow()
    }

    // ──── Lifecycle ──────────────────────────────────────────────────────────

    private var pollJob: Job? = null
    /**
     * Only one poll job and one tick job are referenced at a time. onPause and onCleared cancel
     * them.
     */
    private var tickJob: Job? = null
    /**
     * Guards onResume and onPause so repeated calls do not start or cancel the loops twice.
     */
    private var isResumed: Boolean = false
    /**
     * Server clock minus device clock, in milliseconds, added in tick. For example, a server at
     * 1_000_500 and a device at 1_000_000 give +500.
     */
    private var serverDeltaMs: Long = 0L

    /** Dernier `night_number` connu — détecte les changements de nuit pour l'audio. */
    private var lastObservedNightNumber: Int = -1

    /** Démarre les boucles poll + tick. Idempotent. */
    fun onResume() {
        if (isResumed) return
        isResumed = true
        // Extra refresh when nothing has loaded yet or the last load left no user. The poll loop
        // started below also refreshes right away.
        if (_uiState.value.isLoading || _uiState.value.user == null) {
            viewModelScope.launch { refresh() }
        }
        startPolling()
        startTicker()
        // Audio calls are skipped when no controller was obtained.
        audio?.startAmbient()
    }

    /** Annule les jobs de poll et de tick. */
    fun onPause() {
        if (!isResumed) return
        isResumed = false
        // Nulling the references lets the next onResume launch fresh loops.
        pollJob?.cancel(); pollJob = null
        tickJob?.cancel(); tickJob = null
    }

    private fun startPolling() {
        // Cancel first so a second call never leaves two loops running.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // Refresh comes before the delay, so the first poll is immediate. Because refresh
            // suspends, each cycle lasts 20 s plus the request time.
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun startTicker() {
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            while (isActive) {
                tick()
                delay(TICK_INTERVAL_MS)
            }
        }
    }

    // ──── Refresh ────────────────────────────────────────────────────────────

    suspend fun refresh() {
        // On Error the previous data stays on screen; only loading ends and the message is set. A
        // Loading result changes nothing.
        when (val r = repository.getCityState()) {
            is Result.Success -> applyState(r.data)
            is Result.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = r.message) }
            is Result.Loading -> Unit
        }
    }

    private fun applyState(s: CityState) {
        val srvNow = s.city.server_time_ts
        // The offset is recomputed only when the server sends a positive timestamp; otherwise the
        // last known offset is kept.
        if (srvNow > 0) serverDeltaMs = srvNow - System.currentTimeMillis()

        // Détection des transitions `night_number` (réception d'un nouveau rapport
        // de nuit). Déclenche célébration en cas de victoire, effet en cas de défaite.
        val previousNightNumber = _uiState.value.city?.night_number ?: -1
        // previousNightNumber is read before the state update below. It is -1 until a city has
        // loaded, so the first load never fires effects.
        val newNightNumber = s.city.night_number
        // Only an increase counts, for example 4 to 5. An equal or lower number fires nothing.
        if (previousNightNumber >= 0 && newNightNumber > previousNightNumber) {
            // Une nouvelle nuit vient d'être liquidée. On regarde le dernier rapport.
            val lastNight = s.recent_nights.firstOrNull()
            if (lastNight != null) {
                when (lastNight.result) {
                    "victory", "partial" -> {
                        // Sum of the four resource losses, shown as a single figure.
                        val resourcesLost = lastNight.resources_lost_wood +
                            lastNight.resources_lost_metal + lastNight.resources_lost_stone +
                            lastNight.resources_lost_food
                        _effects.tryEmit(
                            Effect.Celebrate(
                                CelebrationStats(
                                    lastNight.zombies_killed,
                                    lastNight.xp_gained,
                                    resourcesLost,
                                    (lastNight.horde_size - lastNight.zombies_killed).coerceAtLeast(0),
                                )
                            ),
                        )
                        _effects.tryEmit(Effect.Haptic(HapticType.SUCCESS))
                        audio?.victory()
                    }
                    "defeat", "total_defeat" -> {
                        _effects.tryEmit(Effect.Shake(ShakeIntensity.HEAVY))
                        _effects.tryEmit(Effect.Haptic(HapticType.FAILURE))
                        audio?.defeat()
                    }
                }
            }
        }

        // Changement de night_number : reset du cycle d'alertes audio + retour à
        // l'ambiance de jour. Ignoré à la 1re init (lastObservedNightNumber = -1).
        if (lastObservedNightNumber >= 0 && newNightNumber > lastObservedNightNumber) {
            audio?.resetNightWarning()
            audio?.switchToDay()
        }
        lastObservedNightNumber = newNightNumber

        // Drag, hover and countdown fields are kept. The selection is looked up again by id in the
        // new list, so it picks up fresh data, or becomes null if the building is gone.
        _uiState.update { cur ->
            cur.copy(
                isLoading = false,
                errorMessage = null,
                user = s.user,
                city = s.city,
                hqLevel = s.hq_level,
                buildings = s.buildings,
                buildingTypes = s.building_types,
                recentNights = s.recent_nights,
                nightSeconds = s.config.night_seconds,
                tickSeconds = s.config.tick_seconds,
                selectedBuilding = cur.selectedBuilding?.let { sel ->
                    s.buildings.firstOrNull { it.id == sel.id }
                },
            )
        }
        // Runs after the update so the countdown uses the new next_night_at_ts and offset without
        // waiting up to 500 ms.
        tick()  // met à jour le label immédiatement
    }

    // ──── Ticker (countdown) ─────────────────────────────────────────────────

    private fun tick() {
        val s = _uiState.value
        val city = s.city ?: return
        // Without a city or a positive next-night timestamp, the countdown fields keep their last
        // values and audio is not notified.
        if (city.next_night_at_ts <= 0L) return

        // Temps restant calculé sur l'horloge serveur estimée (client + delta).
        // Cap à 0 : la transition visuelle se fait à l'échéance, le poll suivant
        // rafraîchit l'état.
        val nowMs = System.currentTimeMillis() + serverDeltaMs
        val remainingMs = city.next_night_at_ts - nowMs
        // Integer division truncates, so 999 ms left already reads 0 and counts as ACTIVE. Past
        // deadlines are clamped to 0.
        val remainingSec = (remainingMs / 1000L).coerceAtLeast(0L).toInt()
        // Clamped to at least 1 so the progress division never divides by zero.
        val total = s.nightSeconds.coerceAtLeast(1)
        val elapsed = (total - remainingSec).coerceAtLeast(0)
        // Progress measures elapsed time over nightSeconds. For example, 600 s left with
        // nightSeconds 900 gives elapsed 300 and progress 0.333; more than 900 s left gives 0.
        val progress = (elapsed.toFloat() / total).coerceIn(0f, 1f)

        val (label, urgency) = formatCountdown(remainingSec)
        val previousUrgency = s.nightUrgency
        // Effects fire only on the tick where the urgency changes. Entering SAFE or SOON is
        // silent.
        if (previousUrgency != urgency) {
            when (urgency) {
                // Entering IMMINENT from ACTIVE, for example when a new deadline arrives, emits
                // nothing.
                NightUrgency.IMMINENT -> if (previousUrgency == NightUrgency.SAFE || previousUrgency == NightUrgency.SOON) {
                    _effects.tryEmit(Effect.Haptic(HapticType.WARNING))
                    _effects.tryEmit(Effect.Shake(ShakeIntensity.LIGHT))
                }
                NightUrgency.ACTIVE -> {
                    _effects.tryEmit(Effect.Shake(ShakeIntensity.BOOM))
                    _effects.tryEmit(Effect.Haptic(HapticType.BOOM))
                }
                else -> Unit
            }
        }

        _uiState.update {
            it.copy(
                nightCountdownLabel = label,
                nightCountdownSec = remainingSec,
                timerProgress = progress,
                nightUrgency = urgency,
            )
        }
        // Cycle d'alertes audio basé sur le temps avant la prochaine nuit
        audio?.onNightCountdown(remainingSec)
    }

    private fun formatCountdown(remainingSec: Int): Pair<String, NightUrgency> {
        // At zero the label is "X" instead of a time.
        if (remainingSec <= 0) return "X" to NightUrgency.ACTIVE
        val mm = remainingSec / 60
        val ss = remainingSec % 60
        // Minutes are not wrapped into hours: 125 gives "02:05" and 3600 gives "60:00".
        val label = "%02d:%02d".format(mm, ss)
        val urgency = when {
            remainingSec <= 60 -> NightUrgency.IMMINENT
            remainingSec <= 300 -> NightUrgency.SOON
            else -> NightUrgency.SAFE
        }
        return label to urgency
    }

    // ──── Placement (drag & drop) ────────────────────────────────────────────

    fun startPlacement(type: BuildingType) {
        // Placement and selection exclude each other; selectBuilding clears placingType in turn.
        _uiState.update { it.copy(placingType = type, selectedBuilding = null) }
    }

    fun cancelPlacement() {
        _uiState.update { it.copy(placingType = null) }
    }

    fun setHoverCell(cell: IsometricRenderer.Cell?) {
        // The early return skips rewriting state when the cell is equal to the current hover cell.
        if (_uiState.value.hoverCell == cell) return
        _uiState.update { it.copy(hoverCell = cell) }
    }

    fun selectBuilding(b: Building?) {
        _uiState.update { it.copy(selectedBuilding = b, placingType = null) }
    }

    // ──── Actions ────────────────────────────────────────────────────────────

    fun placeBuilding(typeCode: String, x: Int, y: Int) {
        // On success placement mode ends and a refresh loads the new building. On error
        // placingType stays set, so the user can drop on another cell.
        viewModelScope.launch {
            when (val r = repository.placeBuilding(typeCode, x, y)) {
                is Result.Success -> {
                    _toasts.tryEmit(Toast("Construction lancee."))
                    _effects.tryEmit(Effect.Haptic(HapticType.SUCCESS))
                    _uiState.update { it.copy(placingType = null) }
                    refresh()
                }
                is Result.Error -> {
                    _toasts.tryEmit(Toast(r.message, isError = true))
                    _effects.tryEmit(Effect.Haptic(HapticType.FAILURE))
                }
                is Result.Loading -> Unit
            }
        }
    }

    fun upgradeBuilding(buildingId: Int) {
        // The flag blocks a second upgrade while one is in flight. Every result branch below sets
        // it back to false.
        if (_uiState.value.isUpgrading) return
        _uiState.update { it.copy(isUpgrading = true) }
        viewModelScope.launch {
            when (val r = repository.upgradeBuilding(buildingId)) {
                is Result.Success -> {
                    _toasts.tryEmit(Toast("Upgrade en cours."))
                    _effects.tryEmit(Effect.Haptic(HapticType.SUCCESS))
                    // Success also clears the selection before the refresh reloads the buildings.
                    _uiState.update { it.copy(selectedBuilding = null, isUpgrading = false) }
                    refresh()
                }
                is Result.Error -> {
                    _toasts.tryEmit(Toast(r.message, isError = true))
                    _effects.tryEmit(Effect.Haptic(HapticType.FAILURE))
                    _uiState.update { it.copy(isUpgrading = false) }
                }
                is Result.Loading -> _uiState.update { it.copy(isUpgrading = false) }
            }
        }
    }

    // ──── Effets à la volée (déclenchés par les écrans) ─────────────────────

    /** Déclenche un shake global d'intensité donnée. */
    fun emitShake(intensity: ShakeIntensity) {
        // These emit helpers send straight to the effects flow, with the same buffering as the
        // effects emitted internally.
        _effects.tryEmit(Effect.Shake(intensity))
    }

    fun emitFloatingNumber(text: String, color: Color, xPx: Float, yPx: Float) {
        _effects.tryEmit(Effect.FloatingNumber(text, color, xPx, yPx))
    }

    fun emitHaptic(type: HapticType) {
        _effects.tryEmit(Effect.Haptic(type))
    }

    /**
     * Default count matches the default of ParticleBurst.
     */
    fun emitParticleBurst(count: Int = 18) {
        _effects.tryEmit(Effect.ParticleBurst(count))
    }

    /** Affiche l'overlay de célébration de victoire avec les stats fournies. */
    fun showCelebration(stats: CelebrationStats) {
        _effects.tryEmit(Effect.Celebrate(stats))
    }

    /** Demande la fermeture de l'overlay de célébration. */
    fun dismissCelebration() {
        _effects.tryEmit(Effect.DismissCelebration)
    }

    private companion object {
        /** Intervalle de poll réseau (20 s). */
        const val POLL_INTERVAL_MS = 20_000L
        /** Intervalle du tick UI (500 ms). */
        const val TICK_INTERVAL_MS = 500L
    }

    /**
     * viewModelScope is cancelled on clear as well, which also stops the alertActive collector.
     */
    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
        tickJob?.cancel()
    }
}
