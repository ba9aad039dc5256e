/*
 * Turns each callback into a short string on a blocking queue, so tests can wait for events from
 * any SDK thread and check their order. expect polls for at most the given time; an empty poll
 * yields null, which is what expectNothing compares against.
 */
package com.teldetec.xintuclick.sdk;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's callback in the tests: keeps each event in the order it came. */
class Recorder implements TeldetecBLECallback {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Fails unless the next event, within the given time, is the expected one. */
    void expect(String event, long millis) throws InterruptedException {
        // With millis 0 this checks only events that are already queued.
        assertEquals(event, events.poll(millis, TimeUnit.MILLISECONDS));
    }

    /** Fails if any event comes within the given time. */
    void expectNothing(long millis) throws InterruptedException {
        expect(null, millis);
    }

    @Override public void onScanSucc(String deviceMac) { events.add("scanSucc " + deviceMac); }
    @Override public void onScanFail() { events.add("scanFail"); }
    @Override public void onConnected() { events.add("connected"); }
    @Override public void onConnectFail() { events.add("connectFail"); }
    @Override public void onDisconnected() { events.add("disconnected"); }
    @Override public void onNotifyEvent(int keyData) { events.add("key " + keyData); }
}
