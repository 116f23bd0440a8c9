package com.prirotix.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockTest extends HostTest {
    @Test
    public void aZutexIsTakenOnceAndTimesOut() {
        Zutex lock = new Zutex(1, 40);
        assertTrue(lock.Lock());
        long start = System.currentTimeMillis();
        assertFalse(lock.Lock());
        assertTrue(System.currentTimeMillis() - start >= 40);
        assertTrue(lock.Unlock());
        assertFalse(lock.Unlock());
        assertTrue(lock.Lock());
    }

    @Test
    public void aThrottleIsTakenOnceAndTimesOut() {
        Throttle throttle = new Throttle(1, 40);
        assertTrue(throttle.acquire());
        long start = System.currentTimeMillis();
        assertFalse(throttle.acquire());
        assertTrue(System.currentTimeMillis() - start >= 40);
        assertTrue(throttle.release());
        assertFalse(throttle.release());
        assertTrue(throttle.acquire());
    }

    @Test
    public void aWaitingLockIsTakenOnceAnotherThreadReleasesIt() throws Exception {
        Zutex lock = new Zutex(1, 5000);
        lock.Lock();
        Thread other = new Thread(() -> { Zobject.Sleep(50); lock.Unlock(); });
        other.start();
        assertTrue(lock.Lock());
        other.join();
    }
}
