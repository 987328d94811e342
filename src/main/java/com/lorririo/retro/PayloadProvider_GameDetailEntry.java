/*
 * Tells the list adapter's diff which game-detail rows are the same row and whether their shown
 * content changed. It checks the concrete entry subtype, then compares that subtype's fields. Both
 * checks use the same type dispatch and differ only for save rows, where identity ignores the time
 * string but content includes it. No change payload is produced.
 */
package com.lorririo.retro;

import com.lorririo.common.CommonUtils;

import mva2.adapter.util.PayloadProvider;

class PayloadProvider_GameDetailEntry implements PayloadProvider<GameDetailEntry> {

	@Override
	public boolean areItemsTheSame(GameDetailEntry oldItem, GameDetailEntry newItem) {
		// Line breaks have no compared fields, so any line break matches any other line break,
		// both as the same item and as the same content.
		if (oldItem instanceof GameDetailEntry_LineBreak) {
			return newItem instanceof GameDetailEntry_LineBreak;
		}
		if (oldItem instanceof GameDetailEntry_NameValue) {
			if (!(newItem instanceof GameDetailEntry_NameValue)) {
				return false;
			}
			GameDetailEntry_NameValue theOld = (GameDetailEntry_NameValue)oldItem;
			GameDetailEntry_NameValue theNew = (GameDetailEntry_NameValue)newItem;
			// A name-value row has no separate key, so its identity is its full name and value;
			// changing either makes it a new row rather than an updated one.
			return CommonUtils.sSafeEquals(theOld.fName, theNew.fName)  &&
				   CommonUtils.sSafeEquals(theOld.fValue, theNew.fValue);
		}
		if (oldItem instanceof GameDetailEntry_Rating) {
			if (!(newItem instanceof GameDetailEntry_Rating)) {
				return false;
			}
			GameDetailEntry_Rating theOld = (GameDetailEntry_Rating)oldItem;
			GameDetailEntry_Rating theNew = (GameDetailEntry_Rating)newItem;
			return CommonUtils.sSafeEquals(theOld.fRating, theNew.fRating);
		}
		if (oldItem instanceof GameDetailEntry_Save) {
			if (!(newItem instanceof GameDetailEntry_Save)) {
				return false;
			}
			GameDetailEntry_Save theOld = (GameDetailEntry_Save)oldItem;
			GameDetailEntry_Save theNew = (GameDetailEntry_Save)newItem;
			// A save row is identified by game id plus save id, so a save whose time string
			// changes stays the same item and is left to areContentsTheSame.
			return CommonUtils.sSafeEquals(theOld.fGameId, theNew.fGameId)  &&
				   CommonUtils.sSafeEquals(theOld.fSaveId, theNew.fSaveId);
		}
		// Any other subtype never matches, even against itself, so such rows are treated as
		// removed and re-added.
		return false;	// unhandled entry type
	}

	@Override
	public boolean areContentsTheSame(GameDetailEntry oldItem, GameDetailEntry newItem) {
		if (oldItem instanceof GameDetailEntry_LineBreak) {
			return newItem instanceof GameDetailEntry_LineBreak;
		}
		if (oldItem instanceof GameDetailEntry_NameValue) {
			if (!(newItem instanceof GameDetailEntry_NameValue)) {
				return false;
			}
			GameDetailEntry_NameValue theOld = (GameDetailEntry_NameValue)oldItem;
			GameDetailEntry_NameValue theNew = (GameDetailEntry_NameValue)newItem;
			return CommonUtils.sSafeEquals(theOld.fName, theNew.fName)  &&
				   CommonUtils.sSafeEquals(theOld.fValue, theNew.fValue);
		}
		if (oldItem instanceof GameDetailEntry_Rating) {
			if (!(newItem instanceof GameDetailEntry_Rating)) {
				return false;
			}
			GameDetailEntry_Rating theOld = (GameDetailEntry_Rating)oldItem;
			GameDetailEntry_Rating theNew = (GameDetailEntry_Rating)newItem;
			return CommonUtils.sSafeEquals(theOld.fRating, theNew.fRating);
		}
		if (oldItem instanceof GameDetailEntry_Save) {
			if (!(newItem instanceof GameDetailEntry_Save)) {
				return false;
			}
			GameDetailEntry_Save theOld = (GameDetailEntry_Save)oldItem;
			GameDetailEntry_Save theNew = (GameDetailEntry_Save)newItem;
			// Adds the time string to the identity fields: the same game and save ids with a
			// different time string pass areItemsTheSame but fail here.
			return CommonUtils.sSafeEquals(theOld.fGameId, theNew.fGameId)  &&
				   CommonUtils.sSafeEquals(theOld.fSaveId, theNew.fSaveId)  &&
				   CommonUtils.sSafeEquals(theOld.fTimeString, theNew.fTimeString);
		}
		return false;	// unhandled entry type
	}

	@Override
	public Object getChangePayload(GameDetailEntry oldItem, GameDetailEntry newItem) {
		// no partial-update payload
		return null;
	}
}
