/*
 * Content observer that, when notified, requeries the owning adapter's cursor and records whether
 * its data is still valid; the no-argument Handler binds to the creating thread's looper, so
 * onChange runs on that thread.
 */
package app.suggest;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public final class CursorObserver extends ContentObserver {
    public final CursorAdapterBase owner;

    public CursorObserver(CursorAdapterBase owner) {
        super(new Handler());
        this.owner = owner;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // Requery the adapter's cursor when auto-requery is enabled
        if (owner.autoRequery) {
            Cursor cursor = owner.cursor;

            if (cursor != null && !cursor.isClosed()) {
                owner.dataValid = owner.cursor.requery();
            }
        }
    }
}
