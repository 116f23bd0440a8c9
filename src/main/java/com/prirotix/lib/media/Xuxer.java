/*
 * Writes encoded video to an MP4 file through Android's MediaMuxer, or passes each call on to a
 * Mreators handler when one is set. Open closes any earlier output, then opens the name held in
 * fp. Video creates one X264Enc bound to this muxer and reuses it for later tracks. AddVideo must
 * register the track before WriteVideoFrame. The muxer is started on the first written frame, and
 * busy records that it was started, so Close stops only a started muxer.
 */
package com.prirotix.lib.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.prirotix.lib.Zobject;
import com.prirotix.lib.Ztorage;

import java.nio.ByteBuffer;

// Video muxer
@SuppressWarnings("unused")
public class Xuxer extends Zobject implements Iuxer {

	// {{{ Muxer FORMAT
	public static int FORMAT = 
		//MP4
		MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
	// }}}
	protected boolean busy = false;
	/**
	 * Stays null while closed, and also whenever a handler takes over.
	 */
	protected MediaMuxer muxer = null;

	/**
	 * Must be set before the no-argument Open, which reads its filename.
	 */
	public Ztorage fp = null;

	@Override
	public void Handler(Mreators r) {
		handler = r;
	}

	@Override
	public Ztorage Open(String fn) {
		Ztorage fp = new Ztorage();
		fp.Filename	(fn);
		// On success the caller gets the new Ztorage back, so it can read the file name later.
		return Open(fp)?
				fp 
		:	null;
	}
	@Override
	public boolean Open(Ztorage fp) {
		this.fp = fp;
		return Open();
	}	
	@SuppressLint("NewApi")
	@Override
	public boolean Open() {
		// Releases any previous muxer and closes the video encoder before the new output is
		// opened.
		Close();
		String fn = fp.Filename();
		// With a handler set, no MediaMuxer is created; the handler's result is returned.
		if (handler!=null) return
			handler.Open(fn);

		try {
			muxer = new MediaMuxer(fn, FORMAT);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public String Close() {
		// The encoder is closed while the output is still open.
		if (video!=null)		//close video first
			video.Close();

		if (handler!=null) return
			handler.Close();

		if (muxer==null)
			return null;

		// MediaMuxer.stop throws if start was never called, hence the busy check. The release
		// below runs in both cases.
		if (busy) muxer.stop();
			muxer.release(); 
			muxer	= null;
			busy	= false;
		// Returns the finished file's name, or null when nothing was open.
		return fp.fn;
	}
	@Override
	public boolean Opened() {
		if (handler!=null) return
			handler.Opened();
		return muxer != null;
	}

	// {{{ Video Tack interface
	protected IvideoEnc video= null;

	@Override
	public IvideoEnc Video(int w, int h, double fps, String props, boolean lowbandwidth) {
		// Create encoder once
		if (video==null)
			video= new X264Enc(this);
		else		// new track
			video.Close();
		return video.Open(w,h,fps,props,lowbandwidth) 
			?	video
		:	null;
	}

	@Override
	public IvideoEnc Video(int w, int h, double fps, String props) {
		return Video(w,h,fps,props,false);
	}

	@Override
	public IvideoEnc Video(int w, int h, double fps) {
		return Video(w,h,fps,null);
	}

	@Override
	public IvideoEnc Video(int w, int h) {
		return Video(w,h,25);
	}

	@Override
	public void Video(IvideoEnc v) {
		video= v;
	}

	// }}}
	// {{{ Muxer Video handler
	protected Mreators handler= null;
	/**
	 * Holds -1 until AddVideo has run on a real muxer.
	 */
	protected int videoTrack = -1;

	@SuppressLint("NewApi")
	@Override
	public int AddVideo(MediaFormat fmt) {
		if	//Alternative
		(handler !=null) 
  /* callback */return
			handler.	Add (fmt );

		if (muxer==null)
			return -1;
		// The track index is kept for every later writeSampleData call.
		return 
		videoTrack = muxer.	addTrack	(fmt );
	}

	@SuppressLint("NewApi")
	@Override
	public int WriteVideoFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
		if	//Alternative
		(handler !=null) 
  /* callback */return
		handler.OnFrame(data, info);

		if (muxer==null)
			return -1;

		// Starting is put off until the first frame, because MediaMuxer accepts no new tracks
		// after start.
		if (!busy) {
				busy = true;
				muxer.start( 
				);
		}
		muxer.writeSampleData(
			videoTrack, data, info);
		// Returns 1 for each sample written and -1 when there is no muxer.
		return 1;
	}
	// }}}
}
