/*
 * Lets the user choose a Wi-Fi network and its password, then passes them with a legacy-mode flag
 * to the host activity through WifiConfigCallbackListener. On creation it turns Wi-Fi on if
 * needed, starts a scan and registers a receiver. A background task filters each scan's results
 * into the shared networks list, which the picker dialog reads. The view starts with the phone's
 * current SSID and any password saved for it in the activity's private preferences. Pressing the
 * button saves the password, disables the button and asks for confirmation before calling back;
 * the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.WifiResultsAdapter;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.view.ToymailCheckBox;

import java.util.ArrayList;
import java.util.List;

public class WifiConfigFragment extends Fragment {

    /**
     * Host activity, set in onAttach; the OK button of the confirmation dialog calls it.
     */
    private WifiConfigCallbackListener listener;

    private WifiManager wifiManager;
    private BroadcastReceiver wifiBroadcastReceiver;
    /**
     * Scan results from the latest SCAN_RESULTS_AVAILABLE_ACTION broadcast, trimmed in place by
     * WifiLoader; null until the first broadcast arrives.
     */
    private List<ScanResult> networks;

    private Button buttonFootprint;
    private EditText passwordEditText;
    private TextView ssidTxtView;
    private ToymailCheckBox checkboxShowPassword;
    private ToymailCheckBox checkboxLegacyMode;
    /**
     * Preference key prefix, so a password for network "Home" is stored under "WIFI_Home".
     */
    private String PREFIX_WIFI = "WIFI_";

    /**
     * Shown when scanning starts and dismissed once scan results have been filtered.
     */
    private ProgressDialog mProgressDialog;

    public static Fragment newInstance() {
        return new WifiConfigFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback fails here with ClassCastException, so
            // listener is set after a successful attach.
            listener = (WifiConfigCallbackListener) activity;
        } catch (Exception e){
            throw new ClassCastException(activity.toString() + " must implement GetSetupCallbackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The scan starts here, before the view exists; the list is filled only when the results
        // broadcast arrives.
        getAvailableWifiHotspots(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_wifi_config, container, false);
        buttonFootprint = (Button) contentView.findViewById(R.id.btn_footprint);
        ssidTxtView = (TextView) contentView.findViewById(R.id.ssidTxtView);

        // Preselects the network the phone is connected to, or leaves the field empty when not on
        // Wi-Fi.
        ssidTxtView.setText(getCurrentSsid(getActivity().getApplicationContext()));

        passwordEditText = (EditText) contentView.findViewById(R.id.passwordEditText);
        // Looks up the saved password for that SSID; with nothing saved the field gets "".
        passwordEditText.setText(getPasswordSsid(ssidTxtView.getText().toString()));

        checkboxShowPassword = (ToymailCheckBox) contentView.findViewById(R.id.checkBoxShowPassword);
        checkboxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                passwordEditText.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }
        });

        checkboxLegacyMode = (ToymailCheckBox) contentView.findViewById(R.id.checkBoxLegacyMode);

        ssidTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker over whatever networks holds at click time.
                showAvailableNetworks(getActivity(), networks);
            }
        });

        buttonFootprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the password before confirmation, so it is kept even if the dialog is
                // cancelled; setPasswordSsid leaves an existing entry alone.
                setPasswordSsid(ssidTxtView.getText().toString(), passwordEditText.getText().toString());
                footprintButtonPressed();
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the button that footprintButtonPressed disabled, each time the fragment
        // returns to the foreground.
        buttonFootprint.setEnabled(true);
    }

    /**
     * Turns Wi-Fi on when it is off, since scanning needs it, then starts a scan; the receiver is
     * kept in a field so onDestroy can unregister it.
     */
    private void getAvailableWifiHotspots(Activity activity){
        mProgressDialog = Utils.showProgressDialog(getActivity(), false, null);
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast replaces the list with a fresh result set and filters it again,
                // so later scans also update networks.
                networks = wifiManager.getScanResults();
                new WifiLoader().execute();
            }
        };
        activity.registerReceiver(wifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    /**
     * Drops 5 GHz entries from networks off the main thread, then closes the progress dialog.
     */
    private class WifiLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<ScanResult> networksToRemove = new ArrayList<ScanResult>();
            for (ScanResult result : networks) {
                // ScanResult.frequency is in MHz; 2.4 GHz channels lie near 2412 to 2484 and 5 GHz
                // ones above 5000, so 5180 is removed and 2437 kept.
                if (result.frequency > 3000) {
                    networksToRemove.add(result);
                }
            }
            // Entries are collected first and removed in one call, because removing from a list
            // inside a for-each over it throws ConcurrentModificationException.
            networks.removeAll(networksToRemove);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in getAvailableWifiHotspots so broadcasts stop reaching
        // this fragment.
        getActivity().unregisterReceiver(wifiBroadcastReceiver);
    }

    /**
     * Reads the SSID and password, treating null text as "". With an SSID it disables the button
     * against repeat presses and asks for confirmation; without one it shows an alert instead.
     */
    private void footprintButtonPressed() {
        String ssid = "";
        String password = "";

        CharSequence ssidSeq = ssidTxtView.getText();
        if (ssidSeq != null) {
            ssid = ssidSeq.toString();
        }

        Editable pwdEditable = passwordEditText.getText();
        if (pwdEditable != null) {
            password = pwdEditable.toString();
        }

        if (!TextUtils.isEmpty(ssid)) {
            buttonFootprint.setEnabled(false);
            // Copied into effectively final locals so the dialog callback can capture them.
            String finalPassword = password;
            String finalSsid = ssid;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(R.string.blinkup_message);
            alertDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The SSID and password are those read when the button was pressed,
                            // while the legacy checkbox is read at OK time; after OK the button
                            // stays disabled until onResume.
                            listener.startBlinkupProcess(finalSsid, finalPassword,
                                    checkboxLegacyMode.isChecked());
                        }
                    });
            // Closing the dialog without OK lets the button be pressed again.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    buttonFootprint.setEnabled(true);
                }
            });
            alertDialogBuilder.show();
        } else {
            displayMessage(getString(R.string.forgot_select_network));
        }
    }

    /**
     * Shows an information dialog titled with the alert string and owned by the host activity.
     */
    private void displayMessage(String message) {
        AlertDialog dialog = Utils.getInformationDialog(getString(R.string.alert), message, getActivity());
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    /**
     * Get current ssid name
     *
     * @return If the user's smart device is connected to a wifi network, the ssid is returned,
     *         Otherwise an empty string is returned
     */
    private static String getCurrentSsid(Context context) {
        String ssid = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only a connected Wi-Fi network yields an SSID; on mobile data or with no connection ""
        // is returned.
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
                // getSSID wraps names that decode as UTF-8 in double quotes, so "\"Home\"" becomes
                // "Home"; names without surrounding quotes are kept as they are.
                if(ssid.startsWith("\"") && ssid.endsWith("\"")){
                    ssid = ssid.substring(1, ssid.length()-1);
                }
            }
        }
        return ssid;
    }

    private String getPasswordSsid(String pSsid){
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // A missing key returns "", which setPasswordSsid reads as nothing saved.
        return sharedPref.getString(PREFIX_WIFI + pSsid, "");
    }

    /**
     * Writes only when the stored value is "", so a saved password is never overwritten here;
     * saving an empty pPassword stores "", which still counts as unsaved next time.
     */
    private void setPasswordSsid(String pSsid, String pPassword){

        if (getPasswordSsid(pSsid).compareTo("") == 0) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PREFIX_WIFI + pSsid, pPassword);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Lists hotspots in a dialog; tapping a row closes it and puts that network's SSID in the text
     * view, where the button later reads it.
     */
    private void showAvailableNetworks(Activity activity, final List<ScanResult> hotspots) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.list_dialog, null);
        alertBuilder.setView(convertView);
        alertBuilder.setTitle(getString(R.string.select_network));
        ListView lv = (ListView) convertView.findViewById(R.id.listView1);
        WifiResultsAdapter adapter = new WifiResultsAdapter(hotspots, activity);
        lv.setAdapter(adapter);
        final AlertDialog alert = alertBuilder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                alert.dismiss();
                ScanResult hotspot = hotspots.get(position);
                ssidTxtView.setText(hotspot.SSID);
            }
        });
        alert.show();
    }
    /**
     * Must be implemented by the host activity; receives the chosen SSID, the password and whether
     * legacy mode was ticked.
     */
    public interface WifiConfigCallbackListener {
        void startBlinkupProcess(String selectedSsid, String password, boolean forceLegacyMode);
    }
}
