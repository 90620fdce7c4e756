/*
 * Serves document text to other apps and keeps a per-document record of agreement. UriParser turns
 * each request URI into an integer code. Its last digit picks the action (1 read text, 2 agree, 3
 * disagree, 4 version), and its remaining digits, taken modulo 1000, pick a PolicySource handler
 * from processHandlers. Handlers keep their own data, while this class stores the agreed version
 * and locale per process in the db_agreement table. onCreate opens that database and replays the
 * stored agreements through each handler before any request is served.
 */
package com.sec.android.app.setupwizardlegalprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import uri.UriParser;

import app.setup.SetupWizardUtils;
import app.setup.TypeMap;

import agreement.PolicySource;

import logging.DebugLog;

import storage.LegalDbHelper;

public class DocumentProvider extends ContentProvider {
    /**
     * Keyed by process code, which is the request code with its action digit and any thousands
     * removed; getHandler casts each value to PolicySource, and a code with no entry yields null.
     */
    public static final Map processHandlers = Collections.unmodifiableMap(new TypeMap());
    /**
     * Opened writable in onCreate and shared by every request; it is also passed into handler
     * calls so they can read or write their own agreement data.
     */
    public SQLiteDatabase
            database;
    public DebugLog logger;

    /**
     * Every successful query answers with this shape: a one-row, one-column cursor whose column is
     * named DATA.
     */
    public static MatrixCursor singleValueCursor(Object value) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"DATA"});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    public static final PolicySource getHandler(int code) {
        // Drop the action digit to get the document process.
        Integer process = (code - code % 10) % 1000;
        return (PolicySource)processHandlers.get(process);
    }

    public final void deleteAgreement(int code) {
        code = (code - code % 10) % 1000;
        this.database.delete("db_agreement", "agreed_document_process=?", new String[]{Integer.toString(code)});
        Log.i("SWLProvider::DocumentProvider", "Agreement history deleted");
    }

    /**
     * Stores only the locale and version from the handler's values; a null argument leaves the
     * table untouched.
     */
    public final void saveAgreement(int code, ContentValues agreement) {
        if(agreement != null) {
            code = (code - code % 10) % 1000;
            ContentValues values = new ContentValues();
            values.put("agreed_document_process", code);
            values.put("agreed_locale", agreement.getAsString("agreed_locale"));
            values.put("agreed_ver", agreement.getAsString("agreed_ver"));
            // A zero row count means no record exists for this process yet, so one is inserted
            // instead.
            if(this.database.update("db_agreement", values, "agreed_document_process=?", new String[]{Integer.toString(code)}) == 0) {
                this.database.insertWithOnConflict("db_agreement", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                Log.i("SWLProvider::DocumentProvider", "Agreement history inserted");
            } else {
                Log.i("SWLProvider::DocumentProvider", "Agreement history updated");
            }
        }

    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = UriParser.parse(uri);
        // Only disagree codes from an allowed calling package with a non-null selection are acted
        // on; anything else returns -1 without touching data.
        if(code % 10 == 3 && selection != null && UriParser.isAllowedPackage(this.getCallingPackage())) {
            // Handler data is removed first, then the handler's own agreement state, then this
            // provider's db_agreement row.
            getHandler(code).deleteData(this.getContext());
            getHandler(code).deleteAgreement(this.database);
            this.deleteAgreement(code);
            this.logger.log("SWLProvider::DocumentProvider", "disagreed");
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        this.logger = new DebugLog();
        LegalDbHelper helper = new LegalDbHelper(this.getContext());
        this.database = helper.getWritableDatabase();
        Cursor cursor;
        if((cursor = this.database.query("db_agreement", new String[]{"agreed_document_process", "agreed_ver", "agreed_locale"}, null, null, null, null, null)) != null) {
            if(cursor.moveToFirst()) {
                do {
                    int process = cursor.getInt(0);
                    String version = cursor.getString(1);
                    String locale = cursor.getString(2);
                    this.logger.log("SWLProvider::DocumentProvider", "trying force update via previous agree from " + version);
                    // Handler data is saved again only when the handler reports that the forced
                    // update against the stored locale succeeded.
                    if(getHandler(process).forceUpdate(this.getContext(), this.database, locale)) {
                        getHandler(process).saveData(this.getContext());
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();
        }

        return false;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = UriParser.parse(uri);
        if(selection != null) {
            this.logger.log("SWLProvider::DocumentProvider", "process(" + code + ")is requested by PKG :" + selection);
        }

        // Action 1 reads document text: a saved copy in the app's files directory is tried first,
        // then the bundled asset, and null is returned when both yield nothing.
        if(code % 10 == 1) {
            String fileName;
            if((fileName = getHandler(code).getAssetFileName(this.getContext())) != null) {
                boolean requestLatest = false;
                // Only that exact first selection argument sets requestLatest, which skips the
                // saved copy and goes straight to the asset; missing or other arguments keep the
                // saved copy first.
                if(selectionArgs != null && selectionArgs.length > 0) {
                    requestLatest = selectionArgs[0].equals("requestLastest");
                }

                if(!requestLatest) {
                    ParcelFileDescriptor descriptor;
                    try {
                        // A missing file is caught and leaves descriptor null, which falls through
                        // to the asset.
                        descriptor = ParcelFileDescriptor.open(new File(this.getContext().getFilesDir() + "/" + fileName), ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        descriptor = null;
                    }

                    // An empty result, whether from a missing, unreadable or empty saved file,
                    // counts as not found.
                    String savedContent = "";
                    if(descriptor != null) {
                        InputStream input = null;
                        try {
                            input = new FileInputStream(descriptor.getFileDescriptor());
                            savedContent = SetupWizardUtils.readStream(input);
                        } catch (Exception e) {
                            Log.e(SetupWizardUtils.TAG, e.getMessage());
                        } finally {
                            if(input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    Log.e(SetupWizardUtils.TAG, e.getMessage());
                                }
                            }
                        }

                        try {
                            descriptor.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if(savedContent.length() != 0) {
                        this.logger.log("SWLProvider::DocumentProvider", "get by saved. - " + fileName);
                        return singleValueCursor(savedContent);
                    }
                }

                // Reached when requestLatest is set or the saved copy gave nothing.
                String assetContent = "";
                InputStream input = null;
                try {
                    input = this.getContext().getAssets().open(fileName);
                    assetContent = SetupWizardUtils.readStream(input);
                } catch (Exception e) {
                    Log.e(SetupWizardUtils.TAG, e.getMessage());
                } finally {
                    if(input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e(SetupWizardUtils.TAG, e.getMessage());
                        }
                    }
                }

                if(assetContent.length() != 0) {
                    this.logger.log("SWLProvider::DocumentProvider", "get by asset. - " + fileName);
                    return singleValueCursor(assetContent);
                }

                this.logger.log("SWLProvider::DocumentProvider", "can't find with " + fileName);
            }

            // Also reached when the handler returns no file name, in which case neither source is
            // tried.
            this.logger.log("SWLProvider::DocumentProvider", "get failed");
            return null;
        } else {
            if(code % 10 == 2) {
                // Action 2 records agreement and needs a non-null selection from an allowed
                // caller; the handler saves its data, then returns the values stored in
                // db_agreement.
                if(selection == null || !UriParser.isAllowedPackage(this.getCallingPackage())) return null;

                getHandler(code).saveData(this.getContext());
                this.saveAgreement(code, getHandler(code).saveAgreement(this.getContext(), this.database));
                this.logger.log("SWLProvider::DocumentProvider", "agreed at PKG : " + selection);
                return singleValueCursor(1);
            }

            if(code % 10 == 3) {
                // Action 3 mirrors delete() but answers with a cursor holding 1 instead of a row
                // count.
                if(selection == null || !UriParser.isAllowedPackage(this.getCallingPackage())) return null;

                getHandler(code).deleteData(this.getContext());
                getHandler(code).deleteAgreement(this.database);
                this.deleteAgreement(code);
                this.logger.log("SWLProvider::DocumentProvider", "disagreed at PKG : " + selection);
                return singleValueCursor(1);
            }

            if(code % 10 == 4) {
                // Action 4 checks only that selection is non-null, with no calling-package check;
                // the handler decides which version string to report.
                if(selection == null) return null;

                boolean requestLatest = false;
                if(selectionArgs != null && selectionArgs.length > 0) {
                    requestLatest = selectionArgs[0].equals("requestLastest");
                }

                String version = getHandler(code).getVersion(this.getContext(), this.database, requestLatest);
                this.logger.log("SWLProvider::DocumentProvider", "ver. request at PKG : " + selection + " and ver. is :" + version);
                return singleValueCursor(version);
            }

            return null;
        }
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = UriParser.parse(uri);
        // Same agree path as query action 2, returning 1 on success and -1 when the code,
        // selection or caller is rejected.
        if(code % 10 == 2 && selection != null && UriParser.isAllowedPackage(this.getCallingPackage())) {
            getHandler(code).saveData(this.getContext());
            this.saveAgreement(code, getHandler(code).saveAgreement(this.getContext(), this.database));
            this.logger.log("SWLProvider::DocumentProvider", "agreed at PKG : " + selection);
            return 1;
        } else {
            return -1;
        }
    }
}
