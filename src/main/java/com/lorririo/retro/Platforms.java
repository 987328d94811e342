/*
 * Fixed table of platforms, each with a display name, an icon drawable and the lowercase file
 * extensions of its games, plus lookups by name and by file name.
 */
package com.lorririo.retro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The game platforms: name, game file extensions, icon. */
public final class Platforms {
	static final class Platform {
		final String fName;
		final String[] fExtensions;
		final int fIconId;

		Platform(String name, int iconId, String... extensions) {
			fName = name;
			fIconId = iconId;
			fExtensions = extensions;
		}
	}

	/**
	 * The array order is the display order that sNames returns, and the names are the keys that
	 * the other lookups match exactly.
	 */
	static final Platform[] kPlatforms = {
		new Platform("Atari 2600", R.drawable.platform_atari_2600, "a26", "bin"),
		new Platform("Atari 7800", R.drawable.platform_atari_7800, "a78"),
		new Platform("Atari Lynx", R.drawable.platform_atari_lynx, "lnx", "lyx"),
		new Platform("Game Boy", R.drawable.platform_game_boy, "gb", "gbc"),
		new Platform("NES", R.drawable.platform_nes, "nes"),
	};

	/** The platform names, in display order (a fresh list). */
	public static List<String> sNames() {
		List<String> result = new ArrayList<>();
		for (Platform p : kPlatforms) {
			result.add(p.fName);
		}
		return result;
	}

	public static boolean sIsValidPlatform(String name) {
		return sFind(name) != null;
	}

	/**
	 * Exact, case-sensitive match on the name; an unknown or null name gives null.
	 */
	static Platform sFind(String name) {
		for (Platform p : kPlatforms) {
			if (p.fName.equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The platform whose games use this file name's extension, or null. */
	public static String sPlatformFromFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Example: "Tetris.GB" gives "gb", which matches Game Boy. A name with no dot, or one
		// ending in a dot, gives an empty extension that matches nothing.
		String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
		// Platforms are tried in table order, so if two ever shared an extension, the earlier one
		// would win.
		for (Platform p : kPlatforms) {
			for (String e : p.fExtensions) {
				if (e.equals(ext)) {
					return p.fName;
				}
			}
		}
		return null;
	}
}
