/*
 * Static helpers for a setup wizard provider: copying bundled assets into the app's files
 * directory, deleting file trees, reading a stream into a string, and answering region and carrier
 * questions from system properties. The country checks start with getCountryCode, so in debug
 * builds a country code saved in the debug_pref preferences replaces the system value;
 * isKoreanCarrier applies the same kind of debug override to the sales code. I/O failures are
 * mostly logged under TAG rather than thrown, so callers see them only through return values where
 * a method has one.
 */
package app.setup;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.sec.android.app.setupwizardlegalprovider.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SetupWizardUtils {
    public static final String TAG = "SWLProvider::".concat(SetupWizardUtils.class.getSimpleName());

    /**
     * Reads one byte at a time until -1 and decodes with the platform default charset; on an
     * IOException it logs and returns what was read so far, and the stream is closed in every
     * case.
     */
    public static String readStream(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int nextByte = inputStream.read();

            while (nextByte != -1) {
                byteArrayOutputStream.write(nextByte);
                nextByte = inputStream.read();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e1) {
                Log.e(TAG, e1.getMessage());
            }
        }

        return byteArrayOutputStream.toString();
    }

    public static boolean copyAssets(Context context, String src) {
        AssetManager assetManager = context.getAssets();

        try {
            String[] list = assetManager.list(src);

            if (list != null) {
                // An empty listing means the path is a file rather than a directory
                if (list.length == 0) {
                    copyAssetFile(context, src);
                } else {
                    // The directory is created before recursing so its children's files have a
                    // parent; mkdir makes one level only, which is enough because recursion walks
                    // top-down. Example: src "legal" with entry "eula.html" creates files/legal,
                    // then copies legal/eula.html to files/legal/eula.html.
                    File dirFile = new File(context.getFilesDir() + "/" + src);

                    if (!dirFile.exists()) {
                        dirFile.mkdir();
                    }

                    for (int i = 0; i < list.length; ++i) {
                        copyAssets(context, src + "/" + list[i]);
                    }
                }

                // True means only that the listing succeeded; failures inside copyAssetFile are
                // logged, not reported here.
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "I/O Exception", e);
        }

        return false;
    }

    /**
     * Streams the asset to the same relative path under getFilesDir in 1024-byte chunks; the
     * parent directory must already exist, which copyAssets ensures.
     */
    public static void copyAssetFile(Context context, String assetName) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = assetManager.open(assetName);
            String path = context.getFilesDir() + "/" + assetName;
            outputStream = new FileOutputStream(path);

            byte[] buffer = new byte[1024];

            while (true) {
                int size = inputStream.read(buffer);

                if (size == -1) {
                    break;
                }

                outputStream.write(buffer, 0, size);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // Input is closed and output flushed first; the nested finally still closes the output
            // if either of those throws.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.flush();
                }
            } catch (Exception e) {
                Log.e(TAG, "I/O Exception", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        Log.e(TAG, "I/O Exception", e);
                    }
                }
            }
        }
    }

    /**
     * Depth-first: children go before their directory because File.delete fails on a non-empty
     * directory; the first child that fails stops the walk and returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            try {
                String[] list = fileOrDirectory.list();

                if (list == null) {
                    return false;
                }

                for (int i = 0; i < list.length; ++i) {
                    if (!deleteRecursive(new File(fileOrDirectory, list[i]))) {
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Returns the system country ISO code, unless debugMode is on and a non-empty country_code
     * preference replaces it.
     */
    public static String getCountryCode(Context context) {
        String countryCode = SemSystemProperties.get("ro.csc.countryiso_code");

        // In debug builds a country code stored in preferences takes precedence
        if (context.getResources().getBoolean(R.bool.debugMode)) {
            String debugCountryCode = context.getSharedPreferences("debug_pref", Context.MODE_PRIVATE).getString("country_code", "");
            Log.i("Utils", "debugCountryCode is : " + debugCountryCode);

            if (!debugCountryCode.isEmpty()) {
                Log.i("Utils", "countryiso_code overlapped");
                return debugCountryCode;
            }
        }

        if (!countryCode.isEmpty()) {
            return countryCode;
        }

        return "";
    }

    public static int getFirstApiLevel() {
        return SemSystemProperties.getInt("ro.product.first_api_level", 0);
    }

    /**
     * Prefers the oneui property; when it is not positive and the experience feature is present,
     * the version is SEM_PLATFORM_INT minus 90000.
     */
    public static int getOneUiVersion(Context context) {
        int oneUiVersion = SemSystemProperties.getInt("ro.build.version.oneui", 0);

        if (oneUiVersion > 0) {
            return oneUiVersion;
        } else {
            boolean hasSystemFeature =
                context != null &&
                context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile");

            if (hasSystemFeature) {
                try {
                    // Throwable rather than Exception is caught so linkage errors from reading
                    // this field also leave the property value.
                    oneUiVersion = Build.VERSION.SEM_PLATFORM_INT - 90000;
                } catch (Throwable e) {
                    Log.d(TAG, "Fail to get sem version: " + e);
                }
            }

            return oneUiVersion;
        }
    }

    /**
     * Unlike getCountryCode, these locale overrides are read without checking debugMode and
     * default to the empty string.
     */
    public static String getLocaleCountry(Context context) {
        return context.getSharedPreferences("debug_pref", Context.MODE_PRIVATE).getString("locale_country", "");
    }

    public static String getLocaleLanguage(Context context) {
        return context.getSharedPreferences("debug_pref", Context.MODE_PRIVATE).getString("locale_lang", "");
    }

    /**
     * True for a CN country code, including the debug override, or a csc country_code of china,
     * both ignoring case.
     */
    public static boolean isChina(Context context) {
        if (getCountryCode(context).equalsIgnoreCase("CN")) {
            return true;
        }

        if ("china".equalsIgnoreCase(SemSystemProperties.get("ro.csc.country_code"))) {
            return true;
        }

        return false;
    }

    /**
     * In debug builds a non-empty sales_code preference is used as is; otherwise ro.csc.sales_code
     * is read, falling back to ril.sales_code when empty.
     */
    public static boolean isKoreanCarrier(Context context) {
        String salesCode = "";

        if (context.getResources().getBoolean(R.bool.debugMode)) {
            salesCode = context.getSharedPreferences("debug_pref", Context.MODE_PRIVATE).getString("sales_code", "");
            Log.i("Utils", "debugSalesCode is : " + salesCode);

            if (!salesCode.isEmpty()) {
                Log.i("Utils", "sales_code overlapped");
            }
        }

        // Fall back to the system properties when no debug sales code is set
        if (salesCode.isEmpty()) {
            try {
                salesCode = SemSystemProperties.get("ro.csc.sales_code");

                if (TextUtils.isEmpty(salesCode)) {
                    salesCode = SemSystemProperties.get("ril.sales_code");
                }
            } catch (Exception e) {
                // A failed read keeps whatever sales code was already obtained, possibly the empty
                // string, which matches nothing.
                Log.d("Utils", "readSalesCode failed");
            }
        }

        // Matching is exact and case-sensitive against eleven fixed codes; the null check covers a
        // property read that returned null.
        if (salesCode != null &&
            ("SKT".equals(salesCode) ||
            "SKC".equals(salesCode) ||
            "SKO".equals(salesCode) ||
            "KTT".equals(salesCode) ||
            "KTC".equals(salesCode) ||
            "KTO".equals(salesCode) ||
            "LGT".equals(salesCode) ||
            "LUC".equals(salesCode) ||
            "LUO".equals(salesCode) ||
            "ANY".equals(salesCode) ||
            "KOO".equals(salesCode))) {
            return true;
        }

        return false;
    }

    /**
     * Same two-step check as isChina, with JP and JAPAN.
     */
    public static boolean isJapan(Context context) {
        if (getCountryCode(context).equalsIgnoreCase("JP")) {
            return true;
        }

        if ("JAPAN".equalsIgnoreCase(SemSystemProperties.get("ro.csc.country_code"))) {
            return true;
        }

        return false;
    }

    /**
     * Same two-step check, with US and USA.
     */
    public static boolean isUsa(Context context) {
        if (getCountryCode(context).equalsIgnoreCase("US")) {
            return true;
        }

        if ("USA".equalsIgnoreCase(SemSystemProperties.get("ro.csc.country_code"))) {
            return true;
        }

        return false;
    }
}
