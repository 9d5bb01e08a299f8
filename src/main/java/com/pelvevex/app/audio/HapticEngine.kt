/*
 * Plays four fixed vibration patterns on the default vibrator. Each call checks the enabled flag
 * and whether the hardware is present before vibrating.
 */
package com.pelvevex.app.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * The vibrations that go with AudioController's sounds. Silent when disabled or when the device
 * has no vibrator; vibration failures are swallowed.
 */
class HapticEngine(context: Context) {

    /**
     * On API 31 and later the vibrator comes from VibratorManager; older versions use the older
     * service. The value is null when the device provides neither.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Volatile, so a change made by setEnabled on one thread is seen by the threads that trigger
     * vibrations.
     */
    @Volatile private var enabled = true

    fun setEnabled(on: Boolean) {
        enabled = on
    }

    fun tick() = vibrate(VibrationEffect.createOneShot(12, 80))

    fun hqHit() = vibrate(VibrationEffect.createOneShot(45, 230))

    /**
     * Timings are in milliseconds, paired with amplitudes. Here that is no wait, 30 ms at 200, 20
     * ms off, then 60 ms at full strength. A repeat index of -1 plays the pattern once.
     */
    fun wallBreak() = vibrate(VibrationEffect.createWaveform(longArrayOf(0, 30, 20, 60), intArrayOf(0, 200, 0, 255), -1))

    fun defeat() = vibrate(VibrationEffect.createWaveform(longArrayOf(0, 35, 25, 35, 25, 80), intArrayOf(0, 220, 0, 220, 0, 255), -1))

    private fun vibrate(effect: VibrationEffect) {
        val v = vibrator ?: return
        // hasVibrator is checked on every call, not just once at construction.
        if (!enabled || !v.hasVibrator()) return
        runCatching { v.vibrate(effect) }
    }
}
