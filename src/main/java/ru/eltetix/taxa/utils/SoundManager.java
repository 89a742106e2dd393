/*
 * Plays raw sound resources through one shared instance, starting each sound on its own
 * short-lived thread. Only one order sound plays at a time. While newOrderSoundPlayer is set, a
 * repeat order request is ignored until the sound completes or stopPlaying clears the field. Each
 * started player stays in players until its completion listener releases it. initSounds must
 * supply a context before any sound is played.
 */
package ru.eltetix.taxa.utils;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import ru.eltetix.taxa.R;

public class SoundManager {
    private static SoundManager _instance;

    private List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private Context mContext;

    private MediaPlayer newOrderSoundPlayer = null;

    private SoundManager() {

    }

    public static synchronized SoundManager getInstance() {
        if (_instance == null) {
            _instance = new SoundManager();
        }
        return _instance;
    }

    public void initSounds(Context theContext) {
        mContext = theContext;
    }

    /**
     * Only clears the field; each caller releases the player itself first.
     */
    private synchronized void releaseNewOrderPlayer() {
        if (newOrderSoundPlayer != null) {
            newOrderSoundPlayer = null;
        }
    }

    public void playSound(final int index) {
        synchronized (this) {
            if ((newOrderSoundPlayer != null) && (index == R.raw.order)) {
                return;
            } else if (index == R.raw.order) {
                // Set under the lock so a second order request arriving before the thread runs is
                // dropped; the thread then starts this player, unless a stop has come first.
                newOrderSoundPlayer = MediaPlayer.create(mContext, index);
            }
        }
        Thread st = new Thread(){
            public void run() {
                // Other sounds are created outside the lock, while the order player was already
                // created in playSound.
                MediaPlayer mp = index == R.raw.order ? null : MediaPlayer.create(mContext, index);
                synchronized (SoundManager.this) {
                    if (index == R.raw.order) {
                        mp = newOrderSoundPlayer;
                        // Null when stopPlaying ran before this thread did, or when
                        // MediaPlayer.create failed.
                        if (mp == null)
                            return;
                    }
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            synchronized (SoundManager.this) {
                                mp.release();
                                players.remove(mp);
                                // Clearing the field lets the next order request play again.
                                if (newOrderSoundPlayer == mp) {
                                    releaseNewOrderPlayer();
                                }
                            }
                        }
                    });

                    mp.start();
                    players.add(mp);
                }
            }
        };
        st.start();
    }

    /**
     * Only the order sound can be stopped; other sounds play to the end.
     */
    public synchronized void stopPlaying(int index) {
        if ((index == R.raw.order) && (newOrderSoundPlayer != null)) {
            newOrderSoundPlayer.stop();
            newOrderSoundPlayer.release();
            players.remove(newOrderSoundPlayer);
            releaseNewOrderPlayer();
        }
    }

    /**
     * Drops the singleton, so the next getInstance builds a new one with an empty player list;
     * players already running are left as they are.
     */
    public static void cleanup() {
        _instance = null;
    }
}
