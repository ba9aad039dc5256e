/*
 * Package-private channel through which BizBase reports link outcomes and raw key bytes to
 * BizMain.
 */
package com.teldetec.xintuclick.sdk;

interface BizEventListener
{
    public void onConnected();

    public void onConnectFail();
    
    public void onDisconnected();
    
    public void onNotifyKeyEvent(int keyData);
    
}
