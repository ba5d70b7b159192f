/*
 * On a worker thread under a foreground notification, marks one key as downloaded at a path in a
 * named cache and writes that cache's file, then sends SAVED or ERROR with all of the request's
 * extras. It prefers the map AudioCacheService has registered under that name, so the in-memory
 * map and the file agree, and otherwise reads the file or starts a new map.
 */
package com.norrevan.lila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the app switched to another cache file in the file it was
 * started under: SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME
 * and writes that file. It is started with startForegroundService.
 */
public class AudioCacheUpdater
extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.norrevan.lila.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.norrevan.lila.extra.KEY");
        final File file = getFileStreamPath(filename);
        Intent broadcast = new Intent("com.norrevan.lila.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            // the registered map, else the one in the file, else a new one
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A map read here has no listeners, so the status change below notifies nobody; when
            // the file is missing as well, the file written holds this key alone.
            if (cache == null) cache = (file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null));
            cache.setItemPath(key, intent.getStringExtra("com.norrevan.lila.extra.PATH"));
            cache.setItemDownloaded(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
        }
        catch (IOException e)
        {
            broadcast.setAction("com.norrevan.lila.AudioCacheUpdater.broadcast.ERROR");
        }
        // Copies KEY, PATH and the rest of the request, so a receiver can match the outcome to its
        // download.
        broadcast.putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
