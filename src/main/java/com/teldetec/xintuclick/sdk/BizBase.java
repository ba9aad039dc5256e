/*
 * Manages one BLE link to a remote device. connect starts a background thread that makes up to
 * three connectGatt attempts, each followed by a 2-second wait, while gattCallback runs discovery
 * and enables notification or indication on the chosen characteristic. The two sides meet through
 * shared fields: the callback sets notifyEnabled once a suitable characteristic is found, and the
 * connect thread polls it after each wait to decide success. connThread marks a run in progress,
 * connecting lets cancelConnect end the retry loop, and connected makes sure onConnected and
 * onDisconnected each reach the listener once per link. Incoming notifications are cut down to
 * their first byte and passed to the listener.
 */
package com.teldetec.xintuclick.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public final class BizBase {
	Context context = null;
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set by onServicesDiscovered to the characteristic that was subscribed, and reset to null at
	 * the start of each discovery.
	 */
	BluetoothGattCharacteristic notifyCharacteristic = null;
	BizEventListener listener = null;
	/**
	 * The current client handle, replaced on every attempt and nulled by closeGatt and disconnect;
	 * the callback methods act on this field rather than on their own gatt parameter.
	 */
	BluetoothGatt gatt = null;
    /**
     * True between reporting onConnected and reporting onDisconnected, so each of the two is sent
     * only once per link.
     */
    boolean connected = false;
    /**
     * Written by the GATT callback once a characteristic is chosen and read by the connect thread;
     * cleared when a connect run begins.
     */
    boolean notifyEnabled = false;
    /**
     * Non-null while a connect run is active; a second connect call sees it and returns true
     * without starting another run.
     */
    Thread connThread = null;
    /**
     * Cleared by cancelConnect so the retry loop stops before its next attempt.
     */
    boolean connecting = false;
	
	public BizBase(Context context, BluetoothAdapter adapter, BizEventListener listener)
	{
		this.context = context;
		bluetoothAdapter = adapter;
		this.listener = listener;
	}
	
	/**
	 * Releases the client handle without first sending a disconnect request; a second call does
	 * nothing because the field has been nulled.
	 */
	public final void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }
	
	/**
	 * Returns false only for a null or empty address. Otherwise it returns true at once, either
	 * because a run is already going or after starting one, and the outcome comes later through
	 * listener.onConnected or onConnectFail.
	 */
	public final boolean connect(final String address) {
        if (address == null || address.equalsIgnoreCase("")) {
            return false;
        }
        
        if (connThread != null)
        	return true;

         connThread = new Thread(new Runnable(){
        	 @Override
        	 public void run() {
	        	 
	         	int times = 0;
	         	// Cleared so that a subscription from an earlier link cannot count as success for
	         	// this run.
	         	notifyEnabled = false;
	         	connecting = true;
	         				
	 			// At most three passes. For example, if discovery finishes during the third
	 			// 2-second wait, times has gone 0, 1, 2 and the third check succeeds; otherwise
	 			// times reaches 3 and the loop ends.
	 			while (times < 3 && connecting)
	 			{
	 		        // Each retry tears down the previous handle before opening a new one, so only
	 		        // one client is live at a time.
	 		        if (gatt != null)
	 		        {
	 		        	gatt.disconnect();
	 		        	gatt.close();
	 		        }
	 		        
	 		        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
	 		        if (device == null) {
	 		            Log.w("XTCLICK", "Device not found.  Unable to connect.");
	 		            return;
	 		        }
	 	        	
	 		        // autoConnect is false, so this is a direct connection request; its progress
	 		        // arrives later on gattCallback.
	 		        gatt = device.connectGatt(context, false, gattCallback);
	 		        Log.i("XTCLICK", "Trying to create a new connection.");
	 		        // This wait is all the time given for connecting, discovery and subscription
	 		        // before notifyEnabled is checked; an interrupt from cancelConnect ends it
	 		        // early and is caught here.
	 		        try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}

		        	if (notifyEnabled)
		        	{
		        		// The connected check keeps onConnected from firing twice when the
		        		// listener has already been told about this link.
		        		if (listener != null && !connected)
		        		{
			        		connected = true;
			        		listener.onConnected();
		        		}
			        	break;
		        	}
		        	times++;
	 			}
	
	 			// Reached after three failed passes or after a cancel; in both cases the handle is
	 			// closed and the listener is told the connection failed.
	 			if (!notifyEnabled)
	 			{
	 				closeGatt();
	 				listener.onConnectFail();
	 			}
	 			
	 			// Cleared last, so a new connect call starts a fresh run only after this one has
	 			// reported its result.
	 			connThread = null;
        	 }
         });
         
         connThread.start();

        return true;
    }
    
    /**
     * Stops the retry loop and blocks until the connect thread ends. The interrupt cuts short its
     * current 2-second sleep, after which the loop sees connecting as false; if no pass
     * subscribed, the thread reports onConnectFail before it exits.
     */
    public final void cancelConnect()
   {
   	connecting = false;
   	Thread attempt = connThread;
   	if (attempt != null)
   	{
   		attempt.interrupt();
   		try {
				attempt.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
   	}
   	connThread = null;
   }

    
    /**
     * Drops the link at once and reports onDisconnected itself if the link had been reported as
     * connected; the later STATE_DISCONNECTED callback then finds connected false and stays
     * silent.
     */
    public final void disconnect() {
        if (gatt != null) {
        	gatt.disconnect();
        	gatt.close();
        	gatt = null;
        }
        
        if (listener != null && connected)
        {
      	  connected = false;
      	  listener.onDisconnected();
        }
    }
    
    /**
     * Receives link events for every handle that connect opens, and uses the outer gatt field and
     * the shared flags to pass results to the connect thread and the listener.
     */
    final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                        int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i("XTCLICK", "Connected to GATT server.");
                        Log.i("XTCLICK", "Attempting to start service discovery.");
                        // Discovery starts 200 ms after the connected event, inside the 2-second
                        // window the connect thread is waiting through.
                        try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                        BizBase.this.gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    	// A drop is reported only outside a connect run and only once; during a
                    	// run the retry loop deals with lost links.
                    	if (connThread == null && connected)
                    	{
                    		connected = false;
                    		listener.onDisconnected();
                    	}
                    }
                }

                // Picks the service with the fixed UUID, then within it a characteristic with the
                // fixed UUID, preferring one with the notify property and falling back to one with
                // indicate. On success it sets notifyEnabled, which the connect thread reads as a
                // completed connection.
                @Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Loops through available GATT Services.
                        notifyCharacteristic = null;
                        boolean found = false;

                        List<BluetoothGattService> list = BizBase.this.gatt.getServices();
                        List<BluetoothGattCharacteristic> characterList;
                        BluetoothGattService keyService = null;
                        for (BluetoothGattService gattService : list) {
                        	String uuid = gattService.getUuid().toString();
                        	if (uuid.equalsIgnoreCase("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                        		keyService = gattService;
                        		break;
                        	}
                        }

                        if (keyService != null) {
                        	characterList = keyService.getCharacteristics();
                        	for (BluetoothGattCharacteristic gattCharacteristic : characterList) {
                        		String uuid = gattCharacteristic.getUuid().toString();

                        		if (uuid.equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                        			int prop = gattCharacteristic.getProperties();
                        			if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        				notifyCharacteristic = gattCharacteristic;
                        				found = true;
                        				break;
                        			}
                        		}
                        	}

                            // Second pass, run only when no matching characteristic has the notify
                            // property.
                            if (!found) {
                            	for (BluetoothGattCharacteristic gattCharacteristic : characterList) {
                            		String uuid = gattCharacteristic.getUuid().toString();

                            		if (uuid.equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                            			int prop = gattCharacteristic.getProperties();
                            			if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            				notifyCharacteristic = gattCharacteristic;
                            				found = true;
                            				break;
                            			}
                            		}
                            	}
                            }
                        }

                        if (found) {
                            BluetoothGattCharacteristic characteristic = notifyCharacteristic;
                            // Turns on local delivery of changes; the remote side is enabled
                            // separately by the descriptor write below.
                            boolean success = BizBase.this.gatt.setCharacteristicNotification(characteristic, true);

                            if (success) {
                                List<BluetoothGattDescriptor> gattDescriptors = characteristic.getDescriptors();
                                Iterator<BluetoothGattDescriptor> it = gattDescriptors.iterator();
                                BluetoothGattDescriptor descriptor;
                                // Only the characteristic's first descriptor is given the enable
                                // value, and notify takes precedence when both properties are set.
                                if (it.hasNext()) {
                                    descriptor = it.next();
                                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    }

                                    BizBase.this.gatt.writeDescriptor(descriptor);
                                }
                            }
                            // Success is marked as soon as a matching characteristic was found;
                            // the descriptor write completes asynchronously and its result is not
                            // waited for.
                            notifyEnabled = true;
                            Log.i("XTCLICK", "conn success");
                        } else {
                        	Log.i("XTCLICK", "conn fail");
                        }
                    } else {
                        Log.w("XTCLICK", "onServicesDiscovered received: " + status);
                    }
                }

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic, int status) {
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic) {
					
					// Only the first byte is forwarded, so a value starting 0x60 reaches the
					// listener as 96; null or empty values are dropped, and bytes above 127 arrive
					// as negative ints because byte is signed.
					byte[] data = characteristic.getValue();
					if (data != null && data.length > 0)
					{
						listener.onNotifyKeyEvent(data[0]);
					}
				}
            };

}
