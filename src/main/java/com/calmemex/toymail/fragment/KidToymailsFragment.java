/*
 * Shows the conversation between the user and one kid, optionally narrowed to one toy model, and
 * lets the user record, preview and send a voice message to that toy. onCreateView gathers the
 * matching received and sent toymails from ApplicationController. A
 * DownloadConversationAudioFilesTask then fetches their audio and reports back through the
 * ToymailTaskListener callbacks, and onTaskFinished builds the ToymailsAdapter.
 * mDownloadConversation chooses between that first full load and the incremental load that
 * loadNewToymail starts after a send. Recording uses a MediaRecorder writing one shared file, with
 * mStartRecording alternating start and stop and a handler forcing a stop after a fixed time; the
 * preview plays that file through SoundPoolManager.
 */
package com.calmemex.toymail.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.ToymailsAdapter;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.model.Toymail;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.AudioIn;
import com.calmemex.toymail.other.SoundPoolManager;
import com.calmemex.toymail.other.ToymailAudioItem;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.response.GetToymailResponse;
import com.calmemex.toymail.server.RequestController;
import com.calmemex.toymail.task.DownloadConversationAudioFilesTask;
import com.calmemex.toymail.task.ToymailTaskListener;
import com.calmemex.toymail.view.TextViewBold;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KidToymailsFragment extends Fragment implements ToymailTaskListener {

    /**
     * File name of the single take; each new recording overwrites it in the app's external music
     * directory.
     */
    private static final String AUDIO_NAME = "record.3gp";

    /**
     * Label for the progress text; onCreateView replaces it with the downloading string, which
     * onProgressUpdate puts in front of the download counter.
     */
    private String mMessage = "";

    private View mContentView;

    /**
     * Conversation shown in the list: the kid's received toymails, then the sent ones, then any
     * message appended after a send.
     */
    private ArrayList<Toymail> mAllToymails;

    private Kid mKid;

    private Toy mToy;
    /**
     * A sent toymail that came back before the first download built the adapter; onTaskFinished
     * replays it through loadNewToymail and clears this field.
     */
    private Toymail mToymailSentWhileLoading;

    private Session mSession;

    private ProgressBar mProgressBar;

    private TextViewBold mTextViewProgessMessage;

    private ToymailsAdapter mAdapter;

    /**
     * True once a take has stopped cleanly; play and send refuse to act without it. A send that
     * gets any response clears it, while a failed request leaves it set.
     */
    private boolean mRecordedMessage = false;

    /**
     * True between startRecording and stopRecording; the filter switch checks it so it does not
     * start a preview in the middle of a take.
     */
    private boolean mIsRecording = false;

    /**
     * Meaning of the next record tap: true starts a take, false stops it. recOrStopRecording flips
     * it and the auto-stop runnable resets it to true.
     */
    private boolean mStartRecording = true;

    /**
     * True for the initial full download, which shows progress and creates the adapter.
     * loadNewToymail sets it false, so later task results are merged into the existing adapter.
     */
    private boolean mDownloadConversation = true;

    /**
     * Whether previews play at the raised pitch; seeded from the stored preference and changed by
     * the filter switch. Send reads the switch directly.
     */
    private boolean mIsFilterOn = false;

    private Animation fadeAnimation;

    private Animation fadeInverseAnimation;

    private ToggleButton voiceFilterSwitch;

    private ImageButton sendButton;

    private ImageButton recButton;

    private ImageButton playButton;

    private TextView textViewVoiceLabel;

    /**
     * Absolute path of the recording file, set in onCreateView; it is static, so every instance of
     * this fragment shares it.
     */
    private static String mFileName = null;

    /**
     * Created in onCreateView, and again by startRecording after stopRecording has released it;
     * released in onDestroyView.
     */
    private MediaRecorder mRecorder = null;

    private AudioIn mAudioRecorder = null;

    private MediaPlayer mPlayer = null;

    /**
     * Decides what startOrStopPlaying does; set by startPlaying and cleared by stopPlaying,
     * including when a sound finishes on its own.
     */
    private boolean mIsPlayingMessage = false;

    private static final String LOG_TAG = "MainContainerActivity";

    private ProgressDialog mProgressDialog;

    /**
     * recOrStopRecording stops a recording by itself once it has run this long.
     */
    public static final int RECORDING_MAX_LENGTH_IN_SECONDS = 30;

    private LinearLayout recordLayout;

    private View horizontalLine;

    private static final int HANDLER_PLAY_MESSAGE = 100;

    private Dialog dialog;

    private ViewPager pager;

    public KidToymailsFragment() {

    }

    /**
     * Registered in onStart and unregistered in onStop. When the user profile has loaded, it
     * evicts the profile photo from the image cache and redraws the list.
     */
    private BroadcastReceiver mOnProfileUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeProfileImageFromCache();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAllToymails = new ArrayList<Toymail>();
        mContentView = inflater.inflate(R.layout.fragment_kid_toymails, container, false);
        mProgressBar = (ProgressBar) mContentView.findViewById(R.id.progressBar);
        mTextViewProgessMessage = (TextViewBold) mContentView.findViewById(R.id.textViewProgress);
        mMessage = getString(R.string.downloading_messages);
        RelativeLayout upLayout = (RelativeLayout) mContentView.findViewById(R.id.upLayout);
        TextView title = (TextView) mContentView.findViewById(R.id.title);
        ImageView statusImageView = (ImageView) mContentView.findViewById(R.id.status_image_view);
        TextView statusTextView = (TextView) mContentView.findViewById(R.id.kid_status_txtview);
        // The kid and the optional toy arrive as JSON under the "kid" and "toy" argument keys; the
        // code below dereferences mKid, so callers have to supply it.
        if (getArguments() != null) {
            mKid = new Gson().fromJson(getArguments().getString("kid"), Kid.class);
            mToy = new Gson().fromJson(getArguments().getString("toy"), Toy.class);
        }
        mAllToymails.clear();

        ArrayList<Toymail> toymailsReceived = ApplicationController.getInstance().getReceivedMessages();
        ArrayList<Toymail> toymailsSent = ApplicationController.getInstance().getSentMessages();
        // Received toymails are matched on kid id and sent ones on kid name plus parent name. With
        // no toy every model passes, otherwise only the toy's model; received get type 2 and sent
        // get type 1.
        for (Toymail toymail : toymailsReceived) {
            if (toymail.getKidId().equals(mKid.getId())
                    && (mToy == null || toymail.getModel().equals(mToy.getModel()))) {
                toymail.setType(2);
                mAllToymails.add(toymail);
            }
        }

        for (Toymail toymail : toymailsSent) {
            if (toymail.getKid().equals(mKid.getName())
                    && toymail.getParent().equals(mKid.getParentName())
                    && (mToy == null || toymail.getModel().equals(mToy.getModel()))) {
                toymail.setType(1);
                mAllToymails.add(toymail);
            }
        }
        // The download runs with this fragment as listener. Its result arrives in onTaskFinished,
        // where the adapter is first built, so the list stays empty until then.
        DownloadConversationAudioFilesTask downloadConversationTask = new DownloadConversationAudioFilesTask(this);
        downloadConversationTask.execute(mAllToymails);
        // The empty-state check uses the filtered list straight away, without waiting for the
        // download.
        if (mAllToymails.size() == 0) {
            mContentView.findViewById(R.id.no_messages).setVisibility(View.VISIBLE);
        }

        title.setText(mKid.getName());

        // A kid with no toys gets no record bar, divider or filter row.
        if (mKid.getToys().size() == 0) {
            mContentView.findViewById(R.id.record_layout).setVisibility(View.GONE);
            mContentView.findViewById(R.id.line).setVisibility(View.GONE);
            mContentView.findViewById(R.id.filter_layout).setVisibility(View.GONE);
        }

        // The online text appends the toy's model, so this branch reads mToy.
        if (mKid.isConnected()) {
            statusImageView.setImageDrawable(mContentView.getResources().getDrawable(R.drawable.kid_online));
            statusTextView.setText(mContentView.getResources().getText(R.string.kid_status_online) + " " + mToy.getModel());
            statusTextView.setTextColor(mContentView.getResources().getColor(R.color.text_yellow_color));
        } else {
            statusImageView.setImageDrawable(mContentView.getResources().getDrawable(R.drawable.kid_offline));
            statusTextView.setText(R.string.kid_status_offline);
            statusTextView.setTextColor(mContentView.getResources().getColor(R.color.text_color_light_gray));
        }

        mSession = ApplicationController.getInstance().getSession();

        upLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        mContentView.findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // The switch is checked before its listener is attached below, so restoring the stored
        // state does not trigger a preview.
        mIsFilterOn = ApplicationController.getInstance().getStoredFilterOn();
        recordLayout = (LinearLayout) mContentView.findViewById(R.id.record_layout);
        playButton = (ImageButton) mContentView.findViewById(R.id.btn_play);
        recButton = (ImageButton) mContentView.findViewById(R.id.btn_record);
        sendButton = (ImageButton) mContentView.findViewById(R.id.btn_send);
        voiceFilterSwitch = (ToggleButton) mContentView.findViewById(R.id.filter_switch);
        voiceFilterSwitch.setChecked(mIsFilterOn);
        textViewVoiceLabel = (TextView) mContentView.findViewById(R.id.voiceText);
        horizontalLine = mContentView.findViewById(R.id.line);

        recButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recOrStopRecording();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play needs a finished take and a non-empty file on disk; otherwise it only asks
                // the user to record first.
                File recordAudio = new File(mFileName);
                if (mRecordedMessage && recordAudio.exists() && recordAudio.length() > 0) {
                    startOrStopPlaying();
                } else {
                    Utils.showShortToast(null, mContentView.getContext(), getString(R.string.rec_message_first));
                }
            }
        });
        voiceFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Restarts the preview of a finished recording so the new pitch is heard at once.
                mIsFilterOn = isChecked;
                stopPlaying();
                if (mRecordedMessage && !mIsRecording) {
                    startPlaying();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File recordAudio = new File(mFileName);
                // Send stays disabled while the request is in flight. When a toymail comes back,
                // onTaskFinished re-enables it after that toymail's audio is downloaded. Any other
                // response, or a failed request, re-enables it here.
                if (mRecordedMessage && recordAudio.exists() && recordAudio.length() > 0) {
                    sendButton.setImageResource(R.drawable.ic_send_pressed);
                    sendButton.setEnabled(false);
                    mContentView.findViewById(R.id.no_messages).setVisibility(View.GONE);
                    Crashlytics.setString("toyId", mToy.getId());
                    // The filter state travels as a flag next to the recorded file; the raised
                    // pitch heard in the preview is applied only at playback.
                    RequestController.sendMessage(mToy.getId(),
                            voiceFilterSwitch.isChecked(), recordAudio, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    dismissProgressDialog();
                                    ParserController parserController = new ParserController();
                                    GetToymailResponse toymailResponse = parserController.parseGetToymailResponse(response);
                                    Toymail toymail = toymailResponse.getToymail();

                                    if (!toymailResponse.isSuccessfull()) {
                                    } else {
                                        if (toymail != null) {
                                            loadNewToymail(toymail);
                                            return;
                                        }
                                    }
                                    sendButton.setImageResource(R.drawable.ic_send);
                                    sendButton.setEnabled(true);
                                    // A response without a toymail still consumes the take, so
                                    // play and send ask for a new recording.
                                    mRecordedMessage = false;
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dismissProgressDialog();
                                    Crashlytics.setString("Function", "sendMessage");
                                    Crashlytics.logException(error);
                                    // Unlike an answered send, a failed request keeps
                                    // mRecordedMessage set, so the same take can be sent again.
                                    sendButton.setImageResource(R.drawable.ic_send);
                                    sendButton.setEnabled(true);
                                    Utils.showShortToast(null, mContentView.getContext(), getString(R.string.could_not_perform_request));
                                }
                            });
                } else {
                    Utils.showShortToast(null, mContentView.getContext(), getString(R.string.rec_message_first));
                }
            }
        });
        fadeAnimation = AnimationUtils.loadAnimation(mContentView.getContext().getApplicationContext(), R.anim.fade);
        fadeInverseAnimation = AnimationUtils.loadAnimation(mContentView.getContext().getApplicationContext(), R.anim.fade_inverse);
        // Path inside the app-specific external music directory, with the fixed file name appended
        // below.
        mFileName = mContentView.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        mFileName += "/" + AUDIO_NAME;
        // Ready for the first take; startRecording resets it before configuring it.
        mRecorder = new MediaRecorder();
        return mContentView;
    }

    /**
     * Adds the sent message and switches to incremental mode. Only this message's audio is then
     * downloaded, and onTaskFinished merges the message and its audio into the existing adapter. A
     * message that comes back before the first download has made the adapter waits for it.
     */
    public void loadNewToymail(Toymail pToymail) {
        if (mAdapter == null) {
            mToymailSentWhileLoading = pToymail;
            return;
        }
        // The message joins the full list, which onTaskFinished hands to the adapter; type 1 marks
        // it as sent, like the other sent toymails.
        mAllToymails.add(pToymail);
        mDownloadConversation = false;
        pToymail.setType(1);
        ArrayList<Toymail> list = new ArrayList<>();
        list.add(pToymail);

        DownloadConversationAudioFilesTask downloadConversationTask = new DownloadConversationAudioFilesTask(this);
        downloadConversationTask.execute(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Evicts the profile photo on every resume as well as on the broadcast, which is only
        // received between onStart and onStop.
        removeProfileImageFromCache();
    }

    /**
     * Returns a fragment without arguments; the "kid" argument read in onCreateView has to be set
     * by the caller.
     */
    public static Fragment newInstance() {
        KidToymailsFragment fragment = new KidToymailsFragment();
        return fragment;
    }

    /**
     * Builds a fresh adapter over the given list and audio map, then scrolls to the last row, the
     * most recently added message.
     */
    private void loadToymails(List<Toymail> allToymails, HashMap<String, ToymailAudioItem> urisHashMap) {
        mAdapter = new ToymailsAdapter(mKid, allToymails, urisHashMap, getActivity());
        ListView list = (ListView) mContentView.findViewById(R.id.listViewKidsToymails);
        list.setAdapter(mAdapter);
        list.setSelection(list.getAdapter().getCount() - 1);
    }

    @Override
    public void onTaskStarted() {
        // Only the initial download shows the progress bar; the downloads that follow a send run
        // without it.
        if (mDownloadConversation) {
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
            mTextViewProgessMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskFinished(Object response) {
        // The task's result is a map from String keys to ToymailAudioItem, through which the
        // adapter finds downloaded audio; the cast is unchecked.
        HashMap<String, ToymailAudioItem> toymailFilesUris = (HashMap<String, ToymailAudioItem>) response;
        if (mDownloadConversation) {
            mProgressBar.setVisibility(View.GONE);
            mTextViewProgessMessage.setVisibility(View.GONE);
            loadToymails(mAllToymails, toymailFilesUris);
            mAdapter.addToymails(mAllToymails);
            mAdapter.notifyDataSetChanged();
            // A message sent during the initial download is handled now that the adapter exists;
            // loadNewToymail then switches to incremental mode.
            if (mToymailSentWhileLoading != null) {
                Toymail sent = mToymailSentWhileLoading;
                mToymailSentWhileLoading = null;
                loadNewToymail(sent);
            }
        } else {
            // Incremental result: the full list and the new audio entries are merged into the
            // existing adapter, the list scrolls to the newest row, and the send button disabled
            // since the send is restored.
            mAdapter.addToymails(mAllToymails);
            mAdapter.addUriHashMap(toymailFilesUris);
            mAdapter.notifyDataSetChanged();
            ListView list = (ListView) mContentView.findViewById(R.id.listViewKidsToymails);
            list.setSelection(list.getAdapter().getCount() - 1);
            sendButton.setImageResource(R.drawable.ic_send);
            sendButton.setEnabled(true);
            mRecordedMessage = false;
        }
    }

    @Override
    public void onProgressUpdate(int downloadedSize, int totalSize) {
        if (mDownloadConversation) {
            // Example: with 3 of 10 files done, the text reads the downloading label followed by "
            // 3/10", and the bar switches from indeterminate to a max of 10 and a progress of 3.
            mTextViewProgessMessage.setText(String.format("%s %d/%d",
                    mMessage, downloadedSize, totalSize));
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(totalSize);
            mProgressBar.setProgress(downloadedSize);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver only fires while the fragment is
        // started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnProfileUpdatedReceiver,
                new IntentFilter("com.calmemex.toymail.UserInfoLoaded"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnProfileUpdatedReceiver);
    }

    /**
     * Frees the microphone and the player, and drops a pending auto-stop, with the screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mStopRecordingHandler.removeCallbacks(mStopRecordingRunnable);
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mAdapter != null) {
            mAdapter.releasePlayer();
        }
    }

    /**
     * Evicts the user's profile photo from the shared image cache, and does nothing when there is
     * no session or profile yet.
     */
    private void removeProfileImageFromCache() {
        if (ApplicationController.getInstance().getSession() != null &&
                ApplicationController.getInstance().getSession().getUserProfile() != null)
            ApplicationController.removeImageFromCache(ApplicationController.getInstance().getSession().getUserProfile().getPhoto());
    }

    private void recOrStopRecording() {
        // A pending auto-stop is cancelled first, so a manual stop is not followed by a second
        // stop and a new take does not inherit an old timer.
        mStopRecordingHandler.removeCallbacks(mStopRecordingRunnable);

        onRecord(mStartRecording);
        if (mStartRecording) {
            playButton.setEnabled(false);
            sendButton.setEnabled(false);
            // 30 × 1000 = 30000 ms after the start, mStopRecordingRunnable ends the take if the
            // user has not.
            mStopRecordingHandler.postDelayed(mStopRecordingRunnable, RECORDING_MAX_LENGTH_IN_SECONDS * 1000);
        } else {
            playButton.setEnabled(true);
            sendButton.setEnabled(true);
            recButton.clearAnimation();
        }
        // Flipped after acting, so taps alternate between start and stop.
        mStartRecording = !mStartRecording;
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Returns the raw volume index of the music stream as a float, which startPlaying passes
     * straight to SoundPoolManager.
     */
    private float getCurrentVolume() {
        AudioManager audioManager = (AudioManager) mContentView.getContext().getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // Current volume
        return currentVolume;
    }

    private void startPlaying() {
        playButton.setImageResource(R.drawable.ic_play_pressed);
        mIsPlayingMessage = true;
        // With the filter on, the take plays at 1.3 times normal pitch; with it off, unchanged.
        float pitchTweak = mIsFilterOn ? 1.3f : 1;
        float currentVolume = getCurrentVolume();
        SoundPoolManager.getInstance().playSound(mFileName, currentVolume, pitchTweak,
                new SoundPoolManager.SoundLifeCycleListener() {
                    @Override
                    public void onSoundFinishedPlaying() {
                        // When the sound ends, the button image and the playing flag are reset the
                        // same way as a manual stop.
                        stopPlaying();
                    }
                });
    }

    private void stopPlaying() {
        playButton.setImageResource(R.drawable.ic_play);
        mIsPlayingMessage = false;
        SoundPoolManager.getInstance().stopAll();
    }

    /**
     * Reads the length of the recorded file in milliseconds by preparing a throwaway MediaPlayer;
     * returns 0 when preparation fails.
     */
    private long obtainSoundDuration() {
        mPlayer = new MediaPlayer();
        long durationmills = 0;
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            durationmills = mPlayer.getDuration();
            mPlayer.release();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
        return durationmills;
    }

    private void startRecording() {
        mIsRecording = true;
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        // reset clears any earlier configuration; MediaRecorder then needs source, format, encoder
        // and output file in this order before prepare.
        mRecorder.reset();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Every take writes to the same path and replaces the previous one.
        mRecorder.setOutputFile(mFileName);
        recButton.setImageResource(R.drawable.ic_record_pressed);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            Crashlytics.log(Log.ERROR, LOG_TAG, "prepare() a Media Recorder failed. " + e);
            mRecordedMessage = false;
        }
    }

    private void stopRecording() {
        recButton.setImageResource(R.drawable.ic_record);
        mIsRecording = false;

        try {
            Thread.sleep(100);
            // stop throws a RuntimeException if the recorder never started or captured no data.
            // The catch blocks below log it, and the take does not count as recorded.
            mRecorder.stop();
            // Reached only after a successful stop: the take counts as recorded, the recorder is
            // released and nulled so startRecording builds a new one, and the take starts playing
            // as a preview.
            mRecordedMessage = true;
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            startPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, LOG_TAG, "Catched the IllegalState " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, LOG_TAG, e.toString());
        }
    }

    private void startOrStopPlaying() {

        if (mIsPlayingMessage) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * Deletes the recording file on a background thread when a path is set, and logs only when the
     * delete succeeds.
     */
    private class AudioRemoverTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mFileName != null) {
                File recordAudio = new File(mFileName);
                boolean deleted = recordAudio.delete();
                if (deleted) {
                    Log.d(LOG_TAG, " audio deleted");
                }
            }
            return null;
        }
    }

    /**
     * Created at construction, so its posted runnables run on the looper of the thread that built
     * the fragment.
     */
    private Handler mStopRecordingHandler = new Handler();
    /**
     * Auto-stop at the time limit: re-enables play and send like a manual stop, and resets
     * mStartRecording so the next tap starts a new take.
     */
    private Runnable mStopRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            playButton.setEnabled(true);
            sendButton.setEnabled(true);
            recButton.clearAnimation();
            stopRecording();
            mStartRecording = true;
        }
    };


    /**
     * Creates a dialog only when none is showing, so repeated calls do not stack dialogs.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = Utils.showProgressDialog(mContentView.getContext(), false, null);
        }
    }

    /**
     * Dismisses the last dialog created, and does nothing if none was ever shown.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Both the header area and the up button finish the host activity.
     */
    private void closeActivity() {
        getActivity().finish();
    }
}
