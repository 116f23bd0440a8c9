package com.prirotix.lib;

final class PoolWorker implements Runnable {
    private BufferPool pool;

    PoolWorker(BufferPool pool) {
        super();
        this.pool = pool;
    }

    @Override
    public final void run() {
        // The limiter is released only after drain returns, so push can start another worker.
        pool.drain();
        pool.limiter.release();
    }
}
