/*
 * An immutable star value for the rating row of the game detail list.
 */
package com.lorririo.retro;

public class GameDetailEntry_Rating extends GameDetailEntry {
	/** The user's rating in stars; 0 = not rated. */
	public final float fRating;

	public GameDetailEntry_Rating(float rating) {
		fRating = rating;
	}
}
