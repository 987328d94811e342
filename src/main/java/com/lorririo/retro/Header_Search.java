/*
 * Plain holder of one search group's goodness and heading text, shown by ItemBinder_Header_Search.
 */
package com.lorririo.retro;

/** Heading row of one group of search results. */
public class Header_Search {
	public final int mGoodness;
	public final String mText;

	public Header_Search(int goodness, String text) {
		mGoodness = goodness;
		mText = text;
	}
}
