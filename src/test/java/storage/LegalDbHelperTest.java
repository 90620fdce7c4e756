/*
 * Checks the database version that LegalDbHelper reports and which tables its onUpgrade drops. The
 * upgrade helper builds an in-memory database with the helper's schema, puts one row in each
 * table, and runs onUpgrade with chosen versions. It then reports the tables whose row survived,
 * named without the db_ prefix.
 */
package storage;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * An upgrade drops only the tables whose version field rose.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalDbHelperTest {
    /**
     * This order sets the order of names in the returned string, which the expected strings
     * follow.
     */
    private static final String[] TABLES = {"db_diag", "db_eula", "db_pp", "db_gdgp", "db_cbt", "db_cpp", "db_agreement"};

    private final Context context = RuntimeEnvironment.getApplication();

    /** Upgrades a database with one row in each table; gives the tables left with their row. */
    private String upgrade(int oldVersion, int newVersion) {
        LegalDbHelper helper = new LegalDbHelper(context);
        // An in-memory database leaves the helper's own file untouched, and each call starts
        // empty.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // onCreate is called directly rather than through getWritableDatabase, so onUpgrade can be
        // given any pair of versions.
        helper.onCreate(db);
        for (String table : TABLES) {
            ContentValues values = new ContentValues();
            // Every table is expected to have an agreed_ver column. A failed insert would leave
            // the table empty and make it look dropped.
            values.put("agreed_ver", "1");
            db.insert(table, null, values);
        }

        helper.onUpgrade(db, oldVersion, newVersion);

        StringBuilder kept = new StringBuilder();
        for (String table : TABLES) {
            // A dropped table must exist again after the upgrade, since counting a missing table
            // throws. Dropped tables are therefore expected back, empty.
            if (DatabaseUtils.queryNumEntries(db, table) == 1) {
                kept.append(table.substring(3)).append(' ');
            }
        }
        db.close();
        return kept.toString().trim();
    }

    @Test
    public void globalSchemeDropsTheTableOfEachRaisedField() {
        // The default version 10101 reads as two-digit fields: diag in the lowest, eula in the
        // middle and pp above. 10102 raises diag, 10201 raises eula and 20101 raises pp.
        assertEquals(10101, new LegalDbHelper(context).getReadableDatabase().getVersion());
        assertEquals("eula pp gdgp cbt cpp agreement", upgrade(10101, 10102));
        assertEquals("diag pp gdgp cbt cpp agreement", upgrade(10101, 10201));
        assertEquals("diag eula gdgp cbt cpp agreement", upgrade(10101, 20101));
        // Above the eula field everything is the pp field.
        assertEquals("diag eula gdgp cbt cpp agreement", upgrade(10101, 1010101));
        // A field that goes down keeps its table.
        assertEquals("diag eula pp gdgp cbt cpp agreement", upgrade(10201, 10101));
    }

    @Test
    public void chinaSchemeDropsGdgpCbtAndCppTogether() {
        ShadowSystemProperties.override("ro.csc.country_code", "China");
        // In this scheme a fourth field sits on top, for gdgp, cbt and cpp. 1020101 raises pp's
        // field, and 2010101 raises the top field.
        assertEquals(1010101, new LegalDbHelper(context).getReadableDatabase().getVersion());
        assertEquals("diag eula gdgp cbt cpp agreement", upgrade(1010101, 1020101));
        assertEquals("diag eula pp agreement", upgrade(1010101, 2010101));
        // Moving from the global to the China version raises the top field from 0 to 1.
        assertEquals("diag eula pp agreement", upgrade(10101, 1010101));
    }
}
