/*
 * Serves the tests' responses with the JDK's built-in HttpServer on a port the OS chooses; url
 * reads that port back, so no test needs a fixed port.
 */
package com.norrevan.lila;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A small HTTP server of the tests' own on 127.0.0.1 with a free port: /NAME.mp3 answers audio
 * bytes, /page.html an HTML page, anything else 404.
 */
public class AudioServer
{
    static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private final HttpServer server;

    public AudioServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Paths are told apart only by their ending: page.html gets text/html, any .mp3 gets
            // the AUDIO bytes as audio/mpeg, and missing.ogg falls through to 404.
            byte[] body = (path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith(".mp3") || path.endsWith(".html")) exchange.sendResponseHeaders(200, body.length);
            else
            {
                body = new byte[0];
                // -1 means no response body; the Content-Type set above is still sent.
                exchange.sendResponseHeaders(404, -1);
            }
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void stop()
    {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
