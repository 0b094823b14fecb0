package com.calmemex.toymail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import example.appbackend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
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

    public static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static int post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}
