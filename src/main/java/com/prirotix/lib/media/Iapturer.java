package com.prirotix.lib.media;

import com.prirotix.lib.Iistener;

// Snapshot / capture output control
public interface Iapturer {
	// quality 0..1, limit: key duration in seconds
	public void Quality(float quality);
	public void Quality(float quality, float limit);

	// told the path of each output
	public void Listener(Iistener l);

	// Break closes the current output, the next frame opens a new one; Stop closes it and drops
	// frames until Resume.
	public void Break();
	public void Stop();
	public void Pause();
	public void Resume();
}
