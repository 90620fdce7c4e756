/*
 * Picks the eula text asset for the device's region and locale, reports its version, and stores
 * the agreed version in the db_eula table. getAssetFileName chooses a folder by Korean carrier,
 * China, USA and One UI version, then probes for a language_country file, then a language-only
 * file, then a fixed default. getAssetVersion maps the chosen path to a version string resource,
 * and getVersion returns the stored agreement unless the latest is requested. Agreements are
 * written through upsertAgreement, while both delete methods only log, so nothing stored or copied
 * is removed here.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import logging.DebugLog;
import app.setup.SetupWizardUtils;

import com.sec.android.app.setupwizardlegalprovider.R;

import java.io.InputStream;
import java.util.Locale;

public final class EulaProvider implements PolicySource {

    public static final String TAG = "SWLProvider::" + EulaProvider.class.getSimpleName();

    /**
     * Ready-made shared instance; its fields are set at construction and never reassigned.
     */
    public static final EulaProvider INSTANCE = new EulaProvider();
    public final DebugLog logger = new DebugLog();

    @Override
    public String getVersion(Context context, SQLiteDatabase db, boolean isRequestLastest) {
        // A stored agreed version wins unless isRequestLastest is true or nothing is stored, in
        // which case the selected asset's version is returned.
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
        String eulaFilePath = null;

        AssetManager assetMgr = context.getAssets();
        Locale locale = Locale.getDefault();

        String eulaFileBasePath = "eula/%y%z/eula.txt";
        String defaultPath = "eula/en/eula.txt";

        // A null locale returns eula/en/eula.txt before the region checks, whatever the device's
        // region.
        if (locale == null) {
            Log.i(TAG, "getAssetFileName locale : " + locale);
            return defaultPath;
        }

        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();

        String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
        String overrideCountry = SetupWizardUtils.getLocaleCountry(context);
        if (!overrideLanguage.isEmpty()) {
            language = overrideLanguage;
        }
        if (!overrideCountry.isEmpty()) {
            country = overrideCountry;
        }
        // The Korean carrier check runs first, so it wins over the China and USA checks; any other
        // region keeps the plain eula paths.
        if (SetupWizardUtils.isKoreanCarrier(context)) {
            eulaFileBasePath = "eula_kr/%y%z/eula.txt";
            defaultPath = "eula_kr/ko/eula.txt";
        } else if (SetupWizardUtils.isChina(context)) {
            eulaFileBasePath = "eula_cn/%y%z/eula.txt";
            defaultPath = "eula_cn/zh/eula.txt";
        } else if (SetupWizardUtils.isUsa(context)) {
            // A One UI version of 20000 or more selects eula_us; lower values select eula_us_100.
            if(SetupWizardUtils.getOneUiVersion(context) >= 20000) {
                eulaFileBasePath = "eula_us/%y%z/eula.txt";
                defaultPath = "eula_us/en/eula.txt";
            } else {
                eulaFileBasePath = "eula_us_100/%y%z/eula.txt";
                defaultPath = "eula_us_100/en/eula.txt";
            }
        }

        Log.d(TAG, "Eula file base path : " + eulaFileBasePath);
        Log.d(TAG, "Eula file default path : " + defaultPath);

        // check Filename include country
        eulaFilePath = eulaFileBasePath.replace("%y", language).replace("%z", "_" + country);
        try {
            InputStream testIS = assetMgr.open(eulaFilePath);
            testIS.close();
        } catch (Exception ex) {
            Log.d(TAG, "country is not using in file path");
            eulaFilePath = null;
        }

        if (eulaFilePath != null) {
            Log.i(TAG, "getAssetFileName : " + eulaFilePath);
            return eulaFilePath;
        }

        // check Filename not include country
        eulaFilePath = eulaFileBasePath.replace("%y", language).replace("%z", "");

        try {
            InputStream testIS = assetMgr.open(eulaFilePath);
            testIS.close();
        } catch (Exception ex) {
            Log.d(TAG, "country is not using in file path");
            eulaFilePath = null;
        }

        if (eulaFilePath != null) {
            Log.i(TAG, "getAssetFileName : " + eulaFilePath);
            return eulaFilePath;
        }

        // if not any file, get en file for default
        Log.i(TAG, "getAssetFileName : " + defaultPath);
        // The default is returned without checking that it exists in the assets.
        return defaultPath;
    }

    /**
     * Writes a row only when no agreed version is stored, using the caller's assetFileName and the
     * current asset version. An existing agreement is kept and false is returned.
     */
    @Override
    public boolean forceUpdate(Context context, SQLiteDatabase db, String assetFileName) {
        String dbAgreedVer = getAgreedVersion(db);

        if(dbAgreedVer == null) {
            ContentValues values = new ContentValues();
            values.put("agreed_table_name", "db_eula");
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
        String eulaFilePath = getAssetFileName(context);
        eulaFilePath = eulaFilePath.trim();
        // Every path built by getAssetFileName has a slash; the first segment, e.g. eula_us from
        // eula_us/en/eula.txt, names the folder to copy.
        String newDirName = eulaFilePath.substring(0, eulaFilePath.indexOf("/"));
        logger.log(TAG, "Trying to save - " + newDirName);
        return SetupWizardUtils.copyAssets(context, newDirName);
    }

    /**
     * Records the currently selected path and version as agreed, replacing any earlier row, and
     * returns the values written.
     */
    @Override
    public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
        String eulaFilePath = getAssetFileName(context);

        ContentValues values = new ContentValues();
        values.put("agreed_table_name", "db_eula");
        values.put("agreed_locale", eulaFilePath);
        values.put("agreed_ver", getAssetVersion(context));

        upsertAgreement(db, values);
        return values;
    }

    @Override
    public void deleteAgreement(SQLiteDatabase db) {
        // Only logs; the db_eula row is kept.
        Log.d(TAG, "deleteDatabase is Called. - not allowed for EULA");
    }

    @Override
    public boolean deleteData(Context context) {
        // Only logs and reports false; no files are removed.
        Log.d(TAG, "deleteData is Called. - not allowed for EULA");
        return false;
    }

    /**
     * Returns null when there is no row or the column is null. Exceptions from the query are not
     * caught here and reach the caller.
     */
    public String getAgreedVersion(SQLiteDatabase db) {
        String agreedVersion = null;
        Cursor cursor = db.query("db_eula",
                new String[] {"agreed_ver"},
                "agreed_table_name=?",
                new String[] { "db_eula" },
                null, null, null);

        if(cursor!=null) {
            if(cursor.moveToFirst()) {
                agreedVersion = cursor.getString(0);
                if(agreedVersion != null) {
                    logger.log(TAG, "agree ver. is found: " + agreedVersion);
                } else {
                    logger.log(TAG, "agree ver. is not found: ");
                }
            }
            cursor.close();
        }
        return agreedVersion;
    }

    public String getAssetVersion(Context context) {
        // Starts from ver_eula for the plain eula folder. Because eula_us matches both eula_us and
        // eula_us_100, the One UI check is repeated to choose between them.
        int versionId = R.string.ver_eula;
        String version = "UNKNOWN";
        String assetFileName = getAssetFileName(context);
        assetFileName = assetFileName.trim();

        if (assetFileName.contains("eula_cn")) {
            versionId = R.string.ver_eula_cn;
        } else if (assetFileName.contains("eula_kr")) {
            versionId = R.string.ver_eula_kr;
        } else if (assetFileName.contains("eula_us")) {
            if (SetupWizardUtils.getOneUiVersion(context) >= 20000) {
                versionId = R.string.ver_eula_us;
            } else {
                versionId = R.string.ver_eula_us_100;
            }
        }

        version = context.getString(versionId);
        logger.log(TAG, "asset(" + assetFileName + ") version : " + version);

        return version;
    }

    /**
     * Updates the db_eula row when present; if no row was updated it inserts with
     * CONFLICT_REPLACE, so a constraint clash replaces instead of failing.
     */
    public void upsertAgreement(SQLiteDatabase db, ContentValues values) {
        int rowAffected = db.update("db_eula", values,
                "agreed_table_name=?",
                new String[] { "db_eula" });

        if (rowAffected == 0) {
            db.insertWithOnConflict("db_eula", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            logger.log(TAG, "inserted");
        } else {
            logger.log(TAG, "updated");
        }
    }
}
