/*
 * Callbacks the app implements to receive scan results, link state and key events from BizMain.
 */
package com.teldetec.xintuclick.sdk;

/**
 * TeldetecBLE SDK回调接口
 */
public interface TeldetecBLECallback {	
	
	/**
	 * 扫描成功，会返回蓝牙控制器mac地址
	 */
	public void onScanSucc(String deviceMac);
	
	/**
	 * 扫描失败，扫描超时导致
	 */
	public void onScanFail();
	
	/**
	 * 已经连接
	 */
	public void onConnected();
	
	/**
	 * 连接失败，连接三次都不成功
	 */
	public void onConnectFail();

	/**
	 * 主动连接断开或者被动断开时，都会收到这个消息
	 * 
	 */
	public void onDisconnected();
	
	
	/**
	 * keyData is one of the KeyEvent constants.
	 */
	public void onNotifyEvent(int keyData);

}
