/*
 * Immutable ids of a game and one of its saves, with the time supplied as a ready string.
 */
package com.lorririo.retro;

public class GameDetailEntry_Save extends GameDetailEntry {
	public final String fGameId;
	public final String fSaveId;
	public final String fTimeString;

	public GameDetailEntry_Save(String gameId, String saveId, String timeString) {
		fGameId = gameId;
		fSaveId = saveId;
		fTimeString = timeString;
	}
}
