package com.prirotix.lib.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

// Media creators: the shared snapshot and capture outputs, and the handler that a caller
// implements to take the output in place of a file (Iuxer.Handler, MediaCapture's outputs).
public abstract class Mreators {

	public static MediaCapture snapshot = null;
	public static MediaCapture capture = null;

	// Created once and kept; files land in Zobject.DefaultPath().
	public static MediaCapture Snapshoter() {
		if (snapshot == null)
			snapshot = new MediaCapture(4, "snapshot.jpg");
		return snapshot;
	}

	public static MediaCapture Capturer() {
		if (capture == null)
			capture = new MediaCapture(4, "capture.mp4");
		return capture;
	}

	// {{{ Handler
	public abstract boolean Open(String fn);
	public abstract String Close();
	public abstract boolean Opened();

	// H.264 track and its encoded frames
	public abstract int Add(MediaFormat fmt);
	public abstract int OnFrame(ByteBuffer data, MediaCodec.BufferInfo info);

	// raw frames
	public abstract int OnFrame(byte[] data, int width, int height);
	// }}}
}
