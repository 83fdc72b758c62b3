/*
 * Serves byte arrays from files to HTTP GETs on a free local port, with a cached thread pool
 * running each exchange. Every GET is logged to requests before the lookup, so 404s appear too.
 * Bodies go out in 1024-byte chunks, paced by rate. Each unit in breaks makes one response stop
 * halfway and drop the connection.
 */
package com.jalderio.amld.backgrounddownload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A file server on 127.0.0.1 for the tests: honours "Range: bytes=N-", can serve slowly or cut bodies short. */
class FileServer implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "path range" of each GET, range "-" when none. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bytes per second; 0 serves at full speed. */
    volatile int rate;
    /** How many of the next bodies are cut in half. */
    final AtomicInteger breaks = new AtomicInteger();
    private final HttpServer server;

    FileServer() throws IOException {
        // Port 0 lets the system pick a free port, which Url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::Serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String Url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    byte[] Put(String name, int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes always give equal bytes.
        new java.util.Random(size).nextBytes(data);
        files.put(name, data);
        return data;
    }

    private void Serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(name + " " + (range == null ? "-" : range));
        byte[] data = files.get(name);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Keeps only the digits of the header: "bytes=1500-" gives 1500.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        // The announced length is the whole rest of the file even when the body will be cut, so
        // the client sees fewer bytes than promised.
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        // Takes one break if any are left, never going below 0.
        boolean cut = breaks.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
        // A cut body stops at half of what remains: from 1500 of 100000 it ends at 1500 + 49250 =
        // 50750.
        int end = cut ? from + (data.length - from) / 2 : data.length;
        OutputStream out = exchange.getResponseBody();
        try {
            for (int pos = from; pos < end; pos += 1024) {
                out.write(data, pos, Math.min(1024, end - pos));
                out.flush();
                if (rate > 0) {
                    // At 50000 B/s each chunk waits 1024 * 1000 / 50000 = 20 ms.
                    Thread.sleep(1024 * 1000L / rate);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
        if (cut) {
            // Thrown out of the handler, it makes the server drop the connection.
            throw new IOException("body cut short");
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
