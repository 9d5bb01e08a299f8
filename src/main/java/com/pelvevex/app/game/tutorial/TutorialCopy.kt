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
