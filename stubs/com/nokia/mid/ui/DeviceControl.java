package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which no registry serves. The emulator has no
 * backlight, so this only keeps the level last asked for each light.
 */
public class DeviceControl
{

    public static int lightLevels[] = new int[2];

    public static void setLights(int num, int level)
    {
        lightLevels[num] = level;
    }
}
