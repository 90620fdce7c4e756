/*
 * Lacks every public Build field, SDK_INT included.
 */
package android.os;

/**
 * Compile-only stand-in: declares the one member that the Samsung framework adds to Build. It is
 * never packaged, so the real Build of the host stays in force at run time, where the field is
 * missing.
 */
public class Build {
    public static class VERSION {
        // Not a constant, so javac reads the field at run time instead of inlining a value.
        public static int SEM_PLATFORM_INT;
    }
}
