/*
 * Checks the HttpService singleton against a fresh LocalServer for each test. It covers cookies
 * built by createCookies reaching the server, form, JSON and gzip post bodies as received, refusal
 * of an untrusted or non-TLS https peer, a refused connection, and the code, detail and shop
 * cookie of postOperationLog. The operation-log tests set shopId and operationLogUrl as system
 * properties, which stop clears so later tests in the same JVM start without them.
 */
package com.meituan.wrapper.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meituan.wrapper.LocalServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.ssl.SSLContexts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpServiceTest {

    private final HttpService http = HttpService.getInstance();
    private LocalServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws IOException {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty("shopId");
        System.clearProperty("operationLogUrl");
    }

    @Test
    public void getSendsCookiesForTheUrlsDomainAndReturnsTheBody() throws Exception {
        server.answer("/get", "hello");
        String url = server.url("/get");
        // The url overload is expected to scope the cookie to the url's host, so exactly
        // "token=t1" comes back in the Cookie header; solveDomain gives null for text that is not
        // a url.
        List<Cookie> cookies = http.createCookies(url, ImmutableMap.of("token", "t1"));

        assertEquals("hello", http.sendHttpGet(url, cookies));
        assertEquals("token=t1", server.next("/get", 5).cookies);
        assertNull(http.solveDomain("no url"));
    }

    @Test
    public void formPostDeliversParamsAndCookies() throws Exception {
        server.answer("/form", "ok");
        List<Cookie> cookies = http.createCookies("127.0.0.1", "/", ImmutableMap.of("token", "t2"));

        // The value holds a space and an ampersand, so it survives only if the client URL-encodes
        // it; an unencoded & would split it into two pairs.
        assertEquals("ok", http.sendHttpPost(server.url("/form"), ImmutableMap.<String, Object>of("name", "a b&c"), cookies));
        LocalServer.Request request = server.next("/form", 5);
        assertTrue(request.contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("a b&c", request.form("name"));
        assertEquals("token=t2", request.cookies);
    }

    @Test
    public void jsonPostDeliversTheMapAsJson() throws Exception {
        http.sendStringEntityHttpPost(server.url("/json"), ImmutableMap.<String, Object>of("n", 3), Collections.<Cookie>emptyList());
        LocalServer.Request request = server.next("/json", 5);
        assertTrue(request.contentType.startsWith("application/json"));
        assertEquals(3, new JsonParser().parse(request.text()).getAsJsonObject().get("n").getAsInt());
    }

    @Test
    public void gzipPostBodyUnzipsToTheString() throws Exception {
        http.sendGzipEntityHttpPost(server.url("/gzip"), "{\"k\":\"中文\"}", null, 5000);
        // The test side gunzips the body, which must equal the string, non-ASCII characters
        // included, when read as UTF-8.
        byte[] body = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(server.next("/gzip", 5).body)));
        assertEquals("{\"k\":\"中文\"}", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    public void httpsTrustsNoSelfSignedServerAndIsNotResentOverHttp() throws Exception {
        File keyStore = new File(folder.getRoot(), "self-signed.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        char[] password = "changeit".toCharArray();
        try (LocalServer selfSigned = new LocalServer(SSLContexts.custom().loadKeyMaterial(keyStore, password, password).build())) {
            selfSigned.answer("/get", "secret");
            assertThrows(SSLException.class, () -> http.sendHttpGet(selfSigned.url("/get")));
        }

        // a plain HTTP server answers a TLS hello at once with an HTTP reply
        try (ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Serves each connection a fixed reply, ends output, then drains input until the
            // client closes; once the try closes the socket, accept throws, the exception is
            // swallowed and the loop ends.
            Thread answering = new Thread(() -> {
                while (!plain.isClosed()) {
                    try (Socket socket = plain.accept()) {
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nplain"
                                .getBytes(StandardCharsets.US_ASCII));
                        socket.shutdownOutput();
                        IOUtils.toByteArray(socket.getInputStream());
                    } catch (IOException ignored) {
                    }
                }
            });
            answering.setDaemon(true);
            answering.start();
            String url = "https://127.0.0.1:" + plain.getLocalPort() + "/";
            // A client that retried over plain http would get "plain" back; both calls must
            // instead fail with SSLException.
            assertThrows(SSLException.class, () -> http.sendHttpGet(url));
            assertThrows(SSLException.class, () -> http.sendHttpPost(url, ImmutableMap.<String, Object>of("a", 1)));
        }
    }

    @Test
    public void refusedConnectionThrows() throws Exception {
        int port;
        // The port is bound and then released, so nothing listens there and the post meets a
        // refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/form";
        assertThrows(IOException.class, () -> http.sendHttpPost(url, ImmutableMap.<String, Object>of("a", 1)));
    }

    /**
     * Points operation logging at this server for shop 1001 and sets the code its JSON reply
     * carries.
     */
    private void operationLogServerAnswers(int code) {
        System.setProperty("shopId", "1001");
        System.setProperty("operationLogUrl", server.url("/log"));
        server.answer("/log", "{\"code\":" + code + "}");
    }

    @Test
    public void operationLogPostsCodeDetailAndShopCookie() throws Exception {
        operationLogServerAnswers(200);

        assertTrue(http.postOperationLog(7, "detail"));
        LocalServer.Request request = server.next("/log", 5);
        assertEquals("7", request.form("operationCode"));
        assertEquals("detail", request.form("operationDetail"));
        assertTrue(request.cookies.contains("dbh_shopId=1001"));
    }

    @Test
    public void operationLogFailsOnAnotherCodeAndSendsNothingWithoutShop() throws Exception {
        operationLogServerAnswers(500);
        assertFalse(http.postOperationLog(7, "detail"));
        // Takes the first call's request off the queue so the null check below sees only what the
        // call without a shop id sends.
        server.next("/log", 5);

        System.clearProperty("shopId");
        assertFalse(http.postOperationLog(7, "detail"));
        assertNull(server.next("/log", 1));
    }
}
