/*
 * Runs at most one Bluetooth LE scan at a time and forwards each newly seen device to the service.
 * Devices are deduplicated by address in the reported set until resetScan clears it. setContext
 * must supply the service before any result arrives, because the callback calls it directly. The
 * adapter is fetched again on every call, and scanning records whether our callback is registered
 * with it.
 */
package app.eventlist;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.soltetix.contour.BleService;

import java.util.HashSet;

/**
 * The Bluetooth LE scan BleService drives: each device found is reported to the service's client
 * once per scan list, with its name, address and advertisement (hex).
 */
public class BleScanner {
    private Context context;
    private BleService service;
    /**
     * Addresses already sent in the current scan list; it is always read and changed while holding
     * its own monitor.
     */
    private final HashSet<String> reported = new HashSet<String>();
    private boolean scanning;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            synchronized (reported) {
                // add returns false for an address already in the set, so a device that keeps
                // advertising is sent only once per list.
                if (!reported.add(address))
                    return;
            }
            String name = result.getDevice().getName();
            // A result without a scan record yields an empty hex string; otherwise each byte
            // becomes two uppercase hex digits, e.g. bytes 0x02 0x01 give "0201".
            byte[] advert = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes();
            StringBuilder hex = new StringBuilder();
            for (byte b : advert)
                hex.append(String.format("%02X", b));
            // A device with no name is sent with an empty name rather than null.
            service.sendDeviceToApp(name == null ? "" : name, address, hex.toString());
        }
    };

    /** False without a context. */
    public boolean setContext(Context context, BleService service) {
        this.context = context;
        this.service = service;
        return context != null;
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when there is no adapter or Bluetooth is off, so start and stop then leave the
        // radio alone.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        // The flag keeps a second startScan from registering the same callback twice.
        if (scanner != null && !scanning) {
            scanner.startScan(callback);
            scanning = true;
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null && scanning)
            scanner.stopScan(callback);
        // Cleared even when no scanner is available, e.g. after Bluetooth was turned off, so the
        // next startScan can register again.
        scanning = false;
    }

    /** Starts a new scan list: devices are reported again; with restart the scan starts over too. */
    public void resetScan(boolean restart) {
        synchronized (reported) {
            reported.clear();
        }
        // Only a running scan is restarted; stopScan clears the flag first so startScan registers
        // the callback again.
        if (restart && scanning) {
            stopScan();
            startScan();
        }
    }

    /** Turns Bluetooth on. */
    public void startBle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled())
            adapter.enable();
    }
}
