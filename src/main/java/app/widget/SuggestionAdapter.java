/*
 * Builds the suggestion query for a search view and turns result rows back into query text.
 * getSuggestions assembles a content URI from the searchable's authority, its optional path and
 * the fixed query segment. It then passes the typed text either as a selection argument or as the
 * final path segment, so the provider receives it in one place only. convertToString reads one
 * result row. The constructor sets the fields once, and the cursor itself lives in the inherited
 * base.
 */
package app.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SearchView;

import app.suggest.CursorAdapterBase;
import app.suggest.CursorFilterClient;

/**
 * Suggestions of a search view, from the suggestion provider that its SearchableInfo names.
 */
public final class SuggestionAdapter extends CursorAdapterBase implements CursorFilterClient {
    public final Context context;
    public final SearchView searchView;
    public final SearchableInfo searchable;

    public SuggestionAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        this.context = context;
        this.searchView = searchView;
        this.searchable = searchable;
        this.autoRequery = true;
    }

    /**
     * Null when the searchable names no suggestion provider.
     */
    public Cursor getSuggestions(SearchableInfo searchable, String query) {
        // This reads the argument, not the field, so the result depends only on the SearchableInfo
        // the caller passes.
        String authority = searchable.getSuggestAuthority();

        if (authority == null) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);

        if (searchable.getSuggestPath() != null) {
            // Because the path is appended encoded, its slashes act as separators: "a/b" adds two
            // segments.
            builder.appendEncodedPath(searchable.getSuggestPath());
        }

        builder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);

        // The query is the selection argument where the searchable names a selection, else the
        // last path segment.
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;

        if (selection != null) {
            selectionArgs = new String[] {query};
        } else {
            // appendPath encodes the query, so spaces or slashes in the typed text stay inside
            // this one last segment.
            builder.appendPath(query);
        }

        return this.context.getContentResolver().query(builder.build(), null, selection, selectionArgs, null);
    }

    /**
     * The suggestion's query, else its first line of text.
     */
    public CharSequence convertToString(Cursor cursor) {
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // getColumnIndex gives -1 for a missing column, which falls through to the text column.
        String query = column >= 0 ? cursor.getString(column) : null;

        if (query != null) {
            return query;
        }

        // This is the column that SuggestionFilterTest's provider fills with the echoed query.
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }
}
