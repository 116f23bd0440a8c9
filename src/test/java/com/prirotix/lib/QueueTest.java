package com.prirotix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
}
