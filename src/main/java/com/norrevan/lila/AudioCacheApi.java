/*
 * Declares the by-key calls a bound caller makes on the audio cache, plus a status listener; the
 * tests show download and deleteItem returning false while offline.
 */
package com.norrevan.lila;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What a bound caller can ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(@NonNull String key, @NonNull CacheItem.Status status);
    }

    boolean download(String key);

    boolean deleteItem(String key);

    @NonNull
    CacheItem getItem(String key);

    boolean isAvailable(String key);

    boolean isCached(String key);

    @Nullable
    String getItemPath(String key);
}
