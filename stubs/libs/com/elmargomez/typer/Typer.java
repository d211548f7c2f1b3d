// Stand-in for the Typer font library (not served by the registry): only what this app calls.
package com.elmargomez.typer;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the app's assets by file name, each one once per process.
 */
public class Typer {

    static final Map<String, Typeface> fonts = new HashMap<>();
    final Context context;

    Typer(Context context) {
        this.context = context;
    }

    public static Typer set(Context context) {
        return new Typer(context);
    }

    public Typeface getFont(String name) {
        synchronized (fonts) {
            Typeface typeface = fonts.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
                fonts.put(name, typeface);
            }
            return typeface;
        }
    }
}
