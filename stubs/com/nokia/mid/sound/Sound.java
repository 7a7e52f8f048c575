/*
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound), which MicroEmulator does not provide.
 * Used only when running the game in MicroEmulator; never packed into the MIDlet jar.
 * It keeps the state a device Sound goes through and tells its listener, but makes no audio:
 * a sound stays SOUND_PLAYING until stop() or release().
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state;
    private SoundListener listener;

    // data: the sound in the given format (1 = FORMAT_TONE, 5 = FORMAT_WAV); it is not decoded here
    public Sound(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    // loop: number of plays, 0 = endless
    public void play(int loop) {
        if (state != SOUND_UNINITIALIZED) {
            changeState(SOUND_PLAYING);
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            changeState(SOUND_STOPPED);
        }
    }

    public void release() {
        if (state != SOUND_UNINITIALIZED) {
            changeState(SOUND_UNINITIALIZED);
        }
    }

    public int getState() {
        return state;
    }

    private void changeState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
