/*
 * Manages the CBT document: it picks the text asset by locale, reports the version, and keeps one
 * agreement row in the db_cbt table. getVersion prefers the version stored in that row unless the
 * caller asks for the latest, and otherwise falls back to a string resource. saveAgreement and
 * forceUpdate write the row through upsertAgreement. saveData and deleteData act on the asset
 * folder named by the first segment of the resolved path. The device's first API level, read once
 * per instance, takes part in choosing both that folder and the version resource.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SemSystemProperties;
import android.util.Log;

import app.setup.SetupWizardUtils;
import logging.DebugLog;

import com.sec.android.app.setupwizardlegalprovider.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public final class CbtAgreementProvider implements PolicySource {
    public static final String TAG = "SWLProvider::" + CbtAgreementProvider.class.getSimpleName();
    /**
     * Read once when the instance is built. The default 0 applies when the property is missing,
     * and it counts as below 30 in both checks that use this field.
     */
    public final int firstApiLevel = SemSystemProperties.getInt("ro.product.first_api_level", 0);
    public final DebugLog logger = new DebugLog();
    public static final CbtAgreementProvider INSTANCE = new CbtAgreementProvider();

    @Override
    public String getVersion(Context context, SQLiteDatabase db, boolean isRequestLastest) {
        final String dbVer;

        // The assignment inside the condition runs only when isRequestLastest is false, so a
        // request for the latest version never queries the database.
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

        if (locale == null) {
            Log.i(TAG, "getAssetFileName locale : " + locale);
            return "cbt/zh/cbt.txt";
        }

        String country = locale.getCountry().toLowerCase();
        String language = locale.getLanguage().toLowerCase();
        String fileName = null;

        final String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
        final String overrideCountry = SetupWizardUtils.getLocaleCountry(context);

        if (!overrideLanguage.isEmpty()) {
            language = overrideLanguage;
        }

        if (!overrideCountry.isEmpty()) {
            country = overrideCountry;
        }

        String basePath;
        String defaultFileName;
        final boolean isChina = SetupWizardUtils.isChina(context);
        // The cbt_from_r_os folder needs both a China device and a first API level of 30 or more.
        // A China device at level 29 still reads cbt/, while getAssetVersion picks ver_cbt_ros at
        // level 30 whatever the region.
        if (isChina && firstApiLevel >= 30) {
            // cbt_from_r_os is only for China
            basePath = "cbt_from_r_os/%y%z/cbt.txt";
            defaultFileName = "cbt_from_r_os/zh/cbt.txt";
        } else {
            basePath = "cbt/%y%z/cbt.txt";
            defaultFileName = "cbt/zh/cbt.txt";
        }

        // if a file path having both language and country parts is returned, use it
        String withCountry = basePath.replace("%y", language).replace("%z", "_" + country);
        // Probes by opening and closing the stream, and an exception skips the candidate. For
        // language zh and country tw the order is cbt/zh_tw/cbt.txt, then cbt/zh/cbt.txt, then the
        // unprobed default cbt/zh/cbt.txt.
        try {
            InputStream is = mgr.open(withCountry);
            is.close();
            fileName = withCountry;
        } catch (Exception e) {
            Log.d(TAG, "country is not using in file path");
        }

        if (fileName != null) {
            Log.i(TAG, "getAssetFileName : " + fileName);
            return fileName;
        }

        String withoutCountry = basePath.replace("%y", language).replace("%z", "");
        try {
            InputStream is = mgr.open(withoutCountry);
            is.close();
            fileName = withoutCountry;
        } catch (Exception e) {
            Log.d(TAG, "country is not using in file path");
        }

        if (fileName != null) {
            Log.i(TAG, "getAssetFileName : " + fileName);
            return fileName;
        }

        Log.i(TAG, "getAssetFileName : " + defaultFileName);
        return defaultFileName;
    }

    @Override
    public boolean forceUpdate(Context context, SQLiteDatabase db, String fileName) {
        // Writes the initial row only when no agreed version can be read, which includes a failed
        // query that returned null. An existing version leaves the row untouched and returns
        // false.
        final String dbVer = queryAgreedVersion(db);

        if (dbVer == null) {
            final ContentValues cv = new ContentValues(); // initial db set up
            cv.put("agreed_table_name", "db_cbt");
            // The caller's fileName is stored here, not a path resolved by getAssetFileName.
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
        Log.i(TAG, "saveData is Called. - saving for CBT");
        String fileName = getAssetFileName(context).trim();
        // Keeps only the top folder, so cbt_from_r_os/zh_cn/cbt.txt becomes cbt_from_r_os. Every
        // path getAssetFileName returns contains a slash, so indexOf never yields -1 here.
        fileName = fileName.substring(0, fileName.indexOf("/"));
        logger.log(TAG, "Trying to save - " + fileName);
        return SetupWizardUtils.copyAssets(context, fileName);
    }

    @Override
    public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
        // Records the asset path and version current at call time, writes them, and returns the
        // same ContentValues that were written.
        String fileName = getAssetFileName(context);
        final ContentValues cv = new ContentValues();
        cv.put("agreed_table_name", "db_cbt");
        cv.put("agreed_locale", fileName);
        cv.put("agreed_ver", getAssetVersion(context));
        upsertAgreement(db, cv);
        return cv;
    }

    @Override
    public void deleteAgreement(SQLiteDatabase db) {
        // Removes every row keyed db_cbt. Afterwards queryAgreedVersion returns null, so
        // getVersion falls back to the asset version and forceUpdate would write a fresh row.
        db.delete("db_cbt", "agreed_table_name=?", new String[]{"db_cbt"});
        logger.log(TAG, "DB is deleted");
    }

    @Override
    public boolean deleteData(Context context) {
        String fileName = getAssetFileName(context).trim();
        fileName = fileName.substring(0, fileName.indexOf("/"));
        logger.log(TAG, "Trying to delete - " + fileName);
        // The folder name depends only on the China check and the first API level, not on the
        // locale, so saveData and deleteData name the same folder while those stay unchanged.
        return SetupWizardUtils.deleteRecursive(new File(context.getFilesDir() + "/" + fileName));
    }

    public String queryAgreedVersion(final SQLiteDatabase db) {
        Cursor c = null;
        try {
            String whereClause = "agreed_table_name=?";
            String[] whereArgs = {"db_cbt"};
            c = db.query("db_cbt", new String[]{"agreed_ver"}, whereClause, whereArgs, null, null, null);
            // Only the first row is read. A missing row, a NULL agreed_ver or any exception all
            // end in the null return below, and the cursor is closed in each case.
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
        // The resolved path is used only in the log line; the version comes from string resources.
        // On a non-China device at level 30, for example, the path is under cbt/ while the version
        // is ver_cbt_ros.
        String fileName = getAssetFileName(context).trim();
        String version;
        if (firstApiLevel < 30) {
            version = context.getString(R.string.ver_cbt);
        } else {
            version = context.getString(R.string.ver_cbt_ros);
        }
        logger.log(TAG, "asset(" + fileName + ") version : " + version);
        return version;
    }

    /**
     * Updates the keyed row first and inserts only when nothing matched. Writes through here keep
     * a single row per table name.
     */
    public void upsertAgreement(SQLiteDatabase db, ContentValues cv) {
        final String whereClause = "agreed_table_name=?";
        // The match key is fixed to db_cbt, and both callers in this class put db_cbt into
        // agreed_table_name, so a row inserted below is matched by later updates.
        final String[] whereArgs = {"db_cbt"};
        int result = db.update("db_cbt", cv, whereClause, whereArgs);

        if (result == 0) { // not updated
            // Reached only when no row matched. cv carries no _id, so the autoincrement key gives
            // the new row its own id.
            db.insertWithOnConflict("db_cbt", null, cv, SQLiteDatabase.CONFLICT_REPLACE); // call insert
            logger.log(TAG, "inserted");
        } else {
            logger.log(TAG, "updated");
        }
    }
}
