package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of download keys (the source URLs) to {@link CacheItem}s, holding at most its capacity of
 * entries.
 *
 * <p>Past the capacity, the least recently used entry leaves the map; its downloaded file is
 * deleted, and {@link #deleteCallback} is told of it.</p>
 */
public class AudioCacheMap {

    /** Told when the file of an entry that left the map has been deleted, or could not be. */
    public interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean success);
    }

    /** A shared placeholder that holds no entries. */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    StatusCallback statusCallback;

    DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order makes the first entry the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() already counts the entry that was just put. For example, with capacity 3
                // the fourth key makes size 4, and the eldest entry leaves. With capacity 0, as in
                // emptyCache, every entry is dropped as soon as it is put.
                if (size() <= capacity)
                    return false;
                // Only an entry that is downloaded and named has a file to delete; any other entry
                // simply leaves the map.
                if (isCached(eldest.getValue()))
                    deleteFile(eldest.getKey(), getPath(eldest.getValue().fileName));
                return true;
            }
        };
    }

    private static boolean isCached(CacheItem item) {
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    private void deleteFile(final String key, final String filePath) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onFileDeleted(boolean success) {
                // The field is read when the callback fires, so a callback set after the eviction
                // is the one that gets told.
                if (deleteCallback != null)
                    deleteCallback.onDeleted(key, filePath, success);
            }
        }).execute(filePath);
    }

    /** Returns the entry for the key, adding a new one when the key is not tracked yet. */
    private CacheItem item(String key) {
        // In an access-ordered map, get also moves the key to the most recent end, so setting any
        // field of an entry counts as using it.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The new key is the newest, so only the eldest entry can be evicted here. With
            // capacity 0, though, the returned item is not kept in the map.
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        // Copying the field to a local lets the null check and the call see the same callback,
        // even if another thread changes the field between them.
        StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The callback runs after the lock is released, so it can call back into this map without
        // holding up other threads.
        notifyStatus(key, status);
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemStatusAndProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setItemFlag(String key, boolean value) {
        item(key).downloaded = value;
    }

    /**
     * @return The entry for the key, or an empty entry when the key is not tracked
     */
    public synchronized CacheItem getItem(String key) {
        // The lookup counts as a use and moves the entry. An untracked key gets a fresh entry that
        // is not added to the map, so changing it changes nothing here.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return true if the key's file has been downloaded and has a name
     */
    public synchronized boolean hasCachedFile(String key) {
        return isCached(items.get(key));
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * Makes a file name for the URL from its last path segment, numbered when another entry uses
     * the name or a file in the cache directory has it; e.g. "rain.mp3", then "rain-1.mp3".
     *
     * @param url The URL of the file to download
     * @return The file name
     */
    public synchronized String reserveFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        // A URL with no path segment, such as a bare host, gets the name "audio".
        if (segment == null || segment.length() <= 0)
            segment = "audio";
        int dot = segment.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".hidden" is numbered as ".hidden-1" rather
        // than "-1.hidden".
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";
        String name = segment;
        for (int n = 1; isNameTaken(url, name); n++)
            name = base + "-" + n + extension;
        return name;
    }

    private boolean isNameTaken(String url, String name) {
        if (new File(getCacheDirectory(), name).exists())
            return true;
        // Iterating over the entries does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Only the entries of other keys count here. A file already on disk counts even when
            // it belongs to this URL, so reserving again for a downloaded URL gives a new numbered
            // name.
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    private String getPath(String fileName) {
        // A null or empty name has no file, so the path is "".
        if (fileName == null || fileName.length() <= 0)
            return "";
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * @return The path of the key's file in the cache directory, or "" when it has no file name
     */
    public synchronized String getFilePath(String key) {
        return getPath(getFileName(key));
    }

    /**
     * The directory is worked out from the external storage, as the map can be built before its
     * service has a Context.
     *
     * @return The directory that holds the downloaded files
     */
    public String getCacheDirectory() {
        // For example, this gives "<external
        // storage>/Android/data/com.Free.Natural.Sounds.Ringtones.Effects.Hot/cache".
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }

    /**
     * Copies the entries of another map into this one; the other map's entry wins on the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and then put under this map's lock, so
        // the two locks are never held together and two maps that merge into each other cannot
        // deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            // The same CacheItem objects are put, so a later change through either map shows in
            // both. Puts past this map's capacity evict its eldest entries.
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the map to an app-private file, a line for each entry, least recently used first: the
     * key, the file name and the downloaded flag, separated by tabs.
     */
    synchronized void write(Context context, String filename) throws IOException {
        Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            // Entries are written least recently used first, and read() puts them back in file
            // order, so the access order survives a round trip.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                out.write(entry.getKey() + '\t' + entry.getValue().fileName + '\t' + entry.getValue().downloaded + '\n');
        } finally {
            out.close();
        }
    }

    /**
     * Reads into this map the entries of an app-private file written by {@link #write}.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    synchronized void read(Context context, String filename) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so "url\t\tfalse", which has an empty
                // name, still splits into three.
                String[] fields = line.split("\t", -1);
                // A malformed line stops the read, and the entries read before it stay in this
                // map.
                if (fields.length != 3)
                    throw new IOException("Malformed cache entry: " + line);
                // item() reuses an entry that already exists, so its status and progress are kept;
                // new keys past the capacity evict the eldest entries.
                CacheItem item = item(fields[0]);
                item.fileName = fields[1];
                // Any value other than "true", in any case, reads as false.
                item.downloaded = Boolean.parseBoolean(fields[2]);
            }
        } finally {
            in.close();
        }
    }
}
