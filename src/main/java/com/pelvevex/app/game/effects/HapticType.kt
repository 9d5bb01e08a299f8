package com.pelvevex.app.game.effects

/**
 * Each value needs its own branch in the exhaustive when in HapticController.feedback.
 */
enum class HapticType { TICK, SUCCESS, WARNING, FAILURE, HEAVY, BOOM }
