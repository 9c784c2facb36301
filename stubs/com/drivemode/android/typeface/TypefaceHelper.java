/*
 * Replacement of the drivemode TypefaceHelper (not served by the reachable registries): loads each
 * named font from the app's assets once and sets it, with the given style, on a TextView.
 */
package com.drivemode.android.typeface;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceHelper {

    private static TypefaceHelper instance;

    private final Application application;
    private final Map<String, Typeface> cache = new HashMap<>();

    private TypefaceHelper(Application application) {
        this.application = application;
    }

    public static synchronized void initialize(Application application) {
        if (instance == null) {
            instance = new TypefaceHelper(application);
        }
    }

    public static synchronized TypefaceHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TypefaceHelper.initialize was not called");
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.cache.clear();
            instance = null;
        }
    }

    public <V extends TextView> void setTypeface(V view, String typefaceName, int style) {
        Typeface typeface;
        synchronized (cache) {
            typeface = cache.get(typefaceName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(application.getAssets(), typefaceName);
                cache.put(typefaceName, typeface);
            }
        }
        view.setTypeface(typeface, style);
    }
}
