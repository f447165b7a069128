/*
 * Immutable pair of a scanned device and its advertised name; both fields are final and set only
 * by the constructor.
 */
package com.zenvetra.nixsensor.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the LE scan, with the local name parsed from its advertising record (not
 * device.getName()).
 */
public class BluetoothDeviceInfo {
    public final BluetoothDevice device;
    public final String name;

    public BluetoothDeviceInfo(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }
}
