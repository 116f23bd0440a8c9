package com.prirotix.lib.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.prirotix.lib.Ztorage;

import java.nio.ByteBuffer;

// Video Un/multiplexer
public interface Iuxer {


	// {{{ Video Handler
	// <-- Input: native recorder or custom muxer
	public void Handler(Mreators r);
	// }}}
	
	// {{{ Open/Close (filename / Ztorage)
	// <-- Input
	public Ztorage Open(String fn);
	public boolean Open(Ztorage fp);
	public boolean Open();			// Call after Ztorage set

	// --> Results
	public String Close(); 
	
	/**
	 * True while a handler reports open, or while a muxer exists.
	 */
	public boolean Opened();
	// }}}

	// {{{ Video Track array
	public IvideoEnc Video(int w, int h, double fps, String props, boolean lowbandwidth);
	public IvideoEnc Video(int w, int h, double fps, String props);
	public IvideoEnc Video(int w, int h, double fps);
	public IvideoEnc Video(int w, int h);

	public void Video(IvideoEnc v);
	// }}}

	// {{{ Muxer States
	public int AddVideo(MediaFormat fmt);

	/**
	 * Returns -1 when no output is open. Xuxer starts its muxer on the first frame, so every track
	 * must be added before the first write.
	 */
	public int WriteVideoFrame(ByteBuffer data, MediaCodec.BufferInfo info);
	// }}}

	

}
