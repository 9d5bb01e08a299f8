/*
 * Turns each TutorialStep into the strings its step card shows and into the registry key of the
 * element it points at. tutorialCopy builds a shared progress label from the step's index and
 * total, then picks title, body and button text by step and, for multi-action steps, by phase.
 * tutorialTargetOf branches on the same phases and returns a TutorialTargets key, or null.
 */
package com.pelvevex.app.game.tutorial

// ---------------------------------------------------------------------------
// Copy bundle — strings the UI shows for a step.
// ---------------------------------------------------------------------------

data class TutorialCopy(
    val stepLabel: String,
    val title: String,
    val body: String,
    val buttonLabel: String,
    val gated: Boolean = true,
    val isModal: Boolean = false,
)

/** The copy of [step]: what to do now, in the app's French. */
fun tutorialCopy(step: TutorialStep): TutorialCopy {
    /**
     * For example, UpgradeSawmill gives "ETAPE 4/7"; Done would give "ETAPE 0/7", but its branch
     * ignores the label.
     */
    val label = "ETAPE ${step.index}/${step.total}"
    /**
     * The when has no else, so adding a TutorialStep subtype fails to compile until it gets copy
     * here.
     */
    return when (step) {
        // Only Welcome and Victory set gated to false and isModal to true; every other step keeps
        // the defaults. In the phase checks, only PlaceOnGrid gets the grid text, and
        // OpenBuildMenu and PickCard share the menu text.
        TutorialStep.Welcome -> TutorialCopy(label, "Bienvenue, commandant", "Bâtis ta nécropole et tiens jusqu'à l'aube.", "COMMENCER", gated = false, isModal = true)
        is TutorialStep.BuildSawmill -> TutorialCopy(label, "Construis une scierie", if (step.phase == TutorialPhase.PlaceOnGrid) "Touche une case libre du terrain." else "Ouvre le menu de construction et choisis la scierie.", "SUIVANT")
        TutorialStep.WaitProduction -> TutorialCopy(label, "Production", "La scierie produit du bois à chaque tick.", "SUIVANT")
        is TutorialStep.UpgradeSawmill -> TutorialCopy(label, "Améliore la scierie", if (step.phase == TutorialPhase.TapUpgrade) "Touche le bouton d'amélioration." else "Touche ta scierie sur le terrain.", "SUIVANT")
        is TutorialStep.BuildWall -> TutorialCopy(label, "Construis un mur", if (step.phase == TutorialPhase.PlaceOnGrid) "Touche une case libre du terrain." else "Ouvre le menu de construction et choisis le mur.", "SUIVANT")
        TutorialStep.WaitNight -> TutorialCopy(label, "La nuit approche", "Quand le compte à rebours arrive à zéro, la horde attaque.", "SUIVANT")
        TutorialStep.Victory -> TutorialCopy(label, "Prêt pour la nuit", "Ta cité est lancée. Survis, nuit après nuit.", "TERMINER", gated = false, isModal = true)
        // Done gets empty strings, including the label.
        TutorialStep.Done -> TutorialCopy("", "", "", "")
    }
}

/** The element [step] points at, from [TutorialTargets]; null for a step shown in the middle. */
fun tutorialTargetOf(step: TutorialStep): String? = when (step) {
    is TutorialStep.BuildSawmill -> if (step.phase == TutorialPhase.PlaceOnGrid) TutorialTargets.GAME_CANVAS else TutorialTargets.BUILD_BUTTON
    // Unlike tutorialCopy, this when has an else branch, so Welcome, Victory, Done and any new
    // subtype fall through to null without a compile error.
    TutorialStep.WaitProduction -> TutorialTargets.RESOURCE_STRIP
    is TutorialStep.UpgradeSawmill -> if (step.phase == TutorialPhase.TapUpgrade) TutorialTargets.UPGRADE_BUTTON else TutorialTargets.GAME_CANVAS
    is TutorialStep.BuildWall -> if (step.phase == TutorialPhase.PlaceOnGrid) TutorialTargets.GAME_CANVAS else TutorialTargets.BUILD_BUTTON
    TutorialStep.WaitNight -> TutorialTargets.NIGHT_TIMER
    else -> null
}
