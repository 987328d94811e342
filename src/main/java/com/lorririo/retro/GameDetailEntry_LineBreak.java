package com.lorririo.retro;

/**
 * Full-width gap: the next entry starts a new row.
 */
public class GameDetailEntry_LineBreak extends GameDetailEntry {
}
