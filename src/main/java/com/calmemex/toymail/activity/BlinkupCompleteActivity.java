/*
 * Waits for the BlinkUp token to be claimed, then reports the outcome to the setup screen by local
 * broadcast and finishes. onResume starts token status polling on the shared BlinkupController and
 * onPause cancels it, so polling runs only while this activity is in front. The callback checks
 * claimed_at, reads the agent URL and impee id, and asks RequestController for the toy settings;
 * the settings listeners then broadcast success with the model, or failure. JSON or date errors
 * and timeouts retry through getTokenStatus until the static counter runs out, and cancelling the
 * progress dialog also ends the flow as a failure.
 */
package com.calmemex.toymail.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.drarevel.blinkup.BlinkupController;
import com.calmemex.toymail.R;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.response.ToySettingsResponse;
import com.calmemex.toymail.server.RequestController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last activity in the Blinkup flow. This activity monitors the status of the
 * configured toy from the BlinkUp servers. When it detects that the toy has been claimed, it:
 * <p/>
 * 1. Fetches the toy's settings JSON from its Agent URL
 * 2. Parses the settings for the device model
 * 3. Broadcasts the deviceId, Agent URL and model, then finishes
 */
public class BlinkupCompleteActivity extends Activity implements DialogInterface.OnCancelListener {
    private static final String TAG = "BlinkupCompleteActivity";
    /**
     * Device id that the settings listener treats as a failed claim; in that case it is also sent
     * as the error text.
     */
    private static final String UNKNOWN_ID = "unknown";

    /**
     * Numeric zone pattern (Z), which is why a trailing Z in claimed_at is rewritten before
     * parsing; the parsed date is discarded, so this only validates the format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private BlinkupController blinkup;
    /**
     * Created in onCreate; onPause hides it and onResume shows it again unless the activity is
     * finishing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Static, so the count is shared by every instance of this activity for the life of the
     * process. onCreate resets it and only getTokenStatus() increments it.
     */
    private static int attemps;
    /**
     * Handed only to retry polls from getTokenStatus; the first poll in onResume uses the
     * controller's own default.
     */
    private static final int GET_AGENT_URL_TIMEOUT = 300000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blinkup_complete);
        // Same singleton that GetSetupActivity uses to start flashing and to name this activity as
        // the one to open afterwards.
        blinkup = BlinkupController.getInstance();
        // Each run starts with its full count of retries.
        attemps = 0;
        mProgressDialog = Utils.showProgressDialog(this, true, this.getString(R.string.connecting_toy));
        // Cancelling the dialog reaches onCancel, which reports the flow as canceled.
        mProgressDialog.setOnCancelListener(this);
        // Keeps the screen on while waiting for the toy; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts on every return to the front because onPause cancels it; this call does
        // not raise attemps.
        blinkup.getTokenStatus(callback);
        Log.d(TAG, "onresume....getting token status");
        // A result may already have called finish(), in which case the dialog is not shown again.
        if (!isFinishing()) {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        blinkup.cancelTokenStatusPolling();
        Log.d(TAG, "onpause....cancel token status polling");
        // Only hides the dialog; the field keeps it so onResume can show it again.
        dismissDialog();
    }

    // On BlinkUp error, broadcast the failure and finish
    private void handleBlinkupError(String errorMsg, boolean timeout) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Action that GetSetupActivity's receiver listens for; there a failure only raises its
        // failure count and picks a message by that count, so extra_error and is_time_out_error
        // are not read there.
        Intent intent = new Intent("com.calmemex.toymail.BlinkupFinishedFilter");
        intent.putExtra("extra_error", errorMsg);
        intent.putExtra("extra_success", false);
        intent.putExtra("is_time_out_error", timeout);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Builds the success listener for the settings request, capturing the agent URL and trimmed
     * device id from the token status; an unknown device id is still reported as an error even
     * though settings came back.
     */
    private Response.Listener<String> onSettingsRetrieved(final String agentUrl, final String deviceId) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "settings retrieved: " + response);
                ParserController parser = new ParserController();
                ToySettingsResponse deviceSettings = parser.parseToySettingsResponse(response);

                // Broadcast the device_id, agent_url, and device model
                if (deviceId.compareTo(UNKNOWN_ID) != 0) {
                    // Reached only when the id differs from unknown; compareTo returns 0 only for
                    // equal strings, so this is an exact, case-sensitive match.
                    handleBlinkupComplete(agentUrl, deviceId, deviceSettings);
                } else {
                    handleBlinkupError(UNKNOWN_ID, false);
                }
            }
        };
    }

    /**
     * Success broadcast that makes GetSetupActivity store these three values and open its kid
     * chooser; the model is read from the parsed settings object.
     */
    private void handleBlinkupComplete(String agentUrl, String deviceId, ToySettingsResponse deviceSettings) {
        Intent intent = new Intent("com.calmemex.toymail.BlinkupFinishedFilter");
        intent.putExtra("extra_agentUrl", agentUrl);
        intent.putExtra("extra_device_id", deviceId);
        intent.putExtra("extra_model",
                deviceSettings.getSettings().getModel());
        intent.putExtra("extra_success", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * A failed settings request ends the flow at once, with no retry, unlike token status errors.
     */
    private Response.ErrorListener onSettingsRetrievedError() {
        return new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error:");
                handleBlinkupError(getString(R.string.blinkup_error), false);
                Crashlytics.log(TAG);
                Crashlytics.setString("Function", "onSettingsRetrievedError");
                Crashlytics.logException(error);
            }
        };
    }

    private Response.Listener<JSONObject> toyUpdatedTesting() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "toyUpdatedSuccesfull:");
            }
        };
    }

    private Response.ErrorListener toyUpdatedTestingError() {
        return new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    Log.d(TAG, "toyUpdatedTestingError:" + jsonError);
                    Crashlytics.log(TAG);
                    Crashlytics.log("toyUpdatedTestingError:" + jsonError);
                    Crashlytics.logException(error);
                }
            }
        };
    }

    // Receives the token status; retries on errors and timeouts up to three times
    private BlinkupController.TokenStatusCallback callback = new BlinkupController.TokenStatusCallback() {

        @Override
        public void onSuccess(JSONObject data) {
            try {
                // getString throws JSONException for a missing key, which sends control to onError
                // and so into the retry count.
                String claimdAt = data.getString("claimed_at");
                // Example: "2015-01-02T03:04:05.678Z" becomes "2015-01-02T03:04:05.678+0000"
                // before parsing.
                claimdAt = claimdAt.replace("Z", "+0000");
                // A value that does not match the pattern throws ParseException and is handled
                // like any other token status error.
                dateFormat.parse(claimdAt);
                String plan_id = data.getString("plan_id");
                String agent_url = data.getString("agent_url");
                String impeeId = data.getString("impee_id");
                if (impeeId != null) {
                    impeeId = impeeId.trim();
                }
                // From here the settings listeners decide the outcome; no further token polling
                // happens on this path.
                RequestController.getToySettings(agent_url, onSettingsRetrieved(agent_url, impeeId), onSettingsRetrievedError());
            } catch (JSONException e) {
                Crashlytics.log(TAG);
                Crashlytics.setString("Function", "tokenStatusCallback");
                Crashlytics.logException(e);
                onError(e.getMessage());
            } catch (ParseException e) {
                Crashlytics.setString("Function", "tokenStatusCallback");
                Crashlytics.logException(e);
                onError(e.getMessage());
            }
        }

        @Override
        public void onError(String error) {
            // Only getTokenStatus() calls count, so the first poll from onResume is free: at most
            // three retries follow it.
            if (attemps < 3) {
                Log.d(TAG, "error, retrying...: " + error);
                // Trace: failures seen with attemps at 0, 1 and 2 each retry and raise it to 1, 2
                // and 3; the next failure finds 3 and broadcasts the error.
                getTokenStatus();
            } else {
                Log.d(TAG, "error: " + error);
                handleBlinkupError(error, false);
            }
        }

        @Override
        public void onTimeout() {
            Log.d(TAG, "timeout");
            // Shares the counter with onError, so a mix of errors and timeouts still gets at most
            // three retries; only this branch marks the broadcast as a timeout.
            if (attemps < 3) {
                Log.d(TAG, "retrying...: ");
                getTokenStatus();
            } else {

                handleBlinkupError(getString(R.string.blinkup_timeoutError), true);
            }
        }
    };

    private void getTokenStatus() {
        // Raised before polling so the callback's check already includes this retry.
        attemps++;
        blinkup.getTokenStatus(callback, GET_AGENT_URL_TIMEOUT);//5 minutes
    }

    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Ends the flow with a canceled failure broadcast, which GetSetupActivity counts as a
        // failed attempt.
        handleBlinkupError(getString(R.string.blinkup_canceled), false);
        finish();
    }
}
