/*
 * Loads typefaces from the app's assets by file name and caches them. It can also replace one of
 * Typeface's static fields with a custom asset font. The cache map is static, so every FontCache
 * instance shares it.
 */
package com.velmeren.UI.Shared;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

public class FontCache {

    /**
     * Each constant holds the asset file name, used both as the cache key and as the path passed
     * to createFromAsset.
     */
    public static enum TypeFaceName {
        FONT_AWESOME("fontawesome-webfont.ttf"),
        FONT_MATERIAL("material-icons.ttf"),
        FONT_MATERIAL_EXTENDED("materialdesignicons-webfont.ttf"),
        FONT_ROBOTO_MEDIUM("roboto-medium-font.ttf");

        public String name;

        TypeFaceName(String n) {
            this.name = n;
        }
    }

    private static HashMap<String, Typeface> sTypefaceHashMap = new HashMap<String, Typeface>();

    public static FontCache sInstance;

    /**
     * @return a singleton of FontCache class
     */
    public static synchronized FontCache getInstance() {
        if (sInstance == null) {
            sInstance = new FontCache();
        }
        return sInstance;
    }

    public Typeface getTypeFace(Context context, TypeFaceName typeFaceName) {
        String typeFaceKey = typeFaceName.name;
        Typeface typeface = sTypefaceHashMap.get(typeFaceKey);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), typeFaceKey);

            sTypefaceHashMap.put(typeFaceKey, typeface);
        }

        return typeface;
    }

    public static void overrideFont(Context context, String defaultFonts, String customFonts) {
        try {
            final Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), customFonts);
            // Looks up the Typeface static field named by defaultFonts, such as SERIF, and
            // overwrites it by reflection. Any failure, including a missing field or asset, is
            // only logged.
            final Field field = Typeface.class.getDeclaredField(defaultFonts);
            field.setAccessible(true);
            field.set(null, customTypeFace);
        } catch (Exception e) {
            Log.v("", "Can not set custom font " + customFonts + " instead of " + defaultFonts);
        }
    }
}
