package com.prirotix.lib.media;

import com.prirotix.lib.BufferPool;
import com.prirotix.lib.FileHelper;
import com.prirotix.lib.Frame;
import com.prirotix.lib.Iistener;
import com.prirotix.lib.Zobject;

public final class MediaCapture extends BufferPool implements Iapturer {
	private static float DEFAULT_QUALITY = 0.5f;
	private static float DEFAULT_LIMIT = 5.0f;
	public FileHelper pathFormatter = new FileHelper();
	private float quality = DEFAULT_QUALITY;
	private float limit = DEFAULT_LIMIT;
	public boolean looping = true;
	public Mreators primaryOutput = null;
	public Mreators secondaryOutput = null;
	private String outputPath = null;
	private Iistener listener = null;
	private Zobject extra = null;
	private double[] buffer = null;
	private VideoWriter muxer = null;
	private VideoStream filter = null;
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
		pathFormatter.setPath(outputPath);
		pathFormatter.setFormat(".%d", 0);
	}

	public MediaCapture(int capacity) {
		super(4);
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
	protected final boolean accept(Frame frame) {
		// While paused, frames are reported as accepted but dropped, and no new path is drawn.
		if(paused) return true;
		outputPath = pathFormatter.nextPath();
		// The primary output takes precedence; the muxer is used only without it, and still images
		// only when neither applies.
		if(primaryOutput != null) {
			if(!primaryOutput.Opened()) {
				if(!primaryOutput.Open(outputPath)) return false;
			}
			primaryOutput.OnFrame(frame.data, frame.width, frame.height);
			notifyListener();
			return true;
		}
		else if(secondaryOutput != null || pathFormatter.hasExtension(".mp4")) {
			if (muxer == null) {
				muxer = new VideoFileWriter();
				muxer.setCreators(secondaryOutput);
			}
			if (!muxer.isOpen()) {
				if (muxer.open(outputPath) == null)
					return false;
			}
			if (filter == null) {
				// video stream at a fixed 25 frames per second
				filter = muxer.addStream(frame.width, frame.height, 25.0, null, looping);
				if (filter == null) return false;
				filter.start(quality, limit);
			}
			filter.write(frame.data);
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
			if(ImageSaver.save(pathFormatter, frame, quality)) {
				notifyListener();
				return true;
			}
			return true;
		}
	}

	@Override
	public final void Break() {
		// Stop leaves paused set, so clearing it here lets the next frame reopen the closed muxer
		// and add a fresh stream.
		Stop();
		paused = false;
	}

	@Override
	public final void Stop() {
		paused = true;
		if(filter != null) {
			filter.release();
			filter = null;
		}
		if(muxer != null) {
			muxer.close();
		}
	}

	@Override
	public final void Pause() {
		paused = true;
		if(filter != null) filter.pause();
	}

	@Override
	public final void Resume() {
		paused = false;
		if(filter != null) filter.start(quality, limit);
	}

	public final void setBreakWhenIdle(boolean breakWhenIdle) {
		this.breakWhenIdle = breakWhenIdle;
	}

	public final boolean readIndex() {
		if(!breakWhenIdle) return false;
		Break();
		return true;
	}
}
