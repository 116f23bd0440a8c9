package com.prirotix.lib.media;

import com.prirotix.lib.BufferPool;
import com.prirotix.lib.Iistener;
import com.prirotix.lib.Zobject;
import com.prirotix.lib.Ztorage;
import com.prirotix.lib.ZyteBuffer;

public final class MediaCapture extends BufferPool implements Iapturer {
	private static float DEFAULT_QUALITY = 0.5f;
	private static float DEFAULT_LIMIT = 5.0f;
	public Ztorage pathFormatter = new Ztorage();
	private float quality = DEFAULT_QUALITY;
	private float limit = DEFAULT_LIMIT;
	public boolean looping = true;
	public Mreators primaryOutput = null;
	public Mreators secondaryOutput = null;
	private String outputPath = null;
	private Iistener listener = null;
	private Zobject extra = null;
	private double[] buffer = null;
	private Iuxer muxer = null;
	private IvideoEnc stream = null;
	private boolean paused = false;
	private int counter = 0;
	private int remainingFrames = 0;
	private boolean breakWhenIdle = false;

	@Override
	public final void Quality(float quality) {
		// Clamped to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
		this.quality = Math.min( Math.max(quality, 0.0f), 1.0f);
	}

	@Override
	public final void Quality(float quality, float limit) {
		Quality(quality);
		// Negative limits become 0; there is no upper bound.
		this.limit = Math.max(limit, 0.0f);
	}


	public MediaCapture(int capacity, String outputPath) {
		super(capacity);
		threaded = true;
		pathFormatter.Filename(outputPath);
		pathFormatter.Indexing(".%d", 0);
	}

	public MediaCapture(int capacity) {
		super(capacity);
		threaded = true;
	}

	private int notifyListener() {
		if(listener == null) return 0;
		return listener.Listen(outputPath, null, null);
	}

	@Override
	public final void Listener(Iistener l) {
		listener = l;
	}

	@Override
	protected final boolean accept(ZyteBuffer frame) {
		// While paused, frames are reported as accepted but dropped. A new path is drawn only where
		// a file is opened or an image is saved, so the listener is told the file the frame went into.
		if(paused) return true;
		// The primary output takes precedence; the muxer is used only without it, and still images
		// only when neither applies.
		if(primaryOutput != null) {
			if(!primaryOutput.Opened()) {
				if(!primaryOutput.Open(outputPath = pathFormatter.Filename())) return false;
			}
			primaryOutput.OnFrame(frame.data, frame.width, frame.height);
			notifyListener();
			return true;
		}
		else if(secondaryOutput != null || pathFormatter.Type(".mp4")) {
			if (muxer == null) {
				muxer = new Xuxer();
				muxer.Handler(secondaryOutput);
			}
			if (!muxer.Opened()) {
				if (muxer.Open(outputPath = pathFormatter.Filename()) == null)
					return false;
			}
			if (stream == null) {
				// video stream at a fixed 25 frames per second
				stream = muxer.Video(frame.width, frame.height, 25.0, null, looping);
				if (stream == null) return false;
				stream.Resume(quality, limit);
			}
			stream.Frame(frame.data);
			// A count of zero means no limit; otherwise the frame that brings it to zero ends the
			// recording.
			if (remainingFrames > 0) {
				if (--remainingFrames == 0)
					Break();
			}
			notifyListener();
			return true;
		}
		else {
			outputPath = pathFormatter.Filename();
			if(Ximage.Encode(pathFormatter, frame, quality)) {
				notifyListener();
				return true;
			}
			return true;
		}
	}

	@Override
	public final void Break() {
		// Stop leaves paused set, so clearing it here lets the next frame reopen the closed muxer
		// and add a fresh stream, or reopen the closed primary output.
		Stop();
		paused = false;
	}

	@Override
	public final void Stop() {
		paused = true;
		if(stream != null) {
			stream.Close();
			stream = null;
		}
		if(muxer != null) {
			muxer.Close();
		}
		if(primaryOutput != null && primaryOutput.Opened()) {
			primaryOutput.Close();
		}
	}

	@Override
	public final void Pause() {
		paused = true;
		if(stream != null) stream.Pause();
	}

	@Override
	public final void Resume() {
		paused = false;
		if(stream != null) stream.Resume(quality, limit);
	}

	public final void setBreakWhenIdle(boolean breakWhenIdle) {
		this.breakWhenIdle = breakWhenIdle;
	}

	public final boolean breakIfIdle() {
		if(!breakWhenIdle) return false;
		Break();
		return true;
	}
}
