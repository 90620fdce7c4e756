/*
 * Supplies the uspd text path and version without storing anything. The version is a fixed string
 * resource. The path comes from the same locale lookup the other sources use, but within the
 * single uspd tree. The save and delete methods do nothing and return false or null, so this text
 * never gets an agreement row or copied files.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sec.android.app.setupwizardlegalprovider.R;

import app.setup.SetupWizardUtils;

import java.util.Locale;

public final class UspdPolicy implements PolicySource {
  public static final String logTag = "SWLProvider::".concat(UspdPolicy.class
      .getSimpleName());
  
  public static final UspdPolicy instance = new UspdPolicy();
  
  /**
   * Ignores db and isRequestLatest and always returns the ver_uspd resource, so it never reflects
   * a stored agreement.
   */
  @Override
  public String getVersion(final Context context, final SQLiteDatabase db, final boolean isRequestLatest) {
    return context.getString(R.string.ver_uspd);
  }
  
  /**
   * Tries uspd/lang_country, then uspd/lang, then uspd/zh/uspd.txt. Non-empty SetupWizardUtils
   * overrides replace the lowercased locale parts. Example: fr-CA with no overrides probes
   * uspd/fr_ca/uspd.txt, then uspd/fr/uspd.txt.
   */
  @Override
  public String getAssetFileName(final Context context) {
    final AssetManager assetManager = context.getAssets();
    final Locale currentLocale = Locale.getDefault();
    final String defaultFilePath = "uspd/zh/uspd.txt";
    final String basePath = "uspd/%y%z/uspd.txt";
    
    if (currentLocale == null) {
      Log.i(UspdPolicy.logTag,
          "getAssetFileName locale : " + currentLocale);
      return defaultFilePath;
    }
    
    String lang = currentLocale.getLanguage().toLowerCase();
    String country = currentLocale.getCountry().toLowerCase();
    
    final String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
    final String overrideCountry = SetupWizardUtils.getLocaleCountry(context);
    
    if (!overrideLanguage.isEmpty()) {
      lang = overrideLanguage;
    }
    
    if (!overrideCountry.isEmpty()) {
      country = overrideCountry;
    }
    
    // Look for a language_country folder first, then a language-only folder.
    String filePath = basePath.replace("%y", lang).replace("%z", "_" + country);
    
    try {
      assetManager.open(filePath).close();
    } catch (Exception e3) {
      filePath = null;
      Log.d(UspdPolicy.logTag, "country is not using in file path");
    }
    
    if (filePath != null) {
      Log.i(UspdPolicy.logTag, "getAssetFileName : " + filePath);
      return filePath;
    }
    
    filePath = basePath.replace("%y", lang).replace("%z", "");
    
    try {
      assetManager.open(filePath).close();
    } catch (Exception e4) {
      filePath = null;
      Log.d(UspdPolicy.logTag, "country is not using in file path");
    }
    
    if (filePath != null) {
      Log.i(UspdPolicy.logTag, "getAssetFileName : " + filePath);
      return filePath;
    }
    
    Log.i(UspdPolicy.logTag, "getAssetFileName : " + defaultFilePath);
    
    return defaultFilePath;
  }
  
  /**
   * Never writes a row, and false tells callers that nothing was updated.
   */
  @Override
  public boolean forceUpdate(final Context context, final SQLiteDatabase db, final String displayLocale) {
    return false;
  }
  
  @Override
  public boolean saveData(Context context) {
    Log.i(UspdPolicy.logTag, "saveData is Called. - no saving for USPD");
    return false;
  }
  
  /**
   * Returns null rather than the written values, so callers must handle a null result.
   */
  @Override
  public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
    return null;
  }
  
  @Override
  public void deleteAgreement(SQLiteDatabase db) {}
  
  /**
   * Nothing is ever copied by saveData, so there is nothing to remove and the result is always
   * false.
   */
  @Override
  public boolean deleteData(Context context) {
    Log.i(UspdPolicy.logTag, "deleteData is Called. - no saving for USPD");
    
    return false;
  }
}
