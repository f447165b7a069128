/*
 * Keeps at most one BluetoothGatt at a time, and reports progress only through broadcasts. A
 * client binds, calls initialize to find the adapter, then calls connect. ACTION_GATT_CONNECTED is
 * followed by service discovery, which starts without a request, and then by
 * ACTION_GATT_SERVICES_DISCOVERED; only after that do reads, writes and descriptor writes make
 * sense. Three fields track the stages: bluetoothGatt from connect until close, connectedDevice
 * while the link is up, and discoveredAddress once services are found. close clears all three
 * before it releases the GATT.
 */
package com.zenvetra.nixsensor.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the one GATT connection to the sensor. Every GATT event is sent as a
 * local broadcast with the actions and extras below; ScanFragment and NavigationDrawerFragment
 * listen for them on LocalBroadcastManager.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    public static final String ACTION_GATT_CONNECTED = "com.zenvetra.nixsensor.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zenvetra.nixsensor.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zenvetra.nixsensor.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.zenvetra.nixsensor.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_READ = "com.zenvetra.nixsensor.le.ACTION_DATA_READ";
    public static final String ACTION_DATA_WRITE = "com.zenvetra.nixsensor.le.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_DESCRIPTER_WRITE = "com.zenvetra.nixsensor.le.ACTION_DATA_DESCRIPTER_WRITE";

    public static final String EXTRA_UUID = "com.zenvetra.nixsensor.le.EXTRA_UUID";
    public static final String EXTRA_DATA = "com.zenvetra.nixsensor.le.EXTRA_DATA";
    public static final String EXTRA_DATA_HEX = "com.zenvetra.nixsensor.le.EXTRA_DATA_HEX";
    public static final String EXTRA_DATA_BYTE_ARRAY = "com.zenvetra.nixsensor.le.EXTRA_DATA_BYTE_ARRAY";

    /**
     * Returned by onBind. getService hands back this very instance, so the binding serves only
     * clients in the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Address of the GATT held in bluetoothGatt. connect compares against it to decide whether to
     * reuse that GATT, and close clears it together with the GATT.
     */
    private String bluetoothDeviceAddress;
    // Set while the link is up
    private BluetoothDevice connectedDevice;
    // Set once the services of the connected device are discovered
    private String discoveredAddress;

    /**
     * Each handler only updates the state fields and broadcasts; clients never receive a direct
     * callback.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A GATT already closed by close() reports nothing, so a silent teardown stays silent.
            if (gatt != bluetoothGatt) {
                // Without this check, a late event from a closed GATT could set connectedDevice
                // again or broadcast a disconnect for the wrong device.
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Set before the broadcast so that a receiver calling getConnectedDevice or
                // getSupportedGattServices already sees the device.
                connectedDevice = gatt.getDevice();
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Runs on every connect; its result comes back through onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Also reached when a connection attempt fails (e.g. status 133), which drives
                // ScanFragment's retries.
                Log.i(TAG, "Disconnected, status " + status);
                // Clearing both fields makes the getters report nothing. bluetoothGatt stays open,
                // so a later connect to the same address can reuse it.
                connectedDevice = null;
                discoveredAddress = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so discoveredAddress stays null and receivers
            // keep waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Set before the broadcast: its receiver asks the manager for the address.
                discoveredAddress = gatt.getDevice().getAddress();
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads and failed writes are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_WRITE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is sent on as ACTION_DATA_AVAILABLE.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        // Sent whatever the status, and without the descriptor or its value, so a receiver learns
        // only that one write has finished.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each one advances ScanFragment's descriptor chain.
            broadcastUpdate(ACTION_DATA_DESCRIPTER_WRITE);
        }
    };

    /**
     * Action-only broadcast, used for connection and discovery events and for descriptor writes.
     */
    private void broadcastUpdate(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Sends the characteristic's uuid and value: as UTF-8 text, as uppercase hex with one space
     * between bytes (e.g. "0A FF"), and as the bytes themselves.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        // Three characters per byte: two hex digits and a space. The trailing space is trimmed
        // below, and an empty value gives "".
        StringBuilder hex = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // %02X on a byte prints its unsigned value, so (byte) -1 becomes "FF" and 10 becomes
            // "0A".
            hex.append(String.format("%02X ", b));
        }
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        // Bytes that are not valid UTF-8 turn into replacement characters, so binary values should
        // be read from the hex or byte-array extras.
        intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        intent.putExtra(EXTRA_DATA_HEX, hex.toString().trim());
        // A copy, so later changes to the characteristic's value array cannot reach receivers.
        intent.putExtra(EXTRA_DATA_BYTE_ARRAY, data.clone());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT silently when the last client unbinds. Service.onUnbind returns false,
        // so onRebind is not used.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Gets the Bluetooth adapter. Returns false when the device has none.
     */
    public boolean initialize() {
        // The manager is looked up once and kept; the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the device at the address. The GATT still open for the same address is reused;
     * one for another address is closed first. The result arrives as ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address) {
        // Fails until initialize has found an adapter.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        if (bluetoothGatt != null && address.equals(bluetoothDeviceAddress)) {
            // Same address with an open GATT: asks that GATT to reconnect and returns whether the
            // request started.
            return bluetoothGatt.connect();
        }
        // Closes a GATT for another address silently, so its disconnect is never broadcast as if
        // it belonged to the new device.
        close();
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt, and a failure arrives as STATE_DISCONNECTED.
        // True here means only that the attempt has started.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        bluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Drops the link; the GATT stays open for a later connect. ACTION_GATT_DISCONNECTED follows.
     */
    public void disconnect() {
        if (bluetoothGatt == null) {
            return;
        }
        // Keeps bluetoothGatt and bluetoothDeviceAddress. The callback therefore still accepts the
        // resulting STATE_DISCONNECTED, and connect with the same address reuses this GATT.
        bluetoothGatt.disconnect();
    }

    /**
     * Silent teardown: drops the link and closes the GATT without ACTION_GATT_DISCONNECTED. Does
     * nothing when there is no GATT.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        final BluetoothGatt gatt = bluetoothGatt;
        // Cleared before gatt.disconnect(), so the identity check in onConnectionStateChange
        // discards anything that GATT still reports.
        bluetoothGatt = null;
        bluetoothDeviceAddress = null;
        connectedDevice = null;
        discoveredAddress = null;
        gatt.disconnect();
        gatt.close();
    }

    /**
     * The connected device, or null.
     */
    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Address of the connected device once its services are discovered, or null.
     */
    String getDeviceAddress() {
        return discoveredAddress;
    }

    /**
     * The services of the connected device, or null when nothing is connected.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // After disconnect, bluetoothGatt can remain while connectedDevice is null, so both fields
        // are checked.
        if (bluetoothGatt == null || connectedDevice == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Null when the service is not among those discovered, or when the service lacks the
        // characteristic.
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * The value arrives as ACTION_DATA_READ.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False when the request could not be started; a successful read arrives later as a
        // broadcast.
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the characteristic's current value; the acknowledgement arrives as ACTION_DATA_WRITE.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends whatever value was set on the characteristic beforehand, so callers set the value
        // first.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * The acknowledgement arrives as ACTION_DATA_DESCRIPTER_WRITE.
     */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Enables or disables notifications locally only. The caller writes the client configuration
     * descriptor itself, one GATT operation at a time.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
}
