/*
 * Plays short sounds from a fixed set of slots, each holding either a Nokia Sound or an MMAPI
 * Player. play only records a pending slot after priority checks; a worker thread in run wakes
 * every second or on notify, and processQueue then starts that slot under the object's lock. A
 * small MIDI player is kept prefetched while idle. It is deallocated before real playback and
 * prefetched again after a Nokia Sound stops or a Player fails to prefetch. hasMoreElements and
 * nextElement let a caller check for waiting work and wake the worker.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
        implements SoundListener, Runnable, Enumeration {
    private int channelCount;
    private int[] loopCounts;
    private int[] priorities;
    private Sound[] sounds;
    private Player[] players;
    /**
     * The slot whose Player was prefetched last, or -1; processQueue deallocates that Player when
     * a different slot is played.
     */
    private int prefetchedIndex;
    /**
     * The slot waiting for the worker, or -1. play writes it without the lock, and processQueue
     * claims and clears it.
     */
    private int pendingIndex;
    private int currentIndex;
    private Sound currentSound;
    private Player currentPlayer;
    private Player prefetchPlayer;
    /**
     * Set by the Sound listener; the worker then prefetches the keep-alive player again if nothing
     * is playing.
     */
    private boolean prefetchPending;
    private volatile boolean stopped;
    /**
     * True while processQueue runs, so hasMoreElements reports no work to hand over during that
     * time.
     */
    private volatile boolean busy;
    private int volume = 100;
    private BaseScreen app;
    private static byte[] prefetchData;

    public final synchronized void stop() {
        // Runs once: it unloads every slot, closes the keep-alive player and wakes the worker so
        // its loop sees stopped and ends.
        if (!stopped) {
            stopped = true;
            unload(-1);
            if (prefetchPlayer != null) {
                prefetchPlayer.close();
            }
            notify();
        }
    }

    private boolean canPlay() {
        app.updateSoundState();
        // updateSoundState is called first; when soundOverride is set, overrideSound decides
        // instead of soundEnabled.
        if (!stopped && (app.soundOverride ? app.overrideSound : app.soundEnabled)) {
            return true;
        }
        return false;
    }

    // Minimal MIDI sequence, prefetched to keep the audio device allocated.
    private static byte[] getPrefetchData() {
        if (prefetchData == null) {
            byte[] data = new byte[37];
            data[0] = 77;
            data[1] = 84;
            data[2] = 104;
            data[3] = 100;
            data[7] = 6;
            data[11] = 1;
            data[12] = 1;
            data[13] = 40;
            data[14] = 77;
            data[15] = 84;
            data[16] = 114;
            data[17] = 107;
            data[21] = 15;
            data[23] = -64;
            data[26] = -112;
            data[27] = 20;
            data[28] = 1;
            data[29] = -113;
            data[30] = 80;
            data[31] = 20;
            data[34] = -1;
            data[35] = 47;
            prefetchData = data;
        }
        return prefetchData;
    }

    private static byte getPlayerType() {
        return 0;
    }

    /**
     * Unlisted types, including the 0 from getPlayerType, fall back to MIDI.
     */
    private static String mimeTypeFor(byte type) {
        if (type == 14) {
            return "video/3gp";
        }
        if (type == 16) {
            return "video/h263-2000";
        }
        if (type == 7) {
            return "application/vnd.nokia.ringing-tone";
        }
        if (type == 8) {
            return "audio/x-tone-seq";
        }
        return "audio/midi";
    }

    public final synchronized void run() {
        // The worker wakes at least once a second even without notify, so a pending slot is picked
        // up without a wake call.
        while (!stopped) {
            busy = true;
            processQueue();
            busy = false;
            try {
                wait(1000L);
            } catch (Throwable ex) {
            }
        }
    }

    public final boolean hasMoreElements() {
        // Reports waiting work only while the worker is idle; nextElement then notifies it.
        return pendingIndex >= 0 && !busy;
    }

    public final synchronized Object nextElement() {
        notify();
        return null;
    }

    private void processQueue() {
        if (canPlay() && app.soundEnabled) {
            // The keep-alive player is prefetched again only when nothing is playing, so it does
            // not take the device from a live sound.
            if (prefetchPending) {
                prefetchPending = false;
                if (prefetchPlayer.getState() != Player.PREFETCHED && currentPlayer == null
                        && (currentSound == null || currentSound.getState() != Sound.SOUND_PLAYING)) {
                    try {
                        prefetchPlayer.prefetch();
                    } catch (Throwable ex) {
                    }
                }
            }
            int index;
            if ((index = pendingIndex) >= 0) {
                // Switching slots frees the previously prefetched Player. A Sound slot leaves no
                // Player to track, hence -1.
                if (prefetchedIndex != index) {
                    Player old;
                    if (prefetchedIndex >= 0 && (old = players[prefetchedIndex]) != null) {
                        try {
                            old.deallocate();
                        } catch (Throwable ex) {
                        }
                    }
                    if (sounds[index] != null) {
                        prefetchedIndex = -1;
                    } else {
                        prefetchedIndex = index;
                    }
                }
                // Clearing the request before starting means a failed start drops it rather than
                // retrying it each second.
                pendingIndex = -1;
                Player p;
                if ((p = players[index]) != null) {
                    // The keep-alive player is released so the device is free for this Player. If
                    // this prefetch fails, the keep-alive player is prefetched back and
                    // currentIndex stays as it was.
                    if (prefetchPlayer != null && prefetchPlayer.getState() == Player.PREFETCHED) {
                        prefetchPlayer.deallocate();
                    }
                    try {
                        p.prefetch();
                    } catch (Throwable ex) {
                        if (prefetchPlayer != null) {
                            try {
                                prefetchPlayer.prefetch();
                            } catch (Throwable ex2) {
                            }
                        }
                        return;
                    }
                    try {
                        // Rewinds so a replayed slot starts from the beginning; errors here and
                        // when setting the loop count are ignored.
                        p.setMediaTime(0L);
                    } catch (Throwable ex) {
                    }
                    try {
                        p.setLoopCount(loopCounts[index]);
                    } catch (Throwable ex) {
                    }
                    VolumeControl vc;
                    if ((vc = (VolumeControl) p.getControl("VolumeControl")) != null) {
                        vc.setLevel(volume);
                    }
                    try {
                        p.start();
                    } catch (Throwable ex3) {
                        return;
                    }
                    currentPlayer = p;
                } else {
                    Sound s;
                    if ((s = sounds[index]) != null) {
                        int count;
                        // A loop count of -1 is passed to Sound.play as 0.
                        if((count = loopCounts[index]) == -1)
                        { count=0; }
                        if (prefetchPlayer != null && prefetchPlayer.getState() == Player.PREFETCHED) {
                            prefetchPlayer.deallocate();
                        }
                        s.play(count);
                    }
                    currentSound = s;
                }
                currentIndex = index;
            }
        }
    }

    /**
     * Loop count and priority are set even if loading then fails; any load error leaves the slot
     * empty and is not reported.
     */
    public final synchronized void load(int index, int resId, int loops, int priority) {
        if (!stopped) {
            if (sounds[index] != null || players[index] != null) {
                unload(index);
            }
            loopCounts[index] = loops;
            priorities[index] = priority;
            try {
                byte[] data = ResourceLoader.loadBytes(resId);
                // Format 7 goes to the Nokia Sound API with this object as listener; other formats
                // become a realized Player with the MIME type from mimeTypeFor.
                if (ResourceLoader.getSoundFormat(resId) == 7) {
                    sounds[index] = new Sound(data, 1);
                    sounds[index].setSoundListener(this);
                } else {
                    players[index] = Manager.createPlayer(
                            new ByteArrayInputStream(data),
                            mimeTypeFor(ResourceLoader.getSoundFormat(resId)));
                    players[index].realize();
                }
                return;
            } catch (Throwable ex) {
            }
        }
    }

    public final synchronized void unload(int index) {
        if (index == -1) {
            for (int i = 0; i < channelCount; i++) {
                unload(i);
            }
            return;
        }
        // Stops whatever is playing if this slot is current or queued, before its resource is
        // freed.
        if (currentIndex == index || pendingIndex == index) {
            stopAll();
        }
        if (players[index] != null) {
            players[index].close();
            // Closing the prefetched slot's Player lets the keep-alive player take the device
            // again.
            if (prefetchPlayer != null && prefetchedIndex == index) {
                try {
                    prefetchPlayer.prefetch();
                } catch (Throwable ex) {
                }
            }
            players[index] = null;
        }
        if (sounds[index] != null) {
            sounds[index].setSoundListener(null);
            sounds[index].release();
            sounds[index] = null;
        }
    }

    public final void play(int index) {
        int pending = pendingIndex; // read once: the worker may clear it meanwhile
        if (canPlay() && (sounds[index] != null || players[index] != null)
                && (pending < 0 || priorities[pending] <= priorities[index])) {
            int current;
            if ((current = currentIndex) >= 0) {
                Player p;
                if ((p = currentPlayer) != null && p.getState() == Player.STARTED && priorities[current] > priorities[index]) {
                    return;
                }
                Sound s;
                if ((s = currentSound) != null && s.getState() == Sound.SOUND_PLAYING && priorities[current] > priorities[index]) {
                    return;
                }
            }
            pendingIndex = index;
        }
    }

    public final synchronized void stopAll() {
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
            } catch (Throwable ex) {
            }
            currentPlayer = null;
        }
        if (currentSound != null) {
            try {
                if (currentSound.getState() == Sound.SOUND_PLAYING) {
                    currentSound.stop();
                }
            } catch (Throwable ex) {
            }
            currentSound = null;
        }
        pendingIndex = -1;
        currentIndex = -1;
    }

    public final void soundStateChanged(Sound s, int event) {
        // Only a stop or uninitialize event flags the keep-alive player for another prefetch; the
        // worker does it on its next pass.
        if ((event == Sound.SOUND_STOPPED || event == Sound.SOUND_UNINITIALIZED) && prefetchPlayer != null) {
            prefetchPending = true;
        }
    }

    public final synchronized boolean isReady() {
        // Ready when the last prefetched slot's Player is still PREFETCHED. Otherwise that
        // tracking is cleared and readiness depends on prefetching the keep-alive player, or is
        // true when there is none.
        if (prefetchedIndex >= 0 && players[prefetchedIndex] != null) {
            if (players[prefetchedIndex].getState() == Player.PREFETCHED) {
                return true;
            }
            prefetchedIndex = -1;
        }
        boolean ready = false;
        if (prefetchPlayer == null) {
            ready = true;
        } else {
            try {
                prefetchPlayer.prefetch();
                ready = prefetchPlayer.getState() == Player.PREFETCHED;
            } catch (Throwable ex) {
            }
        }
        return ready;
    }

    public SoundPlayer(BaseScreen app, int channels) {
        this.app = app;
        pendingIndex = -1;
        currentIndex = -1;
        channelCount = channels;
        loopCounts = new int[channels];
        priorities = new int[channels];
        sounds = new Sound[channels];
        players = new Player[channels];
        prefetchedIndex = -1;
        // If creating or prefetching the keep-alive player fails, the error is ignored and
        // playback goes on without it.
        try {
            prefetchPlayer = Manager.createPlayer(
                new ByteArrayInputStream(getPrefetchData()), mimeTypeFor(getPlayerType()));
            prefetchPlayer.realize();
            prefetchPlayer.prefetch();
        } catch (Throwable ex) {
        }
        new Thread(this).start();
        app.soundPlayer = this;
    }
}
