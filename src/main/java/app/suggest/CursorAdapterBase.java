/*
 * Keeps one cursor at a time. changeCursor moves the shared observer from the old cursor to the
 * new one, closes the old cursor, and sets dataValid by whether a cursor is now held.
 */
package app.suggest;

import android.database.Cursor;

/**
 * Holds the cursor of an adapter; its CursorObserver follows the cursor from one to the next.
 */
public abstract class CursorAdapterBase {
    public boolean autoRequery;
    public Cursor cursor;
    public boolean dataValid;
    /**
     * The same instance is registered on every cursor, so the unregister in changeCursor must use
     * this exact object.
     */
    public final CursorObserver observer = new CursorObserver(this);

    /**
     * Puts the new cursor in place and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = this.cursor;

        if (oldCursor != null) {
            oldCursor.unregisterContentObserver(this.observer);
            oldCursor.close();
        }

        this.cursor = newCursor;

        if (newCursor != null) {
            newCursor.registerContentObserver(this.observer);
        }

        // Passing null clears the cursor and marks the data invalid.
        this.dataValid = newCursor != null;
    }
}
