package at.outliner;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Stores recent search queries as suggestions; handleIntent saves each query under this AUTHORITY
 * and MODE.
 */
public class SearchListRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    final public static String AUTHORITY = "at.ff.SearchListRecentSuggestionsProvider";
    final public static int MODE = DATABASE_MODE_QUERIES;

    public SearchListRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
