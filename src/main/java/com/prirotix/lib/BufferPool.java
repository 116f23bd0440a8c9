/*
 * Keeps a fixed ring of reusable ZyteBuffer frames between a producer and a consumer. The producer
 * calls lockFrame to get a free buffer sized for the frame, fills it, then calls unlockFrame,
 * which commits it by advancing writes. drain passes committed frames to accept in order, unlocks
 * each and returns its buffer index to the free stack, advancing reads. It runs inline, or on a
 * PoolWorker thread gated by limiter when threaded is set. The writes and reads counters give the
 * ring position, and slots maps each position to a buffer index taken from freeSlots.
 */
package com.prirotix.lib;

public class BufferPool extends Zobject {
    private ZyteBuffer[] buffers = null;
    /**
     * Frames committed and frames drained; writes - reads is the number of ring positions in use,
     * and both are read from the worker thread as well.
     */
    private volatile int writes = 0;
    private volatile int reads = 0;
    private int capacity = 0;

    private int[] slots = null;
    private int[] freeSlots = null;
    private int freeCount = 0;

    public boolean threaded = false;
    /**
     * With interval 1 and timeout 0, acquire makes one attempt and, if the counter is held, sleeps
     * 1 ms and fails, so unlockFrame starts a worker only when none holds it.
     */
    protected Throttle limiter = new Throttle(1,0);
    private Thread worker = null;
    private int sleepMs = 5;

    int readIndex() {
        // Returns -1 when every committed frame is drained; otherwise the ring position of the
        // oldest committed frame.
        if (writes <= reads) return -1;
        return reads % capacity;
    }

    public BufferPool(int capacity) {
        super();
        this.capacity = capacity;
        this.buffers = new ZyteBuffer[capacity];
        this.slots = new int[this.capacity];
        this.freeSlots = new int[this.capacity];
        this.freeCount = this.capacity;
        for (int i=0; i < this.capacity; i++) {
            this.buffers[i] = new ZyteBuffer(sleepMs,sleepMs);
            this.slots[i] = -1;
            this.freeSlots[i] = i;
        }
    }

    /**
     * Free ring positions: capacity minus committed frames not yet drained.
     */
    public final int getCount() { return capacity - writes + reads; }

    public final ZyteBuffer lockFrame(int width, int height, int depth) {
        int write = writes - reads;
        write = (write >= capacity) ?  -1 : writes % capacity;
        ZyteBuffer buffer = null;
        if (write >= 0) {
            // The worker gives indexes back to the free stack from its own thread.
            synchronized (this) { write = slots[write] = freeSlots[--freeCount]; }
            buffer = buffers[write];
        }
        if (buffer == null) return null;

        // Bits to bytes: 640 x 480 x 12 bits gives 460800 bytes, and data is only reallocated when
        // it is too small.
        int size = (width * height * depth) >> 3;
        byte[] array = null;
        if (buffer.Lock()) {
            if ((buffer.data == null) || (buffer.data.length < size)) {
                buffer.LOG(0, "ZyteBuffer.Lock:" + size + "(" + buffer.N + ")(" + ((buffer.data == null) ? -1 : buffer.data.length) + ")");
                buffer.data = new byte[size];
            }
            buffer.N = size;
            array = buffer.data;
        }
        if (array == null) {
            // A Frame that stays locked gives its index back to the free stack.
            synchronized (this) { freeSlots[freeCount++] = write; }
            return null;
        }
        buffer.width = width;
        buffer.height = height;
        buffer.bits = depth;
        array = buffer.data;
        if (array == null) return null;
        return buffer;
    }

    public final boolean unlockFrame() {
        writes++;
        if (!threaded) drain();
        else {
            if (limiter.acquire()) {
                worker = new Thread(new PoolWorker(this));
                worker.start();
            }
        }

        return true;
    }

    protected final void drain() {
        do {
            int index = readIndex();
            ZyteBuffer buffer = (index < 0) ? null : buffers[slots[index]];
            if ((buffer == null) || (!accept(buffer))) {
                // With no frame pending, drain stops only once every buffer is back on the free
                // stack; a frame still locked by the producer keeps it polling every sleepMs.
                if (freeCount == capacity) break;
                Sleep(sleepMs);
                continue;
            }
            index = readIndex();
            if (index < 0) continue;

            buffer = buffers[slots[index]];
            buffer.Unlock();

            synchronized (this) {
                freeSlots[freeCount++] = slots[index];
                reads++;
            }
        } while (true);
    }

    protected boolean accept(ZyteBuffer buffer) { return true; } // override to perform specifc acq. and claim gracefull relasing
}
