package com.zenvetra.nixsensor.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvetra.nixsensor.stubs.SensorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The manager and the service driven as ScanFragment drives them, against the sensor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String LE = "com.zenvetra.nixsensor.le.";

    private final List<Intent> received = new ArrayList<>();
    // The intents the last actions() call took
    private List<Intent> taken;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private SensorStandIn sensor;
    private BluetoothServiceManager manager;
    private BluetoothLeService service;
    private int connectedCalls;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensor = SensorStandIn.install(ADDRESS);
        SensorStandIn.registerLeService(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE", "ACTION_DATA_READ",
                "ACTION_DATA_WRITE", "ACTION_DATA_DESCRIPTER_WRITE"}) {
            filter.addAction(LE + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // As MainActivity binds at start, and ScanFragment connects from onConnected
        manager = BluetoothServiceManager.getInstance(app);
        manager.setListener(new BluetoothServiceManager.BluetoothServiceListener() {
            @Override
            public void onConnected(BluetoothLeService leService) {
                connectedCalls++;
                service = leService;
                service.connect(ADDRESS);
            }

            @Override
            public void onDisconnected() {
                service = null;
            }
        });
        manager.bindAndConnect();
        idle();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        taken = new ArrayList<>(received);
        received.clear();
        for (Intent intent : taken) {
            actions.add(intent.getAction().substring(LE.length()));
        }
        return actions;
    }

    private BluetoothGattCharacteristic custom(String uuid) {
        return service.getCharacteristic2(UUID.fromString(GattUuids.CUSTOM_SERVICE_UUID), UUID.fromString(uuid));
    }

    private void write(String uuid, int value) {
        BluetoothGattCharacteristic c = custom(uuid);
        c.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        service.writeCharacteristic(c);
        idle();
    }

    @Test
    public void bindAndConnectEndsWithServicesDiscoveredAndTheAddress() {
        assertEquals(List.of("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions());
        assertEquals(ADDRESS, manager.getDeviceAddress());
        assertEquals(ADDRESS, service.getConnectedDevice().getAddress());
        assertEquals(3, service.getSupportedGattServices().size());
        // Another context (activities pass their own) reaches the same manager and service
        assertEquals(service, BluetoothServiceManager.getInstance(new ContextWrapper(app)).getService());
    }

    @Test
    public void readOfCalibrationArrivesWithItsBytesAndUuid() {
        double[] x = new double[10];
        x[3] = 0.01;
        sensor.setCalibration(x, new double[10], new double[10]);
        actions();

        service.readCharacteristic(custom(GattUuids.CUSTOM_CHARACTERISTIC_0B_UUID));
        idle();

        assertEquals(List.of("ACTION_DATA_READ"), actions());
        Intent read = taken.get(0);
        assertEquals(GattUuids.CUSTOM_CHARACTERISTIC_0B_UUID, read.getStringExtra(LE + "EXTRA_UUID"));
        ByteBuffer bb = ByteBuffer.wrap(read.getByteArrayExtra(LE + "EXTRA_DATA_BYTE_ARRAY"))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(80, bb.remaining());
        assertEquals(0.01, bb.getDouble(3 * 8), 0);
        assertTrue(read.getStringExtra(LE + "EXTRA_DATA_HEX").startsWith("00 00 "));
    }

    @Test
    public void scanWritesAreAcknowledgedAndTheReadingIsNotified() {
        sensor.setReading(4000, 3000, 2000);
        BluetoothGattCharacteristic data = custom(GattUuids.CUSTOM_CHARACTERISTIC_02_UUID);
        actions();
        // Enabling notifications is local: the descriptor is written separately
        service.setCharacteristicNotification(data, true);
        idle();
        assertEquals(List.of(), actions());
        BluetoothGattDescriptor cccd = data.getDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID));
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        service.writeDescriptor(cccd);
        idle();
        assertEquals(List.of("ACTION_DATA_DESCRIPTER_WRITE"), actions());

        write(GattUuids.CUSTOM_CHARACTERISTIC_01_UUID, 0xFF);
        assertEquals(List.of("ACTION_DATA_WRITE"), actions());
        assertEquals(GattUuids.CUSTOM_CHARACTERISTIC_01_UUID, taken.get(0).getStringExtra(LE + "EXTRA_UUID"));
        assertEquals("FF", taken.get(0).getStringExtra(LE + "EXTRA_DATA_HEX"));

        // The lamp-off write is acknowledged before the reading arrives
        write(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID, 0x00);
        assertEquals(List.of("ACTION_DATA_WRITE", "ACTION_DATA_AVAILABLE"), actions());
        assertEquals("00", taken.get(0).getStringExtra(LE + "EXTRA_DATA_HEX"));
        Intent notified = taken.get(1);
        assertEquals(GattUuids.CUSTOM_CHARACTERISTIC_02_UUID, notified.getStringExtra(LE + "EXTRA_UUID"));
        assertArrayEquals(new byte[] {0x00, 0x00, (byte) 0xA0, 0x0F, (byte) 0xD0, 0x07, (byte) 0xB8, 0x0B},
                notified.getByteArrayExtra(LE + "EXTRA_DATA_BYTE_ARRAY"));
        assertEquals("00 00 A0 0F D0 07 B8 0B", notified.getStringExtra(LE + "EXTRA_DATA_HEX"));
    }

    @Test
    public void disconnectIsBroadcastAndClearsTheAddressButTheSilentTeardownIsNot() {
        actions();
        service.disconnect();
        idle();
        assertEquals(List.of("ACTION_GATT_DISCONNECTED"), actions());
        assertNull(manager.getDeviceAddress());
        assertNull(service.getSupportedGattServices());

        // Already bound: the listener is handed the service again, and connects again
        manager.bindAndConnect();
        idle();
        assertEquals(2, connectedCalls);
        assertEquals(List.of("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions());
        assertEquals(ADDRESS, manager.getDeviceAddress());

        service.disconnect2();
        idle();
        assertEquals(List.of(), actions());
        assertNull(manager.getDeviceAddress());
        assertNull(service.getConnectedDevice());
    }
}
