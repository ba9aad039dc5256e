/*
 * The constructor registers answer as the device's GATT handler, so every connectGatt on the
 * address gets a fresh key service. The latest gatt and characteristic are kept in volatile fields
 * for the other threads. press and drop act on those fields, so they need a connection to have
 * been made first.
 */
package com.teldetec.xintuclick.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the five-key Bluetooth LE clicker, a device that can't be had here. It plays the
 * clicker's part on Robolectric's Bluetooth shadows: it shows itself to the LE scans that the phone's
 * adapter has running, answers each GATT connection to its address from another thread a moment after
 * connectGatt returns, as a radio does, with its key service, notifies one byte a key press on the open
 * link and can drop the link.
 */
public final class ClickerStub {
    public static final String NAME = "TELDETEC-CONTROL";
    public static final UUID KEY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID KEY_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final UUID service;
    private final int keyProperties;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic keys;

    /** The clicker itself: its name, its key service, keys that notify. */
    public ClickerStub(BluetoothAdapter adapter, String address) {
        this(adapter, address, NAME, KEY_SERVICE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** A device of another name, service or key characteristic properties. */
    public ClickerStub(BluetoothAdapter adapter, String address, String name, UUID service, int keyProperties) {
        this.adapter = adapter;
        this.service = service;
        this.keyProperties = keyProperties;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answer);
    }

    /** Shows the device to every LE scan that is running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Notifies one key byte on the open link. */
    public void press(int keyByte) {
        byte[] value = {(byte) keyByte};
        keys.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys, value);
    }

    /** The device ends the link. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void answer(BluetoothGatt newGatt) {
        BluetoothGattService keyService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic keyCharacteristic = new BluetoothGattCharacteristic(
                KEY_CHARACTERISTIC, keyProperties, BluetoothGattCharacteristic.PERMISSION_READ);
        keyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        keyService.addCharacteristic(keyCharacteristic);
        shadowOf(newGatt).addDiscoverableService(keyService);
        shadowOf(newGatt).allowCharacteristicNotification(keyCharacteristic);
        gatt = newGatt;
        keys = keyCharacteristic;
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(newGatt).notifyConnection(device.getAddress());
        }).start();
    }
}
