package com.pelvevex.app.ui.theme

import androidx.compose.ui.graphics.Color

object PelvevexColors {
    // Sangre & brasas
    val BloodRed = NecroBlood
    val BloodRedDark = NecroBloodDark
    val BloodRedGlow = NecroBloodGlow
    /**
     * Alpha 0x33 is 51/255, about 20% opacity.
     */
    val BloodRedSoft = Color(0x33A81E1E)

    // Asfalto y base
    val Asphalt = NecroBlack
    val AsphaltDeep = NecroBlackDeep
    val Carbon = NecroCarbon
    val Concrete = NecroAsh
    val Steel = NecroSteel

    // Acentos
    val FireOrange = NecroOrange
    val ElectricCyan = NecroCyan
    val NeonYellow = NecroYellow
    /**
     * Shares NecroSuccess with Success, so both change together.
     */
    val ToxicGreen = NecroSuccess

    // Cenizas y huesos
    val Bone = NecroBone
    val Dust = NecroDust

    // Tierra y tumba
    val Grave = NecroGrave
    val Tomb = NecroTomb
    val Rust = NecroRust

    // Estados semánticos
    val Success = NecroSuccess
    val Danger = NecroDanger
    /**
     * Same token as FireOrange.
     */
    val Warning = NecroOrange

    // Scrim/overlay
    val ScrimDark = NecroScrim
    /**
     * Alpha 0x66 is 102/255, a 40% black overlay.
     */
    val ScrimLight = Color(0x66000000)
}
