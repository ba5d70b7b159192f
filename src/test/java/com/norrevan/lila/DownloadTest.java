/*
 * Follows downloads through the started service against AudioServer. It checks where the file
 * lands and which broadcasts arrive in which order. It also covers autoplay, delete, server
 * errors, repeat requests, refusal while offline, and whether the download notification is left
 * behind.
 */
package com.norrevan.lila;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class DownloadTest
extends ServiceTestBase
{
    /**
     * Looks the notification up by its id in Robolectric's shadow NotificationManager; null means
     * it was cancelled or never shown.
     */
    private boolean downloadingNotificationShown()
    {
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notificationManager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void aDownloadLandsAtTheItemsPathAndSavesTheCurrentFile() throws Exception
    {
        host.start(action("LOAD_CACHE", "download.cache"));
        String url = server.url("song.mp3");
        host.start(download(url));

        String path = service().getItemPath(url);
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The first ERROR comes from loading the missing download.cache. Then the item goes
        // QUEUED, DOWNLOADING and DOWNLOADED, each status change before its matching broadcast,
        // and the final SAVED shows the current file is written after the download.
        assertEquals(Arrays.asList("ERROR", "STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), log.names());
        assertEquals(url, log.last("DOWNLOADED").getStringExtra("com.norrevan.lila.extra.FROM_URI"));
        // TO_PATH in DOWNLOADED matches the path the item records.
        assertEquals(path, log.last("DOWNLOADED").getStringExtra("com.norrevan.lila.extra.TO_PATH"));
        assertFalse(downloadingNotificationShown());
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("download.cache")).isCached(url));
    }

    @Test
    public void autoplaySendsThePendingIntentWhenDone()
    {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(server.url("autoplay.mp3"))
            .putExtra("com.norrevan.lila.extra.AUTOPLAY", true)
            .putExtra("com.norrevan.lila.extra.AUTOPLAY_INTENT", play));
        // Robolectric records the broadcasts sent through the application, and the one from the
        // autoplay PendingIntent is the first of them.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady()
    {
        String url = server.url("delete.mp3");
        host.start(download(url));
        File file = new File(service().getItemPath(url));
        host.start(new Intent("com.norrevan.lila.AudioCache.action.DELETE")
            .setClass(app, AudioCacheService.class)
            .putExtra("com.norrevan.lila.extra.FROM_URI", url));

        assertFalse(file.exists());
        assertEquals(file.getPath(), log.last("DELETED").getStringExtra("com.norrevan.lila.extra.TO_PATH"));
        // The item stays in the map after delete; only its file and its downloaded flag go, and
        // its status returns to READY.
        assertTrue(service().isAvailable(url));
        assertFalse(service().isCached(url));
        assertEquals(CacheItem.Status.READY, service().getItem(url).status);
    }

    @Test
    public void anHtmlPageOrA404EndsInErrorWithItsMessageAndNoFile()
    {
        // page.html is refused for its text/html type and missing.ogg gets a 404; both must end
        // with no file at the item's path.
        for (String url : new String[] {server.url("page.html"), server.url("missing.ogg")})
        {
            host.start(download(url));
            Intent error = log.last("ERROR");
            // ERROR names the request URL in FILE.
            assertEquals(url, error.getStringExtra("com.norrevan.lila.extra.FILE"));
            assertTrue(error.getStringExtra("com.norrevan.lila.extra.ERROR_MESSAGE"), error.getStringExtra("com.norrevan.lila.extra.ERROR_MESSAGE").contains(url.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service().getItem(url).status);
            assertFalse(new File(service().getItemPath(url)).exists());
        }
        // Checked once after both failures, since an ERROR must also take the notification down.
        assertFalse(downloadingNotificationShown());
    }

    @Test
    public void aCachedItemAnswersAlreadyInCacheAndLeavesNoNotification()
    {
        String url = server.url("twice.mp3");
        host.start(download(url));
        host.start(download(url));
        // The second request finds the item cached and answers ALREADY_IN_CACHE with the existing
        // path.
        assertEquals(service().getItemPath(url), log.last("ALREADY_IN_CACHE").getStringExtra("com.norrevan.lila.extra.TO_PATH"));
        assertFalse(downloadingNotificationShown());
    }

    @Test
    public void offlineDownloadAndDeleteReturnFalse()
    {
        String url = server.url("offline.mp3");
        host.start(download(url));
        ConnectivityManager connectivityManager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityUtil.isOnline returns false.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        assertFalse(service().download(server.url("other.mp3")));
        // deleteItem refuses too, so after the queue drains the first file is still cached.
        assertFalse(service().deleteItem(url));
        host.runUntilQuiet();
        assertTrue(service().isCached(url));
        assertFalse(downloadingNotificationShown());
    }
}
