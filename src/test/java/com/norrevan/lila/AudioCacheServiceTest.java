/*
 * Runs AudioCacheService under Robolectric through ServiceHost. It checks that starting the
 * service creates the notification channel and relays the helper services' broadcasts as
 * AudioCache broadcasts. It also checks that a bound caller sees a real download from AudioServer
 * reflected in the API.
 */
package com.norrevan.lila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown()
    {
        host.destroy();
    }

    @Test
    public void startMakesTheChannelAndRegistersTheFourReceivers()
    {
        host.start(new Intent("com.norrevan.lila.AudioCache.action.START").setClass(app, AudioCacheService.class));
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        // Made after the start, so it records only what the four broadcasts below cause.
        BroadcastLog log = new BroadcastLog();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
        // One broadcast from each helper the service listens to: downloader, saver, loader and
        // updater.
        for (String action : new String[] {
                "com.norrevan.lila.FileDownloader.broadcast.DOWNLOADING",
                "com.norrevan.lila.AudioCacheSaver.broadcast.SAVED",
                "com.norrevan.lila.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.norrevan.lila.AudioCacheUpdater.broadcast.SAVED"})
        {
            // the service's own state at start: no file current, nothing saving or loading
            broadcastManager.sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.norrevan.lila.extra.AUDIO_CACHE_FILENAME", "")
                .putExtra("com.norrevan.lila.extra.FILENAME", "")
                .putExtra("com.norrevan.lila.extra.FROM_URI", "http://127.0.0.1/start.mp3")
                .putExtra("com.norrevan.lila.extra.KEY", "http://127.0.0.1/start.mp3"));
            host.runUntilQuiet();
        }
        // The downloader's DOWNLOADING comes out as a STATUS_CHANGE plus a DOWNLOADING, the
        // saver's SAVED as SAVED, the loader's FILE_NOT_FOUND as ERROR, and the updater's SAVED as
        // DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "SAVED", "ERROR", "DOWNLOADED"), log.names());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundCallerGetsTheApiAndItsAnswersFollowTheCache() throws Exception
    {
        AudioServer server = new AudioServer();
        String url = server.url("bound.mp3");
        // The binder's type parameter is erased at run time, hence the unchecked cast.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>)host.bind(AudioCacheService.class)).getService();
        assertFalse(api.isAvailable(url));
        // The item exists as soon as download returns true, but it counts as cached only after the
        // queued download has run.
        assertTrue(api.download(url));
        assertTrue(api.isAvailable(url));
        assertFalse(api.isCached(url));
        host.runUntilQuiet();
        // The server stays up until the queued work has run, since the download reads from it.
        server.stop();

        assertTrue(api.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
        assertTrue(new File(api.getItemPath(url)).exists());
    }
}
