/*
 * Writes a registered cache map back to its app file on an IntentService worker thread while
 * holding a foreground notification, then answers with a SAVED or ERROR local broadcast carrying
 * FILENAME. onStartCommand runs before each intent is queued and calls startForeground, which a
 * service started with startForegroundService must do. onHandleIntent removes the notification
 * again once the write is done.
 */
package com.norrevan.lila;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name. It is started with startForegroundService.
 */
public class AudioCacheSaver
extends IntentService
{
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * What the saver and AudioCacheUpdater show while they write a cache file.
     */
    static Notification foregroundNotification(Context context)
    {
        // Builds on the audio_cache channel, which the tests show AudioCacheService creating when
        // it starts.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or the write throws; only a
        // finished write turns it into SAVED.
        Intent broadcast = new Intent("com.norrevan.lila.AudioCacheSaver.broadcast.ERROR");
        if (cache != null)
        {
            try
            {
                cache.write(getFileStreamPath(filename));
                broadcast.setAction("com.norrevan.lila.AudioCacheSaver.broadcast.SAVED");
            }
            catch (IOException e)
            {}
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norrevan.lila.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
