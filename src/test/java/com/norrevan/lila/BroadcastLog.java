/*
 * Registers itself with LocalBroadcastManager when built, for the nine AudioCache broadcast
 * actions in the default category, and keeps every Intent it receives in arrival order; names and
 * last read from that list.
 */
package com.norrevan.lila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the com.norrevan.lila.AudioCache.broadcast.* broadcasts the app sends, in order.
 */
public class BroadcastLog
extends BroadcastReceiver
{
    static final String PREFIX = "com.norrevan.lila.AudioCache.broadcast.";
    static final String[] NAMES = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"};

    final List<Intent> received = new ArrayList<>();

    public BroadcastLog()
    {
        IntentFilter filter = new IntentFilter();
        for (String name : NAMES) filter.addAction(PREFIX + name);
        // Senders add CATEGORY_DEFAULT, and an intent matches only if the filter holds every one
        // of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        received.add(intent);
    }

    /**
     * The short names of the broadcasts received, STATUS_CHANGE written with its status.
     */
    List<String> names()
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : received)
        {
            String name = intent.getAction().substring(PREFIX.length());
            // For example, a STATUS_CHANGE whose STATUS extra is QUEUED becomes STATUS_CHANGE
            // QUEUED, so tests can assert the order of statuses.
            if (name.equals("STATUS_CHANGE")) name += " " + intent.getStringExtra("com.norrevan.lila.extra.STATUS");
            names.add(name);
        }
        return names;
    }

    /**
     * The last broadcast of that short name, or null.
     */
    Intent last(String name)
    {
        // Scans from the end, so the newest of repeated broadcasts wins, as tests that start
        // several downloads need.
        for (int i = received.size() - 1; i >= 0; i--) if (received.get(i).getAction().equals(PREFIX + name)) return received.get(i);
        return null;
    }
}
