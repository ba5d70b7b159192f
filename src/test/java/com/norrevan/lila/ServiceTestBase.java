/*
 * Gives each service test a fresh host, audio server and broadcast log, with helpers that build
 * explicit AudioCacheService intents. tearDown destroys the host before stopping the server, so
 * the services' final work runs while the server is still up.
 */
package com.norrevan.lila;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What DownloadTest and CacheFileTest share: the service host, a local audio server and the log
 * of the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase
{
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceHost host = new ServiceHost();
    protected AudioServer server;
    protected BroadcastLog log;

    @Before
    public void setUp() throws Exception
    {
        server = new AudioServer();
        log = new BroadcastLog();
    }

    @After
    public void tearDown()
    {
        host.destroy();
        server.stop();
    }

    /**
     * For example, action("X", "a.mp3") gives the action com.norrevan.lila.AudioCache.action.X
     * with the FILENAME extra a.mp3.
     */
    protected Intent action(String name, String filename)
    {
        return new Intent("com.norrevan.lila.AudioCache.action." + name)
            .setClass(app, AudioCacheService.class)
            .putExtra("com.norrevan.lila.extra.FILENAME", filename);
    }

    protected Intent download(String url)
    {
        return new Intent("com.norrevan.lila.AudioCache.action.DOWNLOAD")
            .setClass(app, AudioCacheService.class)
            .putExtra("com.norrevan.lila.extra.FROM_URI", url);
    }

    /**
     * Creates the service through the host on first call, so tests can reach it before starting
     * any intent.
     */
    protected AudioCacheService service()
    {
        return host.get(AudioCacheService.class);
    }
}
