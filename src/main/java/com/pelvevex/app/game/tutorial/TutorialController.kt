package com.pelvevex.app.game.tutorial

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.pelvevex.app.game.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Контроллер контекстного онбординга.
 *
 * Следит за состоянием игры ([GameViewModel.UiState]) и продвигает шаги, когда игрок
 * сам выполнил действие. При [skip] или [complete] флаг завершения сохраняется в DataStore,
 * и онбординг больше не появится при следующем запуске.
 *
 * Важно: контроллер ничего не мутирует в ViewModel — он только читает `uiState` и решает,
 * переходить ли на следующий шаг. Для пауз (production tick, ночь) используются фиксированные
 * задержки.
 */
class TutorialController(
    private val ds: DataStore<Preferences>,
) {
    private val _state = MutableStateFlow<TutorialStep>(TutorialStep.Welcome)
    val state: StateFlow<TutorialStep> = _state.asStateFlow()

    /** true после того, как DataStore проверен один раз при старте. */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /** true — онбординг не завершён, следует показывать оверлей. */
    val isActive: Boolean get() = _state.value !is TutorialStep.Done

    /** Текущий шаг (для UI + анимации). */
    fun currentStep(): TutorialStep = _state.value

    /** Однократный старт — читает DataStore, ставит Welcome либо Done. */
    suspend fun start(scope: CoroutineScope, gameViewModel: GameViewModel) {
        // A missing key counts as not completed. first() reads one snapshot and does not keep
        // watching the file.
        val completed = ds.data.map { it[KEY_COMPLETED] ?: false }.first()
        if (completed) {
            _state.value = TutorialStep.Done
        } else {
            _state.value = TutorialStep.Welcome
            startObserving(scope, gameViewModel)
        }
        // Set only after the step is decided. If the read throws, ready stays false.
        _ready.value = true
    }

    /** Перейти к следующему шагу вручную (например, после закрытия попапа). */
    fun nextStep() {
        // Done maps to itself, so extra calls after the end change nothing.
        _state.value = nextOf(_state.value)
    }

    /** Установить фазу текущего шага (для продвижения между фазами внутри одного TutorialStep). */
    fun setPhase(phase: TutorialPhase) {
        _state.update { step ->
            when (step) {
                is TutorialStep.BuildSawmill -> step.copy(phase = phase)
                is TutorialStep.UpgradeSawmill -> step.copy(phase = phase)
                is TutorialStep.BuildWall -> step.copy(phase = phase)
                else -> step
            }
        }
    }

    /** Пропустить онбординг и сохранить флаг завершения. */
    suspend fun skip() {
        // The flag is persisted before the state changes. If edit throws, the step and watcher
        // stay as they were.
        ds.edit { it[KEY_COMPLETED] = true }
        _state.value = TutorialStep.Done
        watchJob?.cancel()
    }

    /** Внутреннее завершение флоу. */
    suspend fun complete() {
        ds.edit { it[KEY_COMPLETED] = true }
        _state.value = TutorialStep.Done
        watchJob?.cancel()
    }

    // ── Наблюдение за uiState ───────────────────────────────────────────────────

    private var watchJob: Job? = null

    private fun startObserving(
        scope: CoroutineScope,
        vm: GameViewModel,
    ) {
        // Cancelling the earlier job keeps repeated start calls from running two collectors at
        // once.
        watchJob?.cancel()
        watchJob = scope.launch {
            // The step is read on each uiState emission only. A step change alone triggers no
            // check; it waits for the next distinct uiState value.
            vm.uiState.collect { s ->
                when (val step = _state.value) {
                    is TutorialStep.Welcome -> Unit // ждём клик вручную (contextual "Далее")
                    is TutorialStep.BuildSawmill -> {
                        // Шаг 2: ждём окончания постройки sawmill на поле.
                        // Определяет: стройка завершена (!isConstructing + code=sawmill) ИЛИ
                        //              в placing mode.
                        handleBuildPhase(step, s, targetCode = "sawmill", onBuildingDetected = {
                            _state.value = TutorialStep.WaitProduction
                            // Через WAIT_PRODUCTION_MS — переход на следующий шаг,
                            // если шаг за это время не сменился.
                            scope.launch {
                                // This coroutine is launched in the outer scope, not under
                                // watchJob, so cancelling watchJob does not stop it. The step
                                // check below keeps a skip or manual step made during the pause
                                // from being overwritten.
                                delay(WAIT_PRODUCTION_MS)
                                if (_state.value is TutorialStep.WaitProduction) {
                                    _state.value = TutorialStep.UpgradeSawmill()
                                }
                            }
                        })
                    }
                    is TutorialStep.WaitProduction -> Unit // ждём перехода через WAIT_PRODUCTION_MS
                    is TutorialStep.UpgradeSawmill -> {
                        handleUpgradePhase(step, s)
                    }
                    is TutorialStep.BuildWall -> {
                        handleBuildPhase(step, s, targetCode = "wall", onBuildingDetected = {
                            _state.value = TutorialStep.WaitNight
                            scope.launch {
                                delay(WAIT_NIGHT_MS)
                                if (_state.value is TutorialStep.WaitNight) {
                                    _state.value = TutorialStep.Victory
                                }
                            }
                        })
                    }
                    is TutorialStep.WaitNight -> Unit
                    is TutorialStep.Victory -> Unit
                    is TutorialStep.Done -> Unit
                }
            }
        }
    }

    /**
     * Логика фаз для шагов "Построй sawmill/wall".
     * Если в buildings появилось здание с code==targetCode и !isConstructing → стройка завершена.
     * Если placingType.code == targetCode → игрок в placing mode.
     */
    private fun handleBuildPhase(
        step: TutorialStep,
        ui: GameViewModel.UiState,
        targetCode: String,
        onBuildingDetected: () -> Unit,
    ) {
        // 1. Проверяем завершённое здание
        val finished = ui.buildings.any { it.code == targetCode && !it.isConstructing }
        // A finished building is checked before placing mode, so one that already stands finished
        // advances the step on the first emission.
        if (finished) {
            onBuildingDetected()
            return
        }

        // 2. В placing mode с нужным типом здания → переключаем фазу на PlaceOnGrid
        ui.placingType?.let { pt ->
            if (pt.code == targetCode) {
                // setPhase changes only BuildSawmill, UpgradeSawmill and BuildWall; other steps
                // are left as they are.
                setPhase(TutorialPhase.PlaceOnGrid)
            }
        }
    }

    /**
     * Логика фаз для UpgradeSawmill: SelectBuilding → TapUpgrade → собственно Upgrade.
     */
    private fun handleUpgradePhase(
        step: TutorialStep.UpgradeSawmill,
        ui: GameViewModel.UiState,
    ) {
        when (step.phase) {
            // При инициализации — ждём selectedBuilding
            TutorialPhase.SelectBuilding -> {
                // With no building selected, the code is null and the phase stays SelectBuilding.
                if (ui.selectedBuilding?.code == "sawmill") {
                    setPhase(TutorialPhase.TapUpgrade)
                }
            }
            // Собственно Upgrade определяется тем, что игрок нажал "Апгрейд"
            // (isUpgrading=true) либо sawmill уже строится или повысил уровень.
            TutorialPhase.TapUpgrade -> {
                // An in-progress upgrade is enough. Otherwise only the first sawmill in the list
                // is checked, and it counts if it is constructing or at level 2 or above.
                if (ui.isUpgrading) {
                    // isUpgrading == true → апгрейд идёт
                    _state.value = TutorialStep.BuildWall()
                } else {
                    // Проверим: здание есть в списке и level повысился?
                    ui.buildings.firstOrNull { it.code == "sawmill" }?.let { sawmill ->
                        if (sawmill.isConstructing || sawmill.level >= 2) {
                            _state.value = TutorialStep.BuildWall()
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    // ── Вспомогательные ─────────────────────────────────────────────────────────

    private fun nextOf(step: TutorialStep): TutorialStep = when (step) {
        is TutorialStep.Welcome -> TutorialStep.BuildSawmill()
        is TutorialStep.BuildSawmill -> TutorialStep.WaitProduction
        is TutorialStep.WaitProduction -> TutorialStep.UpgradeSawmill()
        is TutorialStep.UpgradeSawmill -> TutorialStep.BuildWall()
        is TutorialStep.BuildWall -> TutorialStep.WaitNight
        is TutorialStep.WaitNight -> TutorialStep.Victory
        is TutorialStep.Victory -> TutorialStep.Done
        is TutorialStep.Done -> TutorialStep.Done
    }

    companion object {
        /** Сколько ждём production tick (фиксированная пауза). */
        private const val WAIT_PRODUCTION_MS: Long = 5_000

        /** Сколько ждём ночную атаку (фиксированная пауза). */
        private const val WAIT_NIGHT_MS: Long = 4_000

        /**
         * Renaming this key makes finished players see the onboarding again, because the old flag
         * is no longer read.
         */
        internal val KEY_COMPLETED = booleanPreferencesKey("necro_tutorial_completed")

        /**
         * DataStore онбординга в отдельном файле "necro_tutorial".
         */
        val Context.tutorialDataStore: DataStore<Preferences> by preferencesDataStore("necro_tutorial")
    }
}
