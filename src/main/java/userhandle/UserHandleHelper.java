/*
 * Static helper reporting the current user id via UserHandle.
 */
package userhandle;

import android.os.UserHandle;

public abstract class UserHandleHelper {
  public static int getMyUserId() {
    // Requires a platform whose UserHandle provides this method.
    return UserHandle.semGetMyUserId();
  }
}
