/*
 * A single-holder counter: acquire takes it when free, polling every interval until timeout runs
 * out, and release frees it. With the defaults of 5 ms and 5000 ms, acquire makes about 1000
 * attempts before failing.
 */
package com.prirotix.lib;

public class Throttle extends Zobject {
    private int count = 0;
    private int interval = 5;
    private int timeout = 5000;

    public Throttle() { super(); }

    public Throttle(int interval, int timeout) {
        super();
        this.interval = interval;
        this.timeout = timeout;
    }

    // retries every interval until the counter is taken or the timeout runs out
    public final boolean acquire() {
        int timer = timeout;
        do {
            synchronized (this) {
                if (count++ == 0) return true;
                count--;
            }
            // Sleep never waits longer than the time left, and returns a non-positive value once
            // the timeout is spent.
            timer = Sleep(interval, timer);
        } while (timer > 0);
        return false;
    }

    public final synchronized boolean release() {
        if (count > 0) { count--; return true; }
        return false;
    }
}
