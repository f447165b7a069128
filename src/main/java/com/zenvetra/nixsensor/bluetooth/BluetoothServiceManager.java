/*
 * Lazily creates one holder of the BluetoothLeService binding. bindAndConnect binds once;
 * onServiceConnected initializes the service and passes it to the current listener, and later
 * calls pass the cached service straight away. disconnect unbinds, which makes the service close
 * its GATT in onUnbind, then reports onDisconnected. setListener replaces any earlier listener, so
 * only the last caller is told.
 */
package com.zenvetra.nixsensor.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the one binding to BluetoothLeService for the whole process. It binds with the
 * application context, because activities pass their own contexts too, and hands the service to
 * a single listener.
 */
public class BluetoothServiceManager {

    public interface BluetoothServiceListener {
        void onConnected(BluetoothLeService service);

        void onDisconnected();
    }

    private static BluetoothServiceManager instance;

    private final Context context;
    private BluetoothLeService service;
    private BluetoothServiceListener listener;
    /**
     * True from a successful bindService until disconnect. It stops bindAndConnect from binding a
     * second time while onServiceConnected is still pending.
     */
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            // The result of initialize is not checked; a service without an adapter then makes
            // connect return false.
            service.initialize();
            if (listener != null) {
                listener.onConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service is lost unexpectedly. bound stays true, and the system
            // calls onServiceConnected again once the service is running.
            service = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    };

    private BluetoothServiceManager(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothServiceManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BluetoothServiceManager(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Binds the service, or, when it is already bound, hands it to the listener again at once:
     * that is how a connect started after the binding reaches the service.
     */
    public void bindAndConnect() {
        if (service != null) {
            if (listener != null) {
                listener.onConnected(service);
            }
        } else if (!bound) {
            // If bindService returns false, bound stays false, so a later call tries again.
            bound = context.bindService(new Intent(context, BluetoothLeService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds the service (which closes its GATT) and tells the listener.
     */
    public void disconnect() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // Cleared even when nothing was bound, and the listener is told either way.
        service = null;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    public void setListener(BluetoothServiceListener listener) {
        this.listener = listener;
    }

    /**
     * The bound service, or null until the binding completes.
     */
    public BluetoothLeService getService() {
        return service;
    }

    /**
     * Address of the device connected with its services discovered, or null.
     */
    public String getDeviceAddress() {
        return service == null ? null : service.getDeviceAddress();
    }
}
