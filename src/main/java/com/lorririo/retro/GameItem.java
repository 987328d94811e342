/*
 * A plain holder with public fields that GameList fills each time it rebuilds its list; nothing
 * here checks them. isSameContent compares two items field by field.
 */
package com.lorririo.retro;

import com.lorririo.common.CommonUtils;

/** One game of the list: from the database (the catalogue) or from the user's library folder. */
public class GameItem {
	public String mKey;
	public String mTitle;
	public String mPublisher;
	public String mDeveloper;
	public String mPlatform;
	/** Seconds since the epoch of the latest play; null = never played. */
	public Double mLatestPlay;
	/**
	 * Taken from the entry's Recommended number; 0.0 when there is none.
	 */
	public double mRecommended;
	/** The user's rating; null = not rated. */
	public Double mRating;
	public boolean mPremium;
	/** True for a game found in the user's library folder. */
	public boolean mIsMyLibrary;
	/** The game file: an absolute path, or one relative to the games folder; null = none. */
	public String mFile;
	/** Where the game file can be downloaded from; null = nowhere. */
	public String mUrl;

	public static GameItem sMake(String key) {
		GameItem gi = new GameItem();
		gi.mKey = key;
		return gi;
	}

	public String getGameId() {
		return mKey;
	}

	public boolean showIsPremium() {
		return mPremium;
	}

	/** Same values in every field a row shows or a sort reads. */
	public boolean isSameContent(GameItem o) {
		// Boxed fields compare with equals, so two nulls match and two equal Doubles match even as
		// separate objects; mRecommended is compared with ==. For example, items that are equal
		// except for mRating 4.0 against null are not the same content.
		return CommonUtils.sSafeEquals(mKey, o.mKey)
			&& CommonUtils.sSafeEquals(mTitle, o.mTitle)
			&& CommonUtils.sSafeEquals(mPublisher, o.mPublisher)
			&& CommonUtils.sSafeEquals(mDeveloper, o.mDeveloper)
			&& CommonUtils.sSafeEquals(mPlatform, o.mPlatform)
			&& CommonUtils.sSafeEquals(mLatestPlay, o.mLatestPlay)
			&& mRecommended == o.mRecommended
			&& CommonUtils.sSafeEquals(mRating, o.mRating)
			&& mPremium == o.mPremium
			&& mIsMyLibrary == o.mIsMyLibrary
			&& CommonUtils.sSafeEquals(mFile, o.mFile)
			&& CommonUtils.sSafeEquals(mUrl, o.mUrl);
	}
}
