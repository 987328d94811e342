/*
 * Builds the list-mode choices: "All" when all modes are available, then the fixed Argon,
 * Recommended and MyLibrary modes, then one entry per special event. An event entry's key is
 * kGameSelectionPrefixSpecial plus its Title, which is the form Fragment_GameList strips to find
 * the event's games. Events that are not Maps, or that lack a String Title, are skipped.
 */
package com.lorririo.retro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

public final class GameListSelectionKt {
	public static final String kGameSelectionPrefixSpecial = "Special:";

	@NotNull
	public static final List<GameListSelection> sGameListSelections() {
		List result = new ArrayList();
		if (Utils.sAllGameListModesAvailable()) {
			result.add(new GameListSelection(
				"All",
				"All"));
		}
		result.addAll(
			CollectionsKt.listOf(
				new GameListSelection[]{
					new GameListSelection(
						"Argon",
						"From Argon"),
					new GameListSelection(
						"Recommended",
						"Recommended"),
					new GameListSelection(
						"MyLibrary",
						"From My Library"),
				})
		);

		Object theSpecialEventsAny = GameList.sGet()
			.getDatabaseExtras()
			.get("SpecialEvents");
		if (theSpecialEventsAny instanceof List) {
			List theSpecialEvents = (List) theSpecialEventsAny;

			for (
				Object theSpecialEvent : theSpecialEvents
			) {
				if (theSpecialEvent instanceof Map) {
					boolean okToInclude = true;

					// In external builds an event is included only when ShownInExternalBuild is a
					// Boolean true. A missing value or any other type excludes it.
					if (!Utils.sIsInternalBuild()) {
						Object theShownAny = ((Map) theSpecialEvent).get("ShownInExternalBuild");
						okToInclude = (theShownAny instanceof Boolean) &&
							(Boolean) theShownAny;
					}

					if (okToInclude) {
						Object theTitle = ((Map) theSpecialEvent).get("Title");
						if (theTitle != null) {
							if (theTitle instanceof String) {
								result.add(new GameListSelection(
									kGameSelectionPrefixSpecial + theTitle,
									(String) theTitle));
							}
						}
					}
				}
			}
		}

		return result;
	}
}
