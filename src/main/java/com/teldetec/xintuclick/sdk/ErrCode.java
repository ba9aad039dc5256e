/*
 * Integer result codes returned by BizMain.initialize.
 */
package com.teldetec.xintuclick.sdk;

public class ErrCode {
	 public static final int   ERRCODE_OK = 0;
	 public static final int   ERRCODE_BLE_NOTSUPPORT         = 100;
	 public static final int   ERRCODE_ILLEGAL_ARGUMENT       = 400;   //非法参数
}
