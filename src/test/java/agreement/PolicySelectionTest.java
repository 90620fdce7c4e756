/*
 * Checks which asset file and version string each document's policy source picks under different
 * device settings. Each test changes properties, settings, preferences, features or installed
 * packages, and then calls assertPick. assertPick fetches the handler by its process code,
 * UriParser's tens, and reads both answers from it. Changes add up within a test, so each pick
 * sees everything set before it.
 */
package agreement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.sec.android.app.setupwizardlegalprovider.DocumentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The file and version that each document picks, as the provider reaches it by process.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicySelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The expected version is mostly the folder name plus "-1.0". The exceptions are
     * pp_cn_from_r_os, which gives pp_cn_ros, and diag's "UNKNOWN".
     */
    private void assertPick(int process, String file, String version) {
        PolicySource source = DocumentProvider.getHandler(process);
        assertEquals(file, source.getAssetFileName(context));
        assertEquals(version, source.getVersion(context, null, true));
    }

    private void setOneUi(int version) {
        // The property holds a five-digit number. For pp, 40100 and 40101 fall on opposite sides
        // of a folder split.
        ShadowSystemProperties.override("ro.build.version.oneui", Integer.toString(version));
    }

    private void installDiagAgent(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sec.android.diagmonagent";
        info.versionCode = versionCode;
        // Installing the same package name again replaces it, so the diag test can move the
        // agent's version upward.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void debugPreferencesChangeNoRegionWhileDebugModeIsOff() {
        // apply() updates the preferences in memory before the picks, so the default folders
        // expected below show that these values are ignored and not merely unsaved.
        context.getSharedPreferences("debug_pref", 0).edit()
                .putString("country_code", "CN").putString("sales_code", "SKT").apply();
        assertPick(10, "eula/en/eula.txt", "eula-1.0");
        assertPick(20, "pp/en/pp.txt", "pp-1.0");
    }

    @Test
    public void koreanCarrierPicksItsFolderByOneUiVersionAndWinsOverUsa() {
        ShadowSystemProperties.override("ro.csc.country_code", "USA");
        ShadowSystemProperties.override("ril.sales_code", "SKT");
        // The carrier code decides here even though the country is USA, and eula has a single
        // Korean folder.
        assertPick(10, "eula_kr/ko/eula.txt", "eula_kr-1.0");

        // The pp folder moves from pp_kr_410 at 40100 to pp_kr_500 at 40101, then to pp_kr at
        // 50001.
        setOneUi(40100);
        assertPick(20, "pp_kr_410/ko/pp.txt", "pp_kr_410-1.0");
        setOneUi(40101);
        assertPick(20, "pp_kr_500/ko/pp.txt", "pp_kr_500-1.0");
        setOneUi(50001);
        assertPick(20, "pp_kr/ko/pp.txt", "pp_kr-1.0");

        // Sales codes match exactly.
        ShadowSystemProperties.override("ril.sales_code", "skt");
        // With "skt" no longer matching, the USA country code takes over and pp falls back to the
        // US folder.
        assertPick(20, "pp_us/en/pp.txt", "pp_us-1.0");
    }

    @Test
    public void usaAndAaFollowTheOneUiVersion() {
        ShadowSystemProperties.override("ro.csc.countryiso_code", "us");
        // With the oneui property unset, the version-split _100 folders are expected.
        assertPick(10, "eula_us_100/en/eula.txt", "eula_us_100-1.0");
        assertPick(30, "aa_100/en/aa.txt", "aa_100-1.0");

        // The Samsung feature alone gives no version here: the framework lacks SEM_PLATFORM_INT.
        shadowOf(context.getPackageManager())
                .setSystemFeature("com.samsung.feature.samsung_experience_mobile", true);
        assertPick(30, "aa_100/en/aa.txt", "aa_100-1.0");

        // At 20000, eula and aa move to their plain folders, while uspd is expected in a zh folder
        // even for a US region.
        setOneUi(20000);
        assertPick(10, "eula_us/en/eula.txt", "eula_us-1.0");
        assertPick(30, "aa/en/aa.txt", "aa-1.0");
        assertPick(60, "uspd/zh/uspd.txt", "uspd-1.0");
    }

    @Test
    public void chinaPicksByFirstApiLevel() {
        ShadowSystemProperties.override("ro.csc.countryiso_code", "cn");
        assertPick(10, "eula_cn/zh/eula.txt", "eula_cn-1.0");
        assertPick(20, "pp_cn/zh/pp.txt", "pp_cn-1.0");
        assertPick(50, "gdgp/zh/gdgp.txt", "gdgp-1.0");
        assertPick(80, "cpp/zh/cpp.txt", "cpp-1.0");
        // Processes 90 to 110 share the diag_cn folder and its version, and differ only in file
        // name.
        assertPick(90, "diag_cn/zh/diag_rev_cbt.txt", "diag_cn-1.0");
        assertPick(100, "diag_cn/zh/diag_rev_NonSensitive.txt", "diag_cn-1.0");
        assertPick(110, "diag_cn/zh/diag_rev_Sensitive.txt", "diag_cn-1.0");

        // A first API level of 30 switches only pp, and its version name no longer repeats the
        // folder name.
        ShadowSystemProperties.override("ro.product.first_api_level", "30");
        assertPick(20, "pp_cn_from_r_os/zh/pp.txt", "pp_cn_ros-1.0");
    }

    @Test
    public void diagFollowsTheAgentThenTheDataVersionSettingThenTheRegion() {
        ShadowSystemProperties.override("ro.csc.country_code", "USA");
        // With no agent and no setting, the USA region alone picks the legacy US folder.
        assertPick(40, "diag_us_legacy/en/diag.txt", "diag_us_legacy-1.0");

        // The setting overrides the region: "un" picks diag_legacy and "chn" picks
        // diag_cn_legacy_omr1. Any other value picks plain diag with the version "UNKNOWN".
        Settings.System.putString(context.getContentResolver(), "diagnostic_data_version", "un");
        assertPick(40, "diag_legacy/en/diag.txt", "diag_legacy-1.0");
        Settings.System.putString(context.getContentResolver(), "diagnostic_data_version", "chn");
        assertPick(40, "diag_cn_legacy_omr1/zh/diag.txt", "diag_cn_legacy_omr1-1.0");
        Settings.System.putString(context.getContentResolver(), "diagnostic_data_version", "other");
        assertPick(40, "diag/en/diag.txt", "UNKNOWN");

        // 539999999 still keeps the "other" result, and 540000000 is the first code that switches
        // to diag_us, while the setting is still in place.
        installDiagAgent(539999999);
        assertPick(40, "diag/en/diag.txt", "UNKNOWN");
        installDiagAgent(540000000);
        assertPick(40, "diag_us/en/diag.txt", "diag_us-1.0");
    }
}
