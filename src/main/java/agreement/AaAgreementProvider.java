/*
 * Resolves the locale-specific text asset and the version string for the AA document, and keeps no
 * agreement record of its own. getAssetFileName and getVersion both branch on
 * SetupWizardUtils.getOneUiVersion at the same threshold of 20000. At or above it they use the aa
 * folder and R.string.ver_aa; below it they use aa_100 and R.string.ver_aa_100. The save, delete
 * and update hooks all report false or null and never touch the database.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.setup.SetupWizardUtils;

import com.sec.android.app.setupwizardlegalprovider.R;

import java.io.InputStream;
import java.util.Locale;

public final class AaAgreementProvider implements PolicySource {
    public static final String TAG = "SWLProvider::" + AaAgreementProvider.class.getSimpleName();
    /**
     * Single shared instance; the class has no instance fields, so sharing it carries no state
     * between callers.
     */
    public static final AaAgreementProvider INSTANCE = new AaAgreementProvider();

    @Override
    public String getVersion(Context context, SQLiteDatabase db, boolean isRequestLastest) {
        // The db and isRequestLastest arguments play no part: the result depends only on this
        // platform value and the chosen string resource.
        final int oneUiVersion = SetupWizardUtils.getOneUiVersion(context);
        
        String version;
        if (oneUiVersion >= 20000) {
            version = context.getString(R.string.ver_aa);
        } else {
            version = context.getString(R.string.ver_aa_100);
        }
        
        return version;
    }

    /**
     * Lookup order is language_country, then language, then English. For example, locale fr-CA on
     * One UI 2.0+ tries "aa/fr_ca/aa.txt", then "aa/fr/aa.txt", then "aa/en/aa.txt". Non-empty
     * debug_pref overrides replace the locale parts and are not lower-cased here.
     */
    @Override
    public String getAssetFileName(Context context) {
        final AssetManager mgr = context.getAssets();
        String country;
        final Locale locale = Locale.getDefault();

        // This early return always gives the aa folder's English file, even when the platform
        // value is below 20000; the final fallback further down, by contrast, follows the version
        // branch.
        if (locale == null) {
            Log.i(TAG, "getAssetFileName locale : " + locale);
            return "aa/en/aa.txt";
        } else {
            country = locale.getCountry().toLowerCase();
        }

        String language = locale.getLanguage().toLowerCase();
        String fileName = null;

        final String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
        final String overrideCountry = SetupWizardUtils.getLocaleCountry(context);

        // The overrides apply independently. For example, with locale de and only a country
        // override of ch, the first probe at 20000 or above becomes aa/de_ch/aa.txt.
        if (!overrideLanguage.isEmpty()) {
            language = overrideLanguage;
        }

        if (!overrideCountry.isEmpty()) {
            country = overrideCountry;
        }

        String basePath;
        String defaultFileName;

        final int oneUiVersion = SetupWizardUtils.getOneUiVersion(context);
        if (oneUiVersion >= 20000) {
            // get AA from assets/aa
            basePath = "aa/%y%z/aa.txt";
            defaultFileName = "aa/en/aa.txt";
        } else {
            // get AA from assets/aa_100
            basePath = "aa_100/%y%z/aa.txt";
            defaultFileName = "aa_100/en/aa.txt";
        }
        Log.d(TAG, "AA file base path : " + basePath);
        Log.d(TAG, "AA file default path : " + defaultFileName);

        // if a file path having both language and country parts is returned, use it
        final String withCountry = basePath.replace("%y", language).replace("%z", "_" + country);

        // Opening and closing the stream only probes whether the asset exists. Any exception,
        // including a missing file, counts as absent and falls through to the next candidate.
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

        // With an empty country, the first probe was a path such as aa/en_/aa.txt; this second
        // probe drops the underscore and country to give aa/en/aa.txt.
        final String withoutCountry = basePath.replace("%y", language).replace("%z", "");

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
        // Returned without a probe, so this path is handed back whether or not the asset exists.
        return defaultFileName;
    }

    @Override
    public boolean deleteData(Context context) {
        Log.i(TAG, "deleteData is Called. - no saving for AA");
        // AA writes nothing to storage or the database. The delete, save and forceUpdate hooks
        // therefore report false, saveAgreement returns null, and deleteAgreement does nothing.
        return false;
    }

    @Override
    public boolean forceUpdate(Context context, SQLiteDatabase db, String pathname) {
        return false;
    }

    @Override
    public boolean saveData(Context context) {
        Log.i(TAG, "saveData is Called. - no saving for AA");
        return false;
    }

    @Override
    public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
        return null;
    }

    @Override
    public void deleteAgreement(SQLiteDatabase db) {
    }


}
