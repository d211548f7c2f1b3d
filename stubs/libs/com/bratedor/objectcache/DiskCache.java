// Stand-in for the object cache library (not served by the registry): a real disk cache with only what this app calls.
package com.bratedor.objectcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One file per key in a directory. A cache written by another app version is dropped, and the
 * least recently written entries go once the directory grows past maxSize bytes.
 */
public class DiskCache {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final String VERSION_FILE = "cache.version";

    final File directory;
    final long maxSize;

    public DiskCache(File directory, int appVersion, long maxSize) throws IOException {
        this.directory = directory;
        this.maxSize = maxSize;

        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create cache directory " + directory);

        File version = new File(directory, VERSION_FILE);
        if (!version.exists() || !read(version).equals(String.valueOf(appVersion))) {
            clear();
            write(version, String.valueOf(appVersion));
        }
    }

    File fileFor(String key) {
        StringBuilder name = new StringBuilder("entry-");
        for (byte b : key.getBytes(UTF8)) {
            name.append(String.format("%02x", b));
        }
        return new File(directory, name.toString());
    }

    public synchronized void put(String key, String value) throws IOException {
        write(fileFor(key), value);
        trim();
    }

    public synchronized String get(String key) throws IOException {
        File file = fileFor(key);
        return file.exists() ? read(file) : null;
    }

    public synchronized boolean contains(String key) {
        return fileFor(key).exists();
    }

    public synchronized void remove(String key) {
        fileFor(key).delete();
    }

    public synchronized void clear() throws IOException {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (!file.getName().equals(VERSION_FILE) && !file.delete())
                throw new IOException("Cannot delete " + file);
        }
    }

    void trim() {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (size <= maxSize)
                break;
            if (!file.getName().equals(VERSION_FILE)) {
                size -= file.length();
                file.delete();
            }
        }
    }

    static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new String(data, 0, read, UTF8);
        } finally {
            in.close();
        }
    }

    static void write(File file, String value) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(value.getBytes(UTF8));
        } finally {
            out.close();
        }
    }
}
