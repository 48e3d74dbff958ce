// Stand-in for the Nokia UI API's Sound, which no registry serves. It plays nothing: it keeps
// the tune's bytes and reports playing (0) from play until stop.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private int state = 1;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
