/*
 * Stand-in for the BlinkUp SDK, the toy device and its provisioning service (none can be had
 * here). setupDevice "flashes" a new toy: the toy gets a device id, boots, tells its agent on the
 * app's backend its settings and is claimed, and the completion screen is opened as the device
 * would after flashing. getTokenStatus answers on the main thread once the toy is claimed, as the
 * provisioning service does. See README, "Stand-ins".
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BlinkupController {

    public interface TokenStatusCallback {
        void onSuccess(JSONObject data);

        void onError(String error);

        void onTimeout();
    }

    public interface ServerErrorHandler {
        void onError(String errorMsg);
    }

    /**
     * The backend that hosts the toys' agents.
     */
    private static final String AGENT_BASE_URL = "https://api.appbackend.example/agents/";
    /**
     * The kind of toy this stand-in flashes.
     */
    private static final String MODEL = "SNORT";
    private static final long DEFAULT_TIMEOUT_MS = 60000;

    private static BlinkupController sInstance;

    public Intent intentBlinkupComplete;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Toy mToy;
    /**
     * Raised by cancelTokenStatusPolling, so an answer still on its way is dropped.
     */
    private int mPollGeneration;

    public static synchronized BlinkupController getInstance() {
        if (sInstance == null) {
            sInstance = new BlinkupController();
        }
        return sInstance;
    }

    /**
     * password and legacyMode are never read here. The BlinkUp SDK sends the password to the
     * device along with the network name.
     */
    public void setupDevice(Activity activity, String ssid, String password, String planId, boolean legacyMode,
                            ServerErrorHandler errorHandler) {
        if (ssid == null || ssid.isEmpty()) {
            errorHandler.onError("no network given");
            return;
        }
        final Toy toy = new Toy(planId);
        mToy = toy;
        new Thread(new Runnable() {
            @Override
            public void run() {
                toy.boot();
            }
        }).start();
        // The completion screen opens at once, while the toy may still be booting. The SDK opens
        // it only after its flashing screen ends, so here getTokenStatus is the only step that
        // waits for the claim.
        activity.startActivity(intentBlinkupComplete);
    }

    /**
     * The stand-in's flashing opens no screen, so no activity result is its own.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void getTokenStatus(TokenStatusCallback callback) {
        getTokenStatus(callback, DEFAULT_TIMEOUT_MS);
    }

    public void getTokenStatus(final TokenStatusCallback callback, final long timeoutMs) {
        final Toy toy = mToy;
        final int generation;
        synchronized (this) {
            generation = mPollGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject status;
                final String error;
                boolean claimed = false;
                try {
                    claimed = toy != null && toy.claimed.await(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (toy == null) {
                    status = null;
                    error = "no device was set up";
                } else if (!claimed) {
                    status = null;
                    error = null;
                } else if (toy.failure != null) {
                    status = null;
                    error = toy.failure;
                } else {
                    status = toy.status();
                    error = null;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BlinkupController.this) {
                            if (generation != mPollGeneration) {
                                return;
                            }
                        }
                        if (status != null) {
                            callback.onSuccess(status);
                        } else if (error != null) {
                            callback.onError(error);
                        } else {
                            callback.onTimeout();
                        }
                    }
                });
            }
        }).start();
    }

    public synchronized void cancelTokenStatusPolling() {
        mPollGeneration++;
    }

    /**
     * A flashed toy: it reports its settings to its agent, then counts as claimed.
     */
    private static class Toy {
        final String planId;
        final String deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        final String agentUrl = AGENT_BASE_URL + deviceId;
        final CountDownLatch claimed = new CountDownLatch(1);
        Date claimedAt;
        String failure;

        Toy(String planId) {
            this.planId = planId;
        }

        void boot() {
            try {
                JSONObject settings = new JSONObject().put("model", MODEL).put("device_id", deviceId);
                HttpURLConnection connection = (HttpURLConnection) new URL(agentUrl + "/settings").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(settings.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
                if (connection.getResponseCode() / 100 != 2) {
                    failure = "the agent answered " + connection.getResponseCode();
                }
                connection.disconnect();
                claimedAt = new Date();
            } catch (IOException | JSONException e) {
                failure = "the toy can't reach its agent: " + e.getMessage();
            }
            claimed.countDown();
        }

        JSONObject status() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return new JSONObject()
                        .put("claimed_at", format.format(claimedAt))
                        .put("plan_id", planId)
                        .put("impee_id", deviceId)
                        .put("agent_url", agentUrl);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
