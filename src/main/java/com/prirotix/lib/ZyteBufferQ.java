package com.prirotix.lib;

/**
 * A ring of N slots. wp and rp only grow between resets, and a slot is pointer % N. map gives the
 * buffer index held in a slot, and pool[0..unused) holds the free buffer indices.
 */
public class ZyteBufferQ extends Zobject
	{
	protected ZyteBuffer[] Q = null;
	protected volatile int wp = 0; // write-pointer
	protected volatile int rp = 0; // read-pointer
	protected int N = 0; // length

	protected int[] map = null;
	protected int[] pool = null;
	protected int unused = 0;

	/**
	 * Full when wp - rp reaches N.
	 */
	protected int WriterIndex()
		{
		int n = wp - rp;
		if (n >= N)
			{
			return -1;
			}
		return wp % N;
		}

	protected int ReaderIndex()
		{
		int n = wp - rp;
		if (n <= 0)
			{
			return -1;
			}
		return rp % N;
		}

	public ZyteBufferQ(int n)
		{
		N = n;
		Q = new ZyteBuffer[N];
		map = new int[N];
		pool = new int[N];
		unused = N;
		for (int i = 0; i < N; ++i)
			{
			// ms is already 5 here because field initializers run before the constructor body.
			// Each buffer gets sleep 5 and timeout 5 until Timeout() is called.
			Q[i] = new ZyteBuffer(ms, ms);
			map[i] = -1;
			pool[i] = i;
			}
		}

	protected int ms = 5; // sleep time
	public void Timeout(int ms, int timeout)
		{
		this.ms = ms;
		for (int i = 0; i < N; ++i)
			{
			Q[i].ms = ms;
			Q[i].timeout = timeout;
			}
		}

	public int Writable()
		{
		return N-wp+rp;
		}

	public int Readable()
		{
		return wp-rp;
		}

	public ZyteBuffer Writer()
		{
		int i = WriterIndex();
		if (i < 0)
			{
			return null;
			}
		// wp does not move here, so each successful call must be followed by Push(). Calling again
		// first would take a second pool entry for the same slot. An async worker's Pop() gives
		// entries back from its own thread.
		synchronized (this)
			{
			map[i] = pool[--unused]; // take a free buffer from the pool
			}
		return Q[map[i]];
		}

	public ZyteBuffer Reader()
		{
		int i = ReaderIndex();
		if (i < 0)
			{
			return null;
			}
		return Q[map[i]];
		}

	public ZyteBuffer Acquire(int n)
		{
		ZyteBuffer buffer = Writer();
		if (buffer == null)
			{
			return null;
			}

		if (buffer.Lock(n) == null)
			{
			// The pool entry that Writer() took goes back.
			synchronized (this)
				{
				pool[unused++] = map[wp % N];
				}
			return null;
			}

		return buffer;
		}

	public ZyteBuffer Acquire(int w, int h, int b)
		{
		ZyteBuffer buffer = Writer();
		if (buffer == null)
			{
			return null;
			}

		if (buffer.Lock(w, h, b) == null)
			{
			// The pool entry that Writer() took goes back.
			synchronized (this)
				{
				pool[unused++] = map[wp % N];
				}
			return null;
			}

		return buffer;
		}

	public ZyteBuffer Acquire(int w, int h)
		{
		ZyteBuffer buffer = Writer();
		if (buffer == null)
			{
			return null;
			}

		if (buffer.Lock(w, h) == null)
			{
			// The pool entry that Writer() took goes back.
			synchronized (this)
				{
				pool[unused++] = map[wp % N];
				}
			return null;
			}

		return buffer;
		}

	public boolean Pop()
		{
		int i = ReaderIndex();
		if (i < 0)
			{
			return false;
			}

		// Releases the lock taken by Acquire or Push before the buffer goes back to the pool.
		Q[map[i]].Unlock();
		synchronized (this)
			{
			pool[unused++] = map[i]; // return the buffer to the pool
			rp++;
			}
		return true;
		}

	public boolean async = false;

	public boolean Push(ZyteBuffer buffer)
		{
		if (buffer == null)
			{
			return false;
			}

		int i = WriterIndex();
		if (i < 0)
			{
			return false;
			}

		// The caller's buffer replaces the pooled one at that index. Locking it lets Pop() unlock
		// it like any acquired buffer.
		synchronized (this)
			{
			Q[map[i] = pool[--unused]] = buffer;
			}
		buffer.Lock(); // re-lock
		return Push();
		}

	public boolean Push()
		{
		++wp;
		Flush();
		return true;
		}

	protected Thread threadRun = null;
	protected Zutex busy = new Zutex(1, 0);
	protected volatile boolean halt = false;

	public boolean Busy()
		{
		if (busy.Busy())
			{
			return true;
			}

		if (threadRun != null)
			{
			if (threadRun.isAlive())
				{
				return true;
				}
			}

		return false;
		}

	/**
	 * In async mode busy has timeout 0, so a run already in progress is left to finish and no
	 * second thread starts; that run reads on while anything is left. Returns true only when
	 * nothing is left to read.
	 */
	public boolean Flush()
		{
		if (async == false)
			{
			Run();
			}
		else if (busy.Lock())
			{
			threadRun = new Thread(new Runnable()
				{
				public void run()
					{
					do
						{
						Run();
						busy.Unlock();
						}
					while (halt == false && Readable() > 0 && busy.Lock());
					}
				});
			threadRun.start();
			}

		return wp==rp;
		}

	/**
	 * Afterwards the pointers and pool are always reset, so entries not yet processed are dropped
	 * and unlocked.
	 */
	public boolean Flush(int timeout)
		{
		boolean flushed = false;
		while (true)
			{
			flushed = Flush();
			if (flushed)
				{
				break;
				}
			if ((timeout = Sleep(ms, timeout)) <= 0)
				{
				break;
				}
			}

		if (threadRun != null)
			{
			if (threadRun.isAlive())
				{
				// Run() sees halt and returns, and its thread unlocks busy before it ends.
				halt = true;
				try
					{
					threadRun.join();
					}
				catch (InterruptedException e)
					{
					}
				halt = false;
				}
			}

		while (rp < wp)
			{
			Q[map[rp++ % N]].Unlock();
			}
		wp=rp=0;
		unused=N;
		for (int i = 0; i < N; ++i)
			{
			pool[i] = i;
			}
		return flushed;
		}

	/**
	 * A buffer that Process() refuses stays at the head and is retried after ms. The loop ends
	 * only when all buffers are back in the pool, or when a timed Flush halts it.
	 */
	protected void Run()
		{
		while (halt == false)
			{
			ZyteBuffer buffer;
			if ((buffer = Reader()) != null)
				{
				if (Process(buffer))
					{
					Pop();
					continue;
					}
				}

			if (unused == N)
				{
				break;
				}
			Sleep(ms);
			}
		}

	/**
	 * Accepts every buffer; subclasses override this to consume the data.
	 */
	protected boolean Process(ZyteBuffer buffer)
		{
		return true;
		}
	}
