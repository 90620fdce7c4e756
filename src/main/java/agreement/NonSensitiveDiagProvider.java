/*
 * Resolves, versions and records agreement for the diag_rev_NonSensitive.txt asset.
 * getAssetFileName probes the packaged assets for a locale-specific path, and saveData,
 * deleteData, saveAgreement and getAssetVersion derive their work from it. The agreed version
 * lives in table db_diag under key agreed_table_name = "db_diag", the same key CbtDiagProvider and
 * SensitiveDiagProvider use, so the three providers read and write one shared agreement row.
 * getVersion returns the stored version before the bundled one. firstApiLevel selects the diag_cn
 * or diag_cn_from_r_os tree and the version resource.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SemSystemProperties;
import android.util.Log;

import com.sec.android.app.setupwizardlegalprovider.R;
import logging.DebugLog;
import app.setup.SetupWizardUtils;

import java.io.File;
import java.util.Locale;

public final class NonSensitiveDiagProvider implements PolicySource {
    /**
     * Shared instance; its final fields are fixed when it is built.
     */
    public static final NonSensitiveDiagProvider INSTANCE = new NonSensitiveDiagProvider();
    public static final String TAG = "SWLProvider::" + NonSensitiveDiagProvider.class.getSimpleName();
    public final DebugLog logger = new DebugLog();
    /**
     * Read once, at construction. A missing property yields 0, which is below 30 and so selects
     * the diag_cn tree and the ver_diag_cn string.
     */
    public final int firstApiLevel = SemSystemProperties.getInt("ro.product.first_api_level", 0);

    /**
     * The stored version wins unless isRequestLastest is true or nothing is stored; otherwise the
     * bundled asset version is returned.
     */
    @Override
    public final String getVersion(Context context, SQLiteDatabase db, boolean isRequestLastest) {
        String version;
        if (!isRequestLastest && (version = queryAgreedVersion(db)) != null) {
            return version;
        }
        this.logger.log(TAG, "no db for ver. is found > return assetVersion or isRequestLastest = " + isRequestLastest);
        return getAssetVersion(context);
    }

    @Override
    public final String getAssetFileName(Context context) {
        AssetManager fileManager = context.getAssets();
        String assetPath = "diag_cn_from_r_os/zh/diag_rev_NonSensitive.txt";
        Locale locale = Locale.getDefault();
        if (locale == null) {
            Log.i(TAG, "getAssetFileName locale : " + locale);
            return assetPath;
        }
        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        // Non-empty override values replace the Locale parts as returned; only the Locale-derived
        // values are lowercased.
        String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
        String overrideCountry = SetupWizardUtils.getLocaleCountry(context);
        if (!overrideLanguage.isEmpty()) {
            language = overrideLanguage;
        }
        if (!overrideCountry.isEmpty()) {
            country = overrideCountry;
        }
        // Keeps the fallback in the same tree that basePath uses for older devices.
        if (this.firstApiLevel < 30) {
            assetPath = "diag_cn/zh/diag_rev_NonSensitive.txt";
        }
        String basePath;
        if (this.firstApiLevel < 30) {
            basePath = "diag_cn/%y%z/diag_rev_NonSensitive.txt";
        } else {
            basePath = "diag_cn_from_r_os/%y%z/diag_rev_NonSensitive.txt";
        }
        Log.d(TAG, "Diag file base path : " + basePath);
        Log.d(TAG, "Diag file default path : " + assetPath);
        // Try language with country first, then language only, then the default path
        String withCountry = basePath.replace("%y", language).replace("%z", "_" + country);
        String fileName = null;
        try {
            // Opening and closing the asset tests whether it exists. Any exception makes this
            // candidate count as absent.
            fileManager.open(withCountry).close();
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
            fileManager.open(withoutCountry).close();
            fileName = withoutCountry;
        } catch (Exception e2) {
            Log.d(TAG, "country is not using in file path");
        }
        if (fileName != null) {
            Log.i(TAG, "getAssetFileName : " + fileName);
            return fileName;
        }
        // Neither candidate opened, and the default is returned without a check.
        Log.i(TAG, "getAssetFileName : " + assetPath);
        return assetPath;
    }

    /**
     * Inserts or updates only when no agreed version exists and returns true only in that case; a
     * stored agreement is left untouched.
     */
    @Override
    public final boolean forceUpdate(Context context, SQLiteDatabase db, String locale) {
        boolean result = false;
        String version = queryAgreedVersion(db);
        if (version == null) {
            ContentValues values = new ContentValues();
            values.put("agreed_table_name", "db_diag");
            // Stores the locale argument, while saveAgreement writes the resolved asset path to
            // this same column.
            values.put("agreed_locale", locale);
            values.put("agreed_ver", getAssetVersion(context));
            this.logger.log(TAG, "force update by previous agreed condition");
            result = true;
            upsertAgreement(db, values);
        } else {
            this.logger.log(TAG, "force update is skipped");
        }
        return result;
    }

    /**
     * Copies the entire top-level asset folder named by the resolved path, for example diag_cn,
     * not a single file.
     */
    @Override
    public final boolean saveData(Context context) {
        String assetFilePath = getAssetFileName(context).trim();
        // Every returned path contains a slash, so the substring cut is always in range.
        String assetFileDir = assetFilePath.substring(0, assetFilePath.indexOf("/"));
        this.logger.log(TAG, "Trying to save - " + assetFileDir);
        return SetupWizardUtils.copyAssets(context, assetFileDir);
    }

    @Override
    public final ContentValues saveAgreement(Context context, SQLiteDatabase db) {
        // Records the currently resolved path and the bundled version, and returns the exact
        // values written.
        String assetFilePath = getAssetFileName(context);
        ContentValues values = new ContentValues();
        values.put("agreed_table_name", "db_diag");
        values.put("agreed_locale", assetFilePath);
        values.put("agreed_ver", getAssetVersion(context));
        upsertAgreement(db, values);
        return values;
    }

    /**
     * After this, getVersion falls back to the asset version, because queryAgreedVersion finds no
     * row.
     */
    @Override
    public final void deleteAgreement(SQLiteDatabase db) {
        db.delete("db_diag", "agreed_table_name=?", new String[]{"db_diag"});
        this.logger.log(TAG, "DB is deleted");
    }

    @Override
    public final boolean deleteData(Context context) {
        String assetFilePath = getAssetFileName(context).trim();
        String assetFileDir = assetFilePath.substring(0, assetFilePath.indexOf("/"));
        this.logger.log(TAG, "Trying to delete - " + assetFileDir);
        return SetupWizardUtils.deleteRecursive(new File(context.getFilesDir() + "/" + assetFileDir));
    }

    /**
     * Returns agreed_ver from the first matching row, or null when there is no row, the column is
     * null, or the query throws.
     */
    public final String queryAgreedVersion(SQLiteDatabase db) {
        String agreedVer = null;
        Cursor cursor = null;
        try {
            try {
                cursor = db.query("db_diag", new String[]{"agreed_ver"}, "agreed_table_name=?", new String[]{"db_diag"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    agreedVer = cursor.getString(0);
                    if (agreedVer != null) {
                        this.logger.log(TAG, "agree ver. is found: " + agreedVer);
                    }
                }
            } catch (Exception e) {
                agreedVer = null;
                Log.e(TAG, e.getMessage());
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                    Log.e(TAG, "I/O Exception", e2);
                }
            }
            throw th;
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e3) {
                Log.e(TAG, "I/O Exception", e3);
            }
        }
        if (agreedVer != null) {
            return agreedVer;
        }
        this.logger.log(TAG, "agree ver. is not found");
        return null;
    }

    /**
     * Picks the version string from firstApiLevel alone. The asset path is resolved only for
     * logging, which repeats the asset probes on each call.
     */
    public final String getAssetVersion(Context context) {
        String assetFilePath = getAssetFileName(context).trim();
        String ver = this.firstApiLevel < 30 ? context.getString(R.string.ver_diag_cn) : context.getString(R.string.ver_diag_cn_ros);
        this.logger.log(TAG, "asset(" + assetFilePath + ") version : " + ver);
        return ver;
    }

    /**
     * Updates first and inserts only when the update matched nothing. CONFLICT_REPLACE makes a
     * constraint clash replace the existing row.
     */
    public final void upsertAgreement(SQLiteDatabase db, ContentValues values) {
        int cnt = db.update("db_diag", values, "agreed_table_name=?", new String[]{"db_diag"});
        if (cnt == 0) {
            // Reached only when the update matched no row.
            db.insertWithOnConflict("db_diag", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            this.logger.log(TAG, "inserted");
            return;
        }
        this.logger.log(TAG, "updated");
    }
}
