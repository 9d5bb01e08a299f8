/*
 * A custom View that redraws every frame by posting an invalidation at the end of onDraw.
 * setBuildings precomputes the draw order, the occupied cells and the horde targets, so the frame
 * loop only reads them. onSizeChanged sets the zoom and offsets used by every grid-to-screen and
 * screen-to-grid conversion. Each frame draws the ground, the placement preview, decor, buildings
 * and citizens. At night it also advances the horde and the combat effects and fires the turrets.
 * All of these share one frame delta clamped to 64 ms.
 */
package com.pelvevex.app.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.pelvevex.app.api.model.Building
import com.pelvevex.app.api.model.BuildingType
import com.pelvevex.app.sprites.BuildingSprites
import kotlin.math.hypot
import kotlin.math.min

/**
 * Isometric board of the city: grid, decor, buildings and citizens, the horde and combat effects
 * while the night is on, and the footprint of the type being placed under the hovered cell.
 * A touch reports its cell through onHoverCellChanged; lifting it reports a tap on that cell while
 * placing, otherwise on the building standing there.
 */
class GameView(context: Context) : View(context) {

    /**
     * The callbacks default to doing nothing, so the view works before the owner sets them.
     */
    var onCellTap: (IsometricRenderer.Cell) -> Unit = {}
    var onBuildingTap: (Building) -> Unit = {}
    var onHoverCellChanged: (IsometricRenderer.Cell?) -> Unit = {}

    private val gridSize = IsometricRenderer.DEFAULT_GRID_SIZE
    private var buildings: List<Building> = emptyList()
    // Kept with buildings, not per frame: the draw order, back to front, and the cells they cover
    // (packed as DecorRenderer reads them).
    private var drawOrder: List<Building> = emptyList()
    /**
     * Each cell is packed as x in the high 32 bits and y in the low 32 bits, so cell (3, 5)
     * becomes (3 shl 32) or 5.
     */
    private var occupied: Set<Long> = emptySet()
    private var placingType: BuildingType? = null
    private var hoverCell: IsometricRenderer.Cell? = null
    private var nightActive = false

    // Board placement, fitted to the view in onSizeChanged.
    internal var zoom = 1f
        private set
    internal var offsetX = 0f
        private set
    internal var offsetY = 0f
        private set

    private val decor = DecorRenderer(context)
    private val citizens = AmbientCitizens(context)
    private val horde = LiveZombieHorde(context)
    private val combat = CombatEffects()

    private val cellPath = Path()
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private var lastFrameMs = 0L
    /**
     * The time of the last turret volley; it limits shots to one volley per SHOT_INTERVAL_MS.
     */
    private var lastShotMs = 0L

    fun setBuildings(list: List<Building>) {
        // An equal list skips the rebuild, the new horde targets and the redraw.
        if (list == buildings) return
        buildings = list
        // The depth key is pos_x plus pos_y, so a building at (2, 3) is drawn after, and over, one
        // at (1, 1).
        drawOrder = list.sortedBy { it.pos_x + it.pos_y }
        occupied = HashSet<Long>().apply {
            for (b in list) for (dx in 0 until b.grid_w) for (dy in 0 until b.grid_h) {
                add(((b.pos_x + dx).toLong() shl 32) or (b.pos_y + dy).toLong())
            }
        }
        // Zombies aim at each footprint's centre, so a 2×2 building at (4, 6) is targeted at (5,
        // 7).
        horde.setBuildingTargets(list.map {
            LiveZombieHorde.TargetableBuilding(
                it.id, it.pos_x + it.grid_w / 2f, it.pos_y + it.grid_h / 2f, it.category == "defense",
            )
        })
        invalidate()
    }

    fun setPlacingType(type: BuildingType?) {
        if (type == placingType) return
        placingType = type
        invalidate()
    }

    fun setHoverCell(cell: IsometricRenderer.Cell?) {
        if (cell == hoverCell) return
        hoverCell = cell
        invalidate()
    }

    fun setNightActive(active: Boolean) {
        // Repeating the same state does nothing, so a wave is spawned only on the switch to night.
        if (active == nightActive) return
        nightActive = active
        if (active) {
            // The horde comes in from the edges towards the HQ.
            val hq = buildings.firstOrNull { it.code == "hq" }
            // Without an HQ the wave heads for the centre of the grid.
            val hx = hq?.let { it.pos_x + it.grid_w / 2f } ?: gridSize / 2f
            val hy = hq?.let { it.pos_y + it.grid_h / 2f } ?: gridSize / 2f
            horde.spawnWave(HORDE_SIZE, gridSize, hx, hy)
        } else {
            // When night ends, zombies and effects are cleared together.
            horde.clear()
            combat.clear()
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The whole diamond fits the view with a small margin; cell (0, 0) is its top vertex.
        zoom = min(w / (gridSize * IsometricRenderer.TILE_W), h / (gridSize * IsometricRenderer.TILE_H)) * 0.95f
        offsetX = w / 2f
        // The board is centred vertically, which leaves equal space above and below it.
        offsetY = (h - gridSize * IsometricRenderer.TILE_H * zoom) / 2f
    }

    private fun toScreen(gx: Float, gy: Float): Pair<Float, Float> {
        val p = IsometricRenderer.gridToScreen(gx, gy, offsetX, offsetY, zoom)
        return p.x to p.y
    }

    /**
     * This is rebuilt on each call but is only used while a type is being placed.
     */
    private fun footprints(): List<IsometricRenderer.Footprint> =
        buildings.map { IsometricRenderer.Footprint(it.pos_x, it.pos_y, it.grid_w, it.grid_h) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        // The first frame assumes 16 ms. Later gaps are clamped to 0..64 ms, so a stall does not
        // jump animations ahead.
        val delta = if (lastFrameMs == 0L) 16L else (now - lastFrameMs).coerceIn(0L, 64L)
        lastFrameMs = now
        val tint = if (nightActive) NIGHT_TINT else Color.WHITE

        // The view's holder doesn't clip it: the board, its decor and the horde stay inside its bounds.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawColor(BACKGROUND)
        val stroke = 1f * zoom
        for (gx in 0 until gridSize) for (gy in 0 until gridSize) {
            // A checkerboard: cells where gx plus gy is even use GROUND_A.
            val fill = if ((gx + gy) % 2 == 0) GROUND_A else GROUND_B
            IsometricRenderer.drawCell(canvas, gx, gy, offsetX, offsetY, zoom, fill, GRID_LINE, stroke, cellPath, cellPaint)
        }

        // Footprint of the type being placed, green where it fits, red where it doesn't.
        val type = placingType
        val hover = hoverCell
        if (type != null && hover != null) {
            // The spot is blocked if the footprint leaves the grid on any side or overlaps a
            // building.
            val blocked = hover.x < 0 || hover.y < 0 ||
                hover.x + type.grid_w > gridSize || hover.y + type.grid_h > gridSize ||
                IsometricRenderer.collides(hover.x, hover.y, type.grid_w, type.grid_h, footprints())
            val fill = if (blocked) BLOCKED_FILL else FREE_FILL
            val line = if (blocked) BLOCKED_LINE else FREE_LINE
            for (dx in 0 until type.grid_w) for (dy in 0 until type.grid_h) {
                IsometricRenderer.drawCell(canvas, hover.x + dx, hover.y + dy, offsetX, offsetY, zoom, fill, line, 2f * zoom, cellPath, cellPaint)
            }
        }

        // Decor is seeded by the first building's city_id, or 0 with no buildings. It receives the
        // occupied cells every frame.
        decor.ensureGenerated(gridSize, occupied, seed = (buildings.firstOrNull()?.city_id ?: 0).toLong())
        decor.draw(canvas, zoom, tint, ::toScreen)

        // Back to front, each building centred on its footprint.
        for (b in drawOrder) {
            val (cx, cy) = toScreen(b.pos_x + b.grid_w / 2f, b.pos_y + b.grid_h / 2f)
            // The sprite is scaled by the longer side of the footprint and drawn 0.32 of its size
            // above the centre.
            val size = IsometricRenderer.TILE_W * zoom * maxOf(b.grid_w, b.grid_h)
            // The health fraction is null when hp_max is 0 or less, which avoids a division by
            // zero.
            val hp = if (b.hp_max > 0) b.hp.toFloat() / b.hp_max else null
            BuildingSprites.draw(canvas, b.code, cx, cy - size * 0.32f, size, b.level, hp, b.isConstructing, now, spritePaint)
        }

        citizens.ensurePopulation(CITIZENS, gridSize)
        citizens.update(delta, gridSize)
        citizens.draw(canvas, now, zoom, tint, ::toScreen)

        if (nightActive) {
            horde.update(delta, 0f, 0f, now)
            // Kills and hits reported by the horde are converted to screen points and turned into
            // explosions and impacts.
            for ((kx, ky) in horde.snapshotKills()) {
                val (sx, sy) = toScreen(kx, ky)
                combat.explodeKill(sx, sy)
            }
            for (hit in horde.drainHits()) {
                val (sx, sy) = toScreen(hit.gx, hit.gy)
                combat.impactAt(sx, sy)
            }
            // Turrets fire at the nearest zombie in range.
            if (now - lastShotMs > SHOT_INTERVAL_MS) {
                lastShotMs = now
                val zombies = horde.activeZombiesPositions()
                for (t in buildings) {
                    if (t.code != "mg_turret" || t.isConstructing) continue
                    // Turrets aim from the centre of their origin cell, not from the centre of the
                    // footprint.
                    val tx = t.pos_x + 0.5f
                    val ty = t.pos_y + 0.5f
                    // The nearest zombie is picked first and only then checked against the range,
                    // so a zombie 4.5 cells away draws no shot.
                    val z = zombies.minByOrNull { hypot(it.first - tx, it.second - ty) } ?: continue
                    if (hypot(z.first - tx, z.second - ty) > TURRET_RANGE) continue
                    val (bx, by) = toScreen(tx, ty)
                    val (zx, zy) = toScreen(z.first, z.second)
                    // The muzzle starts one tile height above the turret cell.
                    combat.fireMuzzleAt(bx, by - IsometricRenderer.TILE_H * zoom, zx, zy)
                }
            }
            combat.update(delta)
            // Effects are drawn after the horde, so they appear on top of it.
            horde.draw(canvas, now, zoom, ::toScreen)
            combat.draw(canvas, zoom)
        }

        // Posting the next frame here keeps the animation running while the view is shown.
        postInvalidateOnAnimation()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val cell = IsometricRenderer.screenToGrid(event.x, event.y, offsetX, offsetY, zoom)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Off-grid cells become null. hoverCell changes only through setHoverCell, so the
                // owner must pass the cell back, or the same cell is reported again on every move.
                val inside = cell.takeIf { it.isInside(gridSize) }
                if (inside != hoverCell) onHoverCellChanged(inside)
            }
            MotionEvent.ACTION_UP -> {
                // Lifting the finger outside the grid is consumed with no callback.
                if (!cell.isInside(gridSize)) return true
                if (placingType != null) {
                    onCellTap(cell)
                } else {
                    // The first building whose footprint contains the cell receives the tap.
                    buildings.firstOrNull {
                        cell.x in it.pos_x until it.pos_x + it.grid_w && cell.y in it.pos_y until it.pos_y + it.grid_h
                    }?.let(onBuildingTap)
                }
            }
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true
    }

    private companion object {
        const val HORDE_SIZE = 24
        const val CITIZENS = 8
        const val TURRET_RANGE = 4f
        const val SHOT_INTERVAL_MS = 600L
        val BACKGROUND = Color.rgb(14, 14, 16)
        val GROUND_A = Color.rgb(42, 38, 36)
        val GROUND_B = Color.rgb(36, 33, 31)
        val GRID_LINE = Color.argb(90, 69, 60, 56)
        val FREE_FILL = Color.argb(110, 107, 191, 58)
        val FREE_LINE = Color.rgb(107, 191, 58)
        val BLOCKED_FILL = Color.argb(110, 168, 30, 30)
        val BLOCKED_LINE = Color.rgb(168, 30, 30)
        val NIGHT_TINT = Color.rgb(140, 140, 185)
    }
}
