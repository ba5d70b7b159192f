/*
 * Exercises loading, saving, merging and updating cache files through the started service, using
 * host, log, server, app and the action, download and service helpers it inherits from
 * ServiceTestBase.
 */
package com.norrevan.lila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class CacheFileTest
extends ServiceTestBase
{
    @Test
    public void aSavedFileLoadsBackInANewServiceAndAMissingOneIsAnError()
    {
        String url = server.url("saved.mp3");
        // No file exists yet, so the load answers ERROR and the service knows nothing of url.
        host.start(action("LOAD_CACHE", "saved.cache"));
        assertNotNull(log.last("ERROR"));
        assertFalse(service().isAvailable(url));
        host.start(download(url));
        // Saving after the download leaves the file holding the item as cached at its path.
        host.start(action("SAVE_CACHE", "saved.cache"));
        assertEquals("saved.cache", log.last("SAVED").getStringExtra("com.norrevan.lila.extra.FILENAME"));
        String path = service().getItemPath(url);
        host.destroy();

        // a new process: nothing registered, the map comes from the file
        AudioCacheService.registerCache("saved.cache", null);
        host = new ServiceHost();
        // The second load can only find url in the file, since the registration was cleared above.
        host.start(action("LOAD_CACHE", "saved.cache"));
        assertEquals("saved.cache", log.last("LOADED").getStringExtra("com.norrevan.lila.extra.FILENAME"));
        assertTrue(service().isCached(url));
        assertEquals(path, service().getItemPath(url));
    }

    @Test
    public void mergingAnOlderFileFoldsItInAndDeletesIt() throws Exception
    {
        AudioCacheMap older = new AudioCacheMap(null);
        older.setItemPath("http://127.0.0.1/older.mp3", "/older.mp3");
        older.setItemDownloaded("http://127.0.0.1/older.mp3", true);
        older.write(app.getFileStreamPath("older.cache"));
        // merged.cache is made current first, so the merge of older.cache has a current map to go
        // into.
        host.start(action("LOAD_CACHE", "merged.cache"));
        host.start(new Intent(app, AudioCacheLoader.class)
            .putExtra("com.norrevan.lila.extra.FILENAME", "older.cache")
            .putExtra("com.norrevan.lila.extra.MERGE_AND_DELETE", true));

        assertEquals("older.cache", log.last("LOADED").getStringExtra("com.norrevan.lila.extra.FILENAME"));
        assertTrue(service().isCached("http://127.0.0.1/older.mp3"));
        assertFalse(app.getFileStreamPath("older.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "older.cache"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInTheFileItBeganUnder() throws Exception
    {
        String url = server.url("switched.mp3");
        host.start(action("LOAD_CACHE", "before.cache"));
        // Both intents go in one start, so the switch to after.cache happens while the download is
        // still pending; the result must then land in before.cache and not in the current map.
        host.start(download(url), action("LOAD_CACHE", "after.cache"));

        assertEquals(url, log.last("DOWNLOADED").getStringExtra("com.norrevan.lila.extra.FROM_URI"));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("before.cache")).isCached(url));
        assertFalse(service().isAvailable(url));
    }

    @Test
    public void destroyingTheServiceSavesAChangedFile() throws Exception
    {
        AudioCacheMap stored = new AudioCacheMap(null);
        // Setting a status is enough to create the item, with an empty path and not downloaded.
        stored.setItemStatus("http://127.0.0.1/stored.mp3", CacheItem.Status.READY);
        File file = app.getFileStreamPath("destroy.cache");
        stored.write(file);
        // a load counts as a change
        host.start(action("LOAD_CACHE", "destroy.cache"));
        // The file is removed after the load, so only the save on destroy can bring it back.
        assertTrue(file.delete());

        host.destroy();
        assertTrue(AudioCacheMap.read(file).isAvailable("http://127.0.0.1/stored.mp3"));
    }

    @Test
    public void saveOnlyIfChangedWritesNothingWithoutAChange()
    {
        host.start(action("LOAD_CACHE", "unchanged.cache"));
        // Loading a missing file counts as no change, unlike loading an existing one in the
        // destroy test above, so nothing is saved.
        host.start(action("SAVE_CACHE", "unchanged.cache").putExtra("com.norrevan.lila.extra.ONLY_IF_CHANGED", true));
        assertNull(log.last("SAVED"));
        assertFalse(app.getFileStreamPath("unchanged.cache").exists());

        // Without ONLY_IF_CHANGED, the same save writes the file.
        host.start(action("SAVE_CACHE", "unchanged.cache"));
        assertTrue(app.getFileStreamPath("unchanged.cache").exists());
    }
}
