/*
 * Runs SuggestionFilter through a real SearchView in an activity, against a small provider defined
 * in the test. The provider echoes the last URI segment, so the typed query comes back as the
 * suggestion text. filterAndWait pumps the main looper until the filter's callback fires, because
 * results are delivered there. The test then checks that a change notification on the queried URI
 * requeries the adapter's cursor.
 */
package app.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.widget.SuggestionAdapter;

/**
 * SuggestionFilter as a search view uses it, against the test's own suggestion provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionFilterTest {
    /**
     * The same authority is registered with setupContentProvider and written into the parcelled
     * SearchableInfo. If the two differ, getSuggestions gets no cursor.
     */
    private static final String AUTHORITY = "test.suggestions";

    /** One suggestion row per query: the query comes back as its text. */
    public static final class SuggestionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // There is no query column, so convertToString falls back to text_1.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1});
            cursor.addRow(new Object[] {1, uri.getLastPathSegment()});
            // This lets notifyChange on the same URI reach the cursor's observers. Without it the
            // requery count stays at 0.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used by the test; the other methods do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** SearchableInfo as the framework parcels it, naming only the suggestion authority. */
    private static SearchableInfo searchable() {
        // The writes must follow the exact order in which SearchableInfo.CREATOR reads its fields.
        // An extra or missing value would shift the authority into another field.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);
        ComponentName.writeToParcel(null, parcel);
        for (int i = 0; i < 10; i++) {
            parcel.writeInt(0);
        }
        // The eleventh value after the label and component is the suggestion authority.
        parcel.writeString(AUTHORITY);
        for (int i = 0; i < 4; i++) {
            // The null strings that follow include the suggest path and selection, so
            // getSuggestions puts the query in the last path segment.
            parcel.writeString(null);
        }
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeString(null);
        for (int i = 0; i < 3; i++) {
            parcel.writeInt(0);
        }
        // The rewind is needed so the CREATOR reads from the first written value.
        parcel.setDataPosition(0);
        SearchableInfo info = SearchableInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    private static void filterAndWait(SuggestionFilter filter, String query) throws InterruptedException {
        // A one-element array lets the lambda set a flag that the loop can see.
        boolean[] done = {false};
        filter.filter(query, count -> done[0] = true);
        // Runs up to 500 rounds of 10 ms, about five seconds, letting the background filtering
        // finish while idling the main looper delivers its result.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    @Test
    public void filteringQueriesOnlyWhileTheViewShowsAndRequeriesOnChange() throws Exception {
        Robolectric.setupContentProvider(SuggestionProvider.class, AUTHORITY);
        // Robolectric gives a window no visibility unless asked to.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchView searchView = new SearchView(activity);
        activity.setContentView(searchView);
        // Runs the main-thread work left by setContentView before filtering starts.
        shadowOf(Looper.getMainLooper()).idle();
        SuggestionAdapter adapter = new SuggestionAdapter(activity, searchView, searchable());
        SuggestionFilter filter = new SuggestionFilter(adapter);

        searchView.setVisibility(View.GONE);
        // The callback still fires for the hidden view, so the null cursor shows that no query was
        // made.
        filterAndWait(filter, "hidden");
        assertNull(adapter.cursor);

        searchView.setVisibility(View.VISIBLE);
        filterAndWait(filter, "legal");
        Cursor cursor = adapter.cursor;
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The provider has no query column, so the echoed text_1 value is what comes back.
        assertEquals("legal", filter.convertResultToString(cursor));

        int[] requeries = {0};
        cursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Each onChanged counts as one requery of the cursor.
                requeries[0]++;
            }
        });
        // The URI must equal the one the adapter queried, since that is the cursor's notification
        // URI.
        activity.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/search_suggest_query/legal"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requeries[0]);
        // After exactly one requery, the adapter still holds valid data.
        assertTrue(adapter.dataValid);
    }
}
