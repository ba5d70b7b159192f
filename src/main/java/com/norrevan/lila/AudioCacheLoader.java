/*
 * Runs on an IntentService worker thread: reads the named app file into an AudioCacheMap,
 * registers it with AudioCacheService under that name, and reports the outcome as a local
 * broadcast carrying FILENAME and MERGE_AND_DELETE.
 */
package com.norrevan.lila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it with AudioCacheService.registerCache.
 */
public class AudioCacheLoader
extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        // Starts as FILE_NOT_FOUND and is renamed only when the file exists: to LOADED, or to
        // ERROR when read throws on a malformed line, in which case nothing is registered.
        Intent broadcast = new Intent("com.norrevan.lila.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        if (file.exists())
        {
            try
            {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                broadcast.setAction("com.norrevan.lila.AudioCacheLoader.broadcast.LOADED");
            }
            catch (IOException e)
            {
                broadcast.setAction("com.norrevan.lila.AudioCacheLoader.broadcast.ERROR");
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norrevan.lila.extra.FILENAME", filename);
        // Passed back unchanged; the tests show a load with it set being folded into the current
        // map and its file then deleted.
        broadcast.putExtra("com.norrevan.lila.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.norrevan.lila.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
