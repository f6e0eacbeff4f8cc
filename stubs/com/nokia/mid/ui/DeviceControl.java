/*
 * Stand-in for the Nokia UI API's DeviceControl, the phone's own vibration motor: no registry
 * serves that API, and these machines have no motor. It only prints the vibration it was asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Only prints, and checks no range, unlike Nokia's, which rejects a frequency outside 0 to
     * 100.
     */
    public static void startVibra(int frequency, long duration) {
        System.out.println("Vibration: frequency " + frequency + ", " + duration + " ms");
    }
}
