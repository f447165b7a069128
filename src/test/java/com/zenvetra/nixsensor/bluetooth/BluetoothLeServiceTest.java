/*
 * Checks that BluetoothLeService.close() after a connection sends no local broadcast and clears
 * the address held by the manager and the service's connected device. The device at ADDRESS comes
 * from SensorStandIn.install(). The manager's listener connects once the service is bound, and the
 * list of received actions is cleared before close(), so only close() is judged.
 */
package com.zenvetra.nixsensor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvetra.nixsensor.AppTest;
import com.zenvetra.nixsensor.stubs.SensorStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's silent teardown, which ScanFragment uses on its own errors, against the sensor
 * stand-in: unlike disconnect, it tells no screen.
 */
public class BluetoothLeServiceTest extends AppTest {
    /**
     * SensorStandIn parses this address as six hex pairs, so it must keep that form.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Set by the listener's onConnected; it stays null until binding completes.
     */
    private BluetoothLeService service;

    @Test
    public void closeDropsTheConnectionAndSendsNothing() {
        SensorStandIn.install(ADDRESS);
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Every action the service defines is registered, so any broadcast it sends is recorded.
        for (String action : new String[] {BluetoothLeService.ACTION_GATT_CONNECTED,
                BluetoothLeService.ACTION_GATT_DISCONNECTED, BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED,
                BluetoothLeService.ACTION_DATA_AVAILABLE, BluetoothLeService.ACTION_DATA_READ,
                BluetoothLeService.ACTION_DATA_WRITE, BluetoothLeService.ACTION_DATA_DESCRIPTER_WRITE}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        // As MainActivity binds at start, and ScanFragment connects from onConnected
        BluetoothServiceManager manager = BluetoothServiceManager.getInstance(app);
        manager.setListener(new BluetoothServiceManager.BluetoothServiceListener() {
            @Override
            public void onConnected(BluetoothLeService leService) {
                service = leService;
                service.connect(ADDRESS);
            }

            @Override
            public void onDisconnected() {
            }
        });
        manager.bindAndConnect();
        // Idling lets the bind callback and the posted connection event run before the address is
        // checked.
        idle();
        assertEquals(ADDRESS, manager.getDeviceAddress());
        // Clearing drops the connect-time broadcasts, so only what close() sends remains.
        received.clear();

        service.close();
        idle();
        // An ArrayList equals an empty List.of() exactly when it is empty.
        assertEquals(List.of(), received);
        assertNull(manager.getDeviceAddress());
        assertNull(service.getConnectedDevice());
    }
}
