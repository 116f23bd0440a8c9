/*
 * Declares a video encoder's life: open with size and rate, resume with quality settings, feed
 * NV12 frames, pause, close.
 */
package com.prirotix.lib.media;

public interface IvideoEnc {
		public boolean Open(int w, int h, double fps, String props, boolean lowbandwidth);
		public boolean Resume(float quality, float keyDuration);
		public boolean Resume();
		// <--
		public int Frame(byte[] nv12, double tick);
		public int Frame(byte[] nv12);
		// -->
		public int Pause();
		public int Close();
}
