package com.pelvevex.app.game.tutorial

// ---------------------------------------------------------------------------
// Sub-phases of the tutorial steps that need several actions (open sheet /
// pick card / place on grid, or select building / tap upgrade).
// ---------------------------------------------------------------------------

enum class TutorialPhase { OpenBuildMenu, PickCard, PlaceOnGrid, SelectBuilding, TapUpgrade }
