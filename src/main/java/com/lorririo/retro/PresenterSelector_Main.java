/*
 * Hands the same card presenter to every item. The presenter builds focusable ImageCardViews with
 * square images in a themed context, and fills them from a MainCard or a GameItem at bind time.
 */
package com.lorririo.retro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Presents the cards of the TV screens: MainCard items of Fragment_TV_Main and GameItem items of
 * Fragment_TV_GameList, both as ImageCardViews styled by R.style.MainGridCardTheme.
 */
public class PresenterSelector_Main extends PresenterSelector {
	private final Presenter fCardPresenter;

	public PresenterSelector_Main(Context theContext) {
		fCardPresenter = new CardPresenter(theContext);
	}

	@Override
	public Presenter getPresenter(Object item) {
		// Every item gets the same presenter whatever its type; the bind step tells the types
		// apart.
		return fCardPresenter;
	}

	@Override
	public Presenter[] getPresenters() {
		return new Presenter[] { fCardPresenter };
	}

	static class CardPresenter extends Presenter {
		private final Context fContext;

		CardPresenter(Context theContext) {
			// The theme wrapper makes the cards built from this context take the card style,
			// whatever the caller's theme is.
			fContext = new ContextThemeWrapper(theContext,R.style.MainGridCardTheme);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent) {
			ImageCardView theCard = new ImageCardView(fContext);
			theCard.setFocusable(true);
			// Focusability in touch mode as well lets the card take focus when the device is in
			// touch mode, not only under key navigation.
			theCard.setFocusableInTouchMode(true);
			// Using one dimension for both width and height makes every main image square.
			int theSize = fContext.getResources().getDimensionPixelSize(R.dimen.main_card_image_size);
			theCard.setMainImageDimensions(theSize,theSize);
			return new ViewHolder(theCard);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder,Object item) {
			ImageCardView theCard = (ImageCardView)viewHolder.view;
			if (item instanceof MainCard) {
				MainCard theMainCard = (MainCard)item;
				Drawable theDrawable = theMainCard.mDrawable;
				// A special event's own art, when the app has a drawable of that name.
				if (theMainCard.mArtName != null) {
					int theArtId = fContext.getResources().getIdentifier(
						theMainCard.mArtName,
						"drawable",
						fContext.getPackageName());
					// getIdentifier gives 0 when the app has no drawable of that name, and the
					// card then keeps the icon.
					if (theArtId != 0) {
						theDrawable = AppCompatResources.getDrawable(fContext,theArtId);
					}
				}
				theCard.setTitleText(theMainCard.mTitle);
				// Clearing the content text stops a recycled card that last showed a game from
				// keeping that game's platform line.
				theCard.setContentText(null);
				theCard.setMainImage(theDrawable);
			}
			else if (item instanceof GameItem) {
				GameItem theGameItem = (GameItem)item;
				theCard.setTitleText(theGameItem.mTitle);
				// The platform name becomes the subtitle and its icon the image; an unknown
				// platform gives a null image.
				theCard.setContentText(theGameItem.mPlatform);
				theCard.setMainImage(Utils_GameStuff.sGetIconDrawableFromPlatform(fContext,theGameItem.mPlatform));
			}
		}

		@Override
		public void onUnbindViewHolder(ViewHolder viewHolder) {
			((ImageCardView)viewHolder.view).setMainImage(null);
		}
	}
}
