/*
 * Opens and maintains the swlpdb.db SQLite database, which holds one table per legal document plus
 * db_agreement. The schema version is chosen at construction from isChinaDevice. onUpgrade treats
 * pairs of decimal digits of that version as counters for particular tables, drops each table
 * whose counter rose, and then calls onCreate to rebuild whatever is missing. Because every CREATE
 * uses IF NOT EXISTS, tables whose counters did not change keep their rows across an upgrade.
 */
package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SemSystemProperties;
import android.util.Log;

import com.sec.android.app.setupwizardlegalprovider.R;

public final class LegalDbHelper extends SQLiteOpenHelper {

    /**
     * Kept so that onUpgrade can repeat the China check, including its debug preference lookup.
     */
    public final Context context;

    public LegalDbHelper(Context context) {
        // The China version adds a leading digit group, 1010101 against 10101, and that group
        // governs the db_gdgp, db_cbt and db_cpp tables in onUpgrade.
        super(context, "swlpdb.db", null, isChinaDevice(context) ? 1010101 : 10101);
        this.context = context;
    }

    public static boolean isChinaDevice(Context context) {
        String countryCode = SemSystemProperties.get("ro.csc.countryiso_code");
        // When the debugMode resource is true, a non-empty country_code in debug_pref replaces the
        // system ISO code; an empty stored value keeps the system code.
        if (context.getResources().getBoolean(R.bool.debugMode)) {
            String code = context.getSharedPreferences("debug_pref", Context.MODE_PRIVATE).getString("country_code", "");
            Log.i("Utils", "debugCountryCode is : " + code);
            if (!code.isEmpty()) {
                Log.i("Utils", "countryiso_code overlapped");
                countryCode = code;
            }
        }
        if (countryCode.isEmpty()) {
            countryCode = "";
        }
        // Either signal is enough: the ISO code CN, or the system country code china, both
        // compared ignoring case.
        if (countryCode.equalsIgnoreCase("CN")) {
            return true;
        }
        if ("china".equalsIgnoreCase(SemSystemProperties.get("ro.csc.country_code"))) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        /**
         * Diagnostic Data
         */
        String post = "agreed_locale TEXT); ";
        // post supplies the last column and the closing parenthesis, so every table, db_agreement
        // included, ends with agreed_locale.
        db.execSQL("CREATE TABLE IF NOT EXISTS db_diag (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_table_name TEXT, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);
        /**
         * EULA
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS db_eula (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_table_name TEXT, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);
        /**
         * PP
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS db_pp (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_table_name TEXT, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);
        /**
         * GDGP
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS db_gdgp (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_table_name TEXT, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);
        /**
         * CBT
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS db_cbt (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_table_name TEXT, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);

        /**
         * CPP
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS db_cpp (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_table_name TEXT, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);

        /**
         * Agreement
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS db_agreement (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreed_document_process INTEGER, " +
                "agreed_ver TEXT, " +
                "agreed_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                post);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, an existing 10101 database opened once isChinaDevice is true moves to
        // 1010101. The diag, eula and pp groups compare 1 with 1, and the top group compares 0
        // with 1, so only db_gdgp, db_cbt and db_cpp are dropped.
        if (isChinaDevice(context)) {
            if (oldVersion % 100 < newVersion % 100) {
                db.execSQL("DROP TABLE IF EXISTS db_diag");
            }

            // If the China version became 1010201, the eula groups would be 1 and 2, so only
            // db_eula would be dropped and then recreated empty.
            if (oldVersion % 10000 / 100 < newVersion % 10000 / 100) {
                db.execSQL("DROP TABLE IF EXISTS db_eula");
            }

            if (oldVersion % 1000000 / 10000 < newVersion % 1000000 / 10000) {
                db.execSQL("DROP TABLE IF EXISTS db_pp");
            }

            if (oldVersion / 1000000 < newVersion / 1000000) {
                db.execSQL("DROP TABLE IF EXISTS db_gdgp");
                db.execSQL("DROP TABLE IF EXISTS db_cbt");
                // Delete cpp table
                db.execSQL("DROP TABLE IF EXISTS db_cpp");
            }
        } else {
            if (oldVersion % 100 < newVersion % 100) {
                db.execSQL("DROP TABLE IF EXISTS db_diag");
            }

            if (oldVersion % 10000 / 100 < newVersion % 10000 / 100) {
                db.execSQL("DROP TABLE IF EXISTS db_eula");
            }

            // Without the China digits, everything above the fourth digit counts as the pp group,
            // and db_gdgp, db_cbt and db_cpp are never dropped on this branch.
            if (oldVersion / 10000 < newVersion / 10000) {
                db.execSQL("DROP TABLE IF EXISTS db_pp");
            }
        }
        // Recreates only the dropped tables; db_agreement is never dropped, so its rows survive
        // every upgrade. A fall from 1010101 to 10101 is a downgrade, which goes to
        // SQLiteOpenHelper's onDowngrade rather than here.
        onCreate(db);
    }
}
