package com.pelvevex.app.game.tutorial

// ---------------------------------------------------------------------------
// Tutorial steps in order; [index] is the step's position out of [total].
// ---------------------------------------------------------------------------

sealed interface TutorialStep {
    /**
     * Done uses 0, outside 1..total, so it counts as no step; Welcome through Victory run 1 to 7.
     */
    val index: Int
    val total: Int get() = TOTAL_STEPS

    /** Tutorial finished. */
    data object Done : TutorialStep { override val index = 0 }

    /** Step 1 — welcome. */
    data object Welcome : TutorialStep { override val index = 1 }

    /** Step 2 — open the build menu, pick the sawmill, drop it on the grid. One sub-phase per action. */
    data class BuildSawmill(val phase: TutorialPhase = TutorialPhase.OpenBuildMenu) : TutorialStep {
        /**
         * Stays 2 for every phase, so sub-phases share one step position.
         */
        override val index = 2
    }

    /** Step 3 — wait for production. */
    data object WaitProduction : TutorialStep { override val index = 3 }

    /** Step 4 — select the sawmill, then tap the Upgrade button. */
    data class UpgradeSawmill(val phase: TutorialPhase = TutorialPhase.SelectBuilding) : TutorialStep {
        override val index = 4
    }

    /** Step 5 — build a wall, using the same build-menu phases as [BuildSawmill]. */
    data class BuildWall(val phase: TutorialPhase = TutorialPhase.OpenBuildMenu) : TutorialStep {
        override val index = 5
    }

    /** Step 6 — wait for night. */
    data object WaitNight : TutorialStep { override val index = 6 }

    /** Step 7 — victory. */
    data object Victory : TutorialStep { override val index = 7 }

    companion object {
        /**
         * Must equal the highest step index; a new step without raising this gives an index above
         * total.
         */
        const val TOTAL_STEPS = 7
    }
}
