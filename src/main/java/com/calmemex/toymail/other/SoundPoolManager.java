/*
 * Plays one file at a time through a single-stream SoundPool, turns the caller's stream step index
 * into a 0 to 1 volume, and reports the end on the main thread. playSound stops whatever came
 * before, starts a load and stores the volume, rate and listener; onLoadComplete plays the
 * matching sample and schedules the finish through finishAfter, which stopAll can cancel. The
 * instance lock guards all shared state. A 0 in mSampleId or mStreamId, or a null mListener, means
 * nothing is loading or playing.
 */
package com.calmemex.toymail.other;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the recorded message at a volume and a rate; a rate above 1 raises the pitch, which is the
 * voice filter's preview. The file is rewritten on every take, so it is loaded afresh each time.
 * The finish callback comes on the main thread after the sound's length at that rate.
 */
public class SoundPoolManager implements SoundPool.OnLoadCompleteListener {

    public interface SoundLifeCycleListener {
        void onSoundFinishedPlaying();
    }

    private static SoundPoolManager sInstance;

    private final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Runnable mFinishCallback;
    private String mPath;
    private float mVolume;
    private float mRate;
    private SoundLifeCycleListener mListener;
    private int mSampleId;
    private int mStreamId;

    private SoundPoolManager() {
        mSoundPool.setOnLoadCompleteListener(this);
    }

    public static synchronized SoundPoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new SoundPoolManager();
        }
        return sInstance;
    }

    /**
     * volume is the music stream's step index, as AudioManager gives it.
     */
    public synchronized void playSound(String path, float volume, float rate, SoundLifeCycleListener listener) {
        // Unloads the previous take, so the rewritten file is read anew rather than reused from
        // the pool.
        stopAll();
        AudioManager audioManager = (AudioManager) ApplicationController.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mPath = path;
        // For example, step 10 of a maximum 15 gives 0.67; a step above the maximum is capped at
        // 1, and a maximum of 0 plays at full volume.
        mVolume = maxVolume > 0 ? Math.min(1f, volume / maxVolume) : 1f;
        mRate = rate;
        mListener = listener;
        mSampleId = mSoundPool.load(path, 1);
        // load returns 0 when it fails; the listener is then called with no delay, still posted to
        // the main thread.
        if (mSampleId == 0) {
            finishAfter(0);
        }
    }

    @Override
    public synchronized void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Ignores a load that finishes after stopAll, which clears mListener, or one left from an
        // earlier take whose sample id no longer matches.
        if (sampleId != mSampleId || mListener == null) {
            return;
        }
        if (status == 0) {
            mStreamId = soundPool.play(sampleId, mVolume, mVolume, 1, 0, mRate);
            // The file's length is divided by the rate: 3000 ms at rate 1.5 finishes after 2000
            // ms.
            finishAfter((long) (Utils.obtainSoundDuration(mPath) / mRate));
        } else {
            finishAfter(0);
        }
    }

    private void finishAfter(long delayMs) {
        // Captured so that a later playSound or stopAll changing mListener can't redirect this
        // callback; mFinishCallback is kept so stopAll can remove it before it runs.
        final SoundLifeCycleListener listener = mListener;
        mFinishCallback = new Runnable() {
            @Override
            public void run() {
                listener.onSoundFinishedPlaying();
            }
        };
        mMainHandler.postDelayed(mFinishCallback, delayMs);
    }

    /**
     * Stops the message and drops its pending finish callback.
     */
    public synchronized void stopAll() {
        if (mFinishCallback != null) {
            mMainHandler.removeCallbacks(mFinishCallback);
            mFinishCallback = null;
        }
        if (mStreamId != 0) {
            mSoundPool.stop(mStreamId);
            mStreamId = 0;
        }
        if (mSampleId != 0) {
            mSoundPool.unload(mSampleId);
            mSampleId = 0;
        }
        mListener = null;
    }
}
