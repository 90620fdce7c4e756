/*
 * Resolves, versions and records agreement for the pp text in assets, using the db_pp table keyed
 * by agreed_table_name = "db_pp". The asset tree is chosen by region checks in SetupWizardUtils.
 * getAssetVersion maps the chosen path back to a string resource, so both methods must keep the
 * same tree and range rules. getVersion prefers the stored agreed version, and saveAgreement and
 * forceUpdate write through upsertAgreement. saveData copies the asset folder, while
 * deleteAgreement and deleteData leave stored rows and files in place.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sec.android.app.setupwizardlegalprovider.R;

import logging.DebugLog;
import app.setup.SetupWizardUtils;

import java.util.Locale;

public final class PrivacyPolicy implements PolicySource {
  public static final String logTag = "SWLProvider::".concat(PrivacyPolicy.class
      .getSimpleName());
  
  public static final PrivacyPolicy instance = new PrivacyPolicy();
  public final DebugLog logger = new DebugLog();
  
  /**
   * Returns the stored version unless isRequestLatest is true or none is stored; in those cases it
   * returns the asset version.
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
   * Uses the same three-step lookup as GdgpPolicy, but the tree depends on the region. The checks
   * run in order, so a device passing isKoreanCarrier uses a pp_kr tree even if a later check
   * would also pass. Outside the listed regions the tree is pp, and the default stays
   * pp/en/pp.txt.
   */
  @Override
  public String getAssetFileName(final Context context) {
    final AssetManager assetManager = context.getAssets();
    final Locale currentLocale = Locale.getDefault();
    
    String defaultFilePath = "pp/en/pp.txt";
    String basePath;
    
    if (currentLocale == null) {
      Log.i(PrivacyPolicy.logTag,
          "getAssetFileName locale : " + currentLocale);
      return "pp/en/pp.txt";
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
    
    if (SetupWizardUtils.isKoreanCarrier(context)) {
      // Values up to 40100 give pp_kr_410, 40101 to 50000 give pp_kr_500, and anything higher
      // gives pp_kr. For example, 50000 selects pp_kr_500 and 50001 selects pp_kr. getAssetVersion
      // repeats these bounds.
      final int oneUiVersion = SetupWizardUtils.getOneUiVersion(context);
      if (oneUiVersion <= 40100) {
        basePath = "pp_kr_410/%y%z/pp.txt";
        defaultFilePath = "pp_kr_410/ko/pp.txt";
      } else if (oneUiVersion >= 40101 && oneUiVersion <= 50000) {
        basePath = "pp_kr_500/%y%z/pp.txt";
        defaultFilePath = "pp_kr_500/ko/pp.txt";
      } else {
        basePath = "pp_kr/%y%z/pp.txt";
        defaultFilePath = "pp_kr/ko/pp.txt";
      }
    } else if (SetupWizardUtils.isJapan(context)) {
      basePath = "pp_jp/%y%z/pp.txt";
      defaultFilePath = "pp_jp/ja/pp.txt";
    } else if (SetupWizardUtils.isUsa(context)) {
      basePath = "pp_us/%y%z/pp.txt";
      defaultFilePath = "pp_us/en/pp.txt";
    } else if (SetupWizardUtils.isChina(context)) {
      // Here the API level comes from SetupWizardUtils.getFirstApiLevel, whereas GdgpPolicy reads
      // the system property itself.
      if (SetupWizardUtils.getFirstApiLevel() < 30) {
        basePath = "pp_cn/%y%z/pp.txt";
        defaultFilePath = "pp_cn/zh/pp.txt";
      } else {
        basePath = "pp_cn_from_r_os/%y%z/pp.txt";
        defaultFilePath = "pp_cn_from_r_os/zh/pp.txt";
      }
    } else {
      basePath = "pp/%y%z/pp.txt";
    }
    
    Log.d(PrivacyPolicy.logTag, "PP file base path : " + basePath);
    Log.d(PrivacyPolicy.logTag, "PP file default path : " + defaultFilePath);
    
    // Look for a language_country folder first, then a language-only folder.
    String filePath = basePath.replace("%y", lang).replace("%z", "_" + country);
    
    // This is an existence probe only; failing to open moves on to the lang-only folder. Example:
    // ja-JP on a Japan device tries pp_jp/ja_jp/pp.txt, then pp_jp/ja/pp.txt.
    try {
      assetManager.open(filePath).close();
    } catch (Exception e) {
      filePath = null;
      Log.d(PrivacyPolicy.logTag, "country is not using in file path");
    }
    
    if (filePath != null) {
      Log.i(PrivacyPolicy.logTag, "getSamsungPPFilePath : " + filePath);
      return filePath;
    }
    
    filePath = basePath.replace("%y", lang).replace("%z", "");
    
    try {
      assetManager.open(filePath).close();
    } catch (Exception e2) {
      filePath = null;
      Log.d(PrivacyPolicy.logTag, "country is not using in file path");
    }
    
    if (filePath != null) {
      Log.i(PrivacyPolicy.logTag, "getAssetFileName : " + filePath);
      return filePath;
    }
    
    Log.i(PrivacyPolicy.logTag, "getAssetFileName : " + defaultFilePath);
    
    return defaultFilePath;
  }
  
  /**
   * Writes only when getAgreedVersion returns null, storing displayLocale in agreed_locale, and
   * returns whether it wrote.
   */
  @Override
  public boolean forceUpdate(final Context context, final SQLiteDatabase db, final String displayLocale) {
    final String previousVersion = getAgreedVersion(db);
    if (previousVersion == null) {
      final ContentValues data = new ContentValues();
      data.put("agreed_table_name", "db_pp");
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
   * Copies the top-level asset folder of the chosen file, for example pp_us for pp_us/en/pp.txt.
   */
  @Override
  public boolean saveData(Context context) {
    final String filesLocation = getAssetFileName(context).trim();
    final String prefix = filesLocation.substring(0, filesLocation
        .indexOf("/"));
    logger.log(PrivacyPolicy.logTag, "Trying to save - " + prefix);
    
    return SetupWizardUtils.copyAssets(context, prefix);
  }
  
  @Override
  public ContentValues saveAgreement(Context context, SQLiteDatabase db) {
    final String filePath = this.getAssetFileName(context);
    
    final ContentValues data = new ContentValues();
    data.put("agreed_table_name", "db_pp");
    data.put("agreed_locale", filePath);
    data.put("agreed_ver", this.getAssetVersion(context));
    
    this.upsertAgreement(db, data);
    
    return data;
  }
  
  /**
   * Does nothing, so rows in db_pp stay and getVersion keeps finding the stored version.
   */
  @Override
  public void deleteAgreement(SQLiteDatabase db) {}
  
  /**
   * Returns false without touching files, so a folder copied by saveData remains.
   */
  @Override
  public boolean deleteData(Context context) {
    Log.d(PrivacyPolicy.logTag, "deleteData is Called. - no saving for PP");
    return false;
  }
  
  /**
   * Returns agreed_ver from the first row keyed db_pp, or null when no row matches or the value is
   * null. Query exceptions are not caught here and reach the caller.
   */
  public String getAgreedVersion(SQLiteDatabase db) {
    String[] targetColumns = new String[] { "agreed_ver" };
    String whereClause = "agreed_table_name=?";
    String[] whereArgs = new String[] { "db_pp" };
    
    String agreedVer = null;
    
    Cursor cursor = db.query("db_pp", targetColumns, whereClause, whereArgs, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        agreedVer = cursor.getString(0);
        if (agreedVer != null) {
          logger.log(PrivacyPolicy.logTag, "agree ver. is found: " + agreedVer);
        } else {
          logger.log(PrivacyPolicy.logTag, "agree ver. is not found: ");
        }
      } 
      cursor.close();
    }
    
    return agreedVer;
  }
  
  /**
   * Matches on substrings of the path, checking pp_jp first. pp_kr also covers pp_kr_410 and
   * pp_kr_500, and pp_cn also covers pp_cn_from_r_os. The exact resource is then picked again from
   * getOneUiVersion or the first API level rather than from the path. A path in the plain pp tree
   * gets ver_pp.
   */
  public String getAssetVersion(final Context context) {
    final String version;
    
    final String filePath = getAssetFileName(context).trim();
    if (filePath.contains("pp_jp")) {
      version = context.getString(R.string.ver_pp_jp);
    } else if (filePath.contains("pp_kr")) {
      final int oneUiVersion = SetupWizardUtils.getOneUiVersion(context);
      if (oneUiVersion <= 40100) {
        version = context.getString(R.string.ver_pp_kr_410);
      } else if (oneUiVersion >= 40101 && oneUiVersion <= 50000) {
        version = context.getString(R.string.ver_pp_kr_500);
      } else {
        version = context.getString(R.string.ver_pp_kr);
      }
    } else if (filePath.contains("pp_us")) {
      version = context.getString(R.string.ver_pp_us);
    } else if (filePath.contains("pp_cn")) {
      if (SetupWizardUtils.getFirstApiLevel() < 30) {
        version = context.getString(R.string.ver_pp_cn);
      } else {
        version = context.getString(R.string.ver_pp_cn_ros);
      }
    } else {
      version = context.getString(R.string.ver_pp);
    }
    
    logger.log(logTag, "asset(" + filePath + ") version : " + version);
    
    return version;
  }
  
  /**
   * An update changes every row keyed db_pp, and the insert replaces a conflicting row.
   */
  public void upsertAgreement(SQLiteDatabase db, ContentValues data) {
    final String whereClause = "agreed_table_name=?";
    // Update first. Insert only when no row matched.
    final int result = db.update("db_pp", data, whereClause, new String[]{"db_pp"});
    
    if (result == 0) {
      db.insertWithOnConflict("db_pp", null, data, SQLiteDatabase.CONFLICT_REPLACE);
      logger.log(logTag, "inserted");
    } else {
      logger.log(logTag, "updated");
    }
  }
}
