/*
 * Decides, for a mixed list of game items and search headers, whether two entries are the same row
 * and whether their content changed, so the adapter can diff updates. Pairs of different types, or
 * of any other type, never match.
 */
package com.lorririo.retro;

import com.lorririo.common.CommonUtils;

import mva2.adapter.util.PayloadProvider;

class PayloadProvider_Stuff implements PayloadProvider<Object> {

	@Override
	public boolean areItemsTheSame(Object oldItem, Object newItem) {
		// GameItems are identified by their key only
		if (oldItem instanceof GameItem  &&  newItem instanceof GameItem) {
			return ((GameItem)oldItem).mKey.equals(((GameItem)newItem).mKey);
		}
		// Search headers count as the same row when their mGoodness values are equal; their text
		// is compared only for content.
		return  oldItem instanceof Header_Search  &&  newItem instanceof Header_Search  &&
			    ((Header_Search)oldItem).mGoodness == ((Header_Search)newItem).mGoodness;
	}

	@Override
	public boolean areContentsTheSame(Object oldItem, Object newItem) {
		if (oldItem instanceof GameItem && newItem instanceof GameItem) {
			return ((GameItem)oldItem).isSameContent((GameItem)newItem);
		}
		if (oldItem instanceof Header_Search  &&  newItem instanceof Header_Search) {
			Header_Search oh = (Header_Search)oldItem;
			Header_Search nh = (Header_Search)newItem;
			return  oh.mGoodness == nh.mGoodness  &&  CommonUtils.sSafeEquals(oh.mText, nh.mText);
		}
		return false;
	}
	
	@Override
	public Object getChangePayload(Object oldItem, Object newItem) {
		return null;
	}
}
