/*
 * Defines the contract that each agreement text source fulfils: choosing its asset path and
 * version, and saving or deleting both its agreement record and its copied files.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface PolicySource {
  String getVersion(final Context context, final SQLiteDatabase db, final boolean isRequestLatest);
  String getAssetFileName(final Context context);
  boolean forceUpdate(final Context context, final SQLiteDatabase db, String displayLocale);
  boolean saveData(final Context context);
  ContentValues saveAgreement(final Context context, final SQLiteDatabase db);
  void deleteAgreement(final SQLiteDatabase db);
  boolean deleteData(final Context context);
}
