/*
 * Test HTTP server built on the JDK's com.sun.net.httpserver. The constructor fills the fake apk
 * with seeded random bytes, binds a free port and routes every path to handle. Tests build
 * addresses with url and read what clients sent through awaitRequest, which consumes logged
 * request lines from a queue. Each test calls stop in its teardown.
 */
package com.norvabex.sspsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the download host and the ad server in tests: an HTTP server on 127.0.0.1 that
 * serves /app.apk slowly (with Range), /icon.png, answers 200 to /track and 404 to the rest.
 */
public class LocalServer {
    /**
     * 320 KiB is 40 blocks of 8192 bytes, so a full download takes at least 40 pauses of 10 ms.
     */
    public final byte[] apk = new byte[320 * 1024];
    private static final byte[] ICON = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Each request as "uri range".
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // The fixed seed gives the same bytes on every run, so a test can compare a downloaded
        // file with this array.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port; url reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Waits for a request whose "uri range" line contains all the parts.
     */
    public String awaitRequest(String... parts) throws InterruptedException {
        // All polls share one deadline, so the whole wait lasts at most about ten seconds no
        // matter how many other requests arrive.
        long end = System.currentTimeMillis() + 10_000;
        // poll returns null on timeout, which ends the loop and fails with AssertionError. Lines
        // that don't match are taken off the queue, so a later call cannot find them.
        for (String line; (line = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
        throw new AssertionError("no request with " + String.join(", ", parts));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Logged before responding, so a test waiting for the request is not held up by the slow
        // body. A request without a Range header is logged with the text null.
        requests.add(exchange.getRequestURI() + " " + range);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/app.apk")) {
                // Every non-digit is removed, so bytes=163840- becomes 163840, the offset
                // DownloadTask sends when it resumes.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A ranged request gets 206 and the remaining length (163840 bytes from offset
                // 163840); a plain request gets 200 and the whole array.
                exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
                // Sends 8192-byte blocks with a flush and a 10 ms pause after each, so a client
                // has time to pause partway through. If the client closes, the write throws and
                // the handler ends quietly.
                for (int i = from; i < apk.length; i += 8192) {
                    out.write(apk, i, Math.min(8192, apk.length - i));
                    out.flush();
                    Thread.sleep(10);
                }
            } else if (path.equals("/icon.png")) {
                exchange.sendResponseHeaders(200, ICON.length);
                out.write(ICON);
            } else {
                // A length of -1 tells the server there is no body. /track gets the 200 that
                // EventReporter requires; other paths get 404.
                exchange.sendResponseHeaders(path.equals("/track") ? 200 : 404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading: a paused download
        }
    }
}
