/*
 * Runs a loopback HTTP or HTTPS server for tests. One context takes every path, queues each
 * request under its path and replies 200 with the body set for that path. Tests fetch requests
 * with next, which waits up to a timeout, and build addresses with url because the system picks
 * the port. The maps are concurrent because the server's thread and the test thread share them.
 */
package com.meituan.wrapper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Test helper: an HTTP server on 127.0.0.1 that records each request by path
 * and answers it with the body set for that path; over https when given a TLS context.
 */
public class LocalServer implements AutoCloseable {

    /**
     * Snapshot of one received request: the first Cookie and Content-Type header values (null when
     * absent) and the whole body as bytes.
     */
    public static class Request {
        public String cookies;
        public String contentType;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * Parses the body as URL-encoded form data and returns the decoded value of the first pair
         * with that name, or null when there is none; for a body of name=a+b%26c, asking for name
         * gives "a b&c".
         */
        public String form(String name) {
            for (NameValuePair pair : URLEncodedUtils.parse(text(), StandardCharsets.UTF_8)) {
                if (pair.getName().equals(name)) {
                    return pair.getValue();
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * One queue per path, created on first use by whichever side comes first, so requests that
     * arrive before next is called are kept, and next may wait on a path not yet hit.
     */
    private final Map<String, BlockingQueue<Request>> requests = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        this(null);
    }

    public LocalServer(SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.cookies = exchange.getRequestHeaders().getFirst("Cookie");
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = exchange.getRequestBody()) {
                request.body = IOUtils.toByteArray(in);
            }
            String path = exchange.getRequestURI().getPath();
            // The request is queued before the reply is sent, so once the client has its response,
            // a following next call finds the request without waiting.
            queue(path).add(request);
            byte[] answer = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void answer(String path, String body) {
        answers.put(path, body);
    }

    /** The next request to the path, or null when none comes within the seconds. */
    public Request next(String path, int seconds) throws InterruptedException {
        return queue(path).poll(seconds, TimeUnit.SECONDS);
    }

    private BlockingQueue<Request> queue(String path) {
        return requests.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
