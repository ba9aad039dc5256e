/*
 * Public entry point of the SDK. It scans for a controller by its advertised name, sends the
 * device details to a remote endpoint, and drives BizBase to connect, translating BizBase's events
 * for the app's TeldetecBLECallback. initialize must run before the other calls, because they use
 * the adapter and BizBase that it sets up. The enabled flag gates everything: initialize clears it
 * on bad arguments or missing BLE, the remote reply sets it, and while it is false scans,
 * connections and key events are ignored or turned into failures. A helper thread limits each scan
 * to about ten seconds.
 */
package com.teldetec.xintuclick.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BizMain implements BizEventListener{

	private BizBase bizBase = null;
	
    private BluetoothAdapter bluetoothAdapter;
	TeldetecBLECallback callback = null;
    boolean scanning = false;
	private Thread scanThread = null;

	/**
	 * Read by every public operation and by the event handlers; it starts true and is changed both
	 * by initialize and by the background reply in startConn.
	 */
	boolean enabled = true;
	
	
	/**
	 * Filled from TelephonyManager.getDeviceId in initialize, and replaced by a placeholder when
	 * null or empty before it is sent.
	 */
	String imei = null;
	String macAddress = null;

    
    private static BizMain instance = null;
    
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static BizMain getInstance()
    {
    	if (instance == null)
    		instance = new BizMain();
    	return instance;
    }

    
    public BizMain() {
    }
    
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        // Unnamed devices are skipped. The first device whose name matches the expected one,
        // ignoring case, stops the scan and, if enabled, has its address reported; stopScan ends
        // the timeout thread first, so a scan failure is not also reported for it.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();
                String addr = device.getAddress();

                if (name == null) {
                    return;
                }

                if (name != null
                        && name.equalsIgnoreCase("TELDETEC-CONTROL")) {
                	stopScan();
                	if (enabled)
                		callback.onScanSucc(addr);
                }
            }
    };

    /**
     * Returns ERRCODE_ILLEGAL_ARGUMENT for a null context or callback and ERRCODE_BLE_NOTSUPPORT
     * when the device lacks BLE or an adapter, clearing enabled in each case; ERRCODE_OK means
     * bizBase and the adapter are ready. enabled is never set back to true here, so after a failed
     * call only the remote reply can turn it on again.
     */
    public int initialize(Context context, TeldetecBLECallback callback)
    {     	   
        if (context == null)
        {
    		enabled = false;
        	return ErrCode.ERRCODE_ILLEGAL_ARGUMENT;
        }
        
        if (callback == null)
        {
      	  	enabled = false;
      	  	return ErrCode.ERRCODE_ILLEGAL_ARGUMENT;
        }
        
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        this.callback = callback;

		// Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	enabled = false;
            return ErrCode.ERRCODE_BLE_NOTSUPPORT;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
        	enabled = false;
        	return ErrCode.ERRCODE_BLE_NOTSUPPORT;
        }
        
        bizBase = new BizBase(context, bluetoothAdapter, this);
        return ErrCode.ERRCODE_OK;
    }

    public boolean isBluetoothEnabled()
    {
    	return bluetoothAdapter.isEnabled();
    }

    public void unInitialize()
    {
    	bizBase.closeGatt();
    }

    /**
     * Any earlier scan and its timer are stopped first, so only one timeout thread exists. The
     * timer counts down ten 1-second sleeps: with no match, counter goes from 10 to 0 in about ten
     * seconds, and then the scan is stopped and onScanFail fires.
     */
    public synchronized void startScan( )
    {
        if (enabled)
        {            
            if (scanning || scanThread != null)
            {
            	stopScan();
            }
            
            bluetoothAdapter.startLeScan(scanCallback);
            
            scanning = true;
            
            scanThread = new Thread(new Runnable() {

				private int counter = 10;

            	@Override
				public void run() {
					
					while (scanning)
					{
						 // A stopScan from another thread interrupts this sleep, and the loop then
						 // ends because scanning is false.
						 try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
						 counter--;
						 if (counter <= 0)
						 {
							 Log.e("XTCLICK", "scan timerout ");
							 // Here stopScan runs on this same thread; the interrupt it sends to
							 // itself makes its join throw at once instead of waiting on itself.
							 stopScan();
							 callback.onScanFail();
							 break;
						 }
					}
				}});
            
            scanThread.start();
        }
    }

    /**
     * Stops the adapter scan and ends the timer thread, waiting for it to finish; the whole call
     * does nothing while enabled is false.
     */
    public synchronized void stopScan( )
    {
        if (enabled)
        {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
            
            if (scanThread != null)
            {
            	scanThread.interrupt();
            	try {
					scanThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
             scanThread = null;
        }
    }
    
    /**
     * Starts a background request that sends the address and the device id and sets enabled from
     * the reply, then decides right away using enabled as it stands now, so the reply affects only
     * later calls and events such as onConnected and onNotifyKeyEvent. Returns false when disabled
     * or when the address is null or empty, and otherwise returns the result of BizBase.connect.
     */
    public synchronized boolean startConn(final String address)
    {
    	macAddress = address;
    	
    	new Thread(new Runnable() {
            @Override
            public void run() {
		    	HttpURLConnection conn = null;
				InputStream iS = null;
				InputStreamReader iR = null;
				BufferedReader iB = null;
	
				try {
					if (imei == null || imei.isEmpty())
						imei = "noimei";
					// The endpoint can be overridden with the system property; the query carries
					// the stored MAC and device id without URL encoding.
					URL url = new URL(System.getProperty("xintuclick.license.url", "http://license.vendor.example/click/check.php") + "?channel=daxun" + "&mac=" + macAddress + "&imei=" + imei);
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.connect();
	
					iS = conn.getInputStream();
					iR = new InputStreamReader(iS);
					iB = new BufferedReader(iR);
	
					// Only the first line of the body is compared: a reply of allow enables, and
					// anything else, including an empty body, disables. A network or HTTP error
					// skips the assignment and leaves enabled unchanged.
					String recvStr = iB.readLine();
					iS.close();
					iR.close();
					iB.close();
					iS = null;
					iR = null;
					iB = null;
	
					conn.disconnect();
					
					if ("allow".equals(recvStr))
						enabled = true;
					else
						enabled = false;

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (iS != null)
							iS.close();
						if (iR != null)
							iR.close();
						if (iB != null)
							iB.close();
						if (conn != null)
							conn.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
            }
    	}).start();
    	
    	if (enabled)
    	{
        	if (address == null || address.equalsIgnoreCase(""))
        	{
        		Log.e("XTCLICK", "address is null");
        		return false;
        	}
        	return bizBase.connect(address);
    	}
    	else
        	return false;
    }
    
    public synchronized void cancelConn()
    {
        if (enabled)
        	bizBase.cancelConnect();
    }

     public synchronized void stopConn()
    {
        if (enabled)
        	bizBase.disconnect();        
    }

	/**
	 * If the reply has disabled the SDK by the time the link is up, the app sees a connect failure
	 * instead, although the link itself stays open.
	 */
	@Override
	public void onConnected() {
		if (enabled)
			callback.onConnected();
		else
			callback.onConnectFail();
	}

	@Override
	public void onConnectFail() {
		callback.onConnectFail();
	}

	
	@Override
	public void onDisconnected() {
		callback.onDisconnected();
	}


	/**
	 * Maps the raw first byte to KeyEvent codes: 96 to 100 give the five short presses in the
	 * order up, down, left, right, middle, and 112 to 116 give the long presses in the same order.
	 * For example, 97 becomes KEY_DOWN_PRESSED (101). Any other value, and every event while
	 * disabled, is dropped.
	 */
	@Override
	public void onNotifyKeyEvent(int keyData) {
		if (enabled)
		{
			switch (keyData)
			{
			case 96:
				callback.onNotifyEvent(KeyEvent.KEY_UP_PRESSED);
				break;
			case 97:
				callback.onNotifyEvent(KeyEvent.KEY_DOWN_PRESSED);
				break;
			case 98:
				callback.onNotifyEvent(KeyEvent.KEY_LEFT_PRESSED);
				break;
			case 99:
				callback.onNotifyEvent(KeyEvent.KEY_RIGHT_PRESSED);
				break;
			case 100:
				callback.onNotifyEvent(KeyEvent.KEY_MIDDLE_PRESSED);
				break;
			case 112:
				callback.onNotifyEvent(KeyEvent.KEY_UP_LONG_PRESSED);
				break;
			case 113:
				callback.onNotifyEvent(KeyEvent.KEY_DOWN_LONG_PRESSED);
				break;
			case 114:
				callback.onNotifyEvent(KeyEvent.KEY_LEFT_LONG_PRESSED);
				break;
			case 115:
				callback.onNotifyEvent(KeyEvent.KEY_RIGHT_LONG_PRESSED);
				break;
			case 116:
				callback.onNotifyEvent(KeyEvent.KEY_MIDDLE_LONG_PRESSED);
				break;
			}
		}
	}

}
