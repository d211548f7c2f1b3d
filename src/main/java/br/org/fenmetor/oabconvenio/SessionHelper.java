/*
 * Static accessors over one private SharedPreferences file named by Helper.getAppName. The file
 * holds the auth token, the logged flag and the maximum distance. Reads fall back to defaults when
 * a key is absent: an empty token, false and 10. Writes use apply, so the in-memory values change
 * at once and the disk write happens later.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Context;
import android.content.SharedPreferences;

import br.org.fenmetor.oabconvenio.to.TOFoto;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

public class SessionHelper {
    public static String getAuthToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);

        return prefs.getString("authToken", "");
    }

    public static void setAuthToken(Context ctx, String accessToken) {
        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);
        prefs.edit().putString("authToken", accessToken).apply();
    }

    /**
     * Removes the stored user info and photo through their own remove calls, then wipes every key
     * in the preferences file. After that, each getter returns its default until the value is set
     * again. The CacheHelper contents are cleared last.
     */
    public static void clear(Context ctx) {
        UserInfoResult.get(ctx).remove(ctx);
        TOFoto.get(ctx).remove(ctx);

        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        CacheHelper.clearAll(ctx);
    }

    public static void setLogged(Context ctx, boolean value){
        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("logged", value).apply();
    }

    public static boolean isLogged(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);
        return prefs.getBoolean("logged", false);
    }

    public static Integer getMaxDistance(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);
        // A value that was never saved reads as 10, which SettingsActivity shows in km.
        return prefs.getInt("maxDistance", 10);
    }

    /**
     * The Integer is unboxed for putInt, so passing null throws a NullPointerException.
     */
    public static void setMaxDistance(Context ctx, Integer value){
        SharedPreferences prefs = ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE);
        prefs.edit().putInt("maxDistance", value).apply();
    }

}
