/*
 * Turns two sources into one id-keyed map of GameItem objects. The sources are the game server's
 * database JSON, parsed into nested maps by sFromJson, and a scan of the library folder; ratings
 * and latest plays are merged in from a private preferences file. Every change ends in pRebuild: a
 * server update, a scan with a different result, a rating or a play. pRebuild remakes all items,
 * advances the change count and calls the listeners in turn. Server callbacks from other threads
 * are moved to the main thread first. playableStatus and getProblem judge whether a game can start
 * from its premium flag, its file and its download URL.
 */
package com.lorririo.retro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.MutableLiveData;

import com.lorririo.common.CommonUtils;
import com.lorririo.gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All games the app knows: the entries of the game database (the document the game server hands
 * out) and the games found in the user's library folder, with the user's own data (ratings,
 * latest play) kept in local preferences. Listeners hear of every change; the change count moves
 * on with each one. Used on the main thread.
 */
public final class GameList {
	private static final String TAG = "GameList";

	public interface Listener {
		void onGameListChanged();
	}

	/** Whether registering a listener also rescans the library folder. */
	public enum EScan { Normal, None }

	public enum PlayableStatus { Playable, OnGoogleDrive, CanDownload, Problem }

	/** Preference holding the library folder's path (default: MyLibrary in the app's external files). */
	public static final String kPrefsKey_LibraryFolder = "PrefsKey_LibraryFolder";
	/**
	 * A file separate from the app preferences. Keys are "Rating:" or "LatestPlay:" plus the game
	 * id, and values are Double.toString text.
	 */
	private static final String kUserDataPrefs = "gamelist_userdata";

	private static GameList sInstance;

	/** The user's raw subscription records by sku, as the game server reports them. */
	public final MutableLiveData<Map<String, Object>> userSubs_LD;

	/**
	 * Iteration runs over a snapshot, so a listener removed during pRebuild's loop, for example
	 * when a lifecycle ends, does not disturb the loop.
	 */
	private final List<Listener> fListeners = new CopyOnWriteArrayList<>();
	/**
	 * The database's Entries object as nested maps and lists. Values that are not maps are skipped
	 * when items are built.
	 */
	private Map<String, Object> fEntries = Collections.emptyMap();
	private Map<String, Object> fExtras = Collections.emptyMap();
	/**
	 * Keys are "MyLibrary/" plus the path below the library folder. The map is kept sorted, so
	 * library items follow path order.
	 */
	private Map<String, Map<String, Object>> fLibrary = new TreeMap<>();
	/**
	 * Catalogue items come first, then library items. pRebuild swaps in a new map rather than
	 * editing this one.
	 */
	private Map<String, GameItem> fItems = new LinkedHashMap<>();
	/**
	 * Moves on with every rebuild, even one that changed nothing.
	 */
	private long fChangeCount = 0;
	/**
	 * Set once a database parse succeeds and never cleared, not even when a later parse fails.
	 */
	private boolean fReady = false;

	public static synchronized GameList sGet() {
		if (sInstance == null) {
			sInstance = new GameList();
		}
		return sInstance;
	}

	private GameList() {
		GameServer server = GameServer.sGet();
		// The LiveData starts with the server's current records, before the first load.
		userSubs_LD = new MutableLiveData<>(server.getUserSubscriptions());
		// No listeners exist yet, so the first rebuild notifies no one. The server listener is
		// added only after this load.
		pLoadDatabase();
		server.addListener(this::pServerChanged);
	}

	/**
	 * Adds the listener on the next turn of the main loop (callers register before their views
	 * exist), calls it then, and drops it when the lifecycle is destroyed.
	 */
	public void registerListenerAndLifecycle(Listener listener, Lifecycle lifecycle, EScan scan) {
		// The scan, and any notification it causes, happens now on the calling thread, before the
		// listener is added.
		if (scan == EScan.Normal) {
			triggerScan();
		}
		CommonUtils.sPostToMainLooper(() -> {
			// A lifecycle destroyed before this runs would never deliver ON_DESTROY to a new
			// observer, so the listener would stay registered; it is skipped instead.
			if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
				return;
			}
			fListeners.add(listener);
			lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
				if (event == Lifecycle.Event.ON_DESTROY) {
					fListeners.remove(listener);
				}
			});
			// Delivers the current list at once rather than waiting for the next change.
			listener.onGameListChanged();
		});
	}

	public void registerListenerAndLifecycle(Listener listener, Lifecycle lifecycle) {
		registerListenerAndLifecycle(listener, lifecycle, EScan.None);
	}

	public void addListener(Listener listener) {
		// There is no lifecycle and no duplicate check: the caller must remove the listener, and
		// adding it twice means two calls per change.
		fListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		fListeners.remove(listener);
	}

	public long getEntriesChangeCount() {
		return fChangeCount;
	}

	public boolean isReady() {
		return fReady;
	}

	public GameItem getGameItem(String id) {
		return id == null ? null : fItems.get(id);
	}

	/** All games: the catalogue's, then the library's. */
	public List<GameItem> getGameItems() {
		// A copy in fItems' order, so the caller may sort or edit it.
		return new ArrayList<>(fItems.values());
	}

	public boolean hasLibraryGames() {
		return !fLibrary.isEmpty();
	}

	public Map<String, Object> getDatabaseExtras() {
		// Returns the held map itself, not a copy.
		return fExtras;
	}

	/** The game's raw entry (for a library game: Title, Platform, File), or null. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getGameDetailMap(String id) {
		Object o = fEntries.get(id);
		// A catalogue entry that is not a map, or no entry at all, falls through to the library
		// map, which may also be null.
		return o instanceof Map ? (Map<String, Object>) o : fLibrary.get(id);
	}

	/** Loads the database if it is not loaded yet (everything else is kept in memory). */
	public void triggerFetchesIfNecessary(String id) {
		// Reloads only while no parse has succeeded; once loaded, the database is not fetched
		// again.
		if (!fReady) {
			pLoadDatabase();
		}
	}

	public File getLibraryFolder() {
		Context c = App.sGetContext();
		String path = App.sGetPrefs().getString(kPrefsKey_LibraryFolder, null);
		if (path != null) {
			return new File(path);
		}
		// getExternalFilesDir returns null when shared storage is unavailable, and the internal
		// files folder is used then.
		File base = c.getExternalFilesDir(null);
		return new File(base != null ? base : c.getFilesDir(), "MyLibrary");
	}

	/** Where downloaded catalogue games are kept. */
	public File getGamesFolder() {
		return new File(App.sGetContext().getFilesDir(), "games");
	}

	/** The game's file, or null when it has none. */
	public File getGameFile(String id) {
		GameItem gi = getGameItem(id);
		if (gi == null || gi.mFile == null) {
			return null;
		}
		File f = new File(gi.mFile);
		// Library items hold absolute paths from pScan. A catalogue "File" such as "nes/a.nes"
		// resolves to files/games/nes/a.nes.
		return f.isAbsolute() ? f : new File(getGamesFolder(), gi.mFile);
	}

	/** Scans the library folder and its subfolders for game files; listeners hear of a change. */
	public void triggerScan() {
		Map<String, Map<String, Object>> found = new TreeMap<>();
		File folder = getLibraryFolder();
		pScan(folder, folder, found);
		// Map equality compares contents deeply, so an unchanged folder causes no rebuild and no
		// notification.
		if (!found.equals(fLibrary)) {
			fLibrary = found;
			pRebuild();
		}
	}

	private static void pScan(File root, File dir, Map<String, Map<String, Object>> found) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder. Nothing is found then, so a
		// missing library folder empties the library.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				pScan(root, f, found);
				continue;
			}
			// Files whose names Platforms does not map are ignored.
			String platform = Platforms.sPlatformFromFileName(f.getName());
			if (platform != null) {
				String name = f.getName();
				Map<String, Object> m = new LinkedHashMap<>();
				// The title drops only the last extension: "Game.v1.nes" gives "Game.v1".
				m.put("Title", name.substring(0, name.lastIndexOf('.')));
				m.put("Platform", platform);
				m.put("File", f.getAbsolutePath());
				// With root /x/MyLibrary and file /x/MyLibrary/nes/a.nes, the key is
				// "MyLibrary/nes/a.nes".
				found.put("MyLibrary/" + root.toURI().relativize(f.toURI()).getPath(), m);
			}
		}
	}

	public PlayableStatus playableStatus(String id) {
		// The order of checks matters. A premium game on an unpaid account has a problem and
		// cannot be downloaded, so it ends as Problem. A missing file with a URL gives CanDownload
		// or OnGoogleDrive.
		if (getProblem(id) == null) {
			return PlayableStatus.Playable;
		}
		if (!pCanDownload(id)) {
			return PlayableStatus.Problem;
		}
		return pIsOnGoogleDrive(getGameItem(id)) ? PlayableStatus.OnGoogleDrive : PlayableStatus.CanDownload;
	}

	/** Why the game can't be played now, or null when it can. */
	public String getProblem(String id) {
		GameItem gi = getGameItem(id);
		if (gi == null) {
			return "This game is no longer in the list.";
		}
		// This is checked before the file, so a premium game reports the subscription even when
		// its file is present.
		if (gi.mPremium && !Utils.sIsPaidAccount()) {
			return "This is a premium game: a subscription is needed to play it.";
		}
		File f = getGameFile(id);
		// An existing file wins over any URL.
		if (f != null && f.isFile()) {
			return null;
		}
		if (pCanDownload(id)) {
			return pIsOnGoogleDrive(gi) ? "This game is on Google Drive: copy it to your library first."
				: "The game needs to be downloaded first.";
		}
		return "The game file is missing.";
	}

	/** The game's file is kept on the user's Google Drive, not on a plain download server. */
	private static boolean pIsOnGoogleDrive(GameItem gi) {
		// mUrl is read without a check; both callers reach here only after pCanDownload has
		// confirmed a URL.
		return gi.mUrl.startsWith("https://drive.google.com/");
	}

	private boolean pCanDownload(String id) {
		GameItem gi = getGameItem(id);
		File f = getGameFile(id);
		// Uses the same premium gate as getProblem. A game whose file already exists is never
		// downloadable.
		return gi != null && gi.mUrl != null && !(gi.mPremium && !Utils.sIsPaidAccount())
			&& (f == null || !f.isFile());
	}

	/** Stores the user's rating (null clears it). */
	public void setRating(String id, Double rating) {
		SharedPreferences.Editor e = pUserData().edit();
		if (rating == null) {
			e.remove("Rating:" + id);
		} else {
			e.putString("Rating:" + id, rating.toString());
		}
		// apply updates the in-memory preferences at once, so the pRebuild below already reads the
		// new value.
		e.apply();
		pRebuild();
	}

	/** Records a play of the game at this time (seconds since the epoch). */
	public void setLatestPlay(String id, double seconds) {
		// Stored as text and read back by pParse. Every call rebuilds all items.
		pUserData().edit().putString("LatestPlay:" + id, Double.toString(seconds)).apply();
		pRebuild();
	}

	private static SharedPreferences pUserData() {
		return App.sGetContext().getSharedPreferences(kUserDataPrefs, Context.MODE_PRIVATE);
	}

	private void pServerChanged() {
		Runnable r = () -> {
			userSubs_LD.setValue(GameServer.sGet().getUserSubscriptions());
			pLoadDatabase();
		};
		// Server callbacks may come from any thread. LiveData.setValue must run on the main thread
		// and the fields here are not guarded, so calls from other threads post the work.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			CommonUtils.sPostToMainLooper(r);
		}
	}

	@SuppressWarnings("unchecked")
	private void pLoadDatabase() {
		try {
			// sFromJson turns the top-level object into a map, so the cast holds. A malformed
			// document raises JSONException.
			Map<String, Object> doc = (Map<String, Object>) sFromJson(new JSONObject(GameServer.sGet().getDatabaseJson()));
			// A missing or non-object Entries or Extras becomes an empty map.
			Map<String, Object> entries = CommonUtils.sSafeCoerce(Map.class, doc.get("Entries"));
			Map<String, Object> extras = CommonUtils.sSafeCoerce(Map.class, doc.get("Extras"));
			fEntries = entries != null ? entries : Collections.emptyMap();
			fExtras = extras != null ? extras : Collections.emptyMap();
			fReady = true;
		} catch (JSONException e) {
			Log.e(TAG, "bad game database", e);
			// The catalogue empties but fReady keeps its value. The rebuild below still runs, so
			// listeners see the catalogue games disappear.
			fEntries = Collections.emptyMap();
			fExtras = Collections.emptyMap();
		}
		pRebuild();
	}

	/** JSON objects become maps, arrays lists, JSON null null. */
	static Object sFromJson(Object o) throws JSONException {
		// Works recursively; numbers, strings and booleans come back as they are. For example,
		// {"a":[1,null]} becomes a map holding a list of 1 and null.
		if (o instanceof JSONObject) {
			JSONObject jo = (JSONObject) o;
			Map<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
				String k = it.next();
				m.put(k, sFromJson(jo.get(k)));
			}
			return m;
		}
		if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			List<Object> l = new ArrayList<>();
			for (int ii = 0; ii < ja.length(); ++ii) {
				l.add(sFromJson(ja.get(ii)));
			}
			return l;
		}
		return o == JSONObject.NULL ? null : o;
	}

	/** Remakes every GameItem from the raw maps and the user's data, then tells the listeners. */
	@SuppressWarnings("unchecked")
	private void pRebuild() {
		Map<String, GameItem> items = new LinkedHashMap<>();
		// Before App.onCreate the context is null, and items are then built without a rating or
		// latest play.
		SharedPreferences ud = App.sGetContext() == null ? null : pUserData();
		for (Map.Entry<String, Object> e : fEntries.entrySet()) {
			Map<String, Object> m = CommonUtils.sSafeCoerce(Map.class, e.getValue());
			if (m != null) {
				items.put(e.getKey(), pMakeItem(e.getKey(), m, false, ud));
			}
		}
		for (Map.Entry<String, Map<String, Object>> e : fLibrary.entrySet()) {
			// Library keys go in after the catalogue's, so they come last in getGameItems.
			items.put(e.getKey(), pMakeItem(e.getKey(), e.getValue(), true, ud));
		}
		// Each rebuild makes fresh GameItem objects, so identity comparisons fail across rebuilds;
		// isSameContent compares values instead.
		fItems = items;
		++fChangeCount;
		for (Listener l : fListeners) {
			l.onGameListChanged();
		}
	}

	private static GameItem pMakeItem(String key, Map<String, Object> m, boolean isMyLibrary, SharedPreferences ud) {
		GameItem gi = GameItem.sMake(key);
		gi.mTitle = CommonUtils.sSafeCoerce(String.class, m.get("Title"));
		if (gi.mTitle == null) {
			// A catalogue entry without a Title string shows its id instead.
			gi.mTitle = key;
		}
		gi.mPublisher = CommonUtils.sSafeCoerce(String.class, m.get("Publisher"));
		gi.mDeveloper = CommonUtils.sSafeCoerce(String.class, m.get("Developer"));
		gi.mPlatform = CommonUtils.sSafeCoerce(String.class, m.get("Platform"));
		Number rec = CommonUtils.sSafeCoerce(Number.class, m.get("Recommended"));
		// Any JSON number counts, so 3 gives 3.0. A missing or non-numeric value gives 0.0.
		gi.mRecommended = rec != null ? rec.doubleValue() : 0.0;
		// Only a JSON true counts; the string "true" or the number 1 gives false.
		gi.mPremium = Boolean.TRUE.equals(m.get("Premium"));
		gi.mIsMyLibrary = isMyLibrary;
		gi.mFile = CommonUtils.sSafeCoerce(String.class, m.get("File"));
		gi.mUrl = CommonUtils.sSafeCoerce(String.class, m.get("Url"));
		if (ud != null) {
			gi.mRating = pParse(ud.getString("Rating:" + key, null));
			gi.mLatestPlay = pParse(ud.getString("LatestPlay:" + key, null));
		}
		return gi;
	}

	private static Double pParse(String s) {
		try {
			// A null or unparsable string becomes null, so bad stored data reads as not set.
			return s == null ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
