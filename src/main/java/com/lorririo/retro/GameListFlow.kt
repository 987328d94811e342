/*
 * Bridges the game list's listener callbacks into a flow that emits the current games and then the
 * games after each change.
 */
package com.lorririo.retro

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The list's games now and after each change, while collected (on the main thread). */
fun GameList.makeFlowGameItems(): Flow<List<GameItem>> = callbackFlow {
    val listener = GameList.Listener { trySend(gameItems) }
    addListener(listener)
    // The listener is added before this first send, so a change made in between is not lost, and a
    // collector gets the list at once instead of waiting for a change.
    trySend(gameItems)
    // When collection ends, the listener is removed, so a finished collector leaves no listener
    // behind on the list.
    awaitClose { removeListener(listener) }
}
