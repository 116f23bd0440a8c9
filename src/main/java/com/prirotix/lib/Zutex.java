/*
 * A non-reentrant try-lock built on a counter: Acquire() succeeds only when the count was zero,
 * and Lock() retries it every ms until the timeout budget that Sleep returns runs out.
 */
package com.prirotix.lib;

public class Zutex extends Zobject
	{
	public int z = 0;

	public boolean Busy()
		{
		return z > 0;
		}

	public int ms = 5;
	public int timeout = 5000;

	public Zutex()
		{
		}

	public Zutex(int ms, int timeout)
		{
		this.ms = ms;
		this.timeout = timeout;
		}

	public synchronized boolean Acquire()
		{
		if (z++ == 0)
			{
			return true;
			}

		--z;
		return false;
		}

	public boolean Lock()
		{
		int to = timeout;
		while (true)
			{
			if (Acquire())
				{
				return true;
				}

			to = Sleep(ms, to);
			if (to <= 0)
				{
				return false;
				}
			}
		}

	public synchronized boolean Unlock()
		{
		if (z <= 0)
			{
			return false;
			}
		--z;
		return true;
		}
	}
