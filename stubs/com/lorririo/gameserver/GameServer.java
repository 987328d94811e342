package com.lorririo.gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the game's server (not part of this build). It hands out the game database
 * document (by default game_database.json from the class path, which a test or a try may
 * replace) and the user's subscription records, which are none unless a test puts some in.
 * Listeners hear of each replacement.
 */
public final class GameServer {
	private static GameServer sInstance;

	private String fDatabaseJson;
	private Map<String, Object> fUserSubscriptions = Collections.emptyMap();
	private final List<Runnable> fListeners = new CopyOnWriteArrayList<>();

	public static synchronized GameServer sGet() {
		if (sInstance == null) {
			sInstance = new GameServer();
		}
		return sInstance;
	}

	public synchronized String getDatabaseJson() {
		if (fDatabaseJson == null) {
			try (InputStream in = GameServer.class.getClassLoader().getResourceAsStream("game_database.json")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; in != null && (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				fDatabaseJson = in == null ? "{}" : out.toString(StandardCharsets.UTF_8.name());
			} catch (IOException e) {
				fDatabaseJson = "{}";
			}
		}
		return fDatabaseJson;
	}

	public void setDatabaseJson(String json) {
		synchronized (this) {
			fDatabaseJson = json;
		}
		pNotify();
	}

	public synchronized Map<String, Object> getUserSubscriptions() {
		return fUserSubscriptions;
	}

	public void setUserSubscriptions(Map<String, Object> subs) {
		synchronized (this) {
			fUserSubscriptions = subs == null ? Collections.emptyMap() : subs;
		}
		pNotify();
	}

	public void addListener(Runnable listener) {
		fListeners.add(listener);
	}

	private void pNotify() {
		for (Runnable r : fListeners) {
			r.run();
		}
	}
}
