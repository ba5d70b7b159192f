/*
 * Checks merge on plain maps in a temporary folder, recording each delete report as the key, the
 * path and the result.
 */
package com.norrevan.lila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheMapTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void putDownloaded(AudioCacheMap map, String key, File file)
    {
        map.setItemPath(key, file.getPath());
        map.setItemDownloaded(key, true);
    }

    @Test
    public void mergeLetsTheOtherMapWinAndDeletesOnlyFilesNoEntryPointsAt() throws Exception
    {
        File replaced = folder.newFile("replaced.mp3");
        File stillUsed = folder.newFile("still-used.mp3");
        List<String> deleted = new ArrayList<>();
        AudioCacheMap current = new AudioCacheMap((key, path, result) -> deleted.add(key + " " + path + " " + result));
        putDownloaded(current, "a", replaced);
        putDownloaded(current, "b", stillUsed);
        AudioCacheMap other = new AudioCacheMap(null);
        putDownloaded(other, "a", folder.newFile("a.mp3"));
        putDownloaded(other, "b", folder.newFile("b.mp3"));
        putDownloaded(other, "c", stillUsed);

        // Key a's old file has no entry pointing at it afterwards, so it is deleted and reported
        // as a, its path, true; key b's old file is now c's path, so it stays and is not reported.
        current.merge(other);
        // putDownloaded stores file.getPath(), which here is the folder root plus /a.mp3.
        assertEquals(folder.getRoot() + "/a.mp3", current.getItemPath("a"));
        assertEquals(Arrays.asList("a " + replaced.getPath() + " true"), deleted);
        assertFalse(replaced.exists());
        assertTrue(stillUsed.exists());
    }
}
