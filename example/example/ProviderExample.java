/*
 * Runs a scripted series of provider calls one after another and prints each outcome. For each
 * call it sets the caller on the provider's shadow, sends update, delete or query through the
 * resolver, and reduces the answer to a count, a text value or null.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Not a test: plays the calling app under Robolectric. It makes the calls of the system property
 * example.calls in order through a ContentResolver, which has the host create DocumentProvider
 * from the manifest. Calls are split by ";", each "query|update|delete PATH CALLER [requestLastest]";
 * CALLER is the calling app's package, as the host reports it to the provider, and the selection.
 * It prints one line per call: the path and the DATA value, null, or the count.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderExample {
    @Test
    public void run() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // An unset property gives the single entry "", which splits into one word and is skipped
        // by the length check below.
        for (String call : System.getProperty("example.calls", "").split(";")) {
            // The trim comes first so that leading spaces don't produce an empty first word that
            // would shift every position.
            String[] words = call.trim().split("\\s+");
            if (words.length < 3) {
                continue;
            }

            Uri uri = Uri.parse("content://com.sec.android.app.setupwizardlegalprovider/" + words[1]);
            // This has to run before the call, because the provider reads the caller from this
            // shadow while serving it. The value stays set for later calls until it is changed.
            shadowOf(ShadowContentResolver.getProvider(uri)).setCallingPackage(words[2]);
            // Only the fourth word, such as requestLastest, becomes the selection argument. Any
            // words after it are ignored.
            String[] selectionArgs = words.length > 3 ? new String[] {words[3]} : null;
            Object result;

            if (words[0].equals("update")) {
                result = resolver.update(uri, new ContentValues(), words[2], selectionArgs);
            } else if (words[0].equals("delete")) {
                result = resolver.delete(uri, words[2], selectionArgs);
            } else {
                Cursor cursor = resolver.query(uri, null, words[2], selectionArgs, null);
                result = null;
                // A null cursor or one with no rows leaves result null, which String.valueOf
                // prints as "null".
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                    cursor.close();
                }
            }

            // The trim drops the trailing newline of a document's text, so each call stays on one
            // line.
            System.out.println(words[1] + " " + String.valueOf(result).trim());
        }
    }
}
