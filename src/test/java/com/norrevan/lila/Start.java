/*
 * Builds the whole intent list from the property first, then starts each intent and runs the host
 * until quiet before sending the next, checking the notification after each. Broadcasts are
 * printed as they arrive during those runs. showNotification keeps the last printed text in shown,
 * so only changes print. destroy runs before the final listing, so files and notification changes
 * made during teardown are included.
 */
package com.norrevan.lila;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The start command (README): runs the app as ServiceHost does and sends it the intents of the
 * system property "intents", one after another as `am startservice` would. Each word without '='
 * is an intent: an AudioCacheService action after com.norrevan.lila.AudioCache.action., or a
 * service of the app by class name. NAME=VALUE adds the extra com.norrevan.lila.extra.NAME to the
 * intent before it, a boolean for true and false. It prints the AudioCache broadcasts with their
 * extras in order, the downloading notification when it changes and the files at the end.
 * Surefire runs it only when asked for with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starting at none keeps showNotification silent until a notification first appears.
     */
    private String shown = "none";

    private void showNotification()
    {
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        String now = "none";
        if (notification != null)
        {
            now = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT, "");
            // Progress is added only when the maximum is positive, so 512 of 2048 appends "
            // 512/2048 bytes" after the title and text.
            if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) now += " " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " bytes";
        }
        if (!now.equals(shown)) System.out.println("notification: " + now);
        shown = now;
    }

    @Test
    public void run() throws Exception
    {
        ServiceHost host = new ServiceHost();
        // the service is up first, so its receivers answer before the ones below
        host.get(AudioCacheService.class);
        IntentFilter progress = new IntentFilter("com.norrevan.lila.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast may change the notification, so it is checked then as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                showNotification();
            }
        }, progress);
        new BroadcastLog()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                showNotification();
                // PREFIX is cut from the action, so only the action's own name prints.
                StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
                // Keys are sorted for a stable order and cut after their last dot, so
                // com.norrevan.lila.extra.FILENAME=a.mp3 prints as FILENAME=a.mp3.
                for (String key : new TreeSet<>(intent.getExtras().keySet())) line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
        };

        List<Intent> intents = new ArrayList<>();
        // An empty or unset property splits into one empty word, which the length check skips.
        for (String word : System.getProperty("intents", "").trim().split("\\s+"))
        {
            int equals = word.indexOf('=');
            // A NAME=VALUE word with no intent before it, or one starting with '=', is taken as an
            // intent word instead.
            if (equals > 0 && !intents.isEmpty())
            {
                String name = "com.norrevan.lila.extra." + word.substring(0, equals);
                String value = word.substring(equals + 1);
                Intent intent = intents.get(intents.size() - 1);
                // Only exact lowercase true and false become booleans, and anything else stays a
                // string.
                if (value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
                else intent.putExtra(name, value);
            }
            else
            if (word.length() > 0)
            {
                try
                {
                    // A class of the package is tried first, so a word that names one gets no
                    // action.
                    intents.add(new Intent(app, Class.forName("com.norrevan.lila." + word)));
                }
                catch (ClassNotFoundException e)
                {
                    intents.add(new Intent("com.norrevan.lila.AudioCache.action." + word).setClass(app, AudioCacheService.class));
                }
            }
        }
        for (Intent intent : intents)
        {
            // Each intent runs until quiet before the next is sent.
            host.start(intent);
            showNotification();
        }
        host.destroy();
        showNotification();
        for (File folder : new File[] {new File(new AudioCacheMap(null).getDirectory()), app.getFilesDir()})
        {
            File[] files = folder.listFiles();
            // listFiles gives null for a missing folder, which then prints nothing.
            for (int i = 0; files != null && i < files.length; i++) System.out.println("file: " + files[i] + " " + files[i].length() + " bytes");
        }
    }
}
