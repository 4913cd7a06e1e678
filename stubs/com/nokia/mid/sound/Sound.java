package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's speaker, which no registry serves. The emulator plays nothing:
 * a Sound keeps its data and gain and tracks whether it is playing or stopped.
 */
public class Sound
{

    public byte data[];
    public int type;
    public int gain = 255;
    public boolean playing;
    public int loops;

    public Sound(byte data[], int type)
    {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loops)
    {
        this.loops = loops;
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
