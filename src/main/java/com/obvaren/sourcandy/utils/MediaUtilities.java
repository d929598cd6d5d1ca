package com.obvaren.sourcandy.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that contains utilities and helpful methods for media management,
 * like loading and playing sounds.
 *
 */
@SuppressWarnings("unused")
public class MediaUtilities {

    private static final String TAG = "MediaUtilities";

    private SoundPool soundPool;
    private List<Integer> poolOfSounds;

    /**
     * Create a brand newer SoundPool system that controls the way audio is played and when it plays.
     * This is only good for Android versions that are (21) Lollipop and on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool() {
        if (this.soundPool == null) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Up to 5 simultaneous streams, as in the old path.
            this.soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttrib)
                    .setMaxStreams(5)
                    .build();
        }
    }

    /**
     * Create a SoundPool with the constructor used before Lollipop.
     */
    @SuppressWarnings("deprecation")
    private void createOldSoundPool() {
        if (this.soundPool == null) {
            // Allows up to 5 simultaneous streams. A source quality of 0 is the default.
            this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public void playSoundFromPool(int position) {
        if (this.poolOfSounds != null && !this.poolOfSounds.isEmpty() && this.soundPool != null) {
            try {
                // position is the list index returned by loadSoundIntoPool, not the SoundPool id.
                // Sound loading is asynchronous, so playing before a load completes gives no
                // sound.
                this.soundPool.play(this.poolOfSounds.get(position),
                        1F, // left volume
                        1F, // right volume
                        0, // priority
                        0, // loop
                        1F); // rate of playback
            } catch (IndexOutOfBoundsException exception) {
                Log.w(TAG, "Must play sounds that are int the Sound Pool");
            }
        } else {
            Log.w(TAG, "Must load sounds into the sound pool");
        }
    }

    /**
     * Creates a new SoundPool and a list is created so that we can
     * load a list of sounds to play within the pool.
     *
     * @param context The reference to this application or context.
     * @param resid The resource id of sound.
     * @return The index of the sound within the list.
     */
    public int loadSoundIntoPool(Context context, int resid) {
        int index;

        // The list and the pool are created together on the first load, so playSoundFromPool's
        // checks pass only after a load.
        if (poolOfSounds == null) {
            poolOfSounds = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createNewSoundPool();
            } else {
                createOldSoundPool();
            }
        }

        // Read before add, so it equals the new element's index: 0 for the first sound, 1 for the
        // second.
        index = poolOfSounds.size();
        poolOfSounds.add(this.soundPool.load(context, resid, 1));

        return index;
    }
}
