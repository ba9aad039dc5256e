/*
 * Key codes delivered through onNotifyEvent: the 100 series marks short presses and the 200 series
 * long presses, and the last digit gives the key in the same order in both.
 */
package com.teldetec.xintuclick.sdk;

public class KeyEvent {
	public static final int KEY_UP_PRESSED= 100;
	public static final int KEY_DOWN_PRESSED= 101;
	public static final int KEY_LEFT_PRESSED= 102;
	public static final int KEY_RIGHT_PRESSED= 103;
	public static final int KEY_MIDDLE_PRESSED= 104;

	public static final int KEY_UP_LONG_PRESSED= 200;
	public static final int KEY_DOWN_LONG_PRESSED= 201;
	public static final int KEY_LEFT_LONG_PRESSED= 202;
	public static final int KEY_RIGHT_LONG_PRESSED= 203;
	public static final int KEY_MIDDLE_LONG_PRESSED= 204;
	
}
