/*
 * Binds BleService and talks to it through a pair of Messengers. start clears the meter list and
 * binds; on connection it sends 100, then 5 and 1 to begin a fresh scan. The service's replies
 * arrive on the main thread in client, where each code 12 adds a name and address and runs the
 * change callback. stop sends 3 and 200 and then unbinds. Bond broadcasts registered in the
 * constructor go straight to the bond manager, whose results reach the host on the main thread.
 */
package com.soltetix.contour;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.entry.ServiceCallbacks;
import app.eventlist.AppLog;

/**
 * The app's Bluetooth manager: BleService's client, which lists the meters its scan finds, and the
 * owner of the BleBondManager, to which it hands the bond broadcasts. The app keeps no connection
 * to a meter and runs no sync beyond bonding.
 */
public class AndroidBLEManager {
    private final Context context;
    private final ServiceCallbacks host;
    private final BleBondManager bondManager = new BleBondManager();
    /**
     * Lets bond results reach the host on the main thread whichever thread the bond manager
     * reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each item is {name, address}. The list is handed out directly and changed only on the main
     * thread, by client and start.
     */
    private final List<String[]> meters = new ArrayList<String[]>();
    private Runnable metersChanged;
    private Messenger service;

    /** Replies of BleService: 12 is a meter found. */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AppLog.info("AndroidBLEManager", "service message " + msg.what + " " + msg.getData());
            // Only code 12 changes state; every other reply is logged and otherwise ignored.
            if (msg.what == 12) {
                meters.add(new String[]{msg.getData().getString("SVC_DATA_DEVNAME"),
                        msg.getData().getString("SVC_DATA_DEVADDRESS")});
                if (metersChanged != null)
                    metersChanged.run();
            }
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // From here send delivers messages; before this they are dropped.
            service = new Messenger(binder);
            send(100);
            startLeScanEx();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver bondEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bondManager.onReceive(context, intent);
        }
    };

    public AndroidBLEManager(Context context, ServiceCallbacks host) {
        // The application context is kept so the receiver and the binding are not tied to any one
        // activity.
        this.context = context.getApplicationContext();
        this.host = host;
        bondManager.initialize(this, "AndroidBLEManager");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        this.context.registerReceiver(bondEvents, filter, Context.RECEIVER_EXPORTED);
    }

    public BleBondManager getBondManager() {
        return bondManager;
    }

    /** The meters found since start, as name and address. */
    public List<String[]> getMeters() {
        return meters;
    }

    /** Binds BleService and scans for meters; onMetersChanged runs for each one found. */
    public void start(Runnable onMetersChanged) {
        metersChanged = onMetersChanged;
        // Cleared before binding, so after a restart the list holds only meters found from then
        // on.
        meters.clear();
        context.bindService(new Intent(context, BleService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Stops the scan and leaves the service. */
    public void stop() {
        // Both are sent while the messenger is still live; if the service never connected, send
        // skips them.
        send(3);
        send(200);
        if (service != null)
            context.unbindService(connection);
        service = null;
    }

    private void send(int what) {
        // Messages before connection or after stop are dropped, not queued.
        if (service == null)
            return;
        Message message = Message.obtain(null, what);
        // replyTo is how the service addresses its answers to client.
        message.replyTo = client;
        try {
            service.send(message);
        } catch (RemoteException e) {
            AppLog.error("AndroidBLEManager", "service not reached: " + e);
        }
    }

    boolean isDeviceConnected() {
        return false;
    }

    void EnableScan(boolean enable) {
        send(enable ? 1 : 3);
    }

    /** Starts the scan over with a new list of meters. */
    void startLeScanEx() {
        // 5 is sent before 1, the same start code EnableScan(true) sends.
        send(5);
        send(1);
    }

    /** There is no sync to stop. */
    void fromBond_stopSyncIfActive() {
    }

    /** There is no connection to close. */
    void disconnectLeDevice() {
    }

    /** Mode 1 create, 0 remove; result 0 done, -1 failed. */
    void fromBond_SendResultsToMainActivity(final int mode, final int result, final String address, String name) {
        // Posted so the host is always called on the main thread; the name argument is not passed
        // on.
        mainHandler.post(() -> host.notifyBleBondingResult(address, mode, result));
    }
}
