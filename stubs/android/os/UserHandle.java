package android.os;

/**
 * Compile-only stand-in: declares the one member that the Samsung framework adds to UserHandle.
 * It is never packaged, so the real UserHandle of the host stays in force at run time.
 */
public final class UserHandle {
    public static native int semGetMyUserId();
}
