/*
 * Replacement for the app's backend (https://api.appbackend.example and
 * https://api.photoservice.example), which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that keeps everything in memory (see Backend). Its key is the PKCS12 file that
 * javax.net.ssl.trustStore names, made by keytool at build time; jdk.net.hosts.file (stubs/hosts)
 * points both host names at this machine, so the app runs unchanged. See README, "Stand-ins".
 */
package example.appbackend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static HttpsServer sServer;

    /**
     * Starts the server unless one already listens on the port, as one started by another class
     * loader in the same process does.
     */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final Backend backend = new Backend();
        server.createContext("/", exchange -> {
            try {
                handle(backend, exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, Backend.error(500, String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        sServer = server;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(Backend backend, HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        if (request.method.equals("GET") && request.path.startsWith("/media/")) {
            Backend.Media media = backend.media(request.path.substring("/media/".length()));
            if (media == null) {
                send(exchange, 404, Backend.error(404, "no such file"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", media.contentType);
                exchange.sendResponseHeaders(200, media.bytes.length);
                exchange.getResponseBody().write(media.bytes);
            }
            return;
        }
        Backend.Reply reply = backend.handle(request);
        send(exchange, reply.httpStatus, reply.body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    /**
     * One request: its host, path, session key, query and form fields, and its uploaded files.
     */
    static class Request {
        final String method;
        final String host;
        final String path;
        final String sessionKey;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "api.appbackend.example" : hostHeader.replaceAll(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            sessionKey = exchange.getRequestHeaders().getFirst("session-key");
            parseForm(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + "boundary=".length()));
            }
        }

        String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName == null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    String contentType = "application/octet-stream";
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            contentType = line.substring("content-type:".length()).trim();
                        }
                    }
                    files.put(name, new Upload(fileName, contentType, content));
                }
                start = next;
            }
        }

        private static String attribute(String headers, String name) {
            String marker = "; " + name + "=\"";
            int at = headers.indexOf(marker);
            if (at < 0) {
                return null;
            }
            int from = at + marker.length();
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    static class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
