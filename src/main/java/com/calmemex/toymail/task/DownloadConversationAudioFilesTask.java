/*
 * Downloads the audio for a list of toymails on a background thread, caching each as an .mp3 under
 * external storage and returning a map from toymail id to its file path and duration. The
 * AsyncTask lifecycle drives the listener: onPreExecute reports the start, each
 * downloadFileForToymail call publishes a current/total count that onProgressUpdate forwards, and
 * onPostExecute hands over the finished map. Status messages are also reported to the server as
 * old once their file is handled. The two counters are instance fields shared by doInBackground
 * and the download method, so one task object serves one list, in list order.
 */
package com.calmemex.toymail.task;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.calmemex.toymail.model.Toymail;
import com.calmemex.toymail.other.ToymailAudioItem;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.server.RequestController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class DownloadConversationAudioFilesTask extends AsyncTask<List<Toymail>, Integer, HashMap<String, ToymailAudioItem>> { //HashMap of < Toymail ID, ToymailAudioItem >

    private static final String sToymailLocation = "Toymails";
    private ToymailTaskListener mListener;

    /**
     * Starts at 1 so the first progress update reads 1 of N, and rises after each file; three
     * toymails publish 1/3, 2/3, then 3/3.
     */
    private int mCurrentFileCount = 1;
    private int mTotalFileCount = 1;

    public DownloadConversationAudioFilesTask(ToymailTaskListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mListener.onTaskStarted();
    }

    @Override
    protected HashMap<String, ToymailAudioItem> doInBackground(List<Toymail>... params) {
        String fileUri;
        HashMap<String, ToymailAudioItem> audioFileUris = new HashMap<>();
        // Only the first list passed to execute is used, and its size becomes the progress total.
        // An empty list publishes no progress and returns an empty map.
        mTotalFileCount = params[0].size();
        for ( Toymail toymail : params[0]) {
            fileUri = this.downloadFileForToymail(toymail);
            // The map is keyed by toymail id, so a later toymail with the same id replaces the
            // earlier entry.
            audioFileUris.put(toymail.getId(), new ToymailAudioItem(fileUri, getToymailDuration(fileUri)));
            mCurrentFileCount++;

            // Marked old only after its audio has been fetched or found in the cache.
            if (toymail.isStatusMessage()) {
                markMessageAsOld(toymail.getId());
            }
        }
        return audioFileUris;
    }

    private long getToymailDuration(String filePath) {

        return Utils.obtainSoundDuration(filePath);
    }

    private void markMessageAsOld(String messageId) {
        // The success response is ignored; only errors are recorded, tagged with this function's
        // name so the report shows where they came from.
        RequestController.markMessageAsOld(messageId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.setString("Function","markMessageAsOld");
                Crashlytics.logException(error);
            }
        });
    }

    public String downloadFileForToymail(Toymail toymail) {
        File targetLocation;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        String filePath = "";
        String file_end = ".mp3";

        // Files live in a Toymails folder at the external storage root. mkdirs creates it and any
        // parents when absent, and its result is not checked.
        File folder = new File(String.format("%s/%s", Environment.getExternalStorageDirectory(), sToymailLocation));
        folder.mkdirs();
        targetLocation = new File(folder, toymail.getId() + file_end);

        // Published before the cache check, so files that are already cached still advance the
        // progress count.
        this.publishProgress(mCurrentFileCount, mTotalFileCount);

        // A non-empty file named after the toymail's id is reused without any network request; a
        // zero-length file is downloaded again.
        if (targetLocation.exists() && targetLocation.length() > 0) {
            filePath = targetLocation.getAbsolutePath();
        } else {
            try {
                URL downloadUrl = null;
                // type 2 keeps its audio url in the reply field
                if (toymail.getType() == 2) {
                    downloadUrl = new URL(toymail.getReply());
                } else {
                    downloadUrl = new URL(toymail.getFileName());
                }

                HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                // Marks the connection as read-only, since the GET sends no request body.
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                //targetLocation is the path where we want to save the file
                fos = new FileOutputStream(targetLocation);

                //this will be used to read the data from the server
                inputStream = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                //reads
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    fos.write(buffer, 0, bufferLength);

                }
                Log.d("FIle stored: ", targetLocation.getAbsolutePath());

                // The path is set only after the whole body has been written, so a failed download
                // returns filePath as it was initialised.
                filePath = targetLocation.getAbsolutePath();
                fos.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial file would pass for the cached copy next time.
                targetLocation.delete();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                        fos.flush();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the current file number and values[1] the total, in the order
        // publishProgress passed them.
        mListener.onProgressUpdate(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(HashMap<String, ToymailAudioItem> result) {
        super.onPostExecute(result);
        mListener.onTaskFinished(result);
    }
}
