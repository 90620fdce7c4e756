/*
 * Resolves, versions and records which version of the gdgp text packaged in assets was agreed to.
 * getAssetFileName picks the asset path from the locale, settings overrides and region,
 * getAssetVersion maps that path to a string resource, and saveData and deleteData copy or remove
 * its top-level folder. Agreement state lives in the db_gdgp table, keyed by agreed_table_name =
 * "db_gdgp". getAgreedVersion reads it, saveAgreement and forceUpdate write it through
 * upsertAgreement, and deleteAgreement clears it. getVersion prefers the stored version over the
 * asset one.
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

public final class GdgpPolicy implements PolicySource {
  public static final String logTag = "SWLProvider::".concat(GdgpPolicy.class
      .getSimpleName());
  
  public static final GdgpPolicy instance = new GdgpPolicy();
  public final DebugLog logger = new DebugLog();
  /**
   * Read once when the shared instance is built. A missing property yields 0, which is below 30,
   * so China devices then use the older gdgp tree.
   */
  public final int firstApiLevel = SemSystemProperties.getInt(
      "ro.product.first_api_level", 0);
  
  /**
   * Returns the stored agreed version unless isRequestLatest is true or nothing is stored. In
   * those cases it returns the version of the asset that getAssetFileName currently picks.
   */
  @Override
  public String getVersion(final Context context, final SQLiteDatabase db, final boolean isRequestLatest) {
    String version = null;
    if (!isRequestLatest) {
      version = this.getAgreedVersion(db);
      if (version != null) {
        return version;
      }
    }
    
    logger.log(logTag, "no db for ver. is found > return assetVersion or isRequestLastest = " + isRequestLatest);
    
    return this.getAssetVersion(context);
  }
  
  /**
   * Tries a lang_country folder, then a lang-only folder, then a fixed zh default. Language and
   * country come from the default Locale, lowercased, and each is replaced by its SetupWizardUtils
   * override when that is non-empty; overrides are used as given. Example: en-US with no overrides
   * probes gdgp_from_r_os/en_us/gdgp.txt, then gdgp_from_r_os/en/gdgp.txt, then
   * gdgp_from_r_os/zh/gdgp.txt.
   */
  @Override
  public String getAssetFileName(final Context context) {
    final AssetManager assetManager = context.getAssets();
    final Locale currentLocale = Locale.getDefault();
    
    String defaultFilePath = "gdgp_from_r_os/zh/gdgp.txt";
    
    // With no locale the r-os default is returned even on older China devices, because the region
    // check below is never reached.
    if (currentLocale == null) {
      Log.i(GdgpPolicy.logTag,
          "getAssetFileName locale : " + currentLocale);
      return "gdgp_from_r_os/zh/gdgp.txt";
    }
    
    String lang = currentLocale.getLanguage().toLowerCase();
    String country = currentLocale.getCountry().toLowerCase();
    
    final String overrideLanguage = SetupWizardUtils.getLocaleLanguage(context);
    final String overrideCountry = SetupWizardUtils
        .getLocaleCountry(context);
    
    if (!overrideLanguage.isEmpty()) {
      lang = overrideLanguage;
    }
    
    if (!overrideCountry.isEmpty()) {
      country = overrideCountry;
    }
    
    String basePath = "gdgp_from_r_os/%y%z/gdgp.txt";
    // The default moves with the base path, so the fallback stays inside the same tree.
    if (SetupWizardUtils.isChina(context) && (firstApiLevel < 30)) {
      basePath = "gdgp/%y%z/gdgp.txt";
      defaultFilePath = "gdgp/zh/gdgp.txt";
    }
    
    // Look for a language_country folder first, then a language-only folder.
    String filePath = basePath.replace("%y", lang).replace("%z", "_" + country);
    
    // Opening and closing only checks that the asset exists. Any exception clears filePath so the
    // next candidate is tried. An empty country gives a folder such as "en_", which normally fails
    // here.
    try {
      assetManager.open(filePath).close();
    } catch (Exception e) {
      Log.d(GdgpPolicy.logTag, "country is not using in file path");
      filePath = null;
    }
    
    if (filePath != null) {
      Log.i(GdgpPolicy.logTag, "getAssetFileName : " + filePath);
      return filePath;
    }
    
    filePath = basePath.replace("%y", lang).replace("%z", "");
    
    try {
      assetManager.open(filePath).close();
    } catch (Exception e2) {
      filePath = null;
      Log.d(GdgpPolicy.logTag, "country is not using in file path");
    }
    
    if (filePath != null) {
      Log.i(GdgpPolicy.logTag, "getAssetFileName : " + filePath);
      return filePath;
    }
    
    Log.i(GdgpPolicy.logTag, "getAssetFileName : " + defaultFilePath);
    return defaultFilePath;
  }
  
  /**
   * Writes only when getAgreedVersion returns null, and returns true when it wrote. It stores
   * displayLocale in agreed_locale, whereas saveAgreement stores the asset path there.
   */
  @Override
  public boolean forceUpdate(final Context context, final SQLiteDatabase db, final String displayLocale) {
    final String previousVersion = getAgreedVersion(db);
    if (previousVersion == null) {
      final ContentValues data = new ContentValues();
      data.put("agreed_table_name", "db_gdgp");
      data.put("agreed_locale", displayLocale);
      data.put("agreed_ver", this.getAssetVersion(context));
      
      this.logger.log(logTag, "force update by previous agreed condition");
      this.upsertAgreement(db, data);
      
      return true;
    } 
    
    this.logger.log(logTag, "force update is skipped");
    return false;
  }
  
  /**
   * Copies the whole top-level asset folder of the chosen file, the text before the first slash
   * (for example gdgp_from_r_os), and returns the result of copyAssets.
   */
  @Override
  public boolean saveData(Context context) {
    Log.i(GdgpPolicy.logTag, "saveData is Called. - saving for GDGP");
    
    final String filesLocation = getAssetFileName(context).trim();
    final String prefix = filesLocation.substring(0, filesLocation
        .indexOf("/"));
    logger.log(GdgpPolicy.logTag, "Trying to save - " + prefix);
    
    return SetupWizardUtils.copyAssets(context, prefix);
  }
  
  /**
   * Returns the same ContentValues that were written.
   */
  @Override
  public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
    final String filePath = this.getAssetFileName(context);
    
    final ContentValues data = new ContentValues();
    data.put("agreed_table_name", "db_gdgp");
    data.put("agreed_locale", filePath);
    data.put("agreed_ver", this.getAssetVersion(context));
    
    this.upsertAgreement(db, data);
    
    return data;
  }
  
  /**
   * Once the rows are gone, getAgreedVersion returns null, getVersion falls back to the asset
   * version, and the next forceUpdate writes again.
   */
  @Override
  public void deleteAgreement(SQLiteDatabase db) {
    String[] whereArgs = {"db_gdgp"};
    db.delete("db_gdgp", "agreed_table_name=?", whereArgs);
    logger.log(logTag, "DB is deleted");
  }
  
  /**
   * Removes the copy of the same top-level folder that saveData copies under the current locale
   * and region.
   */
  @Override
  public boolean deleteData(Context context) {
    final String filesLocation = getAssetFileName(context).trim();
    final String prefix = filesLocation.substring(0, filesLocation
        .indexOf("/"));
    logger.log(GdgpPolicy.logTag, "Trying to delete - " + prefix);
    
    return SetupWizardUtils.deleteRecursive(new File(context.getFilesDir() + "/" + prefix));
  }
  
  /**
   * Returns agreed_ver from the first matching row. It returns null when no row matches, the value
   * is null, or the query throws, and the cursor is closed in every case.
   */
  public String getAgreedVersion(SQLiteDatabase db) {
    Cursor cursor = null;
    
    String[] targetColumns = {"agreed_ver"};
    String whereClause = "agreed_table_name=?";
    String[] whereArgs = {"db_gdgp"};
    
    try {
      cursor = db.query("db_gdgp", targetColumns, whereClause, whereArgs, null, null, null);
      if ((cursor != null) && (cursor.moveToFirst())) {
        String agreedVer = cursor.getString(0);
        if (agreedVer != null) {
          logger.log(GdgpPolicy.logTag, "agree ver. is found: " + agreedVer);
          
          return agreedVer;
        } 
      } 
    } catch (Exception e) {
      Log.e(GdgpPolicy.logTag, e.getMessage());
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e1) {
        Log.e(GdgpPolicy.logTag, "I/O Exception", e1);
      } 
    }
    
    logger.log(GdgpPolicy.logTag, "agree ver. is not found");
    
    return null;
  }
  
  public String getAssetVersion(final Context context) {
    final String version;
    
    final String filePath = getAssetFileName(context).trim();
    // The version follows the folder that getAssetFileName picked: the older "gdgp" tree or
    // "gdgp_from_r_os".
    if (filePath.startsWith("gdgp/")) {
      version = context.getString(R.string.ver_gdgp);
    } else {
      version = context.getString(R.string.ver_gdgp_ros);
    }
    
    logger.log(logTag, "asset(" + filePath + ") version : " + version);
    
    return version;
  }
  
  /**
   * An update changes every row keyed db_gdgp; both saveAgreement and forceUpdate go through here.
   */
  public void upsertAgreement(SQLiteDatabase db, ContentValues data) {
    final String whereClause = "agreed_table_name=?";
    // Update first. Insert only when no row matched; a conflicting row is replaced rather than
    // rejected.
    int result = db.update("db_gdgp", data, whereClause, new String[]{"db_gdgp"});
    
    if (result == 0) {
      db.insertWithOnConflict("db_gdgp", null, data, SQLiteDatabase.CONFLICT_REPLACE);
      logger.log(logTag, "inserted");
    } else {
      logger.log(logTag, "updated");
    } 
  }
}
