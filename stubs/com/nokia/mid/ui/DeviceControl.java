// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. A PC has no vibra:
// startVibra only records the last request.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lastFrequency;
    public static long lastDuration;

    public static void startVibra(int frequency, long duration) {
        lastFrequency = frequency;
        lastDuration = duration;
    }
}
