import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import javax.microedition.media.Controllable;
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
    private int playingIndex;
    private int pendingIndex;
    private int currentIndex;
    private Sound currentSound;
    private Player currentPlayer;
    private Player prefetchPlayer;
    private boolean replayPending;
    private volatile boolean stopped;
    private volatile boolean busy;
    private int volume = 100;
    private BaseScreen app;
    private static byte[] prefetchData;

    public final synchronized void stop() {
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

    private static byte[] getPrefetchDataCopy() {
        return getPrefetchData();
    }

    private static byte getPlayerType() {
        return 0;
    }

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
        return pendingIndex >= 0 && !busy;
    }

    public final synchronized Object nextElement() {
        notify();
        return null;
    }

    private void processQueue() {
        if (canPlay() && app.soundEnabled) {
            if (replayPending) {
                replayPending = false;
                if (prefetchPlayer.getState() != 300 && currentPlayer == null
                        && (currentSound == null || currentSound.getState() != 0)) {
                    try {
                        prefetchPlayer.prefetch();
                    } catch (Throwable ex) {
                    }
                }
            }
            int index;
            if ((index = pendingIndex) >= 0) {
                if (playingIndex != index) {
                    Player old;
                    if (playingIndex >= 0 && (old = players[playingIndex]) != null) {
                        try {
                            old.deallocate();
                        } catch (Throwable ex) {
                        }
                    }
                    if (sounds[index] != null) {
                        playingIndex = -1;
                    } else {
                        playingIndex = index;
                    }
                }
                pendingIndex = -1;
                Player p;
                if ((p = players[index]) != null) {
                    if (prefetchPlayer != null && prefetchPlayer.getState() == 300) {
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
                        p.setMediaTime(0L);
                    } catch (Throwable ex) {
                    }
                    try {
                        p.setLoopCount(loopCounts[index]);
                    } catch (Throwable ex) {
                    }
                    VolumeControl vc;
                    if ((vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl")) != null) {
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
                        if((count = loopCounts[index]) == -1)
                        { count=0; }
                        if (prefetchPlayer != null && prefetchPlayer.getState() == 300) {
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

    public final synchronized void load(int index, int resId, int loops, int priority) {
        if (!stopped) {
            if (sounds[index] != null || players[index] != null) {
                unload(index);
            }
            loopCounts[index] = loops;
            priorities[index] = priority;
            try {
                byte[] data = ResourceLoader.loadBytes(resId);
                byte format;
                if ((format = ResourceLoader.getByte(resId)) == 7) {
                    sounds[index] = new Sound(data, 1);
                    sounds[index].setSoundListener(this);
                } else {
                    players[index] = Manager.createPlayer(
                            new ByteArrayInputStream(data),
                            mimeTypeFor(ResourceLoader.getByte(resId)));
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
        if (currentIndex == index || pendingIndex == index) {
            stopAll();
        }
        if (players[index] != null) {
            players[index].close();
            if (prefetchPlayer != null && playingIndex == index) {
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
                if ((p = currentPlayer) != null && p.getState() == 400 && priorities[current] > priorities[index]) {
                    return;
                }
                Sound s;
                if ((s = currentSound) != null && s.getState() == 0 && priorities[current] > priorities[index]) {
                    return;
                }
            }
            pendingIndex = index;
        }
    }

    public final synchronized void stopAll() {
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == 400) {
                    currentPlayer.stop();
                }
            } catch (Throwable ex) {
            }
            currentPlayer = null;
        }
        if (currentSound != null) {
            try {
                if (currentSound.getState() == 0) {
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
        if ((event == 1 || event == 3) && prefetchPlayer != null) {
            replayPending = true;
        }
    }

    public final synchronized boolean isReady() {
        if (playingIndex >= 0 && players[playingIndex] != null) {
            if (players[playingIndex].getState() == 300) {
                return true;
            }
            playingIndex = -1;
        }
        boolean ready = false;
        if (prefetchPlayer == null) {
            ready = true;
        } else {
            try {
                prefetchPlayer.prefetch();
                ready = prefetchPlayer.getState() == 300;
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
        playingIndex = -1;
        try {
            prefetchPlayer = Manager.createPlayer(
                new ByteArrayInputStream(getPrefetchDataCopy()), mimeTypeFor(getPlayerType()));
            prefetchPlayer.realize();
            prefetchPlayer.prefetch();
        } catch (Throwable ex) {
        }
        new Thread(this).start();
        app.soundPlayer = this;
    }
}
