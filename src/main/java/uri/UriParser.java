/*
 * Turns a provider URI into an integer code by looking up its two path segments in fixed lists. It
 * also checks, separately, whether a package may change agreements. Both methods are static and
 * share no state.
 */
package uri;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Maps content://com.sec.android.app.setupwizardlegalprovider/DOCUMENT/ACTION to its code: the
 * document's process (TypeMap's keys) plus the action digit.
 */
public final class UriParser {
    /**
     * Position in this list sets the tens of the code, so inserting an entry shifts every later
     * code. For example, "cpp" is eighth and gives 80.
     */
    private static final List<String> DOCUMENTS = Arrays.asList("eula", "pp", "aa", "diag", "gdgp", "uspd",
            "cbt", "cpp", "cbt_diag", "nonsensitive_diag", "sensitive_diag");
    private static final List<String> ACTIONS = Arrays.asList("text", "agree", "disagree", "version");

    /**
     * Documents count from 10 in steps of 10, actions from 1: "pp/version" is 24. Any other URI
     * gives UriMatcher.NO_MATCH.
     */
    public static int parse(Uri uri) {
        List<String> segments = uri.getPathSegments();

        // The authority must match exactly and the path must have exactly two segments, so "eula"
        // alone or "eula/text/x" gives NO_MATCH.
        if (!"com.sec.android.app.setupwizardlegalprovider".equals(uri.getAuthority()) || segments.size() != 2) {
            return UriMatcher.NO_MATCH;
        }

        int document = DOCUMENTS.indexOf(segments.get(0));
        int action = ACTIONS.indexOf(segments.get(1));

        if (document < 0 || action < 0) {
            return UriMatcher.NO_MATCH;
        }

        // Action indexes stay below 10, so codes never collide. For example, "sensitive_diag/text"
        // gives (10 + 1) * 10 + 0 + 1 = 111.
        return (document + 1) * 10 + action + 1;
    }

    /**
     * Only these callers may change agreements.
     */
    public static boolean isAllowedPackage(String packageName) {
        // The comparison is exact and case-sensitive, and a null name gives false.
        return "com.android.provision".equals(packageName) || "com.android.settings".equals(packageName);
    }
}
