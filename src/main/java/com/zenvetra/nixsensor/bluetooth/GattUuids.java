/*
 * Holds only constants: three groups under SIG-assigned services, the SIG client configuration
 * descriptor, and the sensor's custom service with its numbered characteristics. A caller that
 * needs a UUID object, for example for BluetoothLeService.getCharacteristic, converts the text
 * with UUID.fromString, which accepts these lowercase forms. The custom characteristics differ
 * from their service only in the low digits of the first group.
 */
package com.zenvetra.nixsensor.bluetooth;

/**
 * GATT services, characteristics and descriptors of the sensor, as lowercase strings so they
 * compare with UUID.toString() and serve as preference keys. The SIG ones are the assigned 16-bit
 * numbers on the base UUID; the custom service and its characteristics are this app's own choice,
 * not the sensor maker's values.
 */
public class GattUuids {
    // Battery Level is looked up in this service (see ScanFragment.discoverServices).
    public static final String GENERIC_ACCESS_SERVICE_UUID = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL_CHARACTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * The two revision characteristics below are looked up under this service. Their values are
     * text, so BluetoothLeService's EXTRA_DATA carries them readably.
     */
    public static final String DEVICE_INFORMATION_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_REVISION_CHARACTERISTIC_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_CHARACTERISTIC_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * Writing this descriptor on a characteristic makes the sensor send notifications.
     * BluetoothLeService.setCharacteristicNotification changes only the local side.
     */
    public static final String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The parent service of every CUSTOM_CHARACTERISTIC constant below.
     */
    public static final String CUSTOM_SERVICE_UUID = "5a3c0000-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Scan trigger, written FF
    public static final String CUSTOM_CHARACTERISTIC_01_UUID = "5a3c0001-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Sensor data, notified after a scan
    public static final String CUSTOM_CHARACTERISTIC_02_UUID = "5a3c0002-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Trigger feedback, written FF or 00
    public static final String CUSTOM_CHARACTERISTIC_03_UUID = "5a3c0003-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Charging state, FF while charging
    public static final String CUSTOM_CHARACTERISTIC_04_UUID = "5a3c0004-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Lamp and trigger state
    public static final String CUSTOM_CHARACTERISTIC_05_UUID = "5a3c0005-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Calibration coefficients for X, Y and Z: ten little-endian doubles each
    public static final String CUSTOM_CHARACTERISTIC_0B_UUID = "5a3c000b-7e21-4b6d-9c58-1f0e2d4a6b80";
    public static final String CUSTOM_CHARACTERISTIC_0C_UUID = "5a3c000c-7e21-4b6d-9c58-1f0e2d4a6b80";
    public static final String CUSTOM_CHARACTERISTIC_0D_UUID = "5a3c000d-7e21-4b6d-9c58-1f0e2d4a6b80";
    // Serial number
    public static final String CUSTOM_CHARACTERISTIC_0E_UUID = "5a3c000e-7e21-4b6d-9c58-1f0e2d4a6b80";
}
