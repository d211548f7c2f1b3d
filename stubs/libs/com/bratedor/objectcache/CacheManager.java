// Stand-in for the object cache library (not served by the registry): a real disk cache with only what this app calls.
package com.bratedor.objectcache;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Keeps objects as JSON in a DiskCache. A failed read or write counts as a miss.
 */
public class CacheManager {

    final DiskCache diskCache;
    final Gson gson = new Gson();

    CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public static CacheManager getInstance(DiskCache diskCache) {
        return new CacheManager(diskCache);
    }

    public void put(String key, Object object) {
        try {
            diskCache.put(key, gson.toJson(object));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean exists(String key) {
        return diskCache.contains(key);
    }

    public Object get(String key, Class objectClass, Type objectType) {
        try {
            String json = diskCache.get(key);
            return json == null ? null : gson.fromJson(json, objectType);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void unset(String key) {
        diskCache.remove(key);
    }

    public void clear() throws IOException {
        diskCache.clear();
    }
}
