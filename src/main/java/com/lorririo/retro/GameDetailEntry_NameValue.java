/*
 * An immutable label and value shown together as one cell of the game detail list.
 */
package com.lorririo.retro;

public class GameDetailEntry_NameValue extends GameDetailEntry {
	public final String fName;
	public final String fValue;
	/** Columns taken (1..4); picks ItemBinder_GameDetailEntry_NameValue_X(fWidth). */
	public final int fWidth;

	public GameDetailEntry_NameValue(String name, String value, int width) {
		fName = name;
		fValue = value;
		fWidth = width;
	}
}
