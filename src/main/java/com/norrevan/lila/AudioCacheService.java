/*
 * Keeps an in-memory map of cached audio items for one current cache file, and runs downloads,
 * deletions, loads and saves of that map through separate services whose results come back as
 * local broadcasts. Requests arrive as start intents in onStartCommand or as AudioCacheApi calls
 * through the binder. Each request launches FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater and records what is in flight in pendingDownloads, activeDownloads,
 * loadingFilename and savingFilename. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, update the map and that bookkeeping, then rebroadcast the outcome
 * under AudioCache actions. A static registry lets maps be looked up by file name, and
 * lastUpdateTime compared with lastSaveTime decides whether a save is due.
 */
package com.norrevan.lila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as the Android service and as the AudioCacheApi it binds out, so bound callers and
 * start intents work on the same cacheMap.
 */
public class AudioCacheService
extends Service
implements AudioCacheApi
{

    /**
     * Map currently in use; setCurrentFilename and mergeCacheAndDeleteFile replace it and
     * onDestroy sets it to null, which is why the accessors below check it for null.
     */
    AudioCacheMap cacheMap;

    /**
     * Set in onCreate; every broadcast this service sends goes through it and stays inside the
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFilename names one,
     * and used as the fallback file for save and load requests that carry no FILENAME extra.
     */
    String currentFilename = "";

    /**
     * Keys whose download has been started or reported as running and has not yet ended; set back
     * to null rather than left empty once the last key is removed.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload and not yet ended; the foreground notification
     * is dropped when it reaches zero, and each decrement clamps it at zero so surplus end
     * broadcasts cannot push it negative.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a save is running for, or empty; startSaver ignores a second request for
     * the same name until a saver broadcast for it clears this.
     */
    private String savingFilename;
    /**
     * Same guard for loads: loadCache checks it and the loader broadcasts clear it.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends; the saver receiver loads it, and loadCache clears
     * it when that file is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock millis of the last save this service saw confirmed; compared with lastUpdateTime
     * by isChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis of the last change to the map, stamped on each status change and on each
     * load or merge.
     */
    private long lastUpdateTime;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Process-wide registry of maps by file name, shared by all instances and created on first
     * registration; it is a ConcurrentHashMap, which allows access from several threads but stores
     * no null values, so a null map is removed rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers cache under filename, or removes the entry when cache is null; a null or empty
     * name does nothing.
     */
    public static void registerCache(@NonNull String filename, @Nullable AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cache != null) cacheMaps.put(filename, cache);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns the registered map for filename, or null when the name is empty, when nothing has
     * been registered yet, or when no entry exists.
     */
    public static AudioCacheMap getCache(@NonNull String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * Reads the boolean notfound_<filename> from the private AudioCacheService preferences; false
     * when the name is empty or markNotFound never wrote the flag.
     */
    static boolean isNotFound(@NonNull Context ctx, @NonNull String filename)
    {
        boolean result = false;
        if (filename.length() > 0)
        {
            SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) result = preferences.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Writes the flag isNotFound reads; apply() updates the in-memory preferences at once and
     * writes to disk asynchronously, so later reads in this process already see the flag.
     */
    private static void markNotFound(@NonNull Context ctx, @NonNull String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when the map changed after the last confirmed save. For example, a status change at
     * 5000 ms after a save at 4000 ms gives 5000 > 4000, so a save is due. Before any save
     * lastSaveTime is 0, so any update counts.
     */
    private boolean isChangedSinceSave()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Starts a save of the current map under currentFilename only when something changed;
     * startSaver still skips it if the name is empty or a save for that name is running.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Builds the download notification once and reuses it, so later calls only change the text or
     * progress on the same builder; the channel id audio_cache matches the channel created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a key that is already present has no effect.
     */
    private void trackPending(String key)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * True only when the set exists and holds key; a null key is never pending.
     */
    boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Turns the results of deletions the map performs into DELETED or ERROR broadcasts; as a field
     * initializer it is assigned before the constructor body runs, so the constructor can already
     * pass it to the first map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean result)
        {
            if (result) broadcastDeleted(key, path);
            else broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Installed as statusListener on each map that becomes current. Every status change stamps
     * lastUpdateTime, so the next saveIfChanged saves. The change is rebroadcast as STATUS_CHANGE
     * with the status name and key, then forwarded to statusListener when one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull final CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.norrevan.lila.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norrevan.lila.extra.STATUS", status.name());
            intent.putExtra("com.norrevan.lila.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Creates a map at construction so the accessors have one before onCreate; this map receives
     * its statusListener only in onCreate.
     */
    public AudioCacheService()
    {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands out a new binder around this service on each bind, so clients call the
        // AudioCacheApi methods on it directly.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Gets the process-local broadcast manager that every send and receiver registration below
        // uses, so it must be set before the receivers are registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.setContext(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; IMPORTANCE_LOW with lights,
        // vibration and badge off keeps the download notification silent, and VISIBILITY_SECRET
        // hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or AudioCacheMap.EMPTY with a fresh one, so the status listener
        // below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, so it cannot be registered
        // twice on one object; onDestroy clears the fields again.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norrevan.lila.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norrevan.lila.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norrevan.lila.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norrevan.lila.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norrevan.lila.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norrevan.lila.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norrevan.lila.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norrevan.lila.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in flight, so the first startSaver call for any name passes its
            // name check.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norrevan.lila.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norrevan.lila.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norrevan.lila.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norrevan.lila.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norrevan.lila.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norrevan.lila.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norrevan.lila.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up; each other known action runs its request,
        // and an unknown action is ignored.
        if (!action.equals("com.norrevan.lila.AudioCache.action.START"))
        {
            if (action.equals("com.norrevan.lila.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                // Without a FILENAME extra the save falls back to the current file; for example,
                // no extra with currentFilename cache_a saves cache_a.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
                // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the
                // last save; without it, the save always starts, subject to the checks in
                // startSaver.
                if (!intent.getBooleanExtra("com.norrevan.lila.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) saveCache(filename);
            }
            else
            if (action.equals("com.norrevan.lila.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                // Falls back to the current file as SAVE_CACHE does; a request for the current
                // file goes straight to loadCache, which skips it while a load of that file is
                // running.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
                // Another file becomes current through setCurrentFilename, which loads it.
                if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) setCurrentFilename(filename, false);
                else loadCache(filename);
            }
            else
            if (action.equals("com.norrevan.lila.AudioCache.action.SET_ITEM"))
            {
                // nothing to do
            }
            else
            if (action.equals("com.norrevan.lila.AudioCache.action.DOWNLOAD")) startDownload(
                intent.getStringExtra("com.norrevan.lila.extra.FROM_URI"),
                intent.getBooleanExtra("com.norrevan.lila.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.norrevan.lila.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.norrevan.lila.extra.AUTOPLAY_INTENT")
            );
            else
            if (action.equals("com.norrevan.lila.AudioCache.action.DELETE")) deleteItem(intent.getStringExtra("com.norrevan.lila.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no late result broadcast reaches a map that is released
        // below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged below start even if a save for
            // the same file was still marked as running.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before the map is dropped, because startSaver needs the map and registers it by
        // name for the saver.
        saveIfChanged();
        if (cacheMap != null)
        {
            // Detaches this service's listeners, so a map still held in the static registry no
            // longer calls back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean download(String key)
    {
        // Plain download with no overwrite and no autoplay; returns the result of startDownload.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true as soon as the key has a cached entry while the device is online, before the
     * deletion is known; the outcome arrives later as a DELETED or ERROR broadcast. Offline, with
     * no map, with an empty key or with an uncached key, it returns false and changes nothing.
     */
    @Override
    public boolean deleteItem(final String key)
    {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0)
        {
            if (ConnectivityUtil.isOnline())
            {
                if (cacheMap.isCached(key))
                {
                    result = true;

                    final String path = cacheMap.getItemPath(key);
                    // With an empty stored path the entry is left untouched, although true is
                    // still returned.
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        // An existing file is removed by FileDeleteTask, whose callback resets the
                        // entry to not downloaded and READY only on success.
                        if (file.exists())
                        {
                            // The task reports back later, when this service may be gone or
                            // another map current, so it updates the map it was started on.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted)
                                {
                                    if (deleted)
                                    {
                                        map.setItemDownloaded(key, false);
                                        map.setItemStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // the file is already gone, only reset the entry
                            cacheMap.setItemDownloaded(key, false);
                            cacheMap.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    @NonNull
    @Override
    public CacheItem getItem(String key)
    {
        // With no map, callers get CacheItem.empty() instead of null.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    @Override
    public boolean isAvailable(String key)
    {
        return (cacheMap != null && cacheMap.isAvailable(key));
    }

    @Override
    public boolean isCached(String key)
    {
        return (cacheMap != null && cacheMap.isCached(key));
    }

    @Nullable
    @Override
    public String getItemPath(String key)
    {
        // Returns an empty string, not null, when there is no map.
        return (cacheMap != null ? cacheMap.getItemPath(key) : "");
    }

    public void setItemDownloaded(String key, boolean value)
    {
        // These setters pass straight to the current map and do nothing once onDestroy has cleared
        // it.
        if (cacheMap != null) cacheMap.setItemDownloaded(key, value);
    }

    public void setItemStatus(String key, @NonNull final CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setItemStatus(key, status);
    }

    public void setItemProgress(String key, int value)
    {
        if (cacheMap != null) cacheMap.setItemProgress(key, value);
    }

    /**
     * Tells listeners that a save or load of filename was cancelled; the saver and loader
     * receivers both use it.
     */
    void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norrevan.lila.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrevan.lila.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded file was made current or merged into the current map.
     */
    void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norrevan.lila.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrevan.lila.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted cache entry with its source key and the path of the removed file.
     */
    void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norrevan.lila.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrevan.lila.extra.FROM_URI", fromUri);
        intent.putExtra("com.norrevan.lila.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source key and target path; the downloader and updater
     * receivers both send it.
     */
    void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norrevan.lila.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrevan.lila.extra.FROM_URI", fromUri);
        intent.putExtra("com.norrevan.lila.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message and the key or file it concerns.
     */
    void broadcastError(String file, @NonNull String msg)
    {
        final Intent intent = new Intent();
        intent.setAction("com.norrevan.lila.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrevan.lila.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.norrevan.lila.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no message and an empty FILE extra, sent when a downloader, saver or loader
     * result gives no usable detail.
     */
    void sendErrorBroadcast()
    {
        final Intent intent = new Intent();
        intent.setAction("com.norrevan.lila.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrevan.lila.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or a load of the same name is
     * running; the LOADED broadcast later decides what becomes current. Loading the queued file
     * here clears the queue entry, so the saver receiver does not load it a second time.
     */
    void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norrevan.lila.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Saves the current map under filename; a null map or an empty name does nothing.
     */
    void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers cache under filename before AudioCacheSaver starts, so getCache(filename) returns
     * it while the save runs, and marks the save as running; startForegroundService is the call
     * Android O and later require for starting a service from the background.
     */
    private void startSaver(@NonNull String filename, @Nullable AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);
            intent.putExtra("com.norrevan.lila.extra.FILENAME", filename);

            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void setCurrentFilename(String filename, boolean mergeCurrent)
    {
        // With no registered map for this file, an empty map becomes current at once and a load is
        // started. The LOADED broadcast later calls back here with mergeCurrent set to true.
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            // A map found in the registry gets this service's listeners, so its status changes and
            // deletions report through this service.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;

            // When mergeCurrent is true, the entries of the map that was current until now are merged
            // into the registered one before it replaces it.
            if (mergeCurrent && cacheMap != null && cache != cacheMap) cache.merge(cacheMap);
            cacheMap = cache;
        }

        // The name switches even while the load started above is still running, so downloader and
        // loader results are matched against the new file from here on.
        currentFilename = filename;
    }

    // merges the current cache into the loaded one, makes it current and deletes its file
    private boolean mergeCacheAndDeleteFile(String filename)
    {
        // Refuses the current file and any file with no registered map, returning false; true
        // means the merge happened, and the caller then stamps and broadcasts it.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
        {
            AudioCacheMap cache = getCache(filename);
            if (cache != null)
            {
                cache.deleteListener = deleteListener;
                cache.statusListener = statusCallback;
                if (cache != cacheMap && cacheMap != null) cache.merge(cacheMap);
                cacheMap = cache;
                // The merged map is registered under the current file's name, not the loaded one,
                // so later lookups of the current name find it.
                registerCache(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the result of the deletion is ignored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted)
                        {}
                    }).execute(path);
                }
                // Flags the name as not found and drops its registry entry, so isNotFound reports
                // it and getCache no longer returns it.
                markNotFound(this, filename);
                if (cacheMaps != null) cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the download was started, is already pending, or the file is already
     * cached on disk; returns false when offline, with no map, or with an empty key.
     */
    public boolean startDownload(@NonNull String key, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent)
    {
        if (isPending(key)) return true; // return success if already pending

        // start the download service
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // Without overwrite, a cached entry whose file still exists is reported as
            // ALREADY_IN_CACHE instead of being downloaded again; if the file has vanished, the
            // code falls through and downloads it anew.
            if (!overwrite && cacheMap.isCached(key))
            {
                String cachePath = cacheMap.getItemPath(key);
                if (new File(cachePath).exists())
                {
                    // key already present in cache and file exists
                    // set status to READY
                    cacheMap.setItemStatus(key, CacheItem.Status.READY);
                    // broadcast already in cache
                    Intent intent = new Intent();
                    intent.setAction("com.norrevan.lila.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.norrevan.lila.extra.FROM_URI", key);
                    intent.putExtra("com.norrevan.lila.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (ConnectivityUtil.isOnline())
            {
                // The entry is marked QUEUED and given a fresh path in the map's directory, which
                // is created if missing, before the downloader starts, so the later broadcasts
                // find it.
                cacheMap.setItemStatus(key, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createItemPath(key);
                cacheMap.setItemPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norrevan.lila.extra.FROM_URI", key);
                intent.putExtra("com.norrevan.lila.extra.TO_PATH", cacheMap.getItemPath(key));
                intent.putExtra("com.norrevan.lila.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norrevan.lila.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME it gets back with
                // currentFilename to tell whether this file is still current.
                intent.putExtra("com.norrevan.lila.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.norrevan.lila.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.norrevan.lila.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.norrevan.lila.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.norrevan.lila.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // show "Downloading" status bar notification
                final Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Only a request that starts the downloader raises the counter and keeps the
                // service in the foreground with the downloading notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Tracking the key makes a repeat request for it return true at once, until an end
                // broadcast removes it.
                trackPending(key);

                return true;
            }
            else
            {
                // no connectivity
                return false;
            }
        }
        return false;
    }

    /**
     * Handles the downloader's broadcasts. A broadcast counts when it names the current cache file
     * or when its key is available in the current map; other broadcasts are ignored, except that a
     * DOWNLOADED for another file is still handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.norrevan.lila.extra.AUDIO_CACHE_FILENAME");
            // A request started under an earlier current file carries a different name here; for
            // example, one started for cache_a after a switch to cache_b gives false.
            final boolean forCurrentFilename = (filename != null && filename.equals(currentFilename));

            if ("com.norrevan.lila.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.norrevan.lila.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFilename || cacheMap.isAvailable(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.norrevan.lila.extra.TO_PATH");
                    // The key is tracked here as well; adding to a set makes this harmless when
                    // startDownload already tracked it.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.norrevan.lila.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.norrevan.lila.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.norrevan.lila.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.norrevan.lila.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.norrevan.lila.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (forCurrentFilename || cacheMap.isAvailable(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.norrevan.lila.extra.TO_PATH");
                        cacheMap.setItemDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.norrevan.lila.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.norrevan.lila.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {}
                            }
                        }

                        // Computed before the key leaves pendingDownloads below, because isPending
                        // would be false afterwards.
                        boolean wasActive = forCurrentFilename || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (wasActive)
                        {
                            // For example, with two downloads running the count drops to 1 and the
                            // notification stays; the second end drops it to 0, which saves a
                            // changed map and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download finished for another cache file is written into that file by
                    // AudioCacheUpdater; the copied extras carry AUTOPLAY and its intent, and the
                    // updater's SAVED broadcast later completes the pending bookkeeping.
                    if (!forCurrentFilename)
                    {
                        final String toPath = intent.getStringExtra("com.norrevan.lila.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.norrevan.lila.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.norrevan.lila.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.norrevan.lila.extra.KEY", fromUri);
                            updateIntent.putExtra("com.norrevan.lila.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.norrevan.lila.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.norrevan.lila.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFilename || cacheMap.isAvailable(fromUri)))
                {
                    // Missing sizes default to 0.
                    final long progressBytes = intent.getLongExtra("com.norrevan.lila.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.norrevan.lila.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.norrevan.lila.extra.TO_PATH");
                    String filePart = "";
                    if (toPath != null)
                    {
                        filePart = toPath;
                        // Only the last path segment is shown, so /data/files/a/b.mp3 becomes
                        // b.mp3; a backslash separator is tried only when the path has no slash.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        if (i >= 0) filePart = toPath.substring(i + 1);
                    }

                    // The shared builder is updated and reposted under the id used for the
                    // foreground notification, which replaces that notification in place.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(filePart)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.norrevan.lila.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.norrevan.lila.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFilename || cacheMap.isAvailable(fromUri)))
                {
                    // A counted download that is cancelled gives back its slot in the same way as
                    // a finished one.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (forCurrentFilename || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.norrevan.lila.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.norrevan.lila.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFilename || cacheMap.isAvailable(fromUri)))
                {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    // A message from the downloader goes out with the key; otherwise a generic
                    // error without detail is sent.
                    final String msg = intent.getStringExtra("com.norrevan.lila.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) broadcastError(fromUri, msg);
                    else sendErrorBroadcast();

                    if (forCurrentFilename || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the save named in savingFilename; each outcome clears it and then loads a
     * queued file if one is waiting, so the queued load starts only after the save ends.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.norrevan.lila.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a confirmed save moves lastSaveTime, so after a cancelled or failed
                    // save isChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.norrevan.lila.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.norrevan.lila.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // saving is done, load the queued file now
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.norrevan.lila.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // saving is done, load the queued file now
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.norrevan.lila.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    sendErrorBroadcast();

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // saving is done, load the queued file now
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. Plain loads are applied only for the current file. MERGE_AND_DELETE
     * loads are merged into the current map and their file removed. Failures of such loads neither
     * clear loadingFilename nor send errors here.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.norrevan.lila.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.norrevan.lila.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCacheAndDeleteFile(filename))
                        {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load for a file that is no longer current is dropped and leaves
                        // loadingFilename set.
                        if (filename.equals(currentFilename))
                        {
                            // With mergeCurrent true, entries gathered in the empty map while
                            // loading, such as download statuses, are folded into the loaded map.
                            setCurrentFilename(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.norrevan.lila.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.norrevan.lila.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                // A missing merge source is recorded through markNotFound, so isNotFound can
                // report it later.
                if (intent.getBooleanExtra("com.norrevan.lila.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, filename);
                else
                if (filename != null && filename.equals(loadingFilename))
                {
                    sendErrorBroadcast();
                    loadingFilename = "";
                }
            }

            if ("com.norrevan.lila.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.norrevan.lila.extra.FILENAME");
                if (!intent.getBooleanExtra("com.norrevan.lila.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads handed to AudioCacheUpdater. A SAVED result fires the autoplay intent
     * and always broadcasts DOWNLOADED. A pending key also gives back its download slot, as do
     * cancelled and failed updates, which send nothing else.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.norrevan.lila.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.norrevan.lila.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.norrevan.lila.extra.PATH");

                    if (intent.getBooleanExtra("com.norrevan.lila.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.norrevan.lila.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {}
                        }
                    }

                    // A key that is not pending here holds no slot to give back, so only the
                    // broadcast is sent.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }

            if ("com.norrevan.lila.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.norrevan.lila.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.norrevan.lila.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.norrevan.lila.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
