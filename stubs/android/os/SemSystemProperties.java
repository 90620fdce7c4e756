package android.os;

/**
 * Stand-in for the Samsung framework class of the same name, which stock Android lacks. It hands
 * each call on to the framework's own SystemProperties, so the values are real system properties.
 */
public final class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
