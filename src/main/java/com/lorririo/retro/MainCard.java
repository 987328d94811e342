/*
 * Holds a TV home card (target intent, title, icon and optional art name) and supplies a leanback
 * DiffCallback that compares old and new card lists by title for identity and by title, art and
 * intent for content.
 */
package com.lorririo.retro;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.DiffCallback;

import com.lorririo.common.CommonUtils;

/**
 * One card of the TV home: the screen it opens, its title and its icon. A special event may name
 * a drawable of its own (mArtName), which the card shows instead of the icon when the app has it.
 */
public class MainCard {
	public final Intent mIntent;
	public final String mTitle;
	public final Drawable mDrawable;
	/**
	 * Null for ordinary cards; the three-argument constructor passes null.
	 */
	@Nullable
	public final String mArtName;

	public MainCard(
		Intent theIntent,
		String theTitle,
		Drawable theDrawable
	) {
		this(theIntent,theTitle,theDrawable,null);
	}

	public MainCard(
		Intent theIntent,
		String theTitle,
		Drawable theDrawable,
		@Nullable String theArtName
	) {
		mIntent = theIntent;
		mTitle = theTitle;
		mDrawable = theDrawable;
		mArtName = theArtName;
	}

	/**
	 * Cards are the same item when their titles match, and the same content when their art and
	 * their intents (target and extras) match too. Only a card whose content changed is rebound,
	 * and a click hands on the card bound to the view, so a changed intent must count as changed.
	 */
	public static DiffCallback<MainCard> sDiffCallback() {
		return new DiffCallback<MainCard>() {
			@Override
			public boolean areItemsTheSame(@NonNull MainCard oldItem,@NonNull MainCard newItem) {
				// Titles serve as identity, so two cards with the same title are treated as one
				// card that moved or was updated.
				return CommonUtils.sSafeEquals(oldItem.mTitle,newItem.mTitle);
			}

			@Override
			public boolean areContentsTheSame(@NonNull MainCard oldItem,@NonNull MainCard newItem) {
				return areItemsTheSame(oldItem,newItem)
					&& CommonUtils.sSafeEquals(oldItem.mArtName,newItem.mArtName)
					&& CommonUtils.sSafeEquals(sIntentContent(oldItem.mIntent),sIntentContent(newItem.mIntent));
			}
		};
	}

	@Nullable
	private static String sIntentContent(@Nullable Intent theIntent) {
		// The content key is the intent's URI form followed by the extras' text. For example, two
		// intents to the same screen that differ only in an extra give different keys. A null
		// intent gives null.
		return theIntent == null ? null : theIntent.toUri(0) + theIntent.getExtras();
	}
}
