/*
 * Fetches one URL over HTTP into a file on an IntentService worker thread and reports each stage
 * as a local broadcast: CANCELLED when the target exists and OVERWRITE is not set, then
 * DOWNLOADING, PROGRESS at most once every 500 ms, and finally DOWNLOADED or ERROR. Responses
 * outside 2xx and content types listed in UNACCEPTABLE_MIME_TYPES become IOExceptions, and every
 * IOException ends in ERROR with an ERROR_MESSAGE. Requests run one at a time, in the order they
 * arrive.
 */
package com.norrevan.lila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH off the main thread. Every broadcast it sends carries the extras
 * of the request.
 */
public class FileDownloader
extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final File file = new File(intent.getStringExtra("com.norrevan.lila.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.norrevan.lila.extra.OVERWRITE", false) && file.exists())
        {
            broadcast(intent, new Intent("com.norrevan.lila.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        // Set just before the output file is opened, so an error before that point, such as a 404,
        // never deletes a file already at TO_PATH.
        boolean writing = false;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.norrevan.lila.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.norrevan.lila.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // A 404, for example, gives HTTP 404 followed by the server's reason phrase.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norrevan.lila.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lowercased and without parameters: text/html;
            // charset=utf-8 is checked as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException("Unacceptable content type " + type);
            }

            broadcast(intent, new Intent("com.norrevan.lila.FileDownloader.broadcast.DOWNLOADING"));
            // Is -1 when the server sends no length, and goes out as TOTAL_BYTES unchanged.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgressTime = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // progress now and then, not for every buffer
                    final long now = System.currentTimeMillis();
                    // Because lastProgressTime starts at 0, the first buffer always sends a
                    // PROGRESS.
                    if (now - lastProgressTime >= 500)
                    {
                        lastProgressTime = now;
                        Intent progress = new Intent("com.norrevan.lila.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.norrevan.lila.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.norrevan.lila.extra.TOTAL_BYTES", total);
                        broadcast(intent, progress);
                    }
                }
            }
            broadcast(intent, new Intent("com.norrevan.lila.FileDownloader.broadcast.DOWNLOADED"));
        }
        catch (IOException e)
        {
            // no partial file stays
            if (writing) file.delete();
            Intent error = new Intent("com.norrevan.lila.FileDownloader.broadcast.ERROR");
            // Some IOExceptions carry no message, and then toString stands in.
            error.putExtra("com.norrevan.lila.extra.ERROR_MESSAGE", (e.getMessage() != null ? e.getMessage() : e.toString()));
            broadcast(intent, error);
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(Intent request, Intent broadcast)
    {
        // Added after the broadcast's own extras, so a request extra with the same name would
        // replace one of them.
        broadcast.putExtras(request);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
