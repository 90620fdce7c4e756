/*
 * Loads a drawable for a resource id through AppCompat's ResourceManagerInternal singleton,
 * passing the given context along. Every member is static on an abstract class, including a lock
 * object that the static initializer assigns once.
 */
package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

public abstract class DrawableLoader
{

  // ===========================================================
  // Public Fields
  // ===========================================================

  public static final Object
    lock;

  // The thread-local and the map are created but not retained.
  static
  {
    new ThreadLocal<>();
    new WeakHashMap<>(0);
    lock = new Object();
  }

  // ===========================================================
  // Public Methods
  // ===========================================================

  public static Drawable
  loadDrawable
  (
    final Context context,
    final int id
  )
  {
    // Load drawable through resource impl.
    return ResourceManagerInternal.get().getDrawable(context, id);
  }

}
