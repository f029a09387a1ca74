/*
 * Drives the Bluetooth meter flow against Robolectric's shadow adapter and a BleService whose
 * binder every bind for that service receives. One test talks to the service directly through
 * Messengers and checks the reply codes. The others go through MainActivity's meter page, feed
 * scan results into the scanner's registered callback and send bond-state broadcasts by hand, then
 * wait on the main looper for the rows, toasts and scan changes the app produces.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
// the protocol test first: later tests leave bond threads and service messages running
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BleTest {
    private static final String METER_A = "00:11:22:33:44:55";
    private static final String METER_B = "00:11:22:33:44:66";
    private BluetoothAdapter adapter;
    private IBinder binder;
    private ServiceController<BleService> bleService;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(METER_A)).setName("Contour Meter A");
        shadowOf(adapter.getRemoteDevice(METER_B)).setName("Contour Meter B");
        // Only create() is run; onBind is then called by hand and its binder registered, so
        // MainActivity's bindService reaches this same instance instead of a new one.
        bleService = Robolectric.buildService(BleService.class).create();
        binder = bleService.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), binder);
    }

    /** Runs the main looper until the condition holds, for at most the time given. */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polling ends on the condition or the deadline; the final assert then fails the test if
        // time ran out. With 5000 ms and 20 ms sleeps that is at most about 250 rounds.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper lets Handlers and broadcast receivers on the main thread run;
            // the sleep gives the service's own thread time to work.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The scanner's meter finds the devices, once the scan runs. */
    private void meterAdvertises(BluetoothDevice... devices) throws InterruptedException {
        // A scan callback appears only once the code under test has started a scan, so results are
        // never delivered before that.
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (BluetoothDevice device : devices) {
            // Each device is reported twice; the page tests still expect one row per device, so
            // repeated results for an address must not add rows.
            scan.onScanResult(1, new ScanResult(device, null, -60, 0));
            scan.onScanResult(1, new ScanResult(device, null, -60, 0));
        }
    }

    @Test
    public void aBoundClientGetsServiceOnScanOnItsMetersAndScanOff() throws Exception {
        List<Integer> replies = new ArrayList<>();
        List<String> devices = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
                // Reply 12 is the one that carries a device, with its name and address in the data
                // bundle under these keys.
                if (msg.what == 12)
                    devices.add(msg.getData().getString("SVC_DATA_DEVNAME") + "/" + msg.getData().getString("SVC_DATA_DEVADDRESS"));
            }
        });
        Messenger service = new Messenger(binder);
        Message early = Message.obtain(null, 1);
        early.replyTo = client;
        service.send(early);
        Message on = Message.obtain(null, 100);
        on.replyTo = client;
        service.send(on);
        // This message has no replyTo, yet its answer 2 reaches the client, so the service must
        // answer the messenger it got with message 100.
        service.send(Message.obtain(null, 1));
        await(() -> replies.contains(2), 5000);
        meterAdvertises(adapter.getRemoteDevice(METER_A));
        service.send(Message.obtain(null, 3));
        await(() -> replies.size() >= 4, 5000);
        // the scan sent before the service was switched on got no answer
        assertEquals(List.of(101, 2, 12, 4), replies);
        assertEquals(List.of("Contour Meter A/" + METER_A), devices);

        service.send(Message.obtain(null, 200));
        await(() -> replies.size() >= 5, 5000);
        assertEquals(201, (int) replies.get(4));

        // the scan and the service's thread end with the service
        service.send(Message.obtain(null, 1));
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
        // The service keeps its looper in a private field named handlerLooper; reflection reaches
        // it so the test can wait on that thread.
        Thread thread = ((Looper) ReflectionHelpers.getField(bleService.get(), "handlerLooper")).getThread();
        bleService.destroy();
        // join waits up to 5 s; isAlive then tells whether the looper thread really ended rather
        // than the wait timing out.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    private AlertDialog meterPage(MainActivity main) throws InterruptedException {
        main.openSlidingMenu();
        // Item 2 of the sliding menu opens the meter page, which becomes the latest alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        meterAdvertises(adapter.getRemoteDevice(METER_A), adapter.getRemoteDevice(METER_B));
        await(() -> page.getListView().getAdapter().getCount() == 2, 5000);
        return page;
    }

    private void bondEvent(String address, int state) {
        // The broadcast goes through the application as the system's bond broadcast would,
        // carrying the device and the new state, so any receiver the app registered for it sees
        // the change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void choosingAMeterPairsItAndAPairedMeterCanBeForgotten() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog page = meterPage(main);
        // Rows read as name, then address in brackets; B is row 1 because it was reported after A.
        assertEquals("Contour Meter B (" + METER_B + ")", page.getListView().getAdapter().getItem(1));
        // With this flag the shadow's createBond succeeds, so choosing the row can move B to
        // BOND_BONDED.
        shadowOf(adapter.getRemoteDevice(METER_B)).setCreatedBond(true);
        shadowOf(page).clickOnItem(1);
        await(() -> adapter.getRemoteDevice(METER_B).getBondState() == BluetoothDevice.BOND_BONDED, 5000);
        // the scan runs while the meter pairs, and stops once the pairing has ended
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The states are sent in the system's order, bonding then bonded; the toast and the end of
        // the scan are awaited after the second.
        bondEvent(METER_B, BluetoothDevice.BOND_BONDING);
        bondEvent(METER_B, BluetoothDevice.BOND_BONDED);
        await(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(main.getString(com.soltetix.contour.hk.R.string.comm_meterpaired, METER_B), ShadowToast.getTextOfLatestToast());
        await(() -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);

        page = meterPage(main);
        // Choosing the already paired row 1 again removes its bond, shown by the state dropping to
        // BOND_NONE.
        shadowOf(page).clickOnItem(1);
        await(() -> adapter.getRemoteDevice(METER_B).getBondState() == BluetoothDevice.BOND_NONE, 5000);
        // The broadcast reports the removal as the system would; the wait below then looks for the
        // forgotten toast with B's address.
        bondEvent(METER_B, BluetoothDevice.BOND_NONE);
        await(() -> main.getString(com.soltetix.contour.hk.R.string.comm_meterforgotten, METER_B).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aMeterThatNeverBondsIsReportedAsFailed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(meterPage(main)).clickOnItem(0);
        String failed = main.getString(com.soltetix.contour.hk.R.string.comm_meternotpaired, METER_A);
        // the meter refuses every attempt; five attempts and their pauses take about 17 s
        long end = System.currentTimeMillis() + 40000;
        // A BOND_NONE event is sent every 100 ms, so every attempt, whenever it starts, sees the
        // meter refuse; the 40 s limit leaves room over the attempts' total time.
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            bondEvent(METER_A, BluetoothDevice.BOND_NONE);
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingARunningPairingReportsItFailed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(meterPage(main)).clickOnItem(0);
        String failed = main.getString(com.soltetix.contour.hk.R.string.comm_meternotpaired, METER_A);
        // cancel until the attempt under way takes it (each attempt starts by clearing old events)
        long end = System.currentTimeMillis() + 10000;
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            // Each round reopens the meter page, which waits for both rows again, and presses its
            // negative button to cancel the pairing under way.
            meterPage(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMeterPageScansOnlyOnceTheBluetoothPermissionsAreGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter.getRemoteDevice(METER_A)).setShouldThrowSecurityExceptions(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openSlidingMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), List.of(asked));
        // Request code 4 with both results -1, PERMISSION_DENIED, must leave the scanner with no
        // callback.
        main.onRequestPermissionsResult(4, asked, new int[]{-1, -1});
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(app).grantPermissions(asked);
        // Results 0 are PERMISSION_GRANTED; this answer alone, without reopening the menu, starts
        // the scan and fills the page.
        main.onRequestPermissionsResult(4, asked, new int[]{0, 0});
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        meterAdvertises(adapter.getRemoteDevice(METER_A));
        await(() -> page.getListView().getAdapter().getCount() == 1, 5000);
        assertEquals("Contour Meter A (" + METER_A + ")", page.getListView().getAdapter().getItem(0));
    }
}
