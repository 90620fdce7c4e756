package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One shared instance that loads drawables from a context's resources.
 */
public final class ResourceManager {
    private static final ResourceManager INSTANCE = new ResourceManager();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id, context.getTheme());
    }
}
