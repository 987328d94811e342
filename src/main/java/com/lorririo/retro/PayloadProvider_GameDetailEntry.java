package com.lorririo.retro;

import com.lorririo.common.CommonUtils;

import mva2.adapter.util.PayloadProvider;

/**
 * Matches detail entries by subclass and fields; an entry never matches one of a different
 * subclass.
 */
class PayloadProvider_GameDetailEntry implements PayloadProvider<GameDetailEntry> {

	@Override
	public boolean areItemsTheSame(GameDetailEntry oldItem, GameDetailEntry newItem) {
		// Line breaks have no compared fields, so any two of them match.
		if (oldItem instanceof GameDetailEntry_LineBreak) {
			return newItem instanceof GameDetailEntry_LineBreak;
		}
		// Both name and value form the identity, so a changed value counts as a new item rather
		// than changed contents.
		if (oldItem instanceof GameDetailEntry_NameValue) {
			if (!(newItem instanceof GameDetailEntry_NameValue)) {
				return false;
			}
			GameDetailEntry_NameValue old = (GameDetailEntry_NameValue)oldItem;
			GameDetailEntry_NameValue nev = (GameDetailEntry_NameValue)newItem;
			return CommonUtils.sSafeEquals(old.fName, nev.fName)  &&
				   CommonUtils.sSafeEquals(old.fValue, nev.fValue);
		}
		if (oldItem instanceof GameDetailEntry_Rating) {
			if (!(newItem instanceof GameDetailEntry_Rating)) {
				return false;
			}
			GameDetailEntry_Rating old = (GameDetailEntry_Rating)oldItem;
			GameDetailEntry_Rating nev = (GameDetailEntry_Rating)newItem;
			return CommonUtils.sSafeEquals(old.fRating, nev.fRating);
		}
		if (oldItem instanceof GameDetailEntry_Save) {
			if (!(newItem instanceof GameDetailEntry_Save)) {
				return false;
			}
			GameDetailEntry_Save old = (GameDetailEntry_Save)oldItem;
			GameDetailEntry_Save nev = (GameDetailEntry_Save)newItem;
			return CommonUtils.sSafeEquals(old.fGameId, nev.fGameId)  &&
				   CommonUtils.sSafeEquals(old.fSaveId, nev.fSaveId);
		}
		// Subclasses not tested above never match, even when both sides are the same object.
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
			GameDetailEntry_NameValue old = (GameDetailEntry_NameValue)oldItem;
			GameDetailEntry_NameValue nev = (GameDetailEntry_NameValue)newItem;
			return CommonUtils.sSafeEquals(old.fName, nev.fName)  &&
				   CommonUtils.sSafeEquals(old.fValue, nev.fValue);
		}
		if (oldItem instanceof GameDetailEntry_Rating) {
			if (!(newItem instanceof GameDetailEntry_Rating)) {
				return false;
			}
			GameDetailEntry_Rating old = (GameDetailEntry_Rating)oldItem;
			GameDetailEntry_Rating nev = (GameDetailEntry_Rating)newItem;
			return CommonUtils.sSafeEquals(old.fRating, nev.fRating);
		}
		// Contents add fTimeString to the ids used as identity, so a new time on the same save is
		// reported as changed contents.
		if (oldItem instanceof GameDetailEntry_Save) {
			if (!(newItem instanceof GameDetailEntry_Save)) {
				return false;
			}
			GameDetailEntry_Save old = (GameDetailEntry_Save)oldItem;
			GameDetailEntry_Save nev = (GameDetailEntry_Save)newItem;
			return CommonUtils.sSafeEquals(old.fGameId, nev.fGameId)  &&
				   CommonUtils.sSafeEquals(old.fSaveId, nev.fSaveId)  &&
				   CommonUtils.sSafeEquals(old.fTimeString, nev.fTimeString);
		}
		return false;	// unhandled entry type
	}

	@Override
	public Object getChangePayload(GameDetailEntry oldItem, GameDetailEntry newItem) {
		// no partial-update payload
		return null;
	}
}
