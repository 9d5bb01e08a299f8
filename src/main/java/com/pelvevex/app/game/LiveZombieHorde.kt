/*
 * Simulates and renders a horde of zombies on a tile grid, where each zombie walks toward the
 * nearest building from setBuildingTargets and then attacks it. Positions are floats in grid
 * units, advanced by update using elapsed milliseconds. Each zombie moves through WALK, ATTACK,
 * DYING and DEAD, and is removed after DEAD has lasted long enough. Attacks queue HitEvent records
 * that the caller collects with drainHits. Deaths release short-lived blood particles. draw
 * converts grid positions to screen points through the caller's mapping and reuses one set of
 * shared Paint objects and one Path.
 */
package com.pelvevex.app.game

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Live AI horde. Each zombie picks the nearest targetable building as its destination,
 * walks toward it, and damages it on contact. Defenders standing nearby raise the chance
 * that an attacking zombie dies.
 *
 * Zombies are drawn as sprites when available, otherwise as vector silhouettes with a red
 * rim and eye glow; deaths leave blood particles and a corpse.
 */
class LiveZombieHorde(private val context: android.content.Context? = null) {

    /** Sprite bitmaps (loaded lazily; fall back to the vector drawing if missing). */
    private var zombieBmp: android.graphics.Bitmap? = null
    private var skeletonBmp: android.graphics.Bitmap? = null
    private var ghostBmp: android.graphics.Bitmap? = null
    /**
     * Returns at once without a context. After zombieBmp is set, later calls do nothing.
     * runCatching turns a decode exception into a null bitmap, and a null bitmap makes draw fall
     * back to the vector figure.
     */
    private fun loadSprites() {
        val ctx = context ?: return
        if (zombieBmp != null) return
        zombieBmp = runCatching {
            android.graphics.BitmapFactory.decodeResource(ctx.resources, com.pelvevex.app.R.drawable.sprite_zombie)
        }.getOrNull()
        skeletonBmp = runCatching {
            android.graphics.BitmapFactory.decodeResource(ctx.resources, com.pelvevex.app.R.drawable.sprite_skeleton)
        }.getOrNull()
        ghostBmp = runCatching {
            android.graphics.BitmapFactory.decodeResource(ctx.resources, com.pelvevex.app.R.drawable.sprite_ghost)
        }.getOrNull()
    }

    /**
     * draw passes variant % 3, so the spawned variant 3 gets the zombie sprite, the same as
     * variant 0.
     */
    private fun spriteFor(variant: Int): android.graphics.Bitmap? = when (variant) {
        0 -> zombieBmp
        1 -> skeletonBmp
        2 -> ghostBmp
        else -> zombieBmp
    }

    /** Something a zombie can walk to and damage. */
    data class TargetableBuilding(val id: Int, val gx: Float, val gy: Float, val isDefender: Boolean)

    /**
     * Transitions run WALK to ATTACK on arrival, WALK or ATTACK to DYING on a random death, DYING
     * to DEAD after 700 ms, and DEAD to removal. ATTACK returns to WALK only through
     * setBuildingTargets.
     */
    enum class State { WALK, ATTACK, DYING, DEAD }

    /**
     * stateTimeMs is set to zero when a zombie enters ATTACK or DYING, but not when it enters
     * DEAD. lastHitMs holds the caller's time value from the last damage tick.
     */
    data class Zombie(
        var gx: Float, var gy: Float,
        var targetGx: Float, var targetGy: Float,
        val phase: Float,
        val speed: Float,
        val variant: Int,
        var state: State = State.WALK,
        var stateTimeMs: Long = 0L,
        var attackTargetId: Int = -1,   // building id currently being chewed (-1 if none)
        var lastHitMs: Long = 0L
    )

    /**
     * Carries the attacker's grid position so the caller can place effects at the hit. damage is
     * always between 3 and 7.
     */
    data class HitEvent(val buildingId: Int, val gx: Float, val gy: Float, val damage: Int)

    /**
     * The colour filter is set only for the length of one sprite draw in drawZombieBitmap and is
     * cleared again afterwards.
     */
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
        isDither = true
    }
    private val redGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 255, 50, 30); maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
    }
    /**
     * Drawing order comes from a sorted copy, so this list keeps spawn order. Dead entries are
     * removed only inside update through its iterator.
     */
    private val zombies: MutableList<Zombie> = mutableListOf()
    private var bloodParticles: MutableList<BloodParticle> = mutableListOf()
    private val rng: Random = Random.Default

    /** Targets the horde hunts. */
    private var buildingTargets: List<TargetableBuilding> = emptyList()
    /** Damage events queued until they are drained by drainHits(). */
    private val pendingHits: MutableList<HitEvent> = mutableListOf()

    private var lastSpawnMs: Long = 0

    // Shared paints — NEVER create Paint inside draw() (causes GC stutter)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 0, 0, 0); maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
    }
    private val silhouettePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 18, 14, 14); style = Paint.Style.FILL
    }
    private val rimGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(180, 255, 60, 40); style = Paint.Style.STROKE
        strokeWidth = 1.6f; maskFilter = BlurMaskFilter(3.5f, BlurMaskFilter.Blur.OUTER)
    }
    private val eyeGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 255, 50, 50); style = Paint.Style.FILL
        maskFilter = BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL)
    }
    private val eyeCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 255, 200, 180); style = Paint.Style.FILL
    }
    private val bloodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 168, 30, 30); style = Paint.Style.FILL
    }
    private val attackHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 255, 80, 60); style = Paint.Style.FILL
        maskFilter = BlurMaskFilter(6f, BlurMaskFilter.Blur.NORMAL)
    }
    /**
     * Shared by the torso code and drawArm. Each shape calls reset and is drawn before the next
     * shape is built.
     */
    private val path = Path()

    /** Wire up which buildings the horde should hunt. Re-targets every zombie to the
     *  nearest one; a zombie whose building is gone stops attacking and walks again. */
    fun setBuildingTargets(targets: List<TargetableBuilding>) {
        buildingTargets = targets
        // Re-target every zombie
        zombies.forEach { z ->
            if (z.state == State.ATTACK && targets.none { it.id == z.attackTargetId }) {
                z.state = State.WALK; z.attackTargetId = -1
            }
            // An attacking zombie whose building still exists stays in ATTACK with its old
            // attackTargetId, but its targetGx and targetGy still move to the nearest building.
            // With an empty list, the targets keep their old values.
            val t = nearestBuilding(z.gx, z.gy)
            if (t != null) {
                z.targetGx = t.gx
                z.targetGy = t.gy
            }
        }
    }

    /**
     * Compares squared distances, which gives the same order as true distances without a square
     * root. On a tie, minByOrNull keeps the first match in list order.
     */
    private fun nearestBuilding(gx: Float, gy: Float): TargetableBuilding? {
        if (buildingTargets.isEmpty()) return null
        return buildingTargets.minByOrNull { t ->
            val dx = t.gx - gx
            val dy = t.gy - gy
            dx * dx + dy * dy
        }
    }

    /** Drain accumulated hit events. */
    fun drainHits(): List<HitEvent> {
        // Copies the list before clearing it, so the caller gets every hit queued since the last
        // drain and later hits cannot change that copy.
        val out = pendingHits.toList()
        pendingHits.clear()
        return out
    }

    /**
     * The target passed in is used only while no building targets are set, because every WALK
     * update replaces it with the nearest building.
     */
    fun spawnWave(count: Int, gridSize: Int, targetGx: Float, targetGy: Float) {
        // Spawn at the edges of the map
        // Spread the wave: some from N, some E, some S, some W for visual variety
        repeat(count) {
            // Example with gridSize 20: edge 1 gives x = 20 and y in [0, 20), which is just
            // outside the east side. North and west use -1 so the spawn point sits one tile
            // outside the grid.
            val edge = rng.nextInt(4)
            val (sx, sy) = when (edge) {
                0 -> (rng.nextFloat() * gridSize) to -1f            // north
                1 -> (gridSize.toFloat()) to (rng.nextFloat() * gridSize) // east
                2 -> (rng.nextFloat() * gridSize) to (gridSize.toFloat()) // south
                else -> -1f to (rng.nextFloat() * gridSize)         // west
            }
            // The target scatter adds up to plus or minus 2 tiles on each axis. variant is drawn
            // from 0 to 3.
            zombies.add(Zombie(
                gx = sx, gy = sy,
                targetGx = targetGx + (rng.nextFloat() - 0.5f) * 4f, // scatter target slightly
                targetGy = targetGy + (rng.nextFloat() - 0.5f) * 4f,
                phase = rng.nextFloat() * Math.PI.toFloat() * 2f,
                speed = 0.18f + rng.nextFloat() * 0.18f, // 0.18 to 0.36 tiles/sec (foot zombies)
                variant = rng.nextInt(4)
            ))
        }
    }

    /**
     * Only zombies and blood particles are cleared. Queued hits and building targets stay.
     */
    fun clear() = zombies.clear().also { bloodParticles.clear() }

    /**
     * Dying and dead zombies are not counted, so this falls as soon as a kill happens, even while
     * the corpse is still drawn.
     */
    fun count() = zombies.count { it.state == State.WALK || it.state == State.ATTACK }

    /** Returns (gx, gy) of zombies that just transitioned to DYING. */
    fun snapshotKills(): Set<Pair<Float, Float>> =
        zombies.filter { it.state == State.DYING && it.stateTimeMs < 50L }
            .map { it.gx to it.gy }
            .toSet()

    /** Positions of zombies that are walking or attacking. */
    fun activeZombiesPositions(): List<Pair<Float, Float>> =
        zombies.filter { it.state == State.WALK || it.state == State.ATTACK }.map { it.gx to it.gy }

    /**
     * hqGx and hqGy are not used.
     */
    fun update(deltaMs: Long, hqGx: Float, hqGy: Float, time: Long) {
        // Converts milliseconds to seconds, since speed and particle velocities are given per
        // second.
        val dt = deltaMs / 1000f
        // An iterator is used so that DEAD zombies can be removed during the loop without a
        // concurrent modification error.
        val iter = zombies.iterator()
        while (iter.hasNext()) {
            val z = iter.next()
            z.stateTimeMs += deltaMs
            when (z.state) {
                State.WALK -> {
                    // Re-evaluate the nearest target every tick
                    val newTarget = nearestBuilding(z.gx, z.gy)
                    // This also sets attackTargetId, so the id used for later hits is the building
                    // that was nearest on the last WALK tick.
                    if (newTarget != null) {
                        z.targetGx = newTarget.gx; z.targetGy = newTarget.gy
                        z.attackTargetId = newTarget.id
                    }
                    val dx = z.targetGx - z.gx
                    val dy = z.targetGy - z.gy
                    val dist = hypot(dx, dy)
                    // Arriving means coming within one tile of the target. The hit timer starts at
                    // now, so the first damage comes only after more than 800 ms.
                    if (dist < 1.0f) {
                        z.state = State.ATTACK
                        z.stateTimeMs = 0
                        z.lastHitMs = time
                    } else {
                        // Moves along the unit direction. Example: speed 0.25 and a 16 ms tick
                        // move the zombie 0.004 tiles. Because this branch runs only when dist is
                        // 1 or more, there is never a divide by zero.
                        z.gx += (dx / dist) * z.speed * dt
                        z.gy += (dy / dist) * z.speed * dt
                    }
                    // Rare random death while walking
                    if (rng.nextFloat() < 0.0006f && z.state == State.WALK) {
                        // This runs only if the zombie did not switch to ATTACK on this tick. The
                        // 0.0006 chance applies per update call, so the death rate depends on how
                        // often update is called.
                        z.state = State.DYING; z.stateTimeMs = 0
                        spawnBloodBurst(z.gx, z.gy)
                    }
                }
                // A zombie stays in ATTACK until it dies or setBuildingTargets drops its building.
                // The distance is not rechecked here.
                State.ATTACK -> {
                    // Damage every ~800ms while attacking a building
                    if (time - z.lastHitMs > 800) {
                        // The timer is reset even when there is no target id. A zombie that
                        // arrived with no buildings set, keeping id -1, stays in ATTACK without
                        // queuing damage.
                        z.lastHitMs = time
                        val targetId = z.attackTargetId
                        if (targetId >= 0) {
                            // nextInt(5) returns 0 to 4, so damage ranges from 3 to 7.
                            val dmg = 3 + rng.nextInt(5) // 3-7 HP per hit
                            pendingHits.add(HitEvent(targetId, z.gx, z.gy, dmg))
                        }
                    }
                    // Defenders may occasionally kill the zombie while it's attacking
                    val defenderNearby = buildingTargets.any {
                        // Any defender within 4 tiles counts, measured as straight-line distance
                        // in grid units.
                        it.isDefender && hypot(it.gx - z.gx, it.gy - z.gy) < 4f
                    }
                    // These are chances per update call, not per second. Example: at 60 calls per
                    // second near a defender, about 0.72 deaths are expected per second of
                    // attacking.
                    val deathChance = if (defenderNearby) 0.012f else 0.005f
                    if (rng.nextFloat() < deathChance) {
                        z.state = State.DYING; z.stateTimeMs = 0
                        spawnBloodBurst(z.gx, z.gy)
                    }
                }
                // Once the zombie is DEAD, stateTimeMs keeps counting from the start of DYING.
                State.DYING -> if (z.stateTimeMs > 700) z.state = State.DEAD
                // Because the timer is not reset at DEAD, the zombie is removed once more than
                // 5000 ms have passed since it began dying, which leaves the corpse visible for
                // about 4.3 s.
                State.DEAD -> if (z.stateTimeMs > 5000) iter.remove() // remove dead zombies after 5s
            }
        }
        // Update blood particles
        val pIt = bloodParticles.iterator()
        // Particles age before they move. One that passes its lifetime is removed without a final
        // move.
        while (pIt.hasNext()) {
            val p = pIt.next()
            p.lifeMs += deltaMs
            // With maxLifeMs at 600 a particle lasts about 0.6 s, whatever its speed.
            if (p.lifeMs > p.maxLifeMs) { pIt.remove(); continue }
            p.x += p.vx * dt
            p.y += p.vy * dt
            // Positive y is downward here, so an upward burst slows and then falls. The velocity
            // changes after the position, so the new value takes effect on the next tick.
            p.vy += 0.4f * dt // gravity
        }
    }

    /**
     * Called both from update and from drawDyingZombie, so the number of particles per death
     * depends on the frame timing during the first 400 ms of DYING.
     */
    private fun spawnBloodBurst(gx: Float, gy: Float) {
        repeat(8) {
            // vx spans -0.6 to 0.6. vy spans -0.84 to 0.36 tiles per second, so most drops start
            // moving upward.
            bloodParticles.add(BloodParticle(
                x = gx, y = gy,
                vx = (rng.nextFloat() - 0.5f) * 1.2f,
                vy = (rng.nextFloat() - 0.7f) * 1.2f,
                lifeMs = 0L
            ))
        }
    }

    /**
     * lifeMs counts up from zero, and the particle is removed once it exceeds maxLifeMs.
     */
    private data class BloodParticle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var lifeMs: Long,
        val maxLifeMs: Long = 600L
    )

    /**
     * Sprites are loaded on the first draw, which needs the context. Each zombie is drawn, then
     * all blood particles on top.
     */
    fun draw(canvas: Canvas, time: Long, zoom: Float, gridToScreen: (Float, Float) -> Pair<Float, Float>) {
        loadSprites()
        // Sort by gx + gy (z-order)
        for (z in zombies.sortedBy { it.gx + it.gy }) {
            // Sorting by gx + gy makes zombies with a larger sum draw later, so they appear over
            // the ones behind them.
            val (sx, sy) = gridToScreen(z.gx, z.gy)
            // Dying and dead zombies always use the vector drawing, so the death tilt and corpse
            // look the same with or without sprites.
            val spr = spriteFor(z.variant % 3)
            // Use the real sprite when we have one AND the unit isn't dying or a corpse
            if (spr != null && z.state != State.DEAD && z.state != State.DYING) {
                drawZombieBitmap(canvas, z, sx, sy, time, zoom, spr)
            } else {
                drawZombie(canvas, z, sx, sy, time, zoom)
            }
        }
        // Blood drops on top
        for (p in bloodParticles) {
            val (sx, sy) = gridToScreen(p.x, p.y)
            // progress runs from 0 to 1 over the particle's life.
            val progress = p.lifeMs.toFloat() / p.maxLifeMs
            // Example: at progress 0.5, alpha is 110, and the coerceIn keeps it within 0 to 220.
            val alpha = ((1f - progress) * 220f).toInt().coerceIn(0, 220)
            bloodPaint.alpha = alpha
            // The radius shrinks from 3 to 1.5 times zoom over the particle's life, and never goes
            // below half a pixel.
            canvas.drawCircle(sx, sy, ((3f - progress * 1.5f) * zoom).coerceAtLeast(0.5f), bloodPaint)
        }
        /**
         * Restores the default alpha, since drawDeadCorpse also uses bloodPaint.
         */
        bloodPaint.alpha = 220
    }

    /**
     * Draws a zombie sprite facing toward its target, with a walk-cycle bob + attack lunge
     * and a red glow behind it.
     */
    private fun drawZombieBitmap(canvas: Canvas, z: Zombie, sx: Float, sy: Float, time: Long, zoom: Float,
                                 bmp: android.graphics.Bitmap) {
        // Every sprite is scaled to 38 × zoom pixels wide, and its height follows the bitmap's
        // aspect ratio.
        val sz = 38f * zoom
        val scale = sz / bmp.width
        val w = bmp.width * scale
        val h = bmp.height * scale
        // Time in seconds times 6 plus a per-zombie phase. The phase keeps the horde from bobbing
        // in step.
        val t = (time / 1000f) * 6f + z.phase
        val bob = if (z.state == State.WALK) sin(t * 2f) * sz * 0.05f else 0f
        // The sprite is mirrored whenever the target lies to the left in grid x.
        val facingLeft = z.targetGx < z.gx
        val (lunge, squash) = if (z.state == State.ATTACK) {
            // The lunge repeats every 1100 ms. It rises over the first 40% and falls back over the
            // rest. Example: at 220 ms s is 0.5, at 440 ms it is 1, and at 770 ms it is 0.5. At
            // full lunge the sprite moves 0.25 sz and stretches 8% taller.
            val p = (z.stateTimeMs % 1100L) / 1100f
            val s = if (p < 0.4f) p / 0.4f else 1f - (p - 0.4f) / 0.6f
            (sz * s * 0.25f) to (1f + s * 0.08f)
        } else (0f to 1f)

        // shadow + red glow
        canvas.drawOval(sx - w*0.32f, sy - w*0.07f, sx + w*0.32f, sy + w*0.10f, shadowPaint)
        // The glow is centred at about 40% of the sprite height above the feet.
        canvas.drawCircle(sx, sy - h*0.40f, w * 0.55f, redGlowPaint)

        // tint the body red so it reads as undead
        spritePaint.colorFilter = android.graphics.LightingColorFilter(
            Color.argb(255, 255, 200, 200), 0)

        // The order of transforms matters. First the canvas moves to the feet plus the lunge and
        // bob. Then the mirror and squash are applied about that point. Then the bitmap is offset
        // so its horizontal centre and a point 92% down its height land on the anchor.
        canvas.save()
        canvas.translate(sx + lunge, sy + bob)
        canvas.scale(if (facingLeft) -1f else 1f, squash)
        canvas.translate(-w / 2f, -h * 0.92f)
        val m = android.graphics.Matrix().apply { postScale(scale, scale) }
        canvas.drawBitmap(bmp, m, spritePaint)
        canvas.restore()

        // Clears the tint so later users of spritePaint draw untinted.
        spritePaint.colorFilter = null
    }

    /**
     * The vector figure is 22 × zoom pixels. The phase uses the same 6-per-second rate and
     * per-zombie offset as the sprite path.
     */
    private fun drawZombie(canvas: Canvas, z: Zombie, sx: Float, sy: Float, time: Long, zoom: Float) {
        // Only WALK gets bob and sway. The other states pass none, so their poses do not oscillate
        // with time.
        val size = 22f * zoom
        val phase = (time / 1000f) * 6f + z.phase
        val bob = if (z.state == State.WALK) sin(phase * 2f) * size * 0.06f else 0f
        val sway = if (z.state == State.WALK) sin(phase * 2f) else 0f

        when (z.state) {
            State.WALK -> drawWalkingZombie(canvas, sx, sy + bob, size, sway, z.variant, phase)
            State.ATTACK -> drawAttackingZombie(canvas, sx, sy, size, z.variant, phase, z.stateTimeMs)
            State.DYING -> drawDyingZombie(canvas, z, sx, sy, size)
            State.DEAD -> drawDeadCorpse(canvas, sx, sy, size)
        }
    }

    /**
     * The oval is 1.4 × size wide and 0.36 × size tall, centred on the point given.
     */
    private fun drawShadow(canvas: Canvas, sx: Float, sy: Float, size: Float) {
        val rw = size * 0.7f
        val rh = size * 0.18f
        canvas.drawOval(sx - rw, sy - rh, sx + rw, sy + rh, shadowPaint)
    }

    private fun drawWalkingZombie(canvas: Canvas, sx: Float, sy: Float, size: Float, sway: Float, variant: Int, t: Float) {
        // The shadow sits 0.55 × size below the anchor, under the feet.
        drawShadow(canvas, sx, sy + size * 0.55f, size)

        // Torso
        val torsoTop = sy - size * 1.0f
        val torsoBot = sy + size * 0.25f
        val torsoW = size * 0.42f
        // The torso is a trapezoid 0.85 times as wide at the top. The top edge sways 1.5 times as
        // far as the bottom.
        path.reset()
        // Uses sin(t), half the frequency of the sway passed in, which runs at sin(2t).
        val swayX = sin(t) * size * 0.04f
        path.moveTo(sx - torsoW + swayX, torsoBot)
        path.lineTo(sx + torsoW + swayX, torsoBot)
        path.lineTo(sx + torsoW * 0.85f + swayX * 1.5f, torsoTop + size * 0.2f)
        path.lineTo(sx - torsoW * 0.85f + swayX * 1.5f, torsoTop + size * 0.2f)
        path.close()
        canvas.drawPath(path, silhouettePaint)
        canvas.drawPath(path, rimGlowPaint)

        // Left arm — reaching forward
        val armSwing = sway * size * 0.35f
        // The arms swing in opposite directions with sway, and the legs swing against the arms.
        canvas.drawArm(sx - torsoW * 0.7f, torsoTop + size * 0.35f,
                       sx - torsoW * 0.7f - armSwing, torsoTop + size * 1.1f,
                       size * 0.13f, size * 0.1f)
        // Right arm
        canvas.drawArm(sx + torsoW * 0.7f, torsoTop + size * 0.35f,
                       sx + torsoW * 0.9f + armSwing, torsoTop + size * 0.95f - size*0.15f,
                       size * 0.13f, size * 0.1f)

        // Legs
        val legSwing = -sway * size * 0.25f
        canvas.drawArm(sx - torsoW * 0.4f, torsoBot, sx - torsoW * 0.4f + legSwing, torsoBot + size * 0.85f,
                       size * 0.16f, size * 0.13f)
        canvas.drawArm(sx + torsoW * 0.4f, torsoBot, sx + torsoW * 0.4f - legSwing, torsoBot + size * 0.85f,
                       size * 0.16f, size * 0.13f)

        // Head
        val headSize = size * 0.25f
        // The head shifts by variant × 1.2 pixels without zoom, which gives variants slightly
        // different silhouettes.
        val headX = sx + variant * 1.2f
        val headY = sy - size * 1.1f
        canvas.drawOval(headX - headSize, headY - headSize * 1.2f,
                        headX + headSize, headY + headSize * 1.0f, silhouettePaint)
        canvas.drawOval(headX - headSize, headY - headSize * 1.2f,
                        headX + headSize, headY + headSize * 1.0f, rimGlowPaint)

        // Glowing red eyes (the only "face")
        val eyeR = size * 0.06f
        // Each eye is a soft glow with a smaller bright core drawn on top. The core is about a
        // third of the glow's radius.
        val eyeY = headY - headSize * 0.15f
        canvas.drawCircle(headX - headSize * 0.35f, eyeY, eyeR * 1.6f, eyeGlowPaint)
        canvas.drawCircle(headX + headSize * 0.35f, eyeY, eyeR * 1.6f, eyeGlowPaint)
        canvas.drawCircle(headX - headSize * 0.35f, eyeY, eyeR * 0.55f, eyeCorePaint)
        canvas.drawCircle(headX + headSize * 0.35f, eyeY, eyeR * 0.55f, eyeCorePaint)
    }

    /**
     * The pose does not depend on t or variant. It is driven by stateTimeMs on the same 1100 ms
     * cycle as the sprite lunge.
     */
    private fun drawAttackingZombie(canvas: Canvas, sx: Float, sy: Float, size: Float, variant: Int, t: Float, stateTimeMs: Long) {
        drawShadow(canvas, sx, sy + size * 0.55f, size * 1.1f)

        // Lunge animation
        val cycle = (stateTimeMs % 1100) / 1100f
        // The lunge rises from 0 to 1 over the first 40% of the cycle and falls back over the
        // remaining 60%.
        val lunge = if (cycle < 0.4f) cycle / 0.4f else 1f - (cycle - 0.4f) / 0.6f
        val forwardOffset = size * lunge * 0.3f

        val torsoTop = sy - size * 0.95f
        val torsoBot = sy + size * 0.3f
        // The torso widens up to 10% at full lunge, and the head and arms shift forward by
        // forwardOffset.
        val torsoW = size * 0.45f * (1f + lunge * 0.1f)

        // Red highlight (attacking glow)
        canvas.drawCircle(sx, sy + size * 0.5f, size * 0.9f, attackHighlightPaint)

        path.reset()
        path.moveTo(sx - torsoW, torsoBot)
        path.lineTo(sx + torsoW, torsoBot)
        path.lineTo(sx + torsoW * 0.8f + forwardOffset, torsoTop + size * 0.2f)
        path.lineTo(sx - torsoW * 0.8f + forwardOffset, torsoTop + size * 0.2f)
        path.close()
        canvas.drawPath(path, silhouettePaint)
        canvas.drawPath(path, rimGlowPaint)

        // Outstretched arms (reaching)
        val armReach = size * lunge * 0.5f
        canvas.drawArm(sx - torsoW * 0.6f + forwardOffset, torsoTop + size * 0.3f,
                       sx - torsoW * 0.3f + forwardOffset + armReach, torsoTop + size * 0.05f - armReach * 0.5f,
                       size * 0.13f, size * 0.1f)
        canvas.drawArm(sx + torsoW * 0.6f + forwardOffset, torsoTop + size * 0.3f,
                       sx + torsoW * 0.3f + forwardOffset + armReach, torsoTop - size * 0.05f - armReach * 0.5f,
                       size * 0.13f, size * 0.1f)

        // Legs
        canvas.drawArm(sx - torsoW * 0.3f, torsoBot, sx - torsoW * 0.6f, torsoBot + size * 0.85f, size * 0.16f, size * 0.13f)
        canvas.drawArm(sx + torsoW * 0.3f, torsoBot, sx + torsoW * 0.6f, torsoBot + size * 0.85f, size * 0.16f, size * 0.13f)

        // Head
        val headSize = size * 0.27f * (1f - lunge * 0.05f)
        val headXC = sx + forwardOffset
        val headYC = sy - size * 1.05f - lunge * size * 0.1f
        canvas.drawOval(headXC - headSize, headYC - headSize * 1.2f,
                        headXC + headSize, headYC + headSize * 1.0f, silhouettePaint)
        canvas.drawOval(headXC - headSize, headYC - headSize * 1.2f,
                        headXC + headSize, headYC + headSize * 1.0f, rimGlowPaint)

        // Big glowing eyes when attacking
        val eyeScale = 1f + lunge * 0.6f
        // Eye radii grow up to 1.6 times at full lunge. The alpha is restored to 255 at the end,
        // so drawWalkingZombie sees the same paint.
        eyeGlowPaint.alpha = (255 * eyeScale).toInt().coerceIn(0, 255)
        canvas.drawCircle(headXC - headSize * 0.35f, headYC - headSize * 0.15f, size * 0.07f * eyeScale * 1.7f, eyeGlowPaint)
        canvas.drawCircle(headXC + headSize * 0.35f, headYC - headSize * 0.15f, size * 0.07f * eyeScale * 1.7f, eyeGlowPaint)
        canvas.drawCircle(headXC - headSize * 0.35f, headYC - headSize * 0.15f, size * 0.07f * eyeScale * 0.6f, eyeCorePaint)
        canvas.drawCircle(headXC + headSize * 0.35f, headYC - headSize * 0.15f, size * 0.07f * eyeScale * 0.6f, eyeCorePaint)
        eyeGlowPaint.alpha = 255
    }

    /**
     * The body is drawn as a single oval that tilts and fades over the 700 ms DYING state.
     */
    private fun drawDyingZombie(canvas: Canvas, z: Zombie, sx: Float, sy: Float, size: Float) {
        // Example: at 350 ms progress is 0.5, giving a 30° tilt and an alpha of 178.
        val progress = (z.stateTimeMs / 700f)
        // Alpha falls to 40% of full by the end of DYING.
        val alpha = (255 * (1f - progress * 0.6f)).toInt().coerceIn(0, 255)
        val rotation = progress * 60f
        // Translating to (sx, sy), rotating, then translating back rotates the oval about the
        // zombie's anchor rather than the canvas origin.
        canvas.save()
        canvas.translate(sx, sy)
        canvas.rotate(rotation)
        canvas.translate(-sx, -sy)

        // The alphas of these shared paints are changed for this draw only and put back to their
        // starting values before restore.
        silhouettePaint.alpha = alpha
        rimGlowPaint.alpha = (alpha * 0.7f).toInt()
        canvas.drawOval(sx - size * 0.45f, sy - size * 0.5f - progress * size * 0.4f,
                        sx + size * 0.45f, sy + size * 0.4f, silhouettePaint)
        silhouettePaint.alpha = 255
        rimGlowPaint.alpha = 180
        canvas.restore()

        // Spawn blood drops periodically
        if (z.stateTimeMs % 80 < 20 && z.stateTimeMs < 400) {
            // Fires only when a frame lands in the first 20 ms of each 80 ms window during the
            // first 400 ms, so how many bursts appear depends on the frame timing.
            spawnBloodBurst(z.gx, z.gy)
        }
    }

    /**
     * A faint blood pool, then a darker flat body on top. Both alphas are put back afterwards.
     */
    private fun drawDeadCorpse(canvas: Canvas, sx: Float, sy: Float, size: Float) {
        // A partial alpha lets the ground show through the pool.
        bloodPaint.alpha = 110
        canvas.drawOval(sx - size * 0.7f, sy - size * 0.15f, sx + size * 0.7f, sy + size * 0.18f, bloodPaint)
        bloodPaint.alpha = 220
        silhouettePaint.alpha = 200
        canvas.drawOval(sx - size * 0.4f, sy - size * 0.12f, sx + size * 0.4f, sy + size * 0.12f, silhouettePaint)
        silhouettePaint.alpha = 255
    }

    /** Draw a thick filled quad from (ax,ay)-(bx,by) with widths thickA and thickB */
    private fun Canvas.drawArm(ax: Float, ay: Float, bx: Float, by: Float, thickA: Float, thickB: Float) {
        // Perpendicular direction
        val dx = bx - ax; val dy = by - ay
        // The length is clamped to avoid dividing by zero when both ends meet.
        val len = hypot(dx, dy).coerceAtLeast(0.001f)
        // (nx, ny) is the unit normal to the segment. Example: a straight-down segment, with dx 0
        // and dy 10, gives (-1, 0), so the edges are offset left and right.
        val nx = -dy / len; val ny = dx / len
        // This reuses the shared path, so any shape built in path must already be drawn before
        // this is called.
        path.reset()
        path.moveTo(ax + nx * thickA, ay + ny * thickA)
        path.lineTo(bx + nx * thickB, by + ny * thickB)
        path.lineTo(bx - nx * thickB, by - ny * thickB)
        path.lineTo(ax - nx * thickA, ay - ny * thickA)
        path.close()
        drawPath(path, silhouettePaint)
        drawPath(path, rimGlowPaint)
    }
}
