/*
 * Drives the legal-document provider through its public URIs and then inspects the provider's
 * database tables and files directory. The helpers build provider URIs, set the host-reported
 * caller on the provider's shadow, and read back single values, row counts or copied files. In
 * query, update and delete the selection carries a package name that must also be allowed, and an
 * optional argument "requestLastest" asks for the newest document.
 */
package com.sec.android.app.setupwizardlegalprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileWriter;

import storage.LegalDbHelper;

/**
 * Every call goes through a ContentResolver, so the host creates DocumentProvider from the
 * manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {
    /**
     * This is one of the two packages that UriParser.isAllowedPackage accepts.
     */
    private static final String CALLER = "com.android.provision";
    private static final String STRANGER = "com.example.other";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://com.sec.android.app.setupwizardlegalprovider/" + path);
    }

    private String query(String path, String selection, String... args) {
        // With no extra arguments the selection arguments are null, not an empty array.
        Cursor cursor = resolver.query(uri(path), null, selection, args.length == 0 ? null : args, null);
        if (cursor == null) {
            return null;
        }
        // Only the first column of the first row is read.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /** The package that the host reports as the caller; this starts the provider. */
    private void callAs(String packageName) {
        // Any path would do here, since every path reaches the same provider. The caller stays set
        // until it is changed again.
        shadowOf(ShadowContentResolver.getProvider(uri("eula/text"))).setCallingPackage(packageName);
    }

    private SQLiteDatabase database() {
        // Each new helper opens the same database file the provider writes, so the provider's rows
        // are visible here.
        return new LegalDbHelper(context).getWritableDatabase();
    }

    private long rows(String table, String selection) {
        return DatabaseUtils.queryNumEntries(database(), table, selection);
    }

    private boolean copied(String path) {
        // The path is relative to the files directory, and a folder such as "pp" counts too.
        return new File(context.getFilesDir(), path).exists();
    }

    @Test
    public void startOpensTheDatabaseAndReappliesStoredAgreements() {
        ContentValues agreement = new ContentValues();
        agreement.put("agreed_document_process", 40);
        agreement.put("agreed_ver", "old");
        agreement.put("agreed_locale", "diag_legacy_omr1/en/diag.txt");
        // The row is stored before the first resolver call, so the provider's start-up finds it.
        database().insert("db_agreement", null, agreement);

        // This first query starts the provider. The stored diag agreement gives its version, its
        // copied file and a row in db_diag.
        assertEquals("diag_legacy_omr1-1.0", query("diag/version", CALLER));

        // Seven tables with the db_ prefix are expected, the same seven LegalDbHelperTest uses.
        assertEquals(7, DatabaseUtils.longForQuery(database(),
                "SELECT count(*) FROM sqlite_master WHERE type='table' AND name LIKE 'db_%'", null));
        assertEquals(1, rows("db_diag", "agreed_locale='diag_legacy_omr1/en/diag.txt'"));
        assertTrue(copied("diag_legacy_omr1/en/diag.txt"));
    }

    @Test
    public void textPrefersTheSavedCopyUnlessTheLatestIsRequested() throws Exception {
        String asset = "Placeholder for the eula document, folder eula/en.\n";
        // Reading text needs no caller, so a null selection still returns the asset verbatim,
        // newline included.
        assertEquals(asset, query("eula/text", null));

        File saved = new File(context.getFilesDir(), "eula/en/eula.txt");
        saved.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(saved)) {
            writer.write("saved copy");
        }
        // A saved copy under the files directory is preferred over the asset.
        assertEquals("saved copy", query("eula/text", null));
        assertEquals(asset, query("eula/text", null, "requestLastest"));

        // An unknown action or document gives no cursor at all.
        assertNull(query("eula/unknown", CALLER));
        assertNull(query("nothing/text", CALLER));
    }

    @Test
    public void agreeCopiesAndStoresOnlyForAllowedCallers() {
        // An allowed package's name in the selection doesn't make another app an allowed caller.
        callAs(STRANGER);
        // The host reports the stranger, so neither the query nor the update agrees, and the
        // update gives -1.
        assertNull(query("pp/agree", CALLER));
        assertEquals(-1, resolver.update(uri("pp/agree"), new ContentValues(), CALLER, null));
        callAs(CALLER);
        // An allowed host caller with a null selection is refused as well.
        assertNull(query("pp/agree", null));
        // update accepts only the agree path, so a text path gives -1.
        assertEquals(-1, resolver.update(uri("pp/text"), new ContentValues(), CALLER, null));
        assertFalse(copied("pp"));
        assertEquals(0, rows("db_agreement", null));

        // Both the host caller and the selection are allowed here, so agreeing returns "1", copies
        // the file and writes both rows.
        assertEquals("1", query("pp/agree", CALLER));
        assertTrue(copied("pp/en/pp.txt"));
        assertEquals(1, rows("db_pp", "agreed_ver='pp-1.0'"));
        // pp is process 20, after UriParser's numbering.
        assertEquals(1, rows("db_agreement", "agreed_document_process=20 AND agreed_locale='pp/en/pp.txt'"));

        callAs("com.android.settings");
        // The settings package is accepted too, and update counts one change. The cpp copy comes
        // from the zh folder.
        assertEquals(1, resolver.update(uri("cpp/agree"), new ContentValues(), "com.android.settings", null));
        assertTrue(copied("cpp/zh/cpp.txt"));
        assertEquals(1, rows("db_cpp", null));
        assertEquals(2, rows("db_agreement", null));
    }

    @Test
    public void disagreeRemovesTheCopyAndTheRowsTheDocumentAllows() {
        callAs(CALLER);
        // These agreements only set the stage, so their return values are ignored.
        query("diag/agree", CALLER);
        query("eula/agree", CALLER);

        callAs(STRANGER);
        assertNull(query("diag/disagree", CALLER));
        assertEquals(-1, resolver.delete(uri("diag/disagree"), CALLER, null));
        callAs(CALLER);
        // delete accepts only disagree, so the agree path gives -1 and the copy stays.
        assertEquals(-1, resolver.delete(uri("diag/agree"), CALLER, null));
        assertTrue(copied("diag_legacy_omr1"));

        // Disagreeing removes the copy's whole folder, the db_diag row and the agreement history
        // for process 40.
        assertEquals(1, resolver.delete(uri("diag/disagree"), CALLER, null));
        assertFalse(copied("diag_legacy_omr1"));
        assertEquals(0, rows("db_diag", null));
        assertEquals(0, rows("db_agreement", "agreed_document_process=40"));

        // EULA keeps its copy and its own row; only the agreement history goes.
        assertEquals("1", query("eula/disagree", CALLER));
        assertTrue(copied("eula/en/eula.txt"));
        assertEquals(1, rows("db_eula", null));
        assertEquals(0, rows("db_agreement", null));
    }

    @Test
    public void versionIsTheAgreedOneUnlessTheLatestIsRequested() {
        // A version query needs some selection, but not an allowed one. With nothing agreed it
        // gives the current pick.
        assertNull(query("pp/version", null));
        assertEquals("pp-1.0", query("pp/version", STRANGER));

        // The region is set only while agreeing and is then cleared, so the current pick returns
        // to plain pp while the stored version stays pp_jp.
        ShadowSystemProperties.override("ro.csc.country_code", "JAPAN");
        callAs(CALLER);
        query("pp/agree", CALLER);
        ShadowSystemProperties.override("ro.csc.country_code", "");

        assertEquals("pp_jp-1.0", query("pp/version", CALLER));
        // requestLastest skips the stored version and gives the current pick.
        assertEquals("pp-1.0", query("pp/version", CALLER, "requestLastest"));
    }
}
