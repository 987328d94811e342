/*
 * A leanback grid fragment that reads its list kind from its arguments, titles itself, and fills a
 * four-column grid whenever GameList reports a change. onGameListChanged asks Utils_GameStuff for
 * items with filters chosen by the list kind, then trims Recents and Favorites to games that were
 * played or rated. Clicking an item opens Activity_GameDetail with that item's key.
 */
package com.lorririo.retro;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.lorririo.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The games of one list of the TV home, in a leanback grid. Arguments (the container's intent extras):
 * LIST_TYPE (All, Recents, Favorites, Special, Recommended, Platform), TITLE (Special, Platform: the
 * platform), GAME_IDS (Special). A click opens the game's detail.
 */
public class Fragment_TV_GameList
	extends VerticalGridSupportFragment
	implements GameList.Listener
{
	private ArrayObjectAdapter fAdapter;
	private String fListType;
	private String fTitle;
	private ArrayList<String> fGameIDs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle theArgs = requireArguments();
		// A missing LIST_TYPE becomes "All", so the switch below never sees null. An unknown type
		// also falls to the default title.
		fListType = CommonUtils.sSafeCoerce("All",theArgs.getString("LIST_TYPE"));
		fTitle = theArgs.getString("TITLE");
		fGameIDs = theArgs.getStringArrayList("GAME_IDS");

		switch (fListType) {
			case "Recents": setTitle(getString(R.string.tv_list_recents)); break;
			case "Favorites": setTitle(getString(R.string.tv_list_favorites)); break;
			case "Recommended": setTitle(getString(R.string.tv_list_recommended)); break;
			// Special and Platform lists use the TITLE argument as their title.
			case "Special": case "Platform": setTitle(fTitle); break;
			default: setTitle(getString(R.string.tv_list_all)); break;
		}

		VerticalGridPresenter thePresenter = new VerticalGridPresenter();
		thePresenter.setNumberOfColumns(4);
		setGridPresenter(thePresenter);

		fAdapter = new ArrayObjectAdapter(new PresenterSelector_Main(getContext()));
		setAdapter(fAdapter);

		setOnItemViewClickedListener((itemViewHolder,item,rowViewHolder,row) -> {
			Intent intent = new Intent(getContext(),Activity_GameDetail.class);
			// SINGLE_TOP reuses a detail screen that is already on top instead of stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("GAME_ID",((GameItem)item).mKey);
			startActivity(intent);
		});

		// No scan is run here. The first onGameListChanged call comes on the next main-loop turn,
		// after fAdapter is set.
		GameList.sGet().registerListenerAndLifecycle(this,getLifecycle());
	}

	@Override
	public void onGameListChanged() {
		// The library joins the catalogue only for a paid account, as on the phone list.
		boolean doMyLibrary = !Utils.sIsWrap() && Utils.sIsPaidAccount();
		// Recents: the games the user has played (mLatestPlay), latest first.
		// Favorites: the games the user has rated (mRating), best first.
		boolean isRecents = "Recents".equals(fListType);
		boolean isFavorites = "Favorites".equals(fListType);
		// Recents and Favorites have fixed orders. Other lists follow the saved "GameList_SortBy"
		// preference, passed as "" when it is absent.
		Utils_GameStuff.ESortBy theSortBy = isRecents ? Utils_GameStuff.ESortBy.LatestPlay
			: isFavorites ? Utils_GameStuff.ESortBy.Rating
			: Utils_GameStuff.sAsSortBy(CommonUtils.sSafeGetString(App.sGetPrefs(),"GameList_SortBy",""));

		// The id set goes in only for Special with GAME_IDS present, and the platform name only
		// for Platform; otherwise each is null.
		List<GameItem> theGameItems = Utils_GameStuff.sGetGameItems(
			"Special".equals(fListType) && fGameIDs != null ? new TreeSet<>(fGameIDs) : null,
			"Platform".equals(fListType) ? fTitle : null,
			true,
			doMyLibrary,
			"Recommended".equals(fListType),
			theSortBy);
		List<GameItem> theShown = new ArrayList<>();
		// A null result shows an empty grid.
		if (theGameItems != null) {
			for (GameItem theGameItem : theGameItems) {
				// Recents keeps played games and Favorites keeps rated ones; every other list
				// keeps all of them. For example, a game that is rated but never played shows in
				// Favorites and not in Recents.
				if (isRecents ? theGameItem.mLatestPlay != null : !isFavorites || theGameItem.mRating != null) {
					theShown.add(theGameItem);
				}
			}
		}
		// No diff callback is given, so the grid's items are replaced as a whole.
		fAdapter.setItems(theShown,null);
	}
}
