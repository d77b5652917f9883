package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl. The backlight is a device that
 * the emulator does not have, so setting it does nothing.
 */
public final class DeviceControl
{
    private DeviceControl()
    {
    }

    public static void setLights(int num, int level)
    {
    }
}
