package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API's tone player, which no registry serves. It makes no sound: it
 * keeps the tone data it was given and whether it is playing.
 */
public class Sound {

    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    /** With no speaker behind it, the gain has nothing to set. */
    public void setGain(int gain) {
    }

    /** loop 0 repeats until stopped, n above 0 plays n times. */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
