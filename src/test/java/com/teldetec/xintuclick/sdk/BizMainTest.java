/*
 * Checks BizMain's public calls and BizBase's connection handling against simulated Bluetooth,
 * reading results as the event strings a Recorder queues. Each test gets a fresh BizMain and
 * Recorder, and givePhoneBluetoothLe gives the phone LE and an enabled adapter before it runs.
 * Tests that go through startConn run with LicenceServerStub and end in connectFail.
 * connectBehindLicence builds a BizBase directly, with main as its listener, so that GATT setup,
 * key events, cancels and drops can be checked. gattsOf reads the GATT objects the shadowed device
 * handed out, so tests can count tries and inspect closes and descriptor writes. Timeouts are
 * chosen around the SDK's own delays.
 */
package com.teldetec.xintuclick.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.teldetec.xintuclick.stubs.ClickerStub;
import com.teldetec.xintuclick.stubs.LicenceServerStub;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's jobs on Robolectric, with the clicker and the licence server played by the stand-ins of stubs/.
 * The licence stand-in always refuses, so the connected jobs run behind the check: a BizBase whose listener
 * is an initialized BizMain, before any licence answer has come.
 */
@RunWith(RobolectricTestRunner.class)
public class BizMainTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String OTHER_MAC = "66:77:88:99:AA:BB";

    private Application app;
    private BluetoothAdapter adapter;
    private final Recorder events = new Recorder();
    /**
     * A new BizMain per test, not getInstance, and JUnit builds a new test object for each test,
     * so no state carries from one test to the next.
     */
    private final BizMain main = new BizMain();

    @Before
    public void givePhoneBluetoothLe() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * initialize must succeed before the BizBase is built; connect returning true only starts the
     * attempt, and its outcome arrives later as a Recorder event.
     */
    private BizBase connectBehindLicence(String address) {
        assertEquals(ErrCode.ERRCODE_OK, main.initialize(app, events));
        BizBase base = new BizBase(app, adapter, main);
        assertTrue(base.connect(address));
        return base;
    }

    private List<BluetoothGatt> gattsOf(String address) {
        // Lists every BluetoothGatt that connectGatt produced for this address, in order, so its
        // size counts connection tries.
        return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
    }

    @Test
    public void initializeReturnsOkOnPhoneWithBluetoothLe() {
        assertEquals(ErrCode.ERRCODE_OK, main.initialize(app, events));
    }

    @Test
    public void initializeRefusesNullArgumentsAndPhoneWithoutBluetoothLe() {
        assertEquals(ErrCode.ERRCODE_ILLEGAL_ARGUMENT, new BizMain().initialize(null, events));
        assertEquals(ErrCode.ERRCODE_ILLEGAL_ARGUMENT, new BizMain().initialize(app, null));
        // LE is switched off only after the two null cases, so those calls fail on their arguments
        // alone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(ErrCode.ERRCODE_BLE_NOTSUPPORT, new BizMain().initialize(app, events));
    }

    @Test
    public void isBluetoothEnabledFollowsAdapter() {
        main.initialize(app, events);
        assertTrue(main.isBluetoothEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(main.isBluetoothEnabled());
    }

    @Test
    public void startScanFindsClickerAndStops() throws Exception {
        main.initialize(app, events);
        ClickerStub clicker = new ClickerStub(adapter, MAC);
        main.startScan();
        clicker.advertise();
        events.expect("scanSucc " + MAC, 1000);
        // An empty list of LE scan callbacks shows the SDK stopped scanning after the first match.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanIgnoresOtherDevicesAndFailsAfterTenSeconds() throws Exception {
        main.initialize(app, events);
        // This device has the clicker's service and notify keys and differs only in name and
        // address, so being ignored shows the scan filters on one of those.
        ClickerStub other = new ClickerStub(adapter, OTHER_MAC, "OTHER-DEVICE", ClickerStub.KEY_SERVICE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        main.startScan();
        other.advertise();
        // Silence for 8 s and then failure within 4 s more brackets the ten-second timeout: 8000 <
        // 10000 < 12000. The scan is still registered at 8 s.
        events.expectNothing(8000);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        events.expect("scanFail", 4000);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectingToClickerEnablesKeyNotificationsAndGivesOnConnected() throws Exception {
        new ClickerStub(adapter, MAC);
        connectBehindLicence(MAC);
        events.expect("connected", 4000);
        // The last descriptor write after connecting is the notification-enable value, which shows
        // the SDK turned on key notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gattsOf(MAC).get(0)).getLatestWrittenBytes());
    }

    @Test
    public void indicateOnlyKeysConnectAndDeviceWithoutKeyServiceFailsAfterThreeTries() throws Exception {
        new ClickerStub(adapter, MAC, ClickerStub.NAME, ClickerStub.KEY_SERVICE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE);
        connectBehindLicence(MAC);
        events.expect("connected", 4000);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                shadowOf(gattsOf(MAC).get(0)).getLatestWrittenBytes());

        // A device whose only service has another UUID, so the key service is never found.
        new ClickerStub(adapter, OTHER_MAC, ClickerStub.NAME, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // A second BizBase reuses main, which is already initialized, as its listener.
        assertTrue(new BizBase(app, adapter, main).connect(OTHER_MAC));
        // Eight seconds leaves room for three tries; each try's gatt must be closed, which shows a
        // failed try closes its gatt before the next one starts.
        events.expect("connectFail", 8000);
        assertEquals(3, gattsOf(OTHER_MAC).size());
        for (BluetoothGatt tried : gattsOf(OTHER_MAC)) {
            assertTrue(shadowOf(tried).isClosed());
        }
    }

    @Test
    public void startConnWithLicenceRefusedEndsInConnectFailAndSilence() throws Exception {
        try (LicenceServerStub licence = new LicenceServerStub()) {
            main.initialize(app, events);
            ClickerStub clicker = new ClickerStub(adapter, MAC);
            // startConn returns true even though the licence will be refused; the refusal only
            // shows up later as connectFail.
            assertTrue(main.startConn(MAC));
            events.expect("connectFail", 4000);
            // After the refusal a key press reaches no callback within 300 ms, and a second
            // startConn returns false.
            clicker.press(96);
            events.expectNothing(300);
            assertFalse(main.startConn(MAC));
        }
    }

    @Test
    public void emptyAddressIsNotConnected() throws Exception {
        try (LicenceServerStub licence = new LicenceServerStub()) {
            main.initialize(app, events);
            // An empty address is refused synchronously at both levels, by startConn and by
            // BizBase.connect.
            assertFalse(main.startConn(""));
            assertFalse(new BizBase(app, adapter, main).connect(""));
        }
    }

    @Test
    public void cancellingAnAttemptGivesOnConnectFail() throws Exception {
        BizBase base = connectBehindLicence(MAC);
        // No ClickerStub is made here, so nothing is set up to answer the attempt; the pause lets
        // the attempt start before cancelConnect ends it with connectFail.
        Thread.sleep(300);
        base.cancelConnect();
        events.expect("connectFail", 500);
    }

    @Test
    public void disconnectingAndClickerDroppingLinkGiveOnDisconnected() throws Exception {
        ClickerStub clicker = new ClickerStub(adapter, MAC);
        BizBase base = connectBehindLicence(MAC);
        events.expect("connected", 4000);
        base.disconnect();
        events.expect("disconnected", 500);

        // The same BizBase can connect again after a disconnect.
        assertTrue(base.connect(MAC));
        events.expect("connected", 4000);
        Thread.sleep(100); // the attempt ends just after onConnected; a drop counts once it has
        clicker.drop();
        events.expect("disconnected", 500);
    }

    @Test
    public void keyPressReachesAppAsKeyEvent() throws Exception {
        ClickerStub clicker = new ClickerStub(adapter, MAC);
        connectBehindLicence(MAC);
        events.expect("connected", 4000);
        clicker.press(112);
        // Byte 112 goes from a GATT notification through BizBase and main to the app as
        // KEY_UP_LONG_PRESSED.
        events.expect("key " + KeyEvent.KEY_UP_LONG_PRESSED, 500);
    }

    @Test
    public void keyBytesMapToTheirTenCodesAndOthersReachNothing() throws Exception {
        main.initialize(app, events);
        int[] bytes = {96, 97, 98, 99, 100, 112, 113, 114, 115, 116};
        int[] codes = {KeyEvent.KEY_UP_PRESSED, KeyEvent.KEY_DOWN_PRESSED, KeyEvent.KEY_LEFT_PRESSED,
                KeyEvent.KEY_RIGHT_PRESSED, KeyEvent.KEY_MIDDLE_PRESSED, KeyEvent.KEY_UP_LONG_PRESSED,
                KeyEvent.KEY_DOWN_LONG_PRESSED, KeyEvent.KEY_LEFT_LONG_PRESSED, KeyEvent.KEY_RIGHT_LONG_PRESSED,
                KeyEvent.KEY_MIDDLE_LONG_PRESSED};
        for (int i = 0; i < bytes.length; i++) {
            // Calls onNotifyKeyEvent directly, without Bluetooth. A timeout of 0 passes only if
            // the event is queued before the call returns, which shows delivery happens on this
            // thread.
            main.onNotifyKeyEvent(bytes[i]);
            events.expect("key " + codes[i], 0);
        }
        // These values are just outside the ranges 96–100 and 112–116, plus 0 and -1, and none of
        // them may give an event.
        for (int other : new int[] {0, 95, 101, 111, 117, -1}) {
            main.onNotifyKeyEvent(other);
        }
        events.expectNothing(0);
    }

    @Test
    public void unInitializeClosesTheLink() throws Exception {
        try (LicenceServerStub licence = new LicenceServerStub()) {
            main.initialize(app, events);
            new ClickerStub(adapter, MAC);
            assertTrue(main.startConn(MAC));
            events.expect("connectFail", 4000);
            // The refused attempt's gatt stays open after connectFail until unInitialize closes
            // it.
            BluetoothGatt gatt = gattsOf(MAC).get(0);
            assertFalse(shadowOf(gatt).isClosed());
            main.unInitialize();
            assertTrue(shadowOf(gatt).isClosed());
        }
    }
}
