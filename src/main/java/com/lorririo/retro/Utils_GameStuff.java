/*
 * Game list logic shared by the screens: it filters the game list by source, platform and
 * recommendation, sorts it, groups search matches by how well they match, builds the detail
 * screen's entries and maps platforms to icons. A search runs sGetGameItems first, then scores
 * each game with sGoodness into a best-first map, which sDescriptionsFromResults turns into headed
 * groups. Ratings and play starts go back through GameList.
 */
package com.lorririo.retro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Utils_GameStuff {
	private Utils_GameStuff() {
	}

	/** List orders; Unknown keeps the database's order. */
	public enum ESortBy { Title, Platform, Publisher, LatestPlay, Rating, Recommended, Unknown }

	/** The orders the user can pick, in the spinner's order. */
	public static List<ESortBy> sESortBys() {
		// Unknown is left out, so only the other six orders are offered.
		return Arrays.asList(ESortBy.Title, ESortBy.Platform, ESortBy.Publisher,
			ESortBy.LatestPlay, ESortBy.Rating, ESortBy.Recommended);
	}

	public static String sAsString(ESortBy sortBy) {
		switch (sortBy) {
			case LatestPlay:	return "Recently played";
			case Rating:		return "My rating";
			case Recommended:	return "Recommended first";
			// Title, Platform and Publisher show their enum names as they are.
			default:			return sortBy.toString();
		}
	}

	/** The order stored under its name; Title for anything else. */
	public static ESortBy sAsSortBy(String s) {
		for (ESortBy sb : ESortBy.values()) {
			// Matching is on enum names, not on sAsString's text: "LatestPlay" gives LatestPlay,
			// but "Recently played" gives Title. "Unknown" also matches.
			if (sb.toString().equals(s)) {
				return sb;
			}
		}
		return ESortBy.Title;
	}

	/** The platforms the lists offer (a fresh list the caller may change). */
	public static List<String> sGetEnabledPlatforms() {
		// Every platform in the table is enabled; nothing is filtered out here.
		return Platforms.sNames();
	}

	/**
	 * The games of the chosen sources (the catalogue, the library), or of the ids in onlyIds when
	 * given; only recommended ones for doRecommended; only those of platform unless null; sorted.
	 * Null when the library is the only source and holds no games.
	 */
	public static List<GameItem> sGetGameItems(Set<String> onlyIds, String platform, boolean doArgon,
			boolean doMyLibrary, boolean doRecommended, ESortBy sortBy) {
		GameList gl = GameList.sGet();
		// With onlyIds given, or with the catalogue included, no null is returned even when
		// nothing matches; the result is then an empty list.
		if (onlyIds == null && doMyLibrary && !doArgon && !gl.hasLibraryGames()) {
			return null;
		}
		List<GameItem> result = new ArrayList<>();
		for (GameItem gi : gl.getGameItems()) {
			// onlyIds overrides the source flags, so a game in it is taken whether it is in the
			// library or the catalogue. Otherwise, library games follow doMyLibrary and the rest
			// follow doArgon; for example, doArgon true and doMyLibrary false keep only games
			// whose mIsMyLibrary is false.
			boolean fromSource = onlyIds != null ? onlyIds.contains(gi.mKey)
				: (gi.mIsMyLibrary ? doMyLibrary : doArgon);
			// mRecommended must be positive to pass the recommended filter, and the platform must
			// match exactly, case included.
			if (fromSource && (!doRecommended || gi.mRecommended > 0)
					&& (platform == null || platform.equals(gi.mPlatform))) {
				result.add(gi);
			}
		}
		// Sorting a fresh ArrayList leaves GameList's own list untouched.
		sSort(result, sortBy);
		return result;
	}

	/**
	 * The games of sGetGameItems that match the query, by goodness (higher = better match):
	 * 3 title starts with it, 2 a word of the title starts with it, 1 title contains it,
	 * 0 publisher, developer or platform contains it. Null as for sGetGameItems.
	 */
	public static Map<Integer, List<GameItem>> sGetGameItemsQuery(Set<String> onlyIds, String platform,
			boolean doArgon, boolean doMyLibrary, boolean doRecommended, String query, ESortBy sortBy) {
		List<GameItem> all = sGetGameItems(onlyIds, platform, doArgon, doMyLibrary, doRecommended, sortBy);
		if (all == null) {
			return null;
		}
		// The query is trimmed and lowercased once, and sGoodness lowercases the fields with the
		// same locale, so matching ignores case. An empty query matches every game at goodness 3.
		String q = query.trim().toLowerCase(Locale.ROOT);
		// Reverse key order makes iteration run from goodness 3 down to 0, and each group keeps
		// the order that sSort gave.
		Map<Integer, List<GameItem>> result = new TreeMap<>(Collections.reverseOrder());
		for (GameItem gi : all) {
			int goodness = sGoodness(gi, q);
			// A goodness of -1 means no match, and the game is left out.
			if (goodness >= 0) {
				List<GameItem> l = result.get(goodness);
				if (l == null) {
					result.put(goodness, l = new ArrayList<>());
				}
				l.add(gi);
			}
		}
		return result;
	}

	private static int sGoodness(GameItem gi, String q) {
		String title = gi.mTitle == null ? "" : gi.mTitle.toLowerCase(Locale.ROOT);
		if (title.startsWith(q)) {
			return 3;
		}
		// A word start is found as a space followed by the query, so "super mario" gives 2 for
		// "mario", while "super-mario" gives only 1.
		if (title.contains(" " + q)) {
			return 2;
		}
		if (title.contains(q)) {
			return 1;
		}
		// Null fields are skipped, and a match in the publisher, developer or platform gives the
		// same goodness, 0.
		for (String s : new String[] {gi.mPublisher, gi.mDeveloper, gi.mPlatform}) {
			if (s != null && s.toLowerCase(Locale.ROOT).contains(q)) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * One headed search group: its goodness, its heading text and its games in list order.
	 */
	public static class ResultEntry {
		public int fPoints;
		public String fDescription;
		public List<GameItem> fGameItems;

		public ResultEntry(int points, String description, List<GameItem> gameItems) {
			fPoints = points;
			fDescription = description;
			fGameItems = gameItems;
		}
	}

	/** One entry per goodness group that has games, best first, each with its heading. */
	public static List<ResultEntry> sDescriptionsFromResults(String query, Map<Integer, List<GameItem>> results) {
		List<ResultEntry> entries = new ArrayList<>();
		List<Integer> keys = new ArrayList<>(results.keySet());
		// Sorting the keys here gives best-first order, whatever order the given map keeps.
		keys.sort(Collections.reverseOrder());
		for (Integer points : keys) {
			List<GameItem> games = results.get(points);
			// Groups whose list is null or empty get no entry, so no heading appears without
			// games.
			if (games == null || games.isEmpty()) {
				continue;
			}
			String what;
			switch (points) {
				case 3:		what = "Titles starting with"; break;
				case 2:		what = "Titles with a word starting with"; break;
				case 1:		what = "Titles containing"; break;
				// Goodness 0 and any other value share this heading.
				default:	what = "Publisher, developer or platform containing"; break;
			}
			// The heading repeats the query trimmed but in the user's case; for example, the query
			// " Zel " gives Titles starting with "Zel".
			entries.add(new ResultEntry(points, what + " \"" + query.trim() + "\"", games));
		}
		return entries;
	}

	static void sSort(List<GameItem> items, ESortBy sortBy) {
		// Title order ignores case and treats a missing title as empty, which sorts it first.
		Comparator<GameItem> byTitle = Comparator.comparing(gi -> gi.mTitle == null ? "" : gi.mTitle.toLowerCase(Locale.ROOT));
		Comparator<GameItem> c;
		switch (sortBy) {
			case Title:			c = byTitle; break;
			// Platform order is case-sensitive, unlike title and publisher order.
			case Platform:		c = Comparator.comparing((GameItem gi) -> gi.mPlatform == null ? "" : gi.mPlatform); break;
			case Publisher:		c = Comparator.comparing((GameItem gi) -> gi.mPublisher == null ? "" : gi.mPublisher.toLowerCase(Locale.ROOT)); break;
			// Most recent play comes first and never-played games last; the rating order below
			// works the same way, with unrated games last.
			case LatestPlay:	c = Comparator.comparing((GameItem gi) -> gi.mLatestPlay, Comparator.nullsLast(Comparator.reverseOrder())); break;
			case Rating:		c = Comparator.comparing((GameItem gi) -> gi.mRating, Comparator.nullsLast(Comparator.reverseOrder())); break;
			// The highest recommendation comes first.
			case Recommended:	c = Comparator.comparing((GameItem gi) -> gi.mRecommended, Comparator.reverseOrder()); break;
			// Unknown leaves the list in its given order, without even the title tiebreak.
			default:			return;
		}
		// Ties fall back to title order; for example, two games of one platform appear
		// alphabetically.
		items.sort(c.thenComparing(byTitle));
	}

	/** "Played <when>", or null for a game never played. */
	public static String sGetLastPlayedString(GameItem gi) {
		if (gi.mLatestPlay == null) {
			return null;
		}
		// mLatestPlay holds seconds, so 1.5 becomes 1500 ms, and any fraction of a millisecond is
		// truncated.
		long ms = (long) (gi.mLatestPlay * 1000);
		// The time is given relative to now, and the smallest unit shown is minutes.
		return "Played " + DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
	}

	/** The platform's icon resource, or 0 for an unknown platform. */
	public static int sGetRawIconIdFromPlatform(String platform) {
		Platforms.Platform p = Platforms.sFind(platform);
		// 0 is never a valid resource id, so it doubles as "no icon".
		return p == null ? 0 : p.fIconId;
	}

	public static Drawable sGetIconDrawableFromPlatform(Context context, String platform) {
		int id = sGetRawIconIdFromPlatform(platform);
		// An unknown platform gives a null drawable instead of a failed resource lookup.
		return id == 0 ? null : AppCompatResources.getDrawable(context, id);
	}

	/**
	 * The rows of the detail screen: the game's facts from its entry in the database; with
	 * doUserStuff also the user's rating, when it was last played and its saves (newest first).
	 * Each group ends in a line break.
	 */
	public static List<GameDetailEntry> sGameDetailEntriesFromGameItemAndDetail(GameItem gi, Map<String, Object> detail, boolean doUserStuff) {
		Context context = App.sGetContext();
		// A missing detail map is treated as empty, which leaves only the facts held by the game
		// item itself.
		Map<String, Object> d = detail != null ? detail : Collections.emptyMap();
		// Each row is {label string id, value, width in columns}, and the null row marks the line
		// break between the short facts and the description. Each width is matched against the
		// width that each name/value binder was built with.
		Object[][] facts = {
			{R.string.detail_publisher, gi.mPublisher, 2},
			{R.string.detail_developer, gi.mDeveloper, 2},
			{R.string.detail_platform, gi.mPlatform, 2},
			{R.string.detail_year, d.get("Year"), 1},
			{R.string.detail_genre, d.get("Genre"), 1},
			null,
			{R.string.detail_description, d.get("Description"), 4}};
		List<GameDetailEntry> entries = new ArrayList<>();
		for (Object[] f : facts) {
			if (f == null) {
				entries.add(new GameDetailEntry_LineBreak());
			} else if (f[1] != null  &&  !f[1].toString().isEmpty()) {
				// Whole numbers drop any fraction, so a year stored as 1986.0 shows as "1986";
				// other values use their toString.
				Object v = f[1] instanceof Number ? ((Number) f[1]).longValue() : f[1];
				entries.add(new GameDetailEntry_NameValue(context.getString((Integer) f[0]), v.toString(), (Integer) f[2]));
			}
		}
		// This break closes the facts group even when no fact had a value.
		entries.add(new GameDetailEntry_LineBreak());
		if (doUserStuff) {
			// An unrated game shows zero stars.
			entries.add(new GameDetailEntry_Rating(gi.mRating != null ? gi.mRating.floatValue() : 0f));
			String played = sGetLastPlayedString(gi);
			if (played != null) {
				entries.add(new GameDetailEntry_NameValue(context.getString(R.string.detail_last_played), played, 2));
			}
			entries.add(new GameDetailEntry_LineBreak());
			// listFiles gives null when the save folder is missing or cannot be listed, and then
			// no save rows are added.
			File[] saves = Activity_Play.sSaveFolder(context, gi.getGameId()).listFiles();
			if (saves != null) {
				// Saves are ordered newest first, by file modification time.
				Arrays.sort(saves, Comparator.comparingLong(File::lastModified).reversed());
				for (File f : saves) {
					entries.add(new GameDetailEntry_Save(gi.getGameId(), f.getName(), DateUtils.formatDateTime(context,
						f.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
				}
			}
		}
		return entries;
	}

	/** Stores the user's rating of the game (0 stars clears it); the game list's listeners hear of it. */
	public static void sSetRating(String gameId, float rating) {
		// Any positive value is stored as a Double, and 0 or less is stored as null; for example,
		// 3.5 stars stores 3.5.
		GameList.sGet().setRating(gameId, rating > 0 ? Double.valueOf(rating) : null);
	}

	/** The detail screen's art: the platform's picture as the poster and, faded by the layout, behind it. */
	public static void sSetDrawableForDetailWithBg(ImageView poster, ImageView background, GameItem gi) {
		// The same drawable instance goes to both views, and an unknown platform leaves both
		// empty.
		Drawable d = sGetIconDrawableFromPlatform(poster.getContext(), gi.mPlatform);
		poster.setImageDrawable(d);
		background.setImageDrawable(d);
	}

	/** Starts the play screen for a playable game; otherwise tells the user what stands in the way. */
	public static void sStartOrShowProblemForGame(Activity activity, String gameId, boolean pressed) {
		GameList gl = GameList.sGet();
		// Only the Playable status starts play; every other status shows GameList's problem text
		// as a long toast.
		switch (gl.playableStatus(gameId)) {
		case Playable:
			// The game id travels under the "GAME_ID" extra.
			activity.startActivity(new Intent(activity, Activity_Play.class).putExtra("GAME_ID", gameId));
			break;
		default:
			Toast.makeText(activity, gl.getProblem(gameId), Toast.LENGTH_LONG).show();
			break;
		}
	}
}
