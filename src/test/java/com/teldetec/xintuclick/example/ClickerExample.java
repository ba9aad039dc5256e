/*
 * Runs the SDK end to end on Robolectric and prints every event it gives. It first gives the
 * simulated phone Bluetooth LE and an enabled adapter, then starts the licence server and
 * initializes the shared BizMain with a callback. It scans, lets the clicker advertise, and blocks
 * on a latch until the first of onScanFail, onConnected or onConnectFail arrives. The callback
 * calls startConn from inside onScanSucc, so a found device leads straight into a connection
 * attempt with no step from the test. It then presses three keys, stops the link and
 * uninitializes.
 */
package com.teldetec.xintuclick.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.teldetec.xintuclick.sdk.BizMain;
import com.teldetec.xintuclick.sdk.TeldetecBLECallback;
import com.teldetec.xintuclick.stubs.ClickerStub;
import com.teldetec.xintuclick.stubs.LicenceServerStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: a phone app's part, on Robolectric, with the clicker and the licence server played by
 * the stand-ins of stubs/. It prints each event that the SDK gives. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickerExample {
    private static final String CLICKER_MAC = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before initialize; BizMainTest shows initialize returns
        // ERRCODE_BLE_NOTSUPPORT without the LE feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // isBluetoothEnabled follows this shadow state, as BizMainTest shows.
        shadowOf(adapter).setEnabled(true);

        // The server has to be up before startConn so the licence check finds its URL; leaving the
        // block clears the property and stops the server, also on the early return.
        try (LicenceServerStub licence = new LicenceServerStub()) {
            BizMain sdk = BizMain.getInstance();
            // A count of one means the first outcome releases await; countDown on a latch already
            // at zero does nothing, so later outcomes are harmless.
            CountDownLatch connectResult = new CountDownLatch(1);
            TeldetecBLECallback callback = new TeldetecBLECallback() {
                @Override public void onScanSucc(String deviceMac) {
                    System.out.println("onScanSucc " + deviceMac);
                    // startConn runs on whatever thread delivers onScanSucc, not on the test
                    // thread.
                    System.out.println("startConn returned " + sdk.startConn(deviceMac));
                }
                @Override public void onScanFail() {
                    System.out.println("onScanFail");
                    connectResult.countDown();
                }
                @Override public void onConnected() {
                    System.out.println("onConnected");
                    connectResult.countDown();
                }
                @Override public void onConnectFail() {
                    System.out.println("onConnectFail");
                    connectResult.countDown();
                }
                @Override public void onDisconnected() { System.out.println("onDisconnected"); }
                @Override public void onNotifyEvent(int keyData) { System.out.println("onNotifyEvent " + keyData); }
            };

            System.out.println("initialize returned " + sdk.initialize(app, callback));
            System.out.println("isBluetoothEnabled " + sdk.isBluetoothEnabled());
            // The clicker must exist before any connection, because its constructor installs the
            // handler that answers connectGatt.
            ClickerStub clicker = new ClickerStub(adapter, CLICKER_MAC);
            sdk.startScan();
            // advertise only reaches scans already running, so it must follow startScan.
            clicker.advertise();
            // Fifteen seconds covers the ten-second scan timeout seen in BizMainTest, so a failed
            // scan still ends the wait with onScanFail.
            if (!connectResult.await(15, TimeUnit.SECONDS)) {
                System.out.println("no connect result");
                return;
            }
            // By BizMainTest's table these are KEY_UP_PRESSED, KEY_MIDDLE_PRESSED and
            // KEY_UP_LONG_PRESSED; with the licence refused, no key events are expected to follow.
            for (int key : new int[] {96, 100, 112}) {
                System.out.println("clicker presses key byte " + key);
                clicker.press(key);
            }
            // stopConn comes before unInitialize so the link is shut while the SDK is still set
            // up.
            sdk.stopConn();
            sdk.unInitialize();
            System.out.println("done");
        }
    }
}
