/*
 * Holds one cache entry's mutable fields, defaulting to an empty path, not downloaded, READY and
 * progress 0; empty() builds a new instance each time, so no shared item can be altered.
 */
package com.norrevan.lila;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, its status and its
 * download progress.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item for a key the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
