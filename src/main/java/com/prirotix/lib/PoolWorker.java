package com.prirotix.lib;

final class PoolWorker implements Runnable {
    private BufferPool pool;

    PoolWorker(BufferPool pool) {
        super();
        this.pool = pool;
    }

    @Override
    public final void run() {
        // The limiter is released only after drain returns, so push can start another worker. A
        // frame pushed while that push found the limiter still held is drained here.
        do {
            pool.drain();
            pool.limiter.release();
        } while ((pool.readIndex() >= 0) && pool.limiter.acquire());
    }
}
