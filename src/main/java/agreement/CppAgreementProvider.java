/*
 * Manages the CPP document in the same way as the CBT provider, but with a single asset folder,
 * cpp, and one version resource, R.string.ver_cpp. The text asset is found by probing the
 * language_country path, then the language-only path, and finally falling back to the zh file.
 * getVersion returns the agreed version stored in db_cpp unless the caller asks for the latest.
 * upsertAgreement keeps one row keyed db_cpp for saveAgreement and forceUpdate, while saveData and
 * deleteData act on the cpp folder.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.setup.SetupWizardUtils;
import logging.DebugLog;

import com.sec.android.app.setupwizardlegalprovider.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public final class CppAgreementProvider implements PolicySource {
    public static final String TAG = "SWLProvider::" + CppAgreementProvider.class.getSimpleName();
    public final DebugLog logger = new DebugLog();
    /**
     * Shared instance whose only per-instance state is the logger.
     */
    public static final CppAgreementProvider INSTANCE = new CppAgreementProvider();

    @Override
    public String getVersion(Context context, SQLiteDatabase db, boolean isRequestLastest) {
        final String dbVer;

        // The database is consulted only when the caller does not ask for the latest version; a
        // null from the query, whether from no row or an error, falls through to the resource
        // version.
        if (!isRequestLastest && (dbVer = queryAgreedVersion(db)) != null) {
            return dbVer;
        } else {
            logger.log(TAG, "no db for ver. is found > return assetVersion or isRequestLastest = " + isRequestLastest);
            return getAssetVersion(context);
        }
    }

    @Override
    public String getAssetFileName(Context context) {
        final AssetManager mgr = context.getAssets();
        final Locale locale = Locale.getDefault();

        // The null-locale path and the last fallback both return cpp/zh/cpp.txt, so every result
        // lies under cpp/.
        if (locale == null) {
            Log.i(TAG, "getAssetFileName locale : " + locale);
            return "cpp/zh/cpp.txt";
        } else {
            String country = locale.getCountry().toLowerCase();
            String language = locale.getLanguage().toLowerCase();
            String fileName = null;
            // Override values replace the lower-cased locale parts exactly as given. For example,
            // override language ja with locale ko-KR gives the first probe cpp/ja_kr/cpp.txt.
            String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
            String overrideCountry = SetupWizardUtils.getLocaleCountry(context);
            if (!overrideLanguage.isEmpty()) {
                language = overrideLanguage;
            }

            if (!overrideCountry.isEmpty()) {
                country = overrideCountry;
            }

            // if a file path having both language and country parts is returned, use it
            String withCountry = "cpp/%y%z/cpp.txt".replace("%y", language).replace("%z", "_" + country);

            try {
                // Opening and closing only tests that the asset exists; any exception leaves
                // fileName null and moves on to the next candidate.
                InputStream is = mgr.open(withCountry);
                is.close();
                fileName = withCountry;
            } catch (Exception ignore) {
                Log.d(TAG, "country is not using in file path");
            }

            if (fileName != null) {
                Log.i(TAG, "getAssetFileName : " + fileName);
                return fileName;
            } else {
                // For a locale with language en and no country, the first probe was
                // cpp/en_/cpp.txt; this one drops the underscore and gives cpp/en/cpp.txt.
                String withoutCountry = "cpp/%y%z/cpp.txt".replace("%y", language).replace("%z", "");
                try {
                    InputStream is = mgr.open(withoutCountry);
                    is.close();
                    fileName = withoutCountry;
                } catch (Exception ignore) {
                    Log.d(TAG, "country is not using in file path");
                }

                if (fileName != null) {
                    Log.i(TAG, "getAssetFileName : " + fileName);
                    return fileName;
                } else {
                    Log.i(TAG, "getAssetFileName : cpp/zh/cpp.txt");
                    // Returned without a probe. For language zh this is the same path the second
                    // probe just tried.
                    return "cpp/zh/cpp.txt";
                }
            }
        }
    }

    @Override
    public boolean forceUpdate(Context context, SQLiteDatabase db, String fileName) {
        // The row is written only when no agreed version is readable; otherwise nothing is written
        // and false is returned.
        final String dbVer = queryAgreedVersion(db);

        if (dbVer == null) {
            final ContentValues cv = new ContentValues(); // initial db set up
            cv.put("agreed_table_name", "db_cpp");
            cv.put("agreed_locale", fileName);
            cv.put("agreed_ver", getAssetVersion(context));
            logger.log(TAG, "force update by previous agreed condition");
            upsertAgreement(db, cv);
            return true;
        }
        logger.log(TAG, "force update is skipped");
        return false;
    }

    @Override
    public boolean saveData(Context context) {
        Log.i(TAG, "saveData is Called. - saving for CPP");
        String fileName = getAssetFileName(context).trim();
        // Always yields cpp, because every returned path starts with cpp/. That name goes to
        // SetupWizardUtils.copyAssets, and its result is returned.
        fileName = fileName.substring(0, fileName.indexOf("/"));
        logger.log(TAG, "Trying to save - " + fileName);
        return SetupWizardUtils.copyAssets(context, fileName);
    }

    @Override
    public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
        // Stores the path and version current at call time and returns the same values that were
        // written.
        String fileName = getAssetFileName(context);
        final ContentValues cv = new ContentValues();
        cv.put("agreed_table_name", "db_cpp");
        cv.put("agreed_locale", fileName);
        cv.put("agreed_ver", getAssetVersion(context));
        upsertAgreement(db, cv);
        return cv;
    }

    @Override
    public void deleteAgreement(SQLiteDatabase db) {
        // After this, queryAgreedVersion returns null, so getVersion reports the resource version
        // and forceUpdate would write a new row.
        db.delete("db_cpp", "agreed_table_name=?", new String[]{"db_cpp"});
        logger.log(TAG, "DB is deleted");
    }

    @Override
    public boolean deleteData(Context context) {
        String fileName = getAssetFileName(context).trim();
        fileName = fileName.substring(0, fileName.indexOf("/"));
        logger.log(TAG, "Trying to delete - " + fileName);
        // Targets the cpp folder under the app's files directory and returns
        // SetupWizardUtils.deleteRecursive's result.
        return SetupWizardUtils.deleteRecursive(new File(context.getFilesDir() + "/" + fileName));
    }

    public String queryAgreedVersion(final SQLiteDatabase db) {
        Cursor c = null;
        try {
            String whereClause = "agreed_table_name=?";
            String[] whereArgs = {"db_cpp"};
            c = db.query("db_cpp", new String[]{"agreed_ver"}, whereClause, whereArgs, null, null, null);
            // Only the first row counts. No row, a NULL value or any caught exception leads to the
            // null return, and the cursor is closed in every case.
            if (c != null && c.moveToFirst()) {
                String dbVer = c.getString(0);
                if (dbVer != null) {
                    logger.log(TAG, "agree ver. is found: " + dbVer);
                    return dbVer;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (null != c) {
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG, "I/O Exception", e);
                }
            }
        }
        logger.log(TAG, "agree ver. is not found");
        return null;
    }

    public String getAssetVersion(Context context) {
        // The resolved path is only logged; the version is the single ver_cpp resource for every
        // locale and device.
        String fileName = getAssetFileName(context).trim();
        String version = context.getString(R.string.ver_cpp);
        logger.log(TAG, "asset(" + fileName + ") version : " + version);
        return version;
    }

    /**
     * Updates the keyed row first and inserts only when nothing matched. Writes through here keep
     * a single row per table name.
     */
    public void upsertAgreement(SQLiteDatabase db, ContentValues cv) {
        final String whereClause = "agreed_table_name=?";
        // The key is fixed to db_cpp, matching the agreed_table_name that both callers put into
        // cv, so rows inserted here are found by later updates.
        final String[] whereArgs = {"db_cpp"};
        int result = db.update("db_cpp", cv, whereClause, whereArgs);

        if (result == 0) { // not updated
            db.insertWithOnConflict("db_cpp", null, cv, SQLiteDatabase.CONFLICT_REPLACE); // call insert
            logger.log(TAG, "inserted");
        } else {
            logger.log(TAG, "updated");
        }
    }
}
