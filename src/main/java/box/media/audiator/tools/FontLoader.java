package box.media.audiator.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default typefaces with a font from the assets.
 */
public class FontLoader {

    /**
     * staticTypefaceFieldName names a static field of Typeface, such as "SANS_SERIF". Any failure,
     * including a runtime that refuses to write the field, is logged and the default font stays.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String assetPath) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Log.e("FontLoader", "Could not set " + staticTypefaceFieldName + " from " + assetPath, e);
        }
    }
}
