/*
 * Picks the diagnostic text asset for the device and locale, reports its version, and records the
 * agreed version in the db_diag table. getAssetFileName chooses a folder family from whether the
 * DMA package is new enough, the diagnostic_data_version setting, firstApiLevel and the China and
 * USA checks. It then probes the assets for a language_country file, then a language-only file,
 * and finally falls back to a fixed default. getAssetVersion repeats the same branching to map
 * that path to a version string resource. The agreement methods all read and write the row keyed
 * by agreed_table_name, while saveData and deleteData act on the asset folder named by the path's
 * first segment.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SemSystemProperties;
import android.util.Log;

import logging.DebugLog;
import app.setup.SetupWizardUtils;

import com.sec.android.app.setupwizardlegalprovider.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public final class DiagProvider implements PolicySource {

    public static final String TAG = "SWLProvider::" + DiagProvider.class.getSimpleName();

    /**
     * Ready-made shared instance; all fields are set at construction and never reassigned.
     */
    public static final DiagProvider INSTANCE = new DiagProvider();
    public final DebugLog logger = new DebugLog();
    /**
     * Read once when the instance is built; an absent property gives 0, which is below 30 and so
     * selects the pre-30 folders and versions.
     */
    public final int firstApiLevel = SemSystemProperties.getInt("ro.product.first_api_level", 0);

    @Override
    public String getVersion(Context context, SQLiteDatabase db, boolean isRequestLastest) {
        // With isRequestLastest false, a stored agreed version wins. When it is true, or no row or
        // a null version is stored, the currently selected asset's version is returned instead.
        String dbAgreedVer = null;
        if (!isRequestLastest) {
            dbAgreedVer = getAgreedVersion(db);
        }
        if (dbAgreedVer != null) {
            return dbAgreedVer;
        }
        logger.log(TAG, "no db for ver. is found > return assetVersion or isRequestLastest = " + isRequestLastest);

        return getAssetVersion(context);
    }

    @Override
    public String getAssetFileName(Context context) {
        String diagFilePath = null;

        AssetManager assetMgr = context.getAssets();
        Locale locale = Locale.getDefault();

        String diagFileBasePath = "diag/%y%z/diag.txt";
        String defaultPath = "diag/en/diag.txt";

        // A null locale returns the base default before any region or setting branch runs, so the
        // result is diag/en/diag.txt on every device.
        if (locale == null) {
            Log.i(TAG, "getAssetFileName locale : " + locale);
            return defaultPath;
        }

        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();

        // Non-empty values from SetupWizardUtils replace the system language and country; an empty
        // string keeps the system value.
        String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
        String overrideCountry = SetupWizardUtils.getLocaleCountry(context);
        if (!overrideLanguage.isEmpty()) {
            language = overrideLanguage;
        }
        if (!overrideCountry.isEmpty()) {
            country = overrideCountry;
        }
        // Without a sufficiently new DMA package, the diagnostic_data_version setting picks a
        // legacy folder; a non-empty value other than the four listed leaves the plain diag paths
        // in place.
        if (!isDmaAvailable(context)) {
            String diagDataVer = android.provider.Settings.System.getString(context.getContentResolver(),
                    "diagnostic_data_version");
            if (diagDataVer != null && !"".equals(diagDataVer)) {
                if ("un".equals(diagDataVer)) {
                    diagFileBasePath = "diag_legacy/%y%z/diag.txt";
                    defaultPath = "diag_legacy/en/diag.txt";
                } else if ("un2".equals(diagDataVer)) {
                    diagFileBasePath = "diag_legacy_omr1/%y%z/diag.txt";
                    defaultPath = "diag_legacy_omr1/en/diag.txt";
                } else if ("chn".equals(diagDataVer)) {
                    diagFileBasePath = "diag_cn_legacy_omr1/%y%z/diag.txt";
                    defaultPath = "diag_cn_legacy_omr1/zh/diag.txt";
                } else if ("usa2".equals(diagDataVer)) {
                    diagFileBasePath = "diag_us_legacy/%y%z/diag.txt";
                    defaultPath = "diag_us_legacy/en/diag.txt";
                }
            } else {
                // An unset or empty setting falls back on the region checks, with China tested
                // before USA.
                Log.d(TAG, "diagnostic_data_version is null, run OMR1 fallback");
                if (!SetupWizardUtils.isChina(context)) {
                    if (SetupWizardUtils.isUsa(context)) {
                        diagFileBasePath = "diag_us_legacy/%y%z/diag.txt";
                        defaultPath = "diag_us_legacy/en/diag.txt";
                    } else {
                        diagFileBasePath = "diag_legacy_omr1/%y%z/diag.txt";
                        defaultPath = "diag_legacy_omr1/en/diag.txt";
                    }
                } else {
                    diagFileBasePath = "diag_cn_legacy_omr1/%y%z/diag.txt";
                    defaultPath = "diag_cn_legacy_omr1/zh/diag.txt";
                }
            }
        } else if (firstApiLevel >= 30) {
            if (SetupWizardUtils.isChina(context)) {
                diagFileBasePath = "diag_cn_from_r_os/%y%z/diag.txt";
                defaultPath = "diag_cn_from_r_os/zh/diag.txt";
            } else if (SetupWizardUtils.isUsa(context)) {
                diagFileBasePath = "diag_us_from_r_os/%y%z/diag.txt";
                defaultPath = "diag_us_from_r_os/en/diag.txt";
            } else {
                diagFileBasePath = "diag_from_r_os/%y%z/diag.txt";
                defaultPath = "diag_from_r_os/en/diag.txt";
            }
        } else {
            if (SetupWizardUtils.isChina(context)) {
                diagFileBasePath = "diag_cn/%y%z/diag.txt";
                defaultPath = "diag_cn/zh/diag.txt";
            } else if (SetupWizardUtils.isUsa(context)) {
                diagFileBasePath = "diag_us/%y%z/diag.txt";
                defaultPath = "diag_us/en/diag.txt";
            } else {
                // defaultPath keeps its initial diag/en value in this branch.
                diagFileBasePath = "diag/%y%z/diag.txt";
            }
        }

        Log.d(TAG, "Diag file base path : " + diagFileBasePath);
        Log.d(TAG, "Diag file default path : " + defaultPath);

        // check Filename include country
        diagFilePath = diagFileBasePath.replace("%y", language).replace("%z", "_" + country);
        try {
            InputStream testIS = assetMgr.open(diagFilePath);
            testIS.close();
        } catch (Exception ex) {
            Log.d(TAG, "country is not using in file path");
            diagFilePath = null;
        }

        if (diagFilePath != null) {
            Log.i(TAG, "getAssetFileName : " + diagFilePath);
            return diagFilePath;
        }

        // check Filename not include country
        diagFilePath = diagFileBasePath.replace("%y", language).replace("%z", "");

        try {
            InputStream testIS = assetMgr.open(diagFilePath);
            testIS.close();
        } catch (Exception ex) {
            Log.d(TAG, "country is not using in file path");
            diagFilePath = null;
        }

        if (diagFilePath != null) {
            Log.i(TAG, "getAssetFileName : " + diagFilePath);
            return diagFilePath;
        }

        // if not any file, get en file for default
        Log.i(TAG, "getAssetFileName : " + defaultPath);
        // The default is returned without checking that it exists in the assets.
        return defaultPath;
    }

    /**
     * Writes a row only when no agreed version is stored, including when the lookup failed. It
     * uses the caller's assetFileName as the locale and the current asset version; an existing
     * agreement is left untouched and false is returned.
     */
    @Override
    public boolean forceUpdate(Context context, SQLiteDatabase db, String assetFileName) {
        String dbAgreedVer = getAgreedVersion(db);

        if(dbAgreedVer == null) {
            ContentValues values = new ContentValues();
            values.put("agreed_table_name", "db_diag");
            values.put("agreed_locale", assetFileName);
            values.put("agreed_ver", getAssetVersion(context));

            logger.log(TAG, "force update by previous agreed condition");
            upsertAgreement(db, values);
            return true;
        } else {
            logger.log(TAG, "force update is skipped");
            return false;
        }
    }

    @Override
    public boolean saveData(Context context) {
        String diagFilePath = getAssetFileName(context);
        diagFilePath = diagFilePath.trim();
        // Every path built by getAssetFileName contains a slash, so indexOf never gives -1. The
        // first segment names the asset folder, e.g. diag_from_r_os/fr/diag.txt gives
        // diag_from_r_os.
        String newDirName = diagFilePath.substring(0, diagFilePath.indexOf("/"));
        logger.log(TAG, "Trying to save - " + newDirName);
        return SetupWizardUtils.copyAssets(context, newDirName);
    }

    /**
     * Records the currently selected path and its version as agreed, replacing any earlier row,
     * and returns the values written.
     */
    @Override
    public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
        String diagFilePath = getAssetFileName(context);

        ContentValues values = new ContentValues();
        values.put("agreed_table_name", "db_diag");
        values.put("agreed_locale", diagFilePath);
        values.put("agreed_ver", getAssetVersion(context));

        upsertAgreement(db, values);
        return values;
    }

    @Override
    public void deleteAgreement(SQLiteDatabase db) {
        // Removes only rows whose agreed_table_name is db_diag; afterwards getAgreedVersion
        // returns null, so forceUpdate will write again.
        db.delete("db_diag",
                "agreed_table_name=?",
                new String[] { "db_diag" });
        logger.log(TAG, "DB is deleted");
    }

    @Override
    public boolean deleteData(Context context) {
        String diagFilePath = getAssetFileName(context);
        diagFilePath = diagFilePath.trim();
        String newDirName = diagFilePath.substring(0, diagFilePath.indexOf("/"));

        logger.log(TAG, "Trying to delete - " + newDirName);
        // Targets filesDir/<first path segment>, the same folder name that saveData passes to
        // copyAssets.
        return SetupWizardUtils.deleteRecursive(new File(context.getFilesDir() + "/" + newDirName));
    }

    /**
     * Reads agreed_ver from the first matching row. It returns null when there is no row, when the
     * column is null, or when the query throws, which is only logged. The finally block closes the
     * cursor on every path, including the early return.
     */
    public String getAgreedVersion(SQLiteDatabase db) {
        String agreedVersion = null;
        Cursor cursor = null;
        try {
            cursor = db.query("db_diag",
                    new String[] {"agreed_ver"},
                    "agreed_table_name=?",
                    new String[] { "db_diag" },
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                agreedVersion = cursor.getString(0);
                if (agreedVersion != null) {
                    logger.log(TAG, "agree ver. is found: " + agreedVersion);
                    return agreedVersion;
                }
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception io) {
                Log.e(TAG, "I/O Exception", io);
            }
        }
        logger.log(TAG, "agree ver. is not found");
        return null;
    }

    /**
     * Resolves the asset path first, then reruns the DMA and setting checks to pick the matching
     * version resource. With DMA present the choice is by substring: diag_cn also matches
     * diag_cn_from_r_os, and diag_us also matches diag_us_from_r_os.
     */
    public String getAssetVersion(Context context) {
        int versionId;
        String version = "UNKNOWN";
        String assetFileName = getAssetFileName(context);
        assetFileName = assetFileName.trim();

        if (isDmaAvailable(context)) {
            if (firstApiLevel < 30) {
                if (assetFileName.contains("diag_cn")) {
                    versionId = R.string.ver_diag_cn;
                } else if (assetFileName.contains("diag_us")) {
                    versionId = R.string.ver_diag_us;
                } else {
                    versionId = R.string.ver_diag;
                }
            } else {
                if (assetFileName.contains("diag_cn")) {
                    versionId = R.string.ver_diag_cn_ros;
                } else if (assetFileName.contains("diag_us")) {
                    versionId = R.string.ver_diag_us_ros;
                } else {
                    versionId = R.string.ver_diag_ros;
                }
            }
        } else {
            String diagDataVer = android.provider.Settings.System.getString(context.getContentResolver(),
                    "diagnostic_data_version");
            if (diagDataVer != null && !"".equals(diagDataVer)) {
                if ("un".equals(diagDataVer)) {
                    versionId = R.string.ver_diag_legacy;
                } else if ("un2".equals(diagDataVer)) {
                    versionId = R.string.ver_diag_legacy_omr1;
                } else if ("chn".equals(diagDataVer)) {
                    versionId = R.string.ver_diag_cn_legacy_omr1;
                } else if ("usa2".equals(diagDataVer)) {
                    versionId = R.string.ver_diag_us_legacy;
                } else {
                    // An unrecognised non-empty setting returns UNKNOWN without reading any
                    // resource.
                    logger.log(TAG, "asset(" + assetFileName + ") version : " + version);
                    return version;
                }
            } else {
                // Same region order as getAssetFileName: China, then USA, then the OMR1 default.
                Log.d(TAG, "diagnostic_data_version is null, run OMR1 fallback");
                if (SetupWizardUtils.isChina(context)) {
                    versionId = R.string.ver_diag_cn_legacy_omr1;
                } else if (SetupWizardUtils.isUsa(context)) {
                    versionId = R.string.ver_diag_us_legacy;
                } else {
                    versionId = R.string.ver_diag_legacy_omr1;
                }
            }
        }

        version = context.getString(versionId);
        logger.log(TAG, "asset(" + assetFileName + ") version : " + version);

        return version;
    }

    /**
     * True only when the named package is installed with versionCode at least 540000000; a missing
     * package is logged and gives false.
     */
    public boolean isDmaAvailable(Context context) {
        PackageInfo packageInfo = null;

        final String packageName = "com.sec.android.diagmonagent";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(TAG, "There isn't " + packageName);
        }

        if (packageInfo != null) {
            logger.log(TAG, "DMA version code :" + packageInfo.versionCode);
            return packageInfo.versionCode >= 540000000;
        } else {
            return false;
        }
    }

    /**
     * Updates the db_diag row in place when one exists. If the update touches no rows, it inserts
     * with CONFLICT_REPLACE, so a clash on a table constraint replaces the row instead of failing.
     */
    public void upsertAgreement(SQLiteDatabase db, ContentValues values) {
        int rowAffected = db.update("db_diag", values,
                "agreed_table_name=?",
                new String[] { "db_diag" });

        if (rowAffected == 0) {
            db.insertWithOnConflict("db_diag", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            logger.log(TAG, "inserted");
        } else {
            logger.log(TAG, "updated");
        }
    }
}
