/*
 * Shows the phone/tablet game list in one RecyclerView and keeps it in step with the shared
 * GameList, the list preferences and the sign-in state. onViewCreated builds a MultiViewAdapter
 * with a single ListSection and binders for games and search headers, then registers for
 * preference and GameList callbacks. onGameListChanged reads the mode, account type, platform,
 * sort and query, decides which sources to include, and fills the section with either a flat game
 * list or search groups. pSetViewVisibility then shows exactly one of five views: list, upsell,
 * hints, loading or empty. fPriorChangeCount suppresses repeat rebuilds for an unchanged GameList
 * count.
 */
package com.lorririo.retro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.SignInState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mva2.adapter.ListSection;
import mva2.adapter.MultiViewAdapter;

public class Fragment_GameList extends Fragment
	implements
		GameList.Listener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		SignInState.SignedInListener
{
	private static final String TAG = "Fragment_GameList";

	GameList mGameList;

	RecyclerView mRecyclerView;
	View mMyLibrary_Upsell;
	View mMyLibrary_Hints;
	View mMyLibrary_Empty;
	View mMyLibrary_Loading;
	SharedPreferences fPrefs;

	MultiViewAdapter mAdapter;
	ListSection<Object> mListSection;
	ItemBinder_Header_Search mHeaderBinder;
	ItemBinder_GameItem mEntryBinder;
	mva2.adapter.util.OnItemClickListener<Object> mOnItemClickListener;

	/**
	 * The starting value of -1,000,000 differs from a normal change count, so the first
	 * onGameListChanged rebuilds. While it stays below -999, pSetViewVisibility shows the loading
	 * view rather than the empty view.
	 */
	private long fPriorChangeCount = -1000L * 1000L;

	/**
	 * Remembers whether the previous rebuild had no query, so the list jumps to the top only when
	 * a search starts, not on each later change to the query.
	 */
	private boolean fLastQueryWasNull = true;

	/**
	 * Set when the item source returns null. In MyLibrary mode, pSetViewVisibility uses it to show
	 * the hints view.
	 */
	private boolean fLibrarySectionIsEmpty = false;

	@Override
	public void onCreate(
		Bundle savedInstanceState
	) {
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		mGameList = GameList.sGet();
		fPrefs = App.sGetPrefs();

		// Built before any view exists and attached to the list section in onViewCreated. Search
		// header rows are not GameItems, so clicking them does nothing. SINGLE_TOP keeps a second
		// detail activity from stacking on one already on top.
		mOnItemClickListener = (position,item) -> {
			if (item instanceof GameItem) {
				GameItem theGameItem = (GameItem) item;

				Intent intent = new Intent(getContext(),Activity_GameDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("GAME_ID",theGameItem.mKey);

				startActivity(intent);
			}
		};

		// Paired with the removal in onDestroy, so the listener lives as long as the fragment.
		SignInState.sGet().addSignedInListener(this);
	}

	@Nullable
	@Override
	public View onCreateView(
		@NonNull LayoutInflater layoutInflater,
		@Nullable ViewGroup viewGroup,
		@Nullable Bundle savedInstanceState
	) {
		return layoutInflater.inflate(
			R.layout.fragment_game_list,
			viewGroup,
			false);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");

		// Registration happens in onViewCreated, but removal waits until the fragment itself is
		// destroyed.
		fPrefs.unregisterOnSharedPreferenceChangeListener(this);

		SignInState.sGet().removeSignedInListener(this);

		super.onDestroy();
	}

	@Override
	public void onGameListChanged() {
		long theCount = mGameList.getEntriesChangeCount();
		// An equal count means nothing changed since the last rebuild. onSharedPreferenceChanged
		// lowers the stored count by one to get past this check.
		if (fPriorChangeCount == theCount)
			return;
		fPriorChangeCount = theCount;

		Log.v(TAG,"onGameListChanged");

		String theGameListMode = Utils.sGetActualGameListMode();

		boolean doArgon;
		boolean doMyLibrary;
		boolean doRecommended;

		// Picks the sources to include. Wrap forces Argon only. For paid accounts, "Argon" gives
		// Argon, "MyLibrary" gives the library, "Recommended" gives all three, and any other mode
		// gives Argon plus library. For other accounts, "Argon" gives Argon, "Recommended" gives
		// Argon plus recommended, and anything else, including "MyLibrary", gives nothing;
		// pSetViewVisibility answers that case with the upsell view.
		if (Utils.sIsWrap()) {
			doArgon = true;
			doMyLibrary = false;
			doRecommended = false;
		}
		else if (Utils.sIsPaidAccount()) {
			if (theGameListMode.equals("Argon")) {
				doArgon = true;
				doMyLibrary = false;
				doRecommended = false;
			}
			else if (theGameListMode.equals("MyLibrary")) {
				doArgon = false;
				doMyLibrary = true;
				doRecommended = false;
			}
			else if (theGameListMode.equals("Recommended")){
				doArgon = true;
				doMyLibrary = true;
				doRecommended = true;
			}
			else {
				doArgon = true;
				doMyLibrary = true;
				doRecommended = false;
			}
		}
		else {
			if (theGameListMode.equals("Argon")) {
				doArgon = true;
				doMyLibrary = false;
				doRecommended = false;
			}
			else if (theGameListMode.equals("Recommended")) {
				doArgon = true;
				doMyLibrary = false;
				doRecommended = true;
			}
			else {
				doArgon = false;
				doMyLibrary = false;
				doRecommended = false;
			}
		}

		// Stays null unless the mode has the special prefix. For "Special:Winter", the event whose
		// Title is "Winter" supplies its game IDs and non-String entries are dropped. If several
		// events share that title, the last one wins, because each match starts a new set.
		Set<String> thePrivateFavoritesSet = null;

		if (theGameListMode.startsWith(GameListSelectionKt.kGameSelectionPrefixSpecial)) {
			String theSpecialTitle = theGameListMode.substring(GameListSelectionKt.kGameSelectionPrefixSpecial.length());

			List theSpecialEvents = CommonUtils.sSafeCoerce(
				List.class,
				GameList.sGet().getDatabaseExtras().get("SpecialEvents"));

			if (theSpecialEvents != null) {
				for (
					Object theItem : theSpecialEvents
				) {
					Map theSpecial = CommonUtils.sSafeCoerce(
						Map.class,
						theItem);

					if (theSpecial != null) {
						String theEventTitle = CommonUtils.sSafeCoerce(
							String.class,
							theSpecial.get("Title"));
						if (theSpecialTitle.equals(theEventTitle)) {
							List theGameIDs = CommonUtils.sSafeCoerce(
								List.class,
								theSpecial.get("Games"));
							thePrivateFavoritesSet = new TreeSet<>();

							// An event without a games list leaves the set empty.
							if (theGameIDs != null) {
								for (
									final Object theGameID : theGameIDs
								) {
									String theGameIDStr = CommonUtils.sSafeCoerce(
										String.class,
										theGameID);
									if (theGameIDStr != null) {
										thePrivateFavoritesSet.add(theGameIDStr);
									}
								}
							}
						}
					}
				}
			}
		}

		String theRequestedPlatform = CommonUtils.sSafeGetString(
			fPrefs,
			"GameList_Platform_String",
			"");
		// A stored platform that Platforms.sIsValidPlatform rejects is passed on as null.
		if (!Platforms.sIsValidPlatform(theRequestedPlatform)) {
			theRequestedPlatform = null;
		}

		Utils_GameStuff.ESortBy theSortBy;

		// Wrap ignores the saved sort preference.
		if (Utils.sIsWrap()) {
			theSortBy = Utils_GameStuff.ESortBy.Unknown;
		}
		else {
			theSortBy = Utils_GameStuff.sAsSortBy(CommonUtils.sSafeGetString(fPrefs,"GameList_SortBy",""));
		}

		int theItemCount;

		// Cleared on every rebuild, so an empty result from an earlier pass does not carry over.
		fLibrarySectionIsEmpty = false;
		String theQueryString = CommonUtils.sSafeGetString(
			fPrefs,
			"GameList_QueryString",
			"");
		// Without a query the section holds only GameItems, and their number goes to the
		// item-count label.
		if ( theQueryString == null || theQueryString.length() == 0) {
			fLastQueryWasNull = true;
			List<GameItem> theGameItems = Utils_GameStuff.sGetGameItems(
				thePrivateFavoritesSet,
				theRequestedPlatform,
				doArgon,
				doMyLibrary,
				doRecommended,
				theSortBy);
			if (theGameItems == null) {
				fLibrarySectionIsEmpty = true;
				theItemCount = 0;
			}
			else {
				// The copy becomes an ArrayList<Object>, which the Object-typed section accepts.
				mListSection.set(new ArrayList<>(theGameItems));
				theItemCount = theGameItems.size();
			}
		}
		else {
			// With a query, sDescriptionsFromResults turns the map into entries, and each entry is
			// flattened as a header followed by its games. For example, entries of 3 and 2 games
			// give 7 rows: header, 3 games, header, 2 games.
			Map<
				Integer,
				List<GameItem>
			> theResults = Utils_GameStuff.sGetGameItemsQuery(
				thePrivateFavoritesSet,
				theRequestedPlatform,
				doArgon,
				doMyLibrary,
				doRecommended,
				theQueryString,
				theSortBy);

			List<Object> theGroups = new ArrayList<>();

			if (theResults == null) {
				fLibrarySectionIsEmpty = true;
			}
			else {
				List<Utils_GameStuff.ResultEntry> theEntries = Utils_GameStuff.sDescriptionsFromResults(
					theQueryString,
					theResults);

				for (
					final Utils_GameStuff.ResultEntry theEntry : theEntries
				) {
					theGroups.add(new Header_Search(
						theEntry.fPoints,
						theEntry.fDescription));
					theGroups.addAll(theEntry.fGameItems);
				}
			}
			mListSection.set(theGroups);

			// Scrolls to the top only on the change from no query to a query.
			if (fLastQueryWasNull) {
				mRecyclerView.scrollToPosition(0);
			}
			fLastQueryWasNull = false;

			// A zero count blanks the label during searches.
			theItemCount = 0;
		}

		// The count label belongs to the activity layout, not this fragment's view. If it is
		// missing, the label is skipped.
		TextView tvItemCount =
			getActivity().findViewById(R.id.itemCount);
		if (tvItemCount != null) {
			if (theItemCount == 0) {
				tvItemCount.setText("");
			}
			else {
				tvItemCount.setText(String.valueOf(theItemCount));
			}
		}

		pSetViewVisibility();
	}

	private int pGetScrollPosition() {
		int theResult;
		// The cast works for both layouts, because GridLayoutManager extends LinearLayoutManager.
		LinearLayoutManager l_linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
		if (l_linearLayoutManager != null) {
			theResult = l_linearLayoutManager.findFirstVisibleItemPosition();
		}
		else {
			theResult = RecyclerView.NO_POSITION;
		}
		return theResult;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onViewCreated to restore the first visible row.
		outState.putInt("ScrollPosition",pGetScrollPosition());
	}

	@Override
	public void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences,
		String key
	) {
		Log.v(TAG,"onSharedPreferenceChanged: "+key);

		// These keys change which games are listed. Lowering the stored count makes it differ from
		// GameList's count, which forces a full rebuild.
		if (key.equals("GameList_SortBy") ||
			key.equals("GameList_Platform_String") ||
			key.equals("GameList_QueryString") ||
			key.equals("GameList_Sideload") ||
			key.equals("PrefsKey_PaidAccount") ||
			key.equals("PrefsKey_SubscriptionOverride")
		) {
			fPriorChangeCount -= 1;
			onGameListChanged();
		}
		else if (key.equals("GameList_ViewType")) {
			int theScrollPosition = pGetScrollPosition();
			pSetupAdapter();
			if (RecyclerView.NO_POSITION != theScrollPosition) {
				mRecyclerView.scrollToPosition(theScrollPosition);
			}
		}
	}

	static void spShowOne(
		View theViewToShow,
		View theCandidateView
	) {
		// Shows the candidate only when it is the chosen view and removes it from layout
		// otherwise.
		theCandidateView.setVisibility((theViewToShow == theCandidateView)?View.VISIBLE:View.GONE);
	}

	private void pSetViewVisibility() {
		final View theViewToShow;

		String theMode = Utils.sGetActualGameListMode();

		// Checks in priority order: upsell, hints, list, loading, empty. Only the first match is
		// shown.
		if (
			theMode.equals("MyLibrary") &&
				!Utils.sIsPaidAccount()
		) {
			theViewToShow = mMyLibrary_Upsell;

			Log.v(TAG,"Show upsell");
		}
		else if (
			theMode.equals("MyLibrary") &&
				fLibrarySectionIsEmpty
		) {
			theViewToShow = mMyLibrary_Hints;

			Log.v(TAG,"Show hints");
		}
		else if (mListSection.size() > 0) {
			theViewToShow = mRecyclerView;

			Log.v(TAG,"Show list");
		}
		else if (
			fPriorChangeCount < -999 ||
				!GameList.sGet().isReady()
		) {
			theViewToShow = mMyLibrary_Loading;

			Log.v(TAG,"Show loading");
		}
		else {
			theViewToShow = mMyLibrary_Empty;

			Log.v(TAG,"Show empty");
		}

		final boolean wasVisible = mRecyclerView.getVisibility() == View.VISIBLE;

		spShowOne(theViewToShow,mRecyclerView);
		spShowOne(theViewToShow,mMyLibrary_Upsell);
		spShowOne(theViewToShow,mMyLibrary_Hints);
		spShowOne(theViewToShow,mMyLibrary_Empty);
		spShowOne(theViewToShow,mMyLibrary_Loading);

		// When the list gives way to another view, the app bar is expanded so a toolbar collapsed
		// by scrolling does not stay hidden over a non-scrolling view.
		if (wasVisible && (theViewToShow != mRecyclerView)) {
			AppBarLayout theAppBarLayout = getActivity().findViewById(R.id.appbar_layout);
			if (theAppBarLayout != null) {
				theAppBarLayout.setExpanded(true,true);
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		Log.v(TAG,"onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = view.findViewById(R.id.recyclerview);
		mMyLibrary_Upsell = view.findViewById(R.id.gamelist_mylibrary_upsell);
		mMyLibrary_Hints = view.findViewById(R.id.gamelist_mylibrary_hints);
		mMyLibrary_Empty = view.findViewById(R.id.gamelist_mylibrary_empty);
		mMyLibrary_Loading = view.findViewById(R.id.gamelist_mylibrary_loading);

		// The binders and section must exist before pSetupAdapter attaches the adapter to the
		// RecyclerView.
		mAdapter = new MultiViewAdapter();

		mRecyclerView.addItemDecoration(mAdapter.getItemDecoration());

		mEntryBinder = new ItemBinder_GameItem(this);
		mAdapter.registerItemBinders(mEntryBinder);

		mHeaderBinder = new ItemBinder_Header_Search();
		mAdapter.registerItemBinders(mHeaderBinder);

		mListSection = new ListSection<>(new PayloadProvider_Stuff());
		mListSection.setOnItemClickListener(mOnItemClickListener);
		mAdapter.addSection(mListSection);

		pSetupAdapter();

		Utils.sTriggerReviewUI(requireActivity());

		pSetViewVisibility();

		// The restore is posted to the main looper, so it runs after the current main-thread work
		// instead of immediately.
		if (savedInstanceState != null) {
			final int theScrollPosition = savedInstanceState.getInt("ScrollPosition",RecyclerView.NO_POSITION);
			if (theScrollPosition != RecyclerView.NO_POSITION) {
				CommonUtils.sPostToMainLooper(
					() -> {
						mRecyclerView.scrollToPosition(theScrollPosition);
					});
			}
		}

		// Both callbacks touch the views and mListSection, so registration comes last, after those
		// are set up.
		fPrefs.registerOnSharedPreferenceChangeListener(this);

		mGameList.registerListenerAndLifecycle(this,getLifecycle(),GameList.EScan.Normal);
	}

	/**
	 * Chooses a grid or linear layout from GameList_ViewType and reuses the current manager when
	 * it already fits, so the adapter is reattached only on a real change. For example, a 3-column
	 * portrait grid rotated to landscape needs 4 columns, so the span counts differ and a new
	 * manager is built.
	 */
	private void pSetupAdapter() {
		RecyclerView.LayoutManager l_layoutManager = mRecyclerView.getLayoutManager();

		// View type 1 is the grid layout
		int theType = CommonUtils.sSafeGetInt(
			fPrefs,
			"GameList_ViewType",
			1);

		RecyclerView.LayoutManager theLayoutToSet = null;

		if (theType == 1) {
			// Tells the item binder which layout the items are drawn in.
			mEntryBinder.mIsGrid = true;

			int theColumnCount;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				theColumnCount = 4;
			}
			else {
				theColumnCount = 3;
			}

			if (l_layoutManager == null || !(l_layoutManager instanceof GridLayoutManager)) {
				l_layoutManager = null;
			}
			else {
				GridLayoutManager l_gridLayoutManager
					= (GridLayoutManager) l_layoutManager;
				if (l_gridLayoutManager.getSpanCount() != theColumnCount) {
					l_layoutManager = null;
				}
				else {
					theLayoutToSet = l_gridLayoutManager;
				}
			}
			if (l_layoutManager == null) {
				// The adapter's span count must match the new manager's, so its span-size lookup
				// computes spans for that number of columns.
				mAdapter.setSpanCount(theColumnCount);

				GridLayoutManager l_gridLayoutManager
					= new GridLayoutManager(getContext(), theColumnCount);
				l_gridLayoutManager.setSpanSizeLookup(
					mAdapter.getSpanSizeLookup());
				l_gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
				l_gridLayoutManager.setReverseLayout(false);

				theLayoutToSet = l_gridLayoutManager;
			}
		}
		else {
			mEntryBinder.mIsGrid = false;

			// An existing non-grid LinearLayoutManager is kept. Only a missing manager or a grid
			// manager is replaced.
			if (l_layoutManager == null) {
				LinearLayoutManager l_linearLayoutManager = new LinearLayoutManager(getContext());
				l_linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
				l_linearLayoutManager.setReverseLayout(false);

				theLayoutToSet = l_linearLayoutManager;
			}
			else if (l_layoutManager instanceof GridLayoutManager) {
				LinearLayoutManager l_linearLayoutManager = new LinearLayoutManager(getContext());
				l_linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
				l_linearLayoutManager.setReverseLayout(false);

				theLayoutToSet = l_linearLayoutManager;
			}
		}

		// The adapter is set only together with a new manager, so an unchanged layout keeps its
		// bound views.
		if (theLayoutToSet != null) {
			mRecyclerView.setLayoutManager(theLayoutToSet);
			mRecyclerView.setAdapter(mAdapter);
		}
	}

	@Override
	public void signedInMayHaveChanged() {
		// A sign-out while this screen is alive returns the user to the front door.
		if (!SignInState.sGet().isSignedIn()) {
			Activity_FrontDoor.sPopToFrontDoor(getActivity());
		}
	}
}
