package com.pelvevex.app.ui.theme

import androidx.compose.ui.graphics.Color

object PelvevexColors {
    // Sangre & brasas
    val BloodRed = necroBlood
    val BloodRedDark = necroBloodDark
    val BloodRedGlow = necroBloodGlow
    /**
     * Alpha 0x33 is 51/255, about 20% opacity.
     */
    val BloodRedSoft = Color(0x33A81E1E)

    // Asfalto y base
    val Asphalt = necroBlack
    val AsphaltDeep = necroBlackDeep
    val Carbon = necroCarbon
    val Concrete = necroAsh
    val Steel = necroSteel

    // Acentos
    val FireOrange = necroOrange
    val ElectricCyan = necroCyan
    val NeonYellow = necroYellow
    /**
     * Shares necroSuccess with Success, so both change together.
     */
    val ToxicGreen = necroSuccess

    // Cenizas y huesos
    val Bone = necroBone
    val Dust = necroDust

    // Tierra y tumba
    val Grave = necroGrave
    val Tomb = necroTomb
    val Rust = necroRust

    // Estados semánticos
    val Success = necroSuccess
    val Danger = necroDanger
    /**
     * Same token as FireOrange.
     */
    val Warning = necroOrange

    // Scrim/overlay
    val ScrimDark = necroScrim
    /**
     * Alpha 0x66 is 102/255, a 40% black overlay.
     */
    val ScrimLight = Color(0x66000000)
}
