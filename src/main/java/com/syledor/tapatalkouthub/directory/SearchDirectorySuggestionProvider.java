/*
 * Registers the directory search's recent-suggestions provider: the constructor hands the
 * authority and the query-only database mode to the framework base, which then stores and serves
 * past queries.
 */
package com.syledor.tapatalkouthub.directory;

import android.content.SearchRecentSuggestionsProvider;

/** Keeps the recent searches; the settings screen clears them through this authority. */
public class SearchDirectorySuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.syledor.tapatalkouthub.directory.SearchDirectorySuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchDirectorySuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
