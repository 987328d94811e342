package com.lorririo.retro;

/**
 * One row of the game detail list; the kinds are the subclasses GameDetailEntry_*.
 */
public abstract class GameDetailEntry {
}
