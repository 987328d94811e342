/*
 * Builds the TV home screen as a Leanback browse fragment with two card rows. Row 0 holds the
 * game-list cards and is rebuilt by pStuffUI. It is filled once during onCreate and again whenever
 * GameList reports a new change count. Row 1 holds the settings and account cards and is built
 * once in onCreate. Every card carries an Intent, and a click starts it with a scene transition.
 * Back asks for confirmation through Activity_YesNo, and only Yes finishes the activity. A
 * sign-out sends the user to the front door.
 */
package com.lorririo.retro;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.lorririo.common.CommonUtils;
import com.lorririo.common.SignInState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fragment_TV_Main
	extends BrowseSupportFragment
	implements
		SignInState.SignedInListener,
		GameList.Listener
{
	private static final String TAG = "Fragment_TV_Main";

	/**
	 * Registered in onCreate. The back callback added in onAttach launches it.
	 */
	ActivityResultLauncher<Intent>
		fARL_ExitApp;

	PresenterSelector fPresenterSelector;
	/**
	 * Kept as a field because pStuffUI replaces its cards. The row-1 adapter stays local to
	 * onCreate.
	 */
	ArrayObjectAdapter fRowAdapter0;

	/**
	 * Starts at -1. onCreate has already filled row 0, so the first differing count from GameList
	 * triggers one more rebuild.
	 */
	private long fPriorChangeCount = -1;

	@Nullable
	@Override
	public View onCreateView(
		@NonNull LayoutInflater layoutInflater,
		@Nullable ViewGroup viewGroup,
		@Nullable Bundle savedInstanceState
	) {
		// Inflating through this wrapper makes the browse views pick up MainGridCardTheme.
		ContextThemeWrapper theContext
			= new ContextThemeWrapper(
				getActivity(),
				R.style.MainGridCardTheme);
		return super.onCreateView(layoutInflater.cloneInContext(theContext),viewGroup,savedInstanceState);
	}

	private Drawable pGetDrawable(int theID) {
		return AppCompatResources.getDrawable(getContext(),theID);
	}

	private Intent pIntent_Goto(
		@NonNull String theListType
	) {
		// The shorter overloads pass null for the title and IDs, and the matching extras are then
		// left out.
		return pIntent_Goto(theListType,null,null);
	}

	private Intent pIntent_Goto(
		@NonNull String theListType,
		String theTitle
	) {
		return pIntent_Goto(theListType,theTitle,null);
	}

	private Intent pIntent_Goto(
		@NonNull String theListType,
		String theTitle,
		ArrayList<String> theGameIDs
	) {
		// Every list card opens Fragment_TV_GameList in the container activity, and LIST_TYPE
		// tells it which list to show.
		Intent result = Activity_FragmentContainer_Leanback_Regular.sMakeIntent(
			getActivity(),
			Fragment_TV_GameList.class
		);
		result.putExtra(
			"LIST_TYPE",
			theListType);
		if (theTitle != null) {
			result.putExtra(
				"TITLE",
				theTitle);
		}
		if (theGameIDs != null) {
			result.putStringArrayListExtra(
				"GAME_IDS",
				theGameIDs);
		}
		return result;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		OnBackPressedCallback theCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				fARL_ExitApp.launch(Activity_YesNo.sMakeIntent(
					requireActivity(),
					"Do you want to leave Argon?",
					null,
					"Leave",
					"Stay"
				));
			}
		};

		// Registered with this fragment as lifecycle owner, so the callback is active only while
		// the fragment is started and is removed when it is destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(
			this,
			theCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fARL_ExitApp = requireActivity().registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// Any other result, including Stay or backing out of the dialog, leaves the app
				// open.
				if ( result.getResultCode() == Activity_YesNo.kReturnCode_Yes) {
					requireActivity().finish();
				}
			});

		FragmentActivity theActivity = getActivity();

		setTitle(getString(R.string.application_name));
		setBadgeDrawable(pGetDrawable(R.drawable.logo_argon_white));
		setHeadersState(HEADERS_DISABLED);
		setHeadersTransitionOnBackEnabled(false);

		fPresenterSelector
			= new PresenterSelector_Main(getContext());
		setOnItemViewClickedListener(new ItemViewClickedListener());

		SignInState.sGet().addSignedInListener(this);
		// pStuffUI runs at the end of onCreate, so row 0 is filled without waiting for this
		// listener.
		GameList.sGet().registerListenerAndLifecycle(this,getLifecycle(),GameList.EScan.Normal);

		fRowAdapter0 = new ArrayObjectAdapter(
			fPresenterSelector);

		ArrayObjectAdapter theRowAdapter1 = new ArrayObjectAdapter(
			fPresenterSelector);

		theRowAdapter1.add(
			new MainCard(
				Utils.sMakePrefsIntent_Settings(theActivity),
				"Settings",
				pGetDrawable(R.drawable.icon_goto_settings)));

		// All-ages mode leaves out the profile, library and subscription cards. The library card
		// also needs either CommonUtils.sIsGooglePlayServicesAvailable() to be true or
		// Utils.sUseLeanbackUI() to be false.
		if (!Utils.sIsAllAgesMode()) {
			theRowAdapter1.add(
				new MainCard(
					Utils.sMakePrefsIntent_Profile(theActivity),
					"My Profile",
					pGetDrawable(R.drawable.icon_goto_account)));

			if (
				CommonUtils.sIsGooglePlayServicesAvailable() ||
					!Utils.sUseLeanbackUI()
			) {
				theRowAdapter1.add(
					new MainCard(
						Utils.sMakePrefsIntent_Library(theActivity),
						"My Library",
						pGetDrawable(R.drawable.icon_goto_library)));
			}

			if (Utils.sSubscriptionAvailable()) {
				theRowAdapter1.add(
					new MainCard(
						Utils.sMakePrefsIntent_Subscription(theActivity),
						"Subscription",
						pGetDrawable(R.drawable.icon_goto_subscription)));
			}
		}

		theRowAdapter1.add(
			new MainCard(
				new Intent(theActivity,Activity_About.class),
				"About",
				pGetDrawable(R.drawable.icon_goto_about)));

		// ZOOM_FACTOR_MEDIUM enlarges the focused card, and false turns off the focus dimmer. Row
		// 0 is added before row 1, so the game lists sit on top.
		ListRowPresenter theListRowPresenter
			= new ListRowPresenter(
				FocusHighlight.ZOOM_FACTOR_MEDIUM,false);
		ArrayObjectAdapter theRowsAdapter
			= new ArrayObjectAdapter(theListRowPresenter);
		theRowsAdapter.add(new ListRow(fRowAdapter0));
		theRowsAdapter.add(new ListRow(theRowAdapter1));

		setAdapter(theRowsAdapter);

		pStuffUI();
	}

	@Override
	public void onDestroy() {
		SignInState.sGet().removeSignedInListener(this);
		super.onDestroy();
	}

	@Override
	public void onGameListChanged() {
		long theCount = GameList.sGet().getEntriesChangeCount();
		// An unchanged count means no rebuild is needed.
		if (fPriorChangeCount == theCount)
			return;
		fPriorChangeCount = theCount;

		Log.v(TAG,"onGameListChanged");

		pStuffUI();
	}

	@Override
	public void signedInMayHaveChanged() {
		if (!SignInState.sGet().isSignedIn()) {
			Activity_FrontDoor.sPopToFrontDoor(getActivity());
		}
	}

	/**
	 * Cards come in a fixed order: All, Recent, Favorites, then qualifying special events,
	 * Recommended, and one card per enabled platform. For example, one shown event E and platforms
	 * P1 and P2 give All, Recent, Favorites, E, Recommended, P1, P2.
	 */
	private void pStuffUI() {
		List<MainCard> theMainCards = new ArrayList<>();

		theMainCards.add(
			new MainCard(
				pIntent_Goto("All"),
				"All",
				pGetDrawable(R.drawable.icon_goto_all)));

		theMainCards.add(
			new MainCard(
				pIntent_Goto("Recents"),
				"Recent",
				pGetDrawable(R.drawable.icon_goto_recents)));

		theMainCards.add(
			new MainCard(
				pIntent_Goto("Favorites"),
				"Favorites",
				pGetDrawable(R.drawable.icon_goto_favorites)));

		List theSpecialEvents = CommonUtils.sSafeCoerce(
			List.class,
			GameList.sGet()
				.getDatabaseExtras()
				.get("SpecialEvents"));
		if (theSpecialEvents != null) {
			for (
				Object theSpecialEvent : theSpecialEvents
			) {
				Map theSpecialEventMap = CommonUtils.sSafeCoerce(
					Map.class,
					theSpecialEvent);
				if (theSpecialEventMap != null) {
					String theEventTitle = CommonUtils.sSafeCoerce(
						String.class,
						theSpecialEventMap.get("Title"));
					List theGameIDs = CommonUtils.sSafeCoerce(
						List.class,
						theSpecialEventMap.get("Games"));

					// An event needs both a title and a games list. Internal builds include every
					// such event. Other builds include one only if its ShownInExternalBuild value,
					// coerced with Boolean.FALSE as the default, is true.
					if (
						(theEventTitle != null)
							&& (theGameIDs != null)
					) {
						boolean includeSpecialInList;
						if (Utils.sIsInternalBuild()) {
							includeSpecialInList = true;
						}
						else {
							Boolean theExternalShown = CommonUtils.sSafeCoerce(
								Boolean.FALSE,
								theSpecialEventMap.get("ShownInExternalBuild"));
							includeSpecialInList = theExternalShown.booleanValue();
						}
						if (includeSpecialInList) {
							ArrayList<String> theIDs = new ArrayList<>();

							for (
								Object theGameID : theGameIDs
							) {
								// Non-String IDs are dropped before the list goes into the
								// GAME_IDS extra.
								String theGameIDStr = CommonUtils.sSafeCoerce(
									String.class,
									theGameID);
								if (theGameIDStr != null) {
									theIDs.add(theGameIDStr);
								}
							}

							Intent theSpecialIntent = pIntent_Goto(
								"Special",
								theEventTitle,
								theIDs);

							// Event cards reuse the favorites icon and pass the event's
							// LeanbackArt string, if any, as an extra card argument.
							theMainCards.add(
								new MainCard(
									theSpecialIntent,
									theEventTitle,
									pGetDrawable(R.drawable.icon_goto_favorites),
									CommonUtils.sSafeCoerce(
										String.class,
										theSpecialEventMap.get("LeanbackArt"))
								)
							);
						}
					}
				}
			}
		}

		theMainCards.add(
			new MainCard(
				pIntent_Goto("Recommended"),
				"Recommended",
				pGetDrawable(R.drawable.icon_goto_recommended)));

		FragmentActivity theActivity = getActivity();

		List<String> thePlatforms = Utils_GameStuff.sGetEnabledPlatforms();

		for (
			String thePlatform : thePlatforms
		) {
			Intent l_tv_intent = pIntent_Goto(
				"Platform",
				thePlatform);

			Drawable theDrawable
				= Utils_GameStuff.sGetIconDrawableFromPlatform(
					theActivity,
					thePlatform);

			theMainCards.add(
				new MainCard(
					l_tv_intent,
					thePlatform,
					theDrawable)
			);

		}

		// The diff callback lets the adapter update only the cards that changed instead of
		// redrawing the whole row.
		fRowAdapter0.setItems(
			theMainCards,
			MainCard.sDiffCallback());
	}

	final private class ItemViewClickedListener
		implements
		OnItemViewClickedListener
	{

		public ItemViewClickedListener() {
		}

		@Override
		public void onItemClicked(
			Presenter.ViewHolder itemViewHolder,
			Object item,
			RowPresenter.ViewHolder rowViewHolder,
			Row row
		) {
			// Both rows hold only MainCard items, so the cast holds. A card with a null intent
			// does nothing.
			MainCard card = (MainCard)item;

			if (card.mIntent != null) {
				Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
					getActivity()).toBundle();
				startActivity(card.mIntent,bundle);
			}
		}
	}
}
