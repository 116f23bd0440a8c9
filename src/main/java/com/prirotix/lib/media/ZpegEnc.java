/*
 * Takes queued frame buffers on an async ZyteBufferQ and turns each one into output. If an NV12
 * handler is set, frames go to it. Otherwise, with an H.264 handler or an ".mp4" name, frames are
 * encoded through a Xuxer and its IvideoEnc. Any other name writes each frame as an image file.
 * The disable flag gates Process and is set by Pause and Stop. Segment sets a frame countdown that
 * calls Break at the end of each segment.
 */
package com.prirotix.lib.media;

import com.prirotix.lib.Ztorage;
import com.prirotix.lib.ZyteBuffer;
import com.prirotix.lib.ZyteBufferQ;

// Video output client
public class ZpegEnc extends ZyteBufferQ implements Iapturer {

	public Ztorage fp = new Ztorage();

	// {{{ Encodec Quality
	public static float	 QUALITY	= 0.5f;
	/**
	 * The default key-frame spacing passed to the encoder's Resume.
	 */
	public static float	 KEYDURATION= 5;
	public float quality 	 = QUALITY;		// Quality
	public float keyDuration = KEYDURATION;	// KEY-FRAME
	public boolean live		=	true;

	@Override
	public void Quality(float q) {
		// Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
		quality = Math.min(Math.max(q, 0), 1);
	}

	@Override
	public void Quality(float q, float k) {
		Quality(q);
		// A negative spacing becomes 0.
		keyDuration = Math.max(k, 0);
	}

	// }}}

	public ZpegEnc(int buffers, String fn) {
		super(buffers);
		async	= true;
		fp.Filename	(fn);
		fp.Indexing	(".%d",	0);
		
	}
	
	public ZpegEnc(int buffers) {
		super(buffers);
		async	= true;
		
	}

	
	// {{{ Encoder Handler
	public Mreators	handlerNv12	= null;
	public Mreators	handlerH264	= null;
	// }}}
	@Override
	protected boolean Process(ZyteBuffer buf) {
		// While disabled, frames are dropped but still reported as handled.
		if (disable) 
			return true;
		
		if (handlerNv12	!=null) { // NV21 Encodec 
			// The handler is opened lazily on its first frame, using the current filename.
			if (!handlerNv12.Opened())
			if (!handlerNv12.Open(fp.Filename())) return false;
			handlerNv12.OnFrame(buf.data, buf.width, buf.height);
			return true;

		}
		// The empty statements let the H.264 and ".mp4" cases fall through to the muxer code
		// below.
		if (handlerH264	!=null); // {{{ H.264 Encodec
		else
		if	(fp.Type(".mp4")
		)
		; else {	// Images
			fp.Filename();
			// The image result is ignored; Process returns true either way, so the queue keeps
			// going.
			return	Ximage.Encode(fp, buf,	quality)?
				true: true;
		}//}}}

		// The Xuxer is made once and given handlerH264. If that is null, it uses its own
		// MediaMuxer.
		if (mp4==null)
			(mp4	=	 new 		Xuxer()
		)
			.Handler(handlerH264);

		// After a Stop or Break the muxer is closed, so the next frame reopens it here.
		if (!	mp4.Opened())
			if (mp4.Open(fp.Filename())==null)
				return false;

		if (h264	==	null)
		{
			// The encoder takes the first frame's size and a fixed 25 fps, and live is passed as
			// the low-bandwidth flag.
			h264	=	mp4.	Video		(	buf.width,
									buf.height,
										25		,		null
										, live
			)			;
			if (h264 == null) {
				return false;
			}

			// Quality and key spacing are applied once, when the encoder is created.
			h264.Resume	(this.quality, this.keyDuration);
			
		}


		h264.Frame(buf.data);

		// Only frames on the muxer path count toward a segment.
		Countdown();
		
		return true;
	}
	
	
	// {{{ Countdown Counter
	protected 
	void Countdown() {
		// A countdown of 0 or -1 means no segmenting.
		if (countdown	<=	0)
			return;

		if (--countdown	!=	 0)
			return;

		// Example: Segment(100, true) breaks after frame 100 and restarts at 100. Segment(100,
		// false) breaks once, then sets disable so later frames are dropped.
		this.Break();
		  if (segment>0)
			  countdown= segment;
		else
		if (segment<0){
			countdown=	-1;
			disable  = true;
		}
	}// }}}

	// {{{ Chip for inside handler
	public 			 Iuxer	mp4=	null;
	public		 IvideoEnc h264=	null;
	// }}}
	
	protected boolean disable	= false;

	@Override		// {{{ Control ZpegEnc
	public void Break() {	// <-- call from video thread
		// Stop closes everything, and Break then clears disable, so the next frame opens fresh
		// output.
		this.Stop();
		disable = false;
	}
	
	@Override
	public void Stop() {
		disable		= true;

		if (h264	!=null) {
		h264.Close()	;
		// Clearing h264 makes the next Process create a new encoder.
		h264=null;
		} ;

		if (mp4		!=null)
		mp4	.Close()	;

		if (handlerNv12	!=null && handlerNv12.Opened())
		handlerNv12.Close()	;
	}

	@Override
	public void Pause() {
		// Pausing keeps the encoder open, so Resume can continue the same stream.
		disable		= true;
		if (h264!=null)
		h264.Pause( );
	}
	@Override
	public void Resume() {
		disable		 =false;
		if (h264!=null)
		h264.Resume(quality, keyDuration);
	}
	
	// {{{ Loop 
	protected int segment = 0;
	protected int countdown = 0;
	// --> LiveStreaming  Endless File Merge
	public void Segment(int segmentFrames, boolean repeatable) {
		// not repeatable: disable after the first segment
		segment		= repeatable ? segmentFrames : -1;
		countdown	= segmentFrames;
	}
	// }}}


	// {{{ break manually: when next frame arrived
	protected boolean breakable = false;
	public void Breakable(boolean b) {
		breakable = b;
	}
	/**
	 * Breaks only when breaking is allowed and no Segment is active; returns whether a break
	 * happened.
	 */
	public boolean Breaking() {
		if (!breakable)
			return false;
		if (segment!=0)
			return false;

		Break();
		return	true;
	}
	// }}}
	
	// }}}
	
}
