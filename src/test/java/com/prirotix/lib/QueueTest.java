package com.prirotix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class QueueTest extends HostTest {
    private final List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean taking = false;

    @Test
    public void aQueueDrainsInTheCallersThread() {
        ZyteBufferQ queue = new ZyteBufferQ(2) {
            @Override
            protected boolean Process(ZyteBuffer buffer) { return seen.add(buffer.data[0] + buffer.width); }
        };
        queue.Acquire(4).data[0] = 7;
        queue.Push();
        queue.Acquire(3, 1, 8).data[0] = 8;
        queue.Push();
        assertEquals(Arrays.asList(7, 11), seen);
        assertEquals(2, queue.Writable());
    }

    @Test
    public void aFullQueueRefusesAndItsWorkerRetriesARefusedBuffer() {
        ZyteBufferQ queue = new ZyteBufferQ(2) {
            @Override
            protected boolean Process(ZyteBuffer buffer) { return taking && seen.add(buffer.width); }
        };
        queue.async = true;
        queue.Acquire(1, 1).data[0] = 1;
        queue.Push();
        queue.Acquire(2, 1);
        queue.Push();
        assertNull(queue.Acquire(3, 1));
        assertEquals(2, queue.Readable());
        taking = true;
        await(() -> seen.size() == 2 && !queue.Busy());
        assertEquals(Arrays.asList(1, 2), seen);
    }

    @Test
    public void aFullPoolRefusesAndItsWorkerRetriesARefusedFrame() {
        BufferPool pool = new BufferPool(2) {
            @Override
            protected boolean accept(ZyteBuffer frame) { return taking && seen.add(frame.width); }
        };
        pool.threaded = true;
        pool.lockFrame(1, 1, 8);
        pool.unlockFrame();
        pool.lockFrame(2, 1, 8);
        pool.unlockFrame();
        assertNull(pool.lockFrame(3, 1, 8));
        assertEquals(0, pool.getCount());
        taking = true;
        await(() -> pool.getCount() == 2);
        assertEquals(Arrays.asList(1, 2), seen);
    }

    @Test
    public void aBufferOrFrameThatStaysLockedGoesBackToThePool() {
        ZyteBufferQ queue = new ZyteBufferQ(1);
        ZyteBuffer buffer = queue.Acquire(4);
        queue.Push();
        buffer.Lock();
        assertNull(queue.Acquire(4));
        buffer.Unlock();
        assertSame(buffer, queue.Acquire(4));
        BufferPool pool = new BufferPool(1);
        ZyteBuffer frame = pool.lockFrame(2, 2, 8);
        pool.unlockFrame();
        frame.Lock();
        assertNull(pool.lockFrame(2, 2, 8));
        frame.Unlock();
        assertSame(frame, pool.lockFrame(2, 2, 8));
    }

    @Test
    public void aTimedFlushEndsItsWorkerAndGivesBackEveryBuffer() {
        ZyteBufferQ queue = new ZyteBufferQ(2) {
            @Override
            protected boolean Process(ZyteBuffer buffer) { return (buffer.width == 1 || taking) && seen.add(buffer.width); }
        };
        queue.async = true;
        queue.Acquire(1, 1);
        queue.Push();
        queue.Acquire(2, 1);
        queue.Push();
        await(() -> seen.size() == 1);
        assertFalse(queue.Flush(20));
        ZyteBuffer first = queue.Acquire(3, 1);
        queue.Push();
        ZyteBuffer second = queue.Acquire(4, 1);
        assertTrue(second != null && second != first);
        taking = true;
        queue.Push();
        await(() -> seen.size() == 3 && !queue.Busy());
        assertEquals(Arrays.asList(1, 3, 4), seen);
    }

    @Test
    public void aProducerAndAWorkerLoseNoFrameInAPoolOrAQueue() {
        BufferPool pool = new BufferPool(2) {
            @Override
            protected boolean accept(ZyteBuffer frame) { return seen.add(frame.width); }
        };
        ZyteBufferQ queue = new ZyteBufferQ(2) {
            @Override
            protected boolean Process(ZyteBuffer buffer) { return seen.add(-buffer.width); }
        };
        pool.threaded = queue.async = true;
        List<Integer> sent = new ArrayList<>();
        for (int i = 1; i <= 3000; i++) {
            while (pool.lockFrame(i, 1, 8) == null) Thread.yield();
            pool.unlockFrame();
            while (queue.Acquire(i, 1) == null) Thread.yield();
            queue.Push();
            sent.add(i);
        }
        await(() -> pool.getCount() == 2 && queue.Readable() == 0);
        List<Integer> pooled = new ArrayList<>(), queued = new ArrayList<>();
        for (int w : new ArrayList<>(seen)) (w > 0 ? pooled : queued).add(Math.abs(w));
        assertEquals(sent, pooled);
        assertEquals(sent, queued);
    }
}
