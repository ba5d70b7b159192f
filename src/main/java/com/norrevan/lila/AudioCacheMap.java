/*
 * Keeps cache items by key in a concurrent map. Getters accept missing or null keys and answer
 * with an empty item, while setters create the item on first use. createItemPath picks a free file
 * name in the audio folder, and merge folds another map in and removes downloaded files nothing
 * points at any more. read and write move the map to and from a tab-separated UTF-8 text file.
 */
package com.norrevan.lila;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of the audio cache by key, the URL of the item. AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater keep a map in an app file through read and write, one line an item: status,
 * downloaded, progress, path and key, separated by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Stands for no map at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called on every setItemStatus; null means nobody listens, and read leaves it null.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * ConcurrentHashMap, so write can iterate while another thread sets items, with weakly
     * consistent iteration; a null key makes get or put throw, which is why the getters check for
     * null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public boolean isAvailable(String key)
    {
        return (key != null && items.containsKey(key));
    }

    public boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    @NonNull
    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null ? items.get(key) : null);
        return (item != null ? item : CacheItem.empty());
    }

    public String getItemPath(String key)
    {
        return getItem(key).path;
    }

    public void setItemPath(String key, String path)
    {
        item(key).path = path;
    }

    public void setItemDownloaded(String key, boolean value)
    {
        item(key).downloaded = value;
    }

    public void setItemStatus(String key, @NonNull CacheItem.Status status)
    {
        item(key).status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setItemProgress(String key, int value)
    {
        item(key).progress = value;
    }

    /**
     * putIfAbsent keeps the first item when two threads create the same key at once, so both get
     * the same object back; key must not be null.
     */
    private CacheItem item(String key)
    {
        if (!items.containsKey(key)) items.putIfAbsent(key, new CacheItem());
        return items.get(key);
    }

    /**
     * The folder of the audio files.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "com.norrevan.lila/audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory named after the last part of the key, that neither a file nor
     * another item has yet.
     */
    public String createItemPath(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) name = "audio";
        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on, until neither a file on disk nor another
        // key's item holds the path; the key's own item may keep it.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), key); i++) file = new File(getDirectory(), i + "_" + name);
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path, String exceptKey)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(exceptKey) && path.equals(entry.getValue().path)) return true;
        }
        return false;
    }

    /**
     * Puts the entries of other into this map, other's entry winning where both hold a key. A
     * downloaded file that no entry points at afterwards is deleted and reported to deleteListener.
     */
    public void merge(@NonNull AudioCacheMap other)
    {
        // Old downloaded items are collected first and their files are deleted only after all the
        // puts, so a path that any entry of other now uses still counts as used.
        Map<String, CacheItem> replaced = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            // other's items go in as the same objects, so later changes through either map show in
            // both; statusListener is not called here.
            CacheItem old = items.put(entry.getKey(), entry.getValue());
            if (old != null && old.downloaded) replaced.put(entry.getKey(), old);
        }
        for (Map.Entry<String, CacheItem> entry : replaced.entrySet())
        {
            String path = entry.getValue().path;
            File file = new File(path);
            // A null exceptKey makes every entry count, including the new one for the same key;
            // e.g. a file replaced under key b but now used by key c stays.
            if (!isPathUsed(path, null) && file.exists())
            {
                boolean deleted = file.delete();
                if (deleteListener != null) deleteListener.onFileDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    public static AudioCacheMap read(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // split stops at five fields, so the key, as the last field, may itself hold tabs;
                // a line with fewer fields ends the read with IOException.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) throw new IOException("Malformed line: " + line);
                CacheItem item = new CacheItem();
                // A bad status name and a bad number both throw IllegalArgumentException
                // (NumberFormatException is one), and both are rethrown as IOException so callers
                // handle a single type.
                try
                {
                    item.status = CacheItem.Status.valueOf(fields[0]);
                    item.progress = Integer.parseInt(fields[2]);
                }
                catch (IllegalArgumentException e)
                {
                    throw new IOException("Malformed line: " + line, e);
                }
                // Any text other than true, in any case, reads as false, so this field never fails
                // a line.
                item.downloaded = Boolean.parseBoolean(fields[1]);
                item.path = fields[3];
                map.items.put(fields[4], item);
            }
        }
        return map;
    }

    public void write(File file) throws IOException
    {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // Writes the fields in the order read parses them, one line per item.
                writer.write(item.status.name() + "\t" + item.downloaded + "\t" + item.progress + "\t" + item.path + "\t" + entry.getKey() + "\n");
            }
        }
    }
}
