package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class ThemeResources {
    public static ColorStateList getColorStateList(Context context, int i) {
        return ContextCompat.getColorStateList(context, i);
    }

    public static Drawable getDrawable(Context context, int i) {
        // Drawables are looked up through AppCompat's ResourceManagerInternal rather than the
        // Context, so AppCompat's drawable handling applies.
        return ResourceManagerInternal.get().getDrawable(context, i);
    }
}
