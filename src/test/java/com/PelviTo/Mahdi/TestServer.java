/*
 * Serves in-memory files over HTTP on the loopback address for the tests, binding port 0 so the
 * system picks a free port and routing every path to handle. put stores a body and content type
 * per path in concurrent maps, because handle runs on the server's thread while the test adds
 * files. url builds addresses from the bound port. taggedFile builds a 1128-byte file for the
 * lookup tests: 1000 filler bytes followed by a 128-byte ID3v1 tag written by mp3agic.
 */
package com.PelviTo.Mahdi;

import com.mpatric.mp3agic.ID3v1Tag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 (a free port) for the tests: serves the files put into it,
 * honours "Range: bytes=-N" with 206, and answers 404 for anything else.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the bytes at the path, with the content type; returns the file's URL. */
    String put(String path, byte[] body, String type) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Some audio bytes ending in an ID3v1 tag with these fields. */
    static byte[] taggedFile(String artist, String album, String year, int genre) {
        ID3v1Tag tag = new ID3v1Tag();
        tag.setTitle("Tagged");
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setYear(year);
        tag.setGenre(genre);
        byte[] audio = new byte[1000];
        Arrays.fill(audio, (byte) 0x55);
        // copyOf pads with zeros to 1128 bytes, and the 128 tag bytes then overwrite the tail,
        // since an ID3v1 tag occupies the last 128 bytes of a file.
        byte[] file = Arrays.copyOf(audio, audio.length + 128);
        System.arraycopy(tag.toBytes(), 0, file, audio.length, 128);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = bodies.get(exchange.getRequestURI().getPath());
        if (body == null) {
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=-")) {
            // Only suffix ranges are honoured: "bytes=-128" on a 1128-byte body returns bytes 1000
            // to 1127 with 206, while "bytes=-500" on a 300-byte body is capped to all 300; any
            // other Range form gets the full body with 200.
            int n = Math.min(body.length, Integer.parseInt(range.substring("bytes=-".length())));
            body = Arrays.copyOfRange(body, body.length - n, body.length);
            status = 206;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
