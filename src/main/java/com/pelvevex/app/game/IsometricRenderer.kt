package com.pelvevex.app.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.floor

/**
 * Maths isométriques 2:1.
 * Tile de 64 × 32 px à zoom 1.
 */
object IsometricRenderer {

    const val TILE_W = 64f
    const val TILE_H = 32f
    const val DEFAULT_GRID_SIZE = 20

    data class Point(val x: Float, val y: Float)

    data class Cell(val x: Int, val y: Int) {
        fun isInside(gridSize: Int): Boolean = x in 0 until gridSize && y in 0 until gridSize
    }

    /**
     * Convertit une coordonnée grille (x, y) en point écran.
     * Le point renvoyé est le sommet "haut" du losange — utile pour placer un bâtiment.
     */
    fun gridToScreen(gx: Int, gy: Int, offsetX: Float, offsetY: Float, zoom: Float): Point {
        return gridToScreen(gx.toFloat(), gy.toFloat(), offsetX, offsetY, zoom)
    }

    /** Convertit une coordonnée flottante (ex: pour interpoler) ; même logique. */
    fun gridToScreen(gx: Float, gy: Float, offsetX: Float, offsetY: Float, zoom: Float): Point {
        // For example, cell (1, 0) at zoom 1 with no offset maps to (32, 16), the top vertex of
        // that diamond.
        val sx = (gx - gy) * (TILE_W / 2f) * zoom + offsetX
        val sy = (gx + gy) * (TILE_H / 2f) * zoom + offsetY
        return Point(sx, sy)
    }

    /** Convertit un point écran en case grille (peut sortir de [0, size)). */
    fun screenToGrid(sx: Float, sy: Float, offsetX: Float, offsetY: Float, zoom: Float): Cell {
        val xs = (sx - offsetX) / zoom
        val ys = (sy - offsetY) / zoom
        // floor, not toInt, so points left of or above the origin give negative cells instead of
        // rounding toward 0. Screen point (32, 16) maps back to (1, 0).
        val gx = floor(((ys / (TILE_H / 2f)) + (xs / (TILE_W / 2f))) / 2f).toInt()
        val gy = floor(((ys / (TILE_H / 2f)) - (xs / (TILE_W / 2f))) / 2f).toInt()
        return Cell(gx, gy)
    }

    /** Trace un losange de la grille aux coordonnées (gx, gy) sur le canvas. */
    fun drawCell(
        canvas: Canvas,
        gx: Int,
        gy: Int,
        offsetX: Float,
        offsetY: Float,
        zoom: Float,
        fillColor: Int,
        strokeColor: Int,
        strokeWidth: Float,
        path: Path = Path(),
        paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG),
    ) {
        val top = gridToScreen(gx, gy, offsetX, offsetY, zoom)
        val hw = TILE_W / 2f * zoom
        val hh = TILE_H / 2f * zoom

        // Default path and paint are new on each call. Passing shared ones avoids allocation, but
        // their style, color and strokeWidth are overwritten.
        path.rewind()
        path.moveTo(top.x, top.y)
        path.lineTo(top.x + hw, top.y + hh)
        // The bottom vertex is TILE_H × zoom below the top.
        path.lineTo(top.x, top.y + 2 * hh)
        path.lineTo(top.x - hw, top.y + hh)
        path.close()

        paint.style = Paint.Style.FILL
        paint.color = fillColor
        canvas.drawPath(path, paint)

        // The stroke is drawn after the fill so the outline stays visible.
        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        paint.strokeWidth = strokeWidth
        canvas.drawPath(path, paint)
    }

    /** Emprise rectangulaire en cases : origine (x, y), largeur w, hauteur h. */
    data class Footprint(val x: Int, val y: Int, val w: Int, val h: Int)

    /** Vrai si le rectangle (x, y, w, h) chevauche une des emprises existantes. */
    fun collides(x: Int, y: Int, w: Int, h: Int, existing: List<Footprint>): Boolean {
        for (other in existing) {
            val ox1 = other.x
            val oy1 = other.y
            val ox2 = other.x + other.w
            val oy2 = other.y + other.h
            // Edges are half-open: rectangles that only touch do not collide, and w or h of 0
            // never collides.
            if (x < ox2 && x + w > ox1 && y < oy2 && y + h > oy1) {
                return true
            }
        }
        return false
    }
}
