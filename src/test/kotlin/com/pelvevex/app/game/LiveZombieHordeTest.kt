/*
 * Drives a LiveZombieHorde by hand in 500 ms steps and checks that zombies stop hitting a building
 * once it leaves the target list.
 */
package com.pelvevex.app.game

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The night's horde, as GameView drives it: a zombie whose building is gone moves on. */
@RunWith(RobolectricTestRunner::class)
class LiveZombieHordeTest {
    private val horde = LiveZombieHorde()
    private var time = 0L

    /**
     * Two updates per second: run(40) makes 80 updates and moves time by 40 000 ms.
     */
    private fun run(seconds: Int) = repeat(seconds * 2) { time += 500; horde.update(500, 0f, 0f, time) }

    @Test
    fun zombiesStopHittingABuildingThatIsGone() {
        horde.setBuildingTargets(listOf(LiveZombieHorde.TargetableBuilding(1, 2f, 2f, false)))
        horde.spawnWave(20, 4, 2f, 2f)
        run(40)
        assertTrue(horde.drainHits().any { it.buildingId == 1 })
        horde.setBuildingTargets(listOf(LiveZombieHorde.TargetableBuilding(2, 12f, 12f, false)))
        run(2)
        assertTrue(horde.drainHits().none { it.buildingId == 1 })
    }
}
