/*
 * Wraps one disk cache that is built lazily and shared by the whole process. Each public call
 * first runs checkManager, which creates the CacheManager on first use from a DiskCache under the
 * app's cache directory. The call then puts, reads, unsets or clears entries by string key. The
 * category list is stored under one fixed key and read back as an ArrayList of TOCategoria through
 * a Gson TypeToken.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Context;

import br.org.fenmetor.oabconvenio.to.TOCategoria;

import com.google.gson.reflect.TypeToken;
import com.bratedor.objectcache.CacheManager;
import com.bratedor.objectcache.DiskCache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CacheHelper {

    /**
     * Shared by every call; it is null until checkManager first runs and is then reused.
     */
    static CacheManager cacheManager = null;
    public static final String CATEGORIES_CACHE_KEY = "CATEGORIES_CACHE_KEY";

    public static void saveToCache(Context ctx, String key, Object object) {
        checkManager(ctx);
        cacheManager.put(key, object);
    }

    public static <T> T getFromCache (Context ctx, String key, Type type) {
        checkManager(ctx);
        // A key that is not in the cache yields null rather than an exception, so callers must
        // test for null.
        if (cacheManager.exists(key)) {
            return (T)cacheManager.get(key, type.getClass(), type);
        }
        else{
            return null;
        }
    }

    static void checkManager(Context ctx) {
        if (cacheManager == null) {
            cacheManager = CacheManager.getInstance(getDiskCache(ctx));
        }
    }

    public static void removeFromCache(Context ctx, String key) {
        checkManager(ctx);
        cacheManager.unset(key);
    }

    public static void clearAll(Context ctx) {
        try {
            checkManager(ctx);
            cacheManager.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static DiskCache getDiskCache(Context ctx)    {
        DiskCache cache = null;
        String path = ctx.getCacheDir().getPath();
        // Entries live in a folder named after the package inside the app cache directory; the cap
        // is 1024*1024*10 = 10,485,760 bytes.
        File diskCache = new File(path + File.separator + ctx.getPackageName());
        // If the DiskCache constructor throws, the stack trace is printed and null is returned.
        try {
            cache = new DiskCache(diskCache, BuildConfig.VERSION_CODE, 1024*1024*10); //a directory, the app's version code, and the app's maximum size in bytes
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cache;
    }

    public static void saveCategoriesList(Context ctx, List<TOCategoria> list) {
        saveToCache(ctx, CATEGORIES_CACHE_KEY, list);
    }

    public static List<TOCategoria> getCategoriesList(Context ctx) {
        // The anonymous TypeToken subclass keeps the element type that erasure would drop, so
        // cached items come back as TOCategoria.
        Type type = new TypeToken<ArrayList<TOCategoria>>() {}.getType();
        return getFromCache(ctx, CATEGORIES_CACHE_KEY, type);
    }
}
