/*
 * Pairs a stored game list source with its display text, which toString returns.
 */
package com.lorririo.retro

/** A source of the game list: [symbolic] is stored, [shown] is what the spinner shows. */
class GameListSelection(val symbolic: String, val shown: String) {
    override fun toString(): String = shown
}
