/*
 * Exercises Xuxer, which opens an MP4 target, hands out an IvideoEnc track and sends encoded
 * samples either to a file through the host's muxer or to a caller's handler. Each test first sets
 * up an encoder, through encoder() or a ShadowMediaCodec registration. Recorder logs Open, Add,
 * OnFrame and Close, so their order can be asserted. The tests fix the lifecycle: a track takes
 * frames only between Resume and Pause or Close. Muxer Close returns the path written, or "closed"
 * when a handler took the output, and Open closes first.
 */
package com.prirotix.lib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prirotix.lib.HostTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;

public class XuxerTest extends HostTest {
    @Test
    public void nv12FramesBecomeAnMp4ThroughX264Enc() throws Exception {
        encoder();
        Xuxer mp4 = new Xuxer();
        assertNotNull(mp4.Open(dir + "clip.mp4"));
        assertTrue(mp4.Opened());
        IvideoEnc video = mp4.Video(16, 8, 25);
        assertTrue(video.Resume(0.5f, 1));
        // Frame returns 1 for each frame accepted; lumas 0, 40 and 80 keep the samples apart.
        for (int i = 0; i < 3; i++) assertEquals(1, video.Frame(frame(16, 8, 40 * i)));
        assertEquals(dir + "clip.mp4", mp4.Close());
        assertFalse(mp4.Opened());
        // the host's muxer joins the samples: three frames of 16 bytes
        assertEquals(48, read(dir + "clip.mp4").length);
    }

    @Test
    public void aCallersHandlerTakesTheTrackAndItsFrames() {
        encoder();
        Recorder handler = new Recorder();
        Xuxer mp4 = new Xuxer();
        mp4.Handler(handler);
        assertNotNull(mp4.Open(dir + "live.mp4"));
        IvideoEnc video = mp4.Video(16, 8);
        video.Resume(1, 1);
        video.Frame(frame(16, 8, 50));
        video.Frame(frame(16, 8, 60));
        // With a handler set, Close returns "closed" rather than a file path.
        assertEquals("closed", mp4.Close());
        // Open closes what was open first
        assertEquals(Arrays.asList("Close", "Open " + dir + "live.mp4", "Add video/avc", "OnFrame 16", "OnFrame 16", "Close"), handler.calls);
    }

    @Test
    public void theEncoderTakesFramesOnlyWhileStartedAndClosesOnce() {
        encoder();
        Recorder handler = new Recorder();
        Xuxer mp4 = new Xuxer();
        mp4.Handler(handler);
        mp4.Open(dir + "a.mp4");
        IvideoEnc video = mp4.Video(16, 8);
        // Before Resume the track refuses frames with -1.
        assertEquals(-1, video.Frame(frame(16, 8, 1)));
        video.Resume(0.2f, 2);
        assertEquals(0, video.Pause());
        assertEquals(-1, video.Frame(frame(16, 8, 2)));
        // Resume with no arguments restarts after Pause.
        assertTrue(video.Resume());
        assertEquals(1, video.Frame(frame(16, 8, 3)));
        assertEquals(0, video.Close());
        // A second Close answers -1, and frames after Close are refused the same way.
        assertEquals(-1, video.Close());
        assertEquals(-1, video.Frame(frame(16, 8, 4)));
        // a new track on the same muxer opens the encoder again
        assertNotNull(mp4.Video(16, 8));
    }

    @Test
    public void theCodecGetsOneFrameOfTheStreamsSizeNeverMoreThanTheArrayHolds() {
        // the device's encoder hands on all that it is given
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 19, 1 << 10, (in, out) -> out.put(in)));
        Recorder handler = new Recorder();
        Xuxer mp4 = new Xuxer();
        mp4.Handler(handler);
        mp4.Open(dir + "b.mp4");
        IvideoEnc video = mp4.Video(16, 8);
        video.Resume();
        // a pool array grown for 32x16, then one shorter than a frame
        assertEquals(1, video.Frame(frame(32, 16, 70)));
        assertEquals(1, video.Frame(frame(8, 4, 80)));
        // subList(3, 5) skips Close, Open and Add. 192 is 16*8*3/2: the 32x16 array holds 768
        // bytes, but the codec gets one frame of the track's size. The 8x4 array holds only 48,
        // and the codec gets all 48.
        assertEquals(Arrays.asList("OnFrame 192", "OnFrame 48"), handler.calls.subList(3, 5));
    }
}
