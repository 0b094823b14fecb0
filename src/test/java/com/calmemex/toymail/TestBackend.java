package com.calmemex.toymail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.other.ApplicationController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.appbackend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Test helpers around the backend replacement: starting it, letting the main looper run until
 * something has happened, and the calls a user makes outside the app (the mail link).
 */
public final class TestBackend {

    public static final String BASE = "https://api.appbackend.example";

    private TestBackend() {
    }

    public static void start() {
        try {
            BackendServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An email address no test has used yet.
     */
    public static String newEmail(String name) {
        return name.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /**
     * Runs the main looper (and with it Volley's and the tasks' answers) until done is true.
     */
    public static void idleUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Lets animations and delayed work move on as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app finish what it has under way: no request of its queue left for a while. Run
     * after each test, so no answer of one test reaches the next.
     */
    public static void quiesce() {
        final long[] quietSince = {System.currentTimeMillis()};
        idleUntil("the app to settle", () -> {
            final int[] inFlight = {0};
            ApplicationController.getInstance().getRequestQueue().cancelAll(request -> {
                inFlight[0]++;
                return false;
            });
            if (inFlight[0] > 0) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    /**
     * Makes one request through the app's RequestController and gives the body it answered.
     */
    public static String call(BiConsumer<Response.Listener<String>, Response.ErrorListener> request) {
        final AtomicReference<Object> result = new AtomicReference<>();
        request.accept(result::set, result::set);
        idleUntil("the answer", () -> result.get() != null);
        if (result.get() instanceof VolleyError) {
            throw new AssertionError("request failed", (VolleyError) result.get());
        }
        return (String) result.get();
    }

    /**
     * A user of the backend, driven over HTTP as another phone would drive it.
     */
    public static final class Account {
        public final String name;
        public final String email;
        public final String password = "secret-1";
        public String key;
        public String id;

        private Account(String name) {
            this.name = name;
            this.email = newEmail(name);
        }

        public JsonObject post(String path, String form) {
            return request("POST", path, form, key);
        }

        public JsonObject get(String path) {
            return request("GET", path, null, key);
        }

        public String addKid(String kidName) {
            return post("/kids/create", "name=" + kidName + "&dob=1-15-2016&tz=UTC&timezone=0.0")
                    .getAsJsonObject("kid").get("_id").getAsString();
        }

        /**
         * Sets up a toy for one of this user's kids, as the toy and the setup would; gives the
         * toy's id and its device id.
         */
        public String[] addToy(String kidId, String model) {
            String device = UUID.randomUUID().toString().substring(0, 12);
            request("POST", "/agents/" + device + "/settings", "{\"model\":\"" + model + "\"}", null);
            String toyId = post("/toys/create", "device_id=" + device + "&agent_url=" + BASE + "/agents/" + device
                    + "&model=" + model + "&kid_id=" + kidId).getAsJsonObject("toy").get("_id").getAsString();
            return new String[]{toyId, device};
        }

        /**
         * Sends a voice message to a toy, as this user's phone would.
         */
        public JsonObject sendMessage(String toyId, byte[] audio) {
            return multipart("/message/create", "toy_id", toyId, audio, key);
        }

        /**
         * One of this user's kids, as the server lists it.
         */
        public JsonObject kid(String kidName) {
            for (JsonElement kid : get("/kids?type=2").getAsJsonArray("kids")) {
                if (kid.getAsJsonObject().get("name").getAsString().equals(kidName)) {
                    return kid.getAsJsonObject();
                }
            }
            throw new AssertionError("no kid " + kidName);
        }

        public void befriend(Account other) {
            post("/friends/add", "id=" + other.id);
            other.post("/friends/accept", "id=" + id);
        }

        /**
         * Stores this user's session in the app, as an earlier log-in would have left it.
         */
        public void storeInApp() {
            JsonObject login = request("POST", "/signin", "type=TM&email=" + email + "&password=" + password, null);
            ApplicationController.getInstance().getSessionController().storeCredentials(email,
                    new ParserController().parseLoginResponse(login.toString()));
        }
    }

    /**
     * A new account that still owes its birth year (blocked_status 1).
     */
    public static Account newAccount(String name) {
        Account account = new Account(name);
        request("POST", "/signup", "name=" + name + "&email=" + account.email + "&password=" + account.password
                + "&c_password=" + account.password, null);
        account.key = request("POST", "/signin", "type=TM&email=" + account.email + "&password=" + account.password, null)
                .get("session-key").getAsString();
        account.id = account.get("/user/profile").getAsJsonObject("user").get("_id").getAsString();
        return account;
    }

    /**
     * A new account of a confirmed adult (blocked_status 0).
     */
    public static Account newAdult(String name) {
        Account account = newAccount(name);
        account.post("/kids/ageCategory", "above=true");
        request("GET", "/confirm?email=" + account.email, null, null);
        return account;
    }

    /**
     * A kid's voice reply, recorded on the toy and sent to its agent.
     */
    public static void toyReply(String device, byte[] audio) {
        multipart("/agents/" + device + "/message", "from", "toy", audio, null);
    }

    private static JsonObject multipart(String path, String field, String value, byte[] audio, String sessionKey) {
        String head = "--b\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.3gp\"\r\n"
                + "Content-Type: audio/3gpp\r\n\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(audio);
        body.writeBytes("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return send("POST", path, "multipart/form-data; boundary=b", body.toByteArray(), sessionKey);
    }

    public static JsonObject request(String method, String path, String body, String sessionKey) {
        return send(method, path, body != null && body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded",
                body == null ? null : body.getBytes(StandardCharsets.UTF_8), sessionKey);
    }

    private static JsonObject send(String method, String path, String contentType, byte[] body, String sessionKey) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            if (sessionKey != null) {
                connection.setRequestProperty("session-key", sessionKey);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream stream = in) {
                return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
