/*
 * Plays short raw-resource sounds through one SoundPool that the whole process shares through
 * getInstance, built lazily on the first play. play either starts a load, whose completion
 * callback then plays the sample, or plays a sample that is already loaded; mSamples links the two
 * by remembering each resource's sample id. unloadAllSounds releases the pool and forgets the ids,
 * and the next play builds both again.
 */
package com.calmemex.toymail.other;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short interface sounds from res/raw. A sound is loaded on its first play and plays as soon as
 * it is loaded; unloadAllSounds frees them all, and they load again when played next.
 */
public class SoundManager implements SoundPool.OnLoadCompleteListener {

    /**
     * Built on the first getInstance call; later calls ignore their context.
     */
    private static SoundManager sInstance;

    private final Context mContext;
    private SoundPool mSoundPool;
    /**
     * Raw resource id to SoundPool sample id.
     */
    private final SparseIntArray mSamples = new SparseIntArray();

    private SoundManager(Context context) {
        // Keeps the application context, so the process-wide instance holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundManager(context);
        }
        return sInstance;
    }

    public synchronized void play(int rawResId) {
        if (mSoundPool == null) {
            mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            mSoundPool.setOnLoadCompleteListener(this);
        }
        // SparseIntArray gives 0 for an unknown key and a successful load never returns 0, so 0
        // means not loaded yet; a failed load also stores 0 and is retried on the next play.
        int sampleId = mSamples.get(rawResId);
        if (sampleId == 0) {
            mSamples.put(rawResId, mSoundPool.load(mContext, rawResId, 1));
        } else {
            mSoundPool.play(sampleId, 1, 1, 1, 0, 1);
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 is success; any finished sample is played once at full volume, normal rate,
        // with no loop.
        if (status == 0) {
            soundPool.play(sampleId, 1, 1, 1, 0, 1);
        }
    }

    public synchronized void unloadAllSounds() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mSamples.clear();
    }
}
