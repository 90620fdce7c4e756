/*
 * Filter that fetches search suggestions for the owning SuggestionAdapter: performFiltering runs
 * the query and returns its cursor, and publishResults hands a new cursor to the adapter. The
 * casts require the owner to be a SuggestionAdapter, and publishResults also reads it as a
 * CursorAdapterBase.
 */
package app.suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import app.widget.SuggestionAdapter;

public final class SuggestionFilter extends Filter {
    public final CursorFilterClient owner;

    public SuggestionFilter(CursorFilterClient owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence convertResultToString(Object value) {
        return ((SuggestionAdapter)this.owner).convertToString((Cursor)value);
    }

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        SuggestionAdapter owner = (SuggestionAdapter)this.owner;
        // A null constraint queries with the empty string.
        String query = constraint == null ? "" : constraint.toString();

        View searchView = owner.searchView;
        Cursor cursor = null;

        // Only query suggestions while the search view is actually shown
        if (searchView.getVisibility() == View.VISIBLE && searchView.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = owner.getSuggestions(owner.searchable, query);

                if (cursor != null) {
                    // Calling getCount here, on the filter's worker thread, makes the cursor load
                    // its rows before it is published.
                    cursor.getCount();
                }
            } catch (RuntimeException runtimeException) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", runtimeException);
                cursor = null;
            }
        }

        FilterResults results = new FilterResults();

        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }

        return results;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((CursorAdapterBase)this.owner).cursor;

        // A null result or the cursor already shown leaves the adapter untouched, so hidden-view
        // or failed queries keep the current suggestions.
        if (results.values != null && results.values != oldCursor) {
            ((SuggestionAdapter)this.owner).changeCursor((Cursor)results.values);
        }
    }
}
