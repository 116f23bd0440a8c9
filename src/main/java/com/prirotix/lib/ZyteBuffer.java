/*
 * A lockable byte array that is reused from one lock to the next and reallocated only when a
 * larger size is asked for, so data can be longer than the N bytes in use.
 */
package com.prirotix.lib;

public class ZyteBuffer extends Zutex
	{
	public byte[] data = null;
	public int N = 0;

	public int width = 0;
	public int height = 0;
	public int bits = 0;

	public ZyteBuffer(int ms, int timeout)
		{
		super(ms, timeout);
		}

	public byte[] Lock(int n)
		{
		if (Lock() == false)
			{
			return null;
			}

		if (data == null || data.length < n)
			{
			LOG(0, "ZyteBuffer.Lock:" + n + "(" + N + ")(" + (data == null ? -1 : data.length) + ")");
			data = new byte[n];
			}

		N = n;
		return data;
		}

	public byte[] Lock(int w, int h, int b)
		{
		// The size is w*h*b/8 bytes, so 640x480 at 12 bits gives 460800.
		if (Lock(w * h * b >> 3) == null)
			{
			return null;
			}

		width = w;
		height = h;
		bits = b;
		return data;
		}

	public byte[] Lock(int w, int h)
		{
		return Lock(w, h, 8);
		}
	}
