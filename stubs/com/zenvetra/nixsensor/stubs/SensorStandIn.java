/*
 * Plays the sensor's side of Bluetooth LE on Robolectric's shadows. install() enables the shadow
 * adapter and wraps the app's GATT callback in DeviceSide while exposing three services.
 * advertise() reports a name-only scan record to the running scans. After an acknowledged write of
 * 01 = FF followed by 05 = 00, with 02 subscribed, the notification on 02 carries a zero followed
 * by x, z and y, in that order.
 */
package com.zenvetra.nixsensor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvetra.nixsensor.bluetooth.BluetoothLeService;
import com.zenvetra.nixsensor.bluetooth.GattUuids;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the colour sensor, a Bluetooth LE device that is not part of this project. It runs
 * under Robolectric only (test and run class path, never the app): it advertises on the default
 * adapter under a name the device list accepts and plays the device's side of GATT on the shadow
 * BluetoothGatt that the app's BluetoothLeService opens. Its values come from the setters: the
 * calibration (0B/0C/0D, ten little-endian doubles per axis), the raw reading (sent in the 02
 * notification only after the acknowledged lamp-off write 05 = 00, once 02 is subscribed), the
 * battery level and the charging state (04).
 *
 * <pre>
 * SensorStandIn sensor = SensorStandIn.install("00:11:22:33:44:55");  // adapter on, device ready
 * SensorStandIn.registerLeService(application);  // bindService then gets the service's binder
 * sensor.setCalibration(x, y, z); sensor.setReading(4000, 3000, 2000); sensor.setBattery(85, false);
 * sensor.advertise();  // after the app's startLeScan
 * shadowOf(Looper.getMainLooper()).idle();
 * </pre>
 */
public class SensorStandIn {
    public static final String NAME = "Nix Pro Stand-in";
    public static final String HARDWARE_REVISION = "stand-in hw 1";
    public static final String FIRMWARE_REVISION = "stand-in fw 1";

    public final BluetoothDevice device;
    // Battery Level sits in whichever service GattUuids names for it
    private final BluetoothGattService batteryService = service(GattUuids.GENERIC_ACCESS_SERVICE_UUID);
    private final BluetoothGattService customService = service(GattUuids.CUSTOM_SERVICE_UUID);
    private final BluetoothGattService infoService = service(GattUuids.DEVICE_INFORMATION_SERVICE_UUID);
    private final BluetoothGattCharacteristic battery = add(batteryService, GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic trigger = add(customService, GattUuids.CUSTOM_CHARACTERISTIC_01_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic data = add(customService, GattUuids.CUSTOM_CHARACTERISTIC_02_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic feedback = add(customService, GattUuids.CUSTOM_CHARACTERISTIC_03_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic charging = add(customService, GattUuids.CUSTOM_CHARACTERISTIC_04_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic lamp = add(customService, GattUuids.CUSTOM_CHARACTERISTIC_05_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic[] calibration = {
            add(customService, GattUuids.CUSTOM_CHARACTERISTIC_0B_UUID, BluetoothGattCharacteristic.PROPERTY_READ),
            add(customService, GattUuids.CUSTOM_CHARACTERISTIC_0C_UUID, BluetoothGattCharacteristic.PROPERTY_READ),
            add(customService, GattUuids.CUSTOM_CHARACTERISTIC_0D_UUID, BluetoothGattCharacteristic.PROPERTY_READ)};
    private final BluetoothGattCharacteristic serial = add(customService, GattUuids.CUSTOM_CHARACTERISTIC_0E_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ);

    private int rawX, rawY, rawZ;
    private boolean triggered;
    private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();

    private SensorStandIn(BluetoothDevice device) {
        this.device = device;
        add(infoService, GattUuids.HARDWARE_REVISION_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(HARDWARE_REVISION);
        add(infoService, GattUuids.FIRMWARE_REVISION_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(FIRMWARE_REVISION);
        // The serial number is the address's six bytes
        byte[] serialBytes = new byte[6];
        String[] parts = device.getAddress().split(":");
        for (int i = 0; i < 6; i++) {
            serialBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        serial.setValue(serialBytes);
        lamp.setValue(new byte[] {0});
        setCalibration(new double[10], new double[10], new double[10]);
        setBattery(0, false);
    }

    /**
     * Turns the default adapter on and makes the device at this address answer connectGatt.
     */
    public static SensorStandIn install(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final SensorStandIn sensor = new SensorStandIn(adapter.getRemoteDevice(address));
        shadowOf(sensor.device).setName(NAME);
        shadowOf(sensor.device).setGattConnectionInterceptor(sensor::onNewGattConnection);
        return sensor;
    }

    /**
     * Makes bindService on BluetoothLeService hand over a service created here, and returns it.
     */
    public static BluetoothLeService registerLeService(Application application) {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        ShadowApplication app = shadowOf(application);
        app.setComponentNameAndServiceForBindService(new ComponentName(application, BluetoothLeService.class),
                service.onBind(new Intent(application, BluetoothLeService.class)));
        // As on a device, unbindService does not call onServiceDisconnected
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * Reports this device, with its name in the scan record, to every LE scan now running.
     */
    public void advertise() {
        advertise(NAME);
    }

    /**
     * As advertise(), under another name (e.g. another model's).
     */
    public void advertise(String deviceName) {
        byte[] name = deviceName.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
    }

    /**
     * Coefficients per axis, in the order x², xy, xz, x, y², yz, y, z², z, 1.
     */
    public void setCalibration(double[] x, double[] y, double[] z) {
        double[][] axes = {x, y, z};
        for (int axis = 0; axis < 3; axis++) {
            ByteBuffer bb = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
            for (double c : axes[axis]) {
                bb.putDouble(c);
            }
            calibration[axis].setValue(bb.array());
        }
    }

    /**
     * The raw reading the next scan sends.
     */
    public void setReading(int rawX, int rawY, int rawZ) {
        this.rawX = rawX;
        this.rawY = rawY;
        this.rawZ = rawZ;
    }

    public void setBattery(int level, boolean isCharging) {
        battery.setValue(new byte[] {(byte) level});
        charging.setValue(new byte[] {(byte) (isCharging ? 0xFF : 0x00)});
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new DeviceSide(app));
        shadowGatt.addDiscoverableService(batteryService);
        shadowGatt.addDiscoverableService(customService);
        shadowGatt.addDiscoverableService(infoService);
        subscribed.clear();
        triggered = false;
        // The link comes up after connectGatt has returned, as on a device
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /**
     * Passes every event on to the app's callback, and reacts to the app's writes as the device
     * does: 01 = FF arms a scan, and the acknowledged 05 = 00 that follows sends the reading on 02.
     */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        DeviceSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(d.getCharacteristic());
            } else {
                subscribed.remove(d.getCharacteristic());
            }
            app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
            if (c == trigger && c.getValue()[0] == (byte) 0xFF) {
                triggered = true;
            } else if (c == lamp && c.getValue()[0] == 0 && triggered && subscribed.contains(data)) {
                triggered = false;
                // Posted, so the app handles the write's acknowledgement first
                new Handler(Looper.getMainLooper()).post(() -> {
                    data.setValue(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0)
                            .putShort((short) rawX).putShort((short) rawZ).putShort((short) rawY).array());
                    app.onCharacteristicChanged(gatt, data);
                });
            }
        }
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /**
     * Adds a characteristic, with a client configuration descriptor when it notifies.
     */
    private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }
}
