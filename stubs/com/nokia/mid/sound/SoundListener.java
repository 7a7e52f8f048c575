/*
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound), which MicroEmulator does not provide.
 * Used only when running the game in MicroEmulator; never packed into the MIDlet jar.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
